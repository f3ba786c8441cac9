/*
 * Resets the account password using a verification code requested for the entered mobile number.
 * sendCode posts the number to the code URL and, on success, starts a 60-second countdown by
 * reposting tRunnable on tHandler, both created in onCreate. resetPwd validates the form and posts
 * mobile, password and code, and parseResult handles the reply. Both server replies follow one
 * convention: an integer "code" above zero means failure and carries an "errorMsg" to show.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity{
	private EditText usernameEditText, pwdEditText, repwdEditText, codeEditText;
	private Button codeSendBtn;
	private String username, pwd, code;
	private ProgressDialog pd;
	private Handler tHandler;
	private Runnable tRunnable;
	/**
	 * Seconds left before another code may be requested; static, so every instance of this
	 * activity shares it. sendCode sets it to 60 and tRunnable counts it down.
	 */
	private static int leftTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		final ImageButton clearMobile = (ImageButton) findViewById(R.id.username_clear);
		codeEditText = (EditText) findViewById(R.id.code);
		codeSendBtn = (Button) findViewById(R.id.code_send);
		pwdEditText = (EditText) findViewById(R.id.pwd);
		repwdEditText = (EditText) findViewById(R.id.repwd);
		usernameEditText = (EditText) findViewById(R.id.username);
		
		// Prefills the mobile field from the stored profile when a number is known.
		if (MainApplication.getInstance().getMyInfo().getMobile() != null){
			usernameEditText.setText(MainApplication.getInstance().getMyInfo().getMobile());
		}
		
		usernameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the clear button visible only while the mobile field holds text.
				if (s.length() > 0) {
					clearMobile.setVisibility(View.VISIBLE);
				} else {
					clearMobile.setVisibility(View.INVISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		clearMobile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				usernameEditText.getText().clear();
			}
		});
		
		tHandler = new Handler();
		// counts down once per second until a new code may be requested
		tRunnable = new Runnable() {

			@Override
			public void run() {
				// Starting from 60, the first run after one second shows "60" and leaves 59. After
				// sixty seconds the button shows "1" and leaves 0, and the next run restores the
				// label and enables the button.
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
	 * Checks fields in order (mobile format, non-empty password, matching repeat, non-empty code),
	 * toasting and focusing the first that fails; passwords are trimmed before comparison.
	 */
	public void resetPwd(View view){
		String repwd = repwdEditText.getText().toString().trim();
		pwd = pwdEditText.getText().toString().trim();
		username = usernameEditText.getText().toString().trim();
		code = codeEditText.getText().toString().trim();
		if (!CommonUtils.isMobile(username)) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
		} else if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "请设置新的登录密码", Toast.LENGTH_SHORT).show();
			pwdEditText.requestFocus();
		} else if (!pwd.equals(repwd)) {
			Toast.makeText(this, "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
			repwdEditText.requestFocus();
		} else if(TextUtils.isEmpty(code)){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			codeEditText.requestFocus();
		} else{
			// The dialog is dismissed in parseResult once the reply arrives.
			pd = new ProgressDialog(this);
			pd.setMessage("正在重置密码...");
			pd.show();
			
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mobile", username));
			paramList.add(new BasicNameValuePair("password", pwd));
			paramList.add(new BasicNameValuePair("captcha", code));
			
			// onPrePost does nothing; the raw reply, possibly null, goes straight to parseResult.
			HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener(){

				@Override
				public void onPrePost() {
					
				}

				@Override
				public void onResult(String result) {
					parseResult(result);
				}});
			task.execute(Constant.URL_HOST + Constant.URL_GET_PWD);
		}
	}
	
	public void sendCode(View view) {
		// Disabled first so repeated taps cannot start a second request; each failure path below
		// enables it again.
		codeSendBtn.setEnabled(false);
		
		username = usernameEditText.getText().toString().trim();
		if (!CommonUtils.isMobile(username)) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
			codeSendBtn.setEnabled(true);
		} else {
			codeSendBtn.setText("正在获取...");
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mobile", username));
			paramList.add(new BasicNameValuePair("type", "1"));
			final HttpPostTask task = new HttpPostTask(this, paramList,
					new HttpPostTask.OnPostListener() {
						@Override
						public void onResult(String result) {
							if (result != null) {
								try {
									JSONObject jsonObj = new JSONObject(result);
									int resultCode = jsonObj.getInt("code");
									// A positive code means the server refused: its errorMsg is
									// shown and the button is restored at once. Zero or a negative
									// value counts as sent.
									if (resultCode > 0) {
										Toast.makeText(
												ForgotPasswordActivity.this,
												jsonObj.getString("errorMsg"),
												Toast.LENGTH_SHORT).show();
										codeSendBtn.setEnabled(true);
										codeSendBtn.setText("获取验证码");
									} else {
										Toast.makeText(ForgotPasswordActivity.this,
												"验证码已发送", Toast.LENGTH_SHORT)
												.show();
										codeEditText.requestFocus();
										leftTime = 60;
										// The button stays disabled; tRunnable enables it again
										// when leftTime reaches 0.
										tHandler.postDelayed(tRunnable, 1000);
									}
								} catch (JSONException e) {
									// An unparseable reply restores the button without a message.
									codeSendBtn.setEnabled(true);
									codeSendBtn.setText("获取验证码");
									e.printStackTrace();
								}
							} else {
								Toast.makeText(ForgotPasswordActivity.this, "验证码发送失败",
										Toast.LENGTH_SHORT).show();
								codeSendBtn.setEnabled(true);
								codeSendBtn.setText("获取验证码");
							}
						}

						@Override
						public void onPrePost() {
						}
					});
			task.execute(Constant.URL_HOST + Constant.URL_GET_CODE);
		}
	}
	
	/**
	 * Dismisses the dialog before anything else so it closes in every outcome, including a null
	 * reply, which shows nothing. A positive code shows the server's errorMsg; otherwise the
	 * activity finishes.
	 */
	private void parseResult(String result){
    	pd.dismiss();
    	if (result != null){
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("code");
				if (resultCode > 0){
					Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(this, "重置密码成功", Toast.LENGTH_SHORT).show();
					
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
			}
		}
    }
}
