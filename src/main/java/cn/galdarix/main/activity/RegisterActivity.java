/*
 * Collects a mobile number, password and SMS code, requests the code with a 60-second countdown on
 * the send button, then posts the registration together with the current location held by
 * MainApplication. A reply carrying a uid is saved as the local user. A background thread then
 * creates a chat account named by that uid and logs into it. Back on the UI thread it opens the
 * profile editor and finishes this screen and any live welcome and login screens. Pressing back
 * asks for confirmation in a dialog activity before leaving.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.ToastUtils;

import com.baidu.location.BDLocation;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 * 
 */
public class RegisterActivity extends BaseActivity {
	private EditText usernameEditText;
	private String username;
	private EditText pwdEditText;
	private String pwd;
	private EditText codeEditText;
	private String code;
	private String city;
	private Button codeSendBtn;
	private Button postBtn;
	private CheckBox cb_regist_explan;
	private TextView tv_regist_explan;
	/**
	 * Seconds left in the code countdown; static, so it is shared by every instance of this
	 * activity; set by sendCode and counted down by tRunnable.
	 */
	private static int leftTime;
	private Handler tHandler;
	private Runnable tRunnable;
	private ProgressDialog pd;
	private User myInfo;
	private String cityCode;
	private double lat;
	private double lng;
	private String province;
	private String district;
	/**
	 * Matches the result of the give-up dialog started in onBackPressed with onActivityResult.
	 */
	private final static int REQUEST_CODE_GIVEUP = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		final ImageButton clearMobile = (ImageButton) findViewById(R.id.username_clear);
		codeEditText = (EditText) findViewById(R.id.code);
		cb_regist_explan = (CheckBox) findViewById(R.id.cb_regist_explan);// 同意
		codeSendBtn = (Button) findViewById(R.id.code_send);
		postBtn = (Button) findViewById(R.id.btn_post);
		pwdEditText = (EditText) findViewById(R.id.pwd);
		usernameEditText = (EditText) findViewById(R.id.username);
		tv_regist_explan = (TextView) findViewById(R.id.tv_regist_explan);// 查看注册条款
		// 添加下划线
		tv_regist_explan.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_regist_explan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this, RegistWebViewActivity.class));
			}
		});
		// Shows the clear button only while the number field holds text.
		usernameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					clearMobile.setVisibility(View.VISIBLE);
				} else {
					clearMobile.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usernameEditText.getText().clear();
			}
		});
		tHandler = new Handler();
		// Each run shows leftTime, reschedules itself one second later and then decrements; at
		// zero it restores the label and re-enables the button. Starting from 60 the button shows
		// 60 down to 1 and is reset on the 61st run, while staying disabled from sendCode until
		// then.
		tRunnable = new Runnable() {

			@Override
			public void run() {
				if (leftTime == 0) {
					codeSendBtn.setText("获取验证码");
					codeSendBtn.setEnabled(true);
				} else {
					codeSendBtn.setText(leftTime + "");
					tHandler.postDelayed(this, 1000);
					leftTime--;
				}
			}
		};
	}

	/**
	 * 通过输入手机号码和验证码注册并登录
	 * 
	 * @param view
	 */
	public void register(View view) {
		// The terms checkbox is checked before any input is read.
		if (!cb_regist_explan.isChecked()) {
			ToastUtils.showLongToast("你还没同意注册条款");
			return;
		}
		pwd = pwdEditText.getText().toString().trim();
		username = usernameEditText.getText().toString().trim();
		code = codeEditText.getText().toString().trim();
		// The location is sampled on every press and kept in fields, because parseResult later
		// copies these same values into the saved User.
		BDLocation curLoc = MainApplication.getInstance().getCurLoc();
		province = curLoc.getProvince();
		cityCode = curLoc.getCityCode();
		city = curLoc.getCity();
		district = curLoc.getDistrict();
		lat = curLoc.getLatitude();
		lng = curLoc.getLongitude();
		// Checks run in the order mobile, password, code; the first failure focuses its field, and
		// only when all pass is the dialog shown and the request sent.
		if (!CommonUtils.isMobile(username)) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
		} else if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "请设置登录密码", Toast.LENGTH_SHORT).show();
			pwdEditText.requestFocus();
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			codeEditText.requestFocus();
		} else {
			// Dismissed at the start of parseResult.
			pd = new ProgressDialog(this);
			pd.setMessage("正在注册...");
			pd.show();
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mobile", username));
			paramList.add(new BasicNameValuePair("password", pwd));
			paramList.add(new BasicNameValuePair("captcha", code));
			paramList.add(new BasicNameValuePair("lat", Double.toString(lat)));
			paramList.add(new BasicNameValuePair("lng", Double.toString(lng)));
			paramList.add(new BasicNameValuePair("province", province));
			paramList.add(new BasicNameValuePair("cityCode", cityCode));
			paramList.add(new BasicNameValuePair("city", city));
			paramList.add(new BasicNameValuePair("district", district));
			// The post button is disabled while the request is in flight and re-enabled before
			// parsing, so a second tap cannot send a duplicate registration.
			HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
				@Override
				public void onPrePost() {
					postBtn.setEnabled(false);
				}

				@Override
				public void onResult(String result) {
					postBtn.setEnabled(true);
					parseResult(result);
				}
			});
			String url = Constant.URL_HOST + Constant.URL_REGISTER;
			task.execute(url);
		}
	}

	/*
	 * 向服务器发送验证码请求
	 */
	public void sendCode(View view) {
		// Disabled before validation so repeated taps cannot fire a second request; every failure
		// path below enables it again.
		codeSendBtn.setEnabled(false);
		username = usernameEditText.getText().toString().trim();
		if (!CommonUtils.isMobile(username)) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
			codeSendBtn.setEnabled(true);
		} else {
			codeSendBtn.setText("正在获取...");
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("type", "1"));
			paramList.add(new BasicNameValuePair("mobile", username));
			HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
				@Override
				public void onPrePost() {

				}

				@Override
				public void onResult(String result) {
					if (result != null) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							// A positive code means the server refused and its errorMsg is shown;
							// zero or below starts the countdown.
							if (resultCode > 0) {
								Toast.makeText(RegisterActivity.this, jsonObj.getString("errorMsg"),
										Toast.LENGTH_SHORT).show();
								codeSendBtn.setEnabled(true);
								codeSendBtn.setText("获取验证码");
							} else {
								Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
								codeEditText.requestFocus();
								leftTime = 60;
								// The button stays disabled here; tRunnable enables it again when
								// leftTime reaches zero.
								tHandler.postDelayed(tRunnable, 1000);
							}
						} catch (JSONException e) {
							codeSendBtn.setEnabled(true);
							codeSendBtn.setText("获取验证码");
							e.printStackTrace();
						}
					} else {
						Toast.makeText(RegisterActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
						codeSendBtn.setEnabled(true);
						codeSendBtn.setText("获取验证码");
					}
				}
			});
			String url = Constant.URL_HOST + Constant.URL_GET_CODE;
			task.execute(url);
		}
	}

	private void parseResult(String result) {
		// The progress dialog is dismissed first on every path; a null result then does nothing
		// more.
		pd.dismiss();
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("code");
				if (resultCode > 0) {
					Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				} else {
					// A missing data object or uid throws JSONException and lands in the
					// format-error toast; an empty uid saves nothing and stops here.
					String uid = jsonObj.getJSONObject("data").getString("uid");
					if (!TextUtils.isEmpty(uid)) {
						myInfo = new User();
						myInfo.setUid(uid);
						myInfo.setMobile(username);
						// The saved User keeps both the MD5 digest and the password as typed.
						myInfo.setPassword(CommonUtils.MD5(pwd));
						myInfo.setFirepassword(pwd);
						myInfo.setCity(city);
						myInfo.setCityCode(cityCode);
						myInfo.setDistrict(district);
						myInfo.setLat(lat);
						myInfo.setLng(lng);
						myInfo.setUtype(1);
						// 在App里保存我的信息
						MainApplication.getInstance().saveMyInfo(myInfo);
						// 注册IM
						imRegister();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Set by the background thread in imRegister and read later by that same thread to decide
	 * whether to log in.
	 */
	boolean isIMError = false;

	/**
	 * Runs on its own thread because the account creation call blocks; the uid serves as both chat
	 * name and chat password.
	 */
	private void imRegister() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EMChatManager.getInstance().createAccountOnServer(myInfo.getUid(), myInfo.getUid());
				} catch (final EaseMobException e) {
					// Code -1015 means the account already exists, so login still proceeds; any
					// other code stops it. For example, -1001 sets the flag, shows the network
					// toast and skips login.
					isIMError = e.getErrorCode() != -1015;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int errorCode = e.getErrorCode();
							if (errorCode == -1001) {
								Toast.makeText(RegisterActivity.this, "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1015) {
								// IM用户已存在，继续登录
							} else if (errorCode == -1021) {
								Toast.makeText(RegisterActivity.this, "IM注册失败，无权限！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RegisterActivity.this, "IM注册失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				if (!isIMError) {
					// The login callbacks are empty, so navigation below follows right after login
					// is called, without waiting for its outcome.
					EMChatManager.getInstance().login(myInfo.getUid(), myInfo.getUid(), new EMCallBack() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onProgress(int arg0, String arg1) {

						}

						@Override
						public void onError(int arg0, String arg1) {
						}
					});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
							// 进入完善资料页
							Intent intent = new Intent(RegisterActivity.this, EditMyInfoActivity.class);
							// 标记为新注册用户
							intent.putExtra("isNew", true);
							startActivity(intent);
							// Earlier entry screens are reached through their static instance
							// fields and finished, leaving the profile editor as the next screen.
							if (WelcomeActivity.instance != null) {
								WelcomeActivity.instance.finish();
							}
							if (LoginActivity.instance != null) {
								LoginActivity.instance.finish();
							}
							RegisterActivity.this.finish();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// 提示是否放弃注册
		Intent intent = new Intent(RegisterActivity.this, AlertDialog.class);
		intent.putExtra("title", "提示");
		intent.putExtra("cancel", true);
		intent.putExtra("msg", "马上就要完成注册了，确定放弃？");
		intent.putExtra("okText", "放弃");
		startActivityForResult(intent, REQUEST_CODE_GIVEUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only a confirmed give-up finishes the screen; cancelling keeps the registration in
		// place.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_GIVEUP) {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		// Location is restarted each time the screen comes to the foreground, before register
		// reads getCurLoc.
		MainApplication.getInstance().restartLocation();
		super.onResume();
	}
}
