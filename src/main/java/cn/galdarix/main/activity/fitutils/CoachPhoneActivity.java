/*
 * Collects a phone number and an SMS verification code for coach certification. The get-code
 * button validates the number, disables itself, starts a one-second countdown and posts the number
 * to the code endpoint, while the next button validates both fields and hands them to
 * CoachApprove. The counter time is shared by the timer task, the handler that shows it on the
 * button, and the post callback, which sets it to 1 on failure so the button comes back within
 * about two seconds.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText et_phone;
	private TextView tv_getauth;
	private TextView tv_title_coach;
	private EditText et_auth;
	private TextView tv_next;
	private String phone;
	private String auth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_phone);
		
		initView();
	}

	private void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		tv_getauth = (TextView) findViewById(R.id.tv_getauth);
		
		tv_title_coach = (TextView) findViewById(R.id.tv_title_coach);
		tv_title_coach.setText("教练认证");
		
		tv_getauth.setOnClickListener(this);
		et_auth = (EditText) findViewById(R.id.et_auth);
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		
		// The phone text is read once before the switch, so both buttons validate what is
		// currently typed.
		phone = et_phone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.tv_next:
			auth = et_auth.getText().toString().trim();
			// Checks run in the order code, empty phone, phone format; only the first failing
			// check shows a toast, and nothing is submitted.
			if (TextUtils.isEmpty(auth)) {
				ToastUtils.showToast("验证码不能为空");
				break;
			}else if(TextUtils.isEmpty(phone)){
				ToastUtils.showToast("手机号不能为空");
				break;
			}else if(!Utils.isValidMobile(phone)){
				ToastUtils.showToast("请填写正确的手机号码");
			}else{
				upData();
			}
		
			break;
		case R.id.tv_getauth:
			if(TextUtils.isEmpty(phone)){
				ToastUtils.showToast("手机号不能为空");
				break;
			}else if(!Utils.isValidMobile(phone)){
				ToastUtils.showToast("请填写正确的手机号码");
				break;
			}
			// Disabling the button stops a second timer from starting while one is running; the
			// handler re-enables it only when a tick with 0 arrives.
			tv_getauth.setEnabled(false);
			
			// 每秒倒计时一次，归零后重置并停止
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The value is sent before it changes, so a fresh start shows 60, 59 and so on
					// down to 0, 61 ticks in all; at 0 the counter goes back to 60 for the next
					// request and this timer stops.
					handler.sendEmptyMessage(time);
					if (time <= 0) {
						time = 60;
						timer.cancel();
					}else{
						time --;						
					}
				}
			}, 0, 1000);
			
			
			getAuth();
			break;

		default:
			break;
		}
	}
	
	private void upData(){
			progress.setMessage("正在提交...");
			progress.show();
			
			// The server checks the code when CoachApprove sends it with the application.
			Intent intent = new Intent(this,CoachApprove.class);
			intent.putExtra("phone", phone);
			intent.putExtra("captcha", auth);
			startActivity(intent);
			progress.dismiss();
		
	}

	private void getAuth() {
		progress.setMessage("正在提交...");
		progress.show();
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// The type is a fixed 1 sent with the mobile number; the JSON reply uses a code above 0 to
		// signal an error.
		paramList.add(new BasicNameValuePair("type", "1"));
		paramList.add(new BasicNameValuePair("mobile", phone));

		HttpPostTask task = new HttpPostTask(CoachPhoneActivity.this,
				paramList, new HttpPostTask.OnPostListener() {

					@Override
					public void onResult(String result) {
						progress.dismiss();
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(CoachPhoneActivity.this,
											jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
									// Setting time to 1 cuts the countdown short: the next tick
									// shows 1, and the one after shows 0 and restores the button.
									time = 1;
									
								}else{
									Toast.makeText(CoachPhoneActivity.this,
											"验证码已发送", Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								time = 1;
								e.printStackTrace();
							}
							

						} else{
							Toast.makeText(CoachPhoneActivity.this, "验证码发送失败", 
									Toast.LENGTH_SHORT).show();
							time = 1;
						}
					}

					@Override
					public void onPrePost() {

					}

				});
		String url = Constant.URL_HOST + Constant.URL_GET_CODE;
		task.execute(url);
	}


		
	
	/**
	 * Starts at 60 and is read and changed by the timer task off the UI thread; each value it
	 * sends arrives in the handler as msg.what.
	 */
	private int time = 60;
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// msg.what carries the remaining seconds; at 0 the number is replaced by the retry
			// label.
			tv_getauth.setText(msg.what+"");
			
			if (msg.what == 0) {
				tv_getauth.setText("重新获取");
				tv_getauth.setEnabled(true);
			}
		}
	};
	
}
