/*
 * Shows the phone-and-password sign-in screen and, when a session is already saved, goes straight
 * to MainActivity without showing the form. login() checks the input, shows a progress dialog and
 * posts the credentials to the login URL. parseResult() turns the JSON reply into a User and saves
 * it through MainApplication, and imLogin() then signs in to the Easemob chat server. Only after
 * that second step succeeds does the user reach MainActivity. The pd dialog and the progressShow
 * flag are shared across these steps, so a cancelled dialog stops the chain. The back key needs
 * two presses within two seconds to close the app.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 * 
 */
public class LoginActivity extends BaseActivity  {
	/**
	 * Static, so the double-press state is shared by every LoginActivity instance; it is true only
	 * during the two-second window after the first back press.
	 */
	private static boolean isExit;
	/**
	 * Gets the delayed message that exit() sends and clears isExit, which closes the double-press
	 * window.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	private EditText usernameEditText;
	private EditText passwordEditText;

	/**
	 * Set true when a login starts and false when the dialog is cancelled; both chat callbacks
	 * return early when it is false, so a cancelled login never navigates.
	 */
	private boolean progressShow;
	/**
	 * Set only when onCreate skips the form; onResume checks it so it never touches the edit
	 * texts, which were never inflated on that path.
	 */
	private boolean autoLogin = false;

	private String username;
	private String password;
	public static LoginActivity instance;
	private User myInfo;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// 如果用户名密码都有，直接进入主页面
		if (MainApplication.getInstance().isLogined()) {
			// Goes straight to MainActivity and finishes without setContentView, so no view field
			// is set on this path.
			autoLogin = true;
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			LoginActivity.this.finish();
		} else {
			instance = this;
			setContentView(R.layout.activity_loginin);

			usernameEditText = (EditText) findViewById(R.id.username);
			passwordEditText = (EditText) findViewById(R.id.password);
			String avatar = MainApplication.getInstance().getMyInfo().getAvatar();
			
			// Every edit of the user name clears the password, including the setText call in
			// onResume.
			usernameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// 清空密码
					passwordEditText.setText(null);
				}
			});
			// Writes isfirst=false to the private "guider" preferences with a synchronous commit
			// each time the form is shown.
			SharedPreferences share = getSharedPreferences("guider", MODE_PRIVATE);
			SharedPreferences.Editor edit = share.edit();
			edit.putBoolean("isfirst", false);
			edit.commit();
		}
	}

	/**
	 * 登录
	 * 
	 * @param view
	 */
	public void login(View view) {
		username = usernameEditText.getText().toString();
		password = passwordEditText.getText().toString();
		// A failed phone-number check shows a toast and refocuses the field; an empty password
		// makes the tap do nothing.
		if (!CommonUtils.isMobile(username)) {
			Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
			usernameEditText.requestFocus();
		} else if (!TextUtils.isEmpty(password)) {
			// Must be set before the request is sent, because the chat callbacks read it later.
			progressShow = true;
			pd = new ProgressDialog(LoginActivity.this);
			pd.setCanceledOnTouchOutside(false);
			// Cancelling only clears the flag; the HTTP task and chat login go on, but the chat
			// callbacks then do nothing.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressShow = false;
				}
			});
			pd.setMessage("正在登陆...");
			pd.show();

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mobile", username));
			paramList.add(new BasicNameValuePair("password", password));

			// The reply string, or null on failure, is passed to parseResult.
			HttpPostTask task = new HttpPostTask(LoginActivity.this, paramList,
					new HttpPostTask.OnPostListener() {

						@Override
						public void onResult(String result) {
							parseResult(result);
						}

						@Override
						public void onPrePost() {
						}
					});
			String url = Constant.URL_HOST + Constant.URL_LOGIN;
			task.execute(url);
		}
	}

	/**
	 * 解析登录后返回的数据
	 * 
	 * @param result
	 */
	private void parseResult(String result) {
		// A null result means the request failed; the dialog is dismissed and a network toast
		// shown.
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("code");
				// Any positive code is a server error that carries errorMsg; zero or a negative
				// code counts as success.
				if (resultCode > 0) {
					Toast.makeText(this, jsonObj.getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
					pd.dismiss();
				} else {
					// Each key read with getString/getInt/getDouble is required; one missing key
					// throws and lands in the format-error catch.
					JSONObject info = jsonObj.getJSONObject("data");
					myInfo = new User();
					myInfo.setMobile(username);
					// Both the MD5 hash and the plain text of the password are kept on the saved
					// User.
					myInfo.setPassword(CommonUtils.MD5(password));
					myInfo.setFirepassword(password);
					myInfo.setUid(info.getString("uid"));
					myInfo.setAvatar(info.getString("avatar"));
					myInfo.setNick(info.getString("nickname"));
					myInfo.setBirth(info.getString("birth"));
					myInfo.setCity(info.getString("city"));
					myInfo.setCityCode(info.getString("cityCode"));
					myInfo.setDistrict(info.getString("district"));
					myInfo.setPuid(info.getString("puid"));
					myInfo.setSignature(info.getString("signature"));
					myInfo.setFrontCover(info.getString("frontCover"));
					myInfo.setLat(info.getDouble("lat"));
					myInfo.setLng(info.getDouble("lng"));
					myInfo.setGender(info.getInt("gender"));
					myInfo.setHeight(info.getInt("height"));
					myInfo.setWeight(info.getInt("weight"));
					myInfo.setLevel(info.getInt("level"));
					myInfo.setUtype(info.getInt("utype"));
					myInfo.setDuration(info.getInt("duration"));
					myInfo.setPraise(info.getString("award"));
					myInfo.setMessage(info.getString("descript"));
					// The profile is saved before the chat login, so it stays stored even if
					// imLogin fails.
					MainApplication.getInstance().saveMyInfo(myInfo);

					// 登录环信IM
					imLogin();
				}
			} catch (JSONException e) {
				// The dialog is dismissed here too, so every failure path closes it.
				e.printStackTrace();
				Toast.makeText(this,"数据返回格式错误", Toast.LENGTH_SHORT).show();
				pd.dismiss();
			}
		} else {
			Toast.makeText(this, "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
			pd.dismiss();
		}
	}

	/**
	 * IM登录
	 */
	private void imLogin() {
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(myInfo.getUid(), myInfo.getUid(),
				new EMCallBack() {

					@Override
					public void onSuccess() {
						// Leaves the dialog and the screen as they are when the user has
						// cancelled.
						if (!progressShow) {
							return;
						}
						// runOnUiThread posts the dialog text change to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.setMessage("正在获取好友列表...");
							}
						});
						// Failures in these loads are only printed, so navigation still happens.
						try {
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
							EMGroupManager.getInstance().getGroupsFromServer();

						} catch (Exception e) {
							e.printStackTrace();
						}

						// 进入主页面

						if (!LoginActivity.this.isFinishing())
							startActivity(new Intent(LoginActivity.this,
									MainActivity.class));
						// Runs even when the activity is already finishing, in which case
						// MainActivity is not started.
						finish();
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(final int code, final String message) {
						// After a cancel nothing is shown; otherwise the dialog closes and the SDK
						// message is shown in a toast.
						if (!progressShow) {
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								Toast.makeText(getApplicationContext(),
										"IM服务器登录失败: " + message,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	/**
	 * 注册
	 * 
	 * @param view
	 */
	public void register(View view) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	/**
	 * 忘记密码
	 * 
	 * @param view
	 */
	public void forgotPassword(View view) {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for back, so the default finish does not run and exit() handles the
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// Trace: a first press at t=0 sets isExit and queues a reset at t=2000 ms. A second press
		// before then kills the process; after the reset, a press starts over.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出APP",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			System.exit(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Prefills the last saved mobile number and moves focus to the password field; the watcher
		// has already emptied the password by then.
		if (!autoLogin
				&& MainApplication.getInstance().getMyInfo().getMobile() != null) {
			usernameEditText.setText(MainApplication.getInstance().getMyInfo().getMobile());
			passwordEditText.requestFocus();
		}
	}
	
	
}
