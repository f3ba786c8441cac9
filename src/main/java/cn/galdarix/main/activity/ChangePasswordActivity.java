/*
 * Changes the logged-in user's password. reset checks the typed old password locally by comparing
 * its MD5 with the stored value in myInfo, then checks the new password and its repeat. updatePwd
 * posts both passwords to the server. On success it finishes MainActivity, logs out through
 * MainApplication, and then opens LoginActivity. newPwd and oldPwd are written by reset and read
 * by updatePwd, so updatePwd depends on reset running first.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	private ProgressDialog pd;
	private User myInfo;
	
	/**
	 * Shared between reset, which fills them, and updatePwd, which sends them.
	 */
	private String newPwd,oldPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		myInfo = MainApplication.getInstance().getMyInfo();
		pd = new ProgressDialog(this);
		// Prevents a tap outside the dialog from dismissing it while the request runs.
		pd.setCanceledOnTouchOutside(false);
	}
	
	public void reset(View view) {
		final EditText pwdEt = (EditText) findViewById(R.id.pwd);
		final EditText repwdEt = (EditText) findViewById(R.id.rep_pwd);
		final EditText oldpwdEt = (EditText) findViewById(R.id.old_pwd);
		
		newPwd = pwdEt.getText().toString().trim();
		oldPwd = oldpwdEt.getText().toString().trim();
		String repwd = repwdEt.getText().toString().trim();
		
		// An empty old password or an MD5 mismatch shows the wrong-password toast. Otherwise, an
		// empty new password is checked first, then a mismatch with the repeat, and only then is
		// the request sent.
		if(!TextUtils.isEmpty(oldPwd) && TextUtils.equals(CommonUtils.MD5(oldPwd), myInfo.getPassword())){
			if(TextUtils.isEmpty(newPwd)){
				Toast.makeText(this, "请设置新的登陆密码", Toast.LENGTH_SHORT).show();
				pwdEt.requestFocus();
			}else if(!TextUtils.equals(newPwd, repwd)){
				Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				repwdEt.requestFocus();
			}else{
				updatePwd();
			}
		}else{
			Toast.makeText(this, "您输入的原始密码不正确", Toast.LENGTH_SHORT).show();
			oldpwdEt.requestFocus();
		}
	}
	
	private void updatePwd(){
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Both values are sent as typed, not as their MD5.
		paramList.add(new BasicNameValuePair("oldpwd", oldPwd));
		paramList.add(new BasicNameValuePair("newpwd", newPwd));
		
		HttpPostTask task = new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
			
			@Override
			public void onPrePost() {
				pd.setMessage("正在修改密码...");
				pd.show();
			}
			
			@Override
			public void onResult(String result) {
				// The dialog is dismissed for every result; a null result then does nothing more.
				pd.dismiss();
				
				if(result != null){
					try {
						JSONObject jsonObj = new JSONObject(result);					
						int resultCode = jsonObj.getInt("code");		
						// A positive code means failure and shows the server's errorMsg; zero or
						// negative is handled as success.
						if(resultCode > 0 ){
							Toast.makeText(ChangePasswordActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						}else{
							
							Toast.makeText(ChangePasswordActivity.this, "修改成功，请重新登录", Toast.LENGTH_SHORT).show();
							
							// Finishes the running main screen, if any, before logging out.
							if (MainActivity.instance != null)
								MainActivity.instance.finish();
							MainApplication.getInstance().logout(new EMCallBack() {
								
								@Override
								public void onSuccess() {
									// finish and the LoginActivity launch are posted to the UI
									// thread from the logout callback.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finish();
											startActivity(new Intent(ChangePasswordActivity.this, LoginActivity.class));
										}
									});
								}
								
								@Override
								public void onProgress(int progress, String status) {
									
								}
								
								@Override
								public void onError(int code, String message) {
									
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ChangePasswordActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// The endpoint is built from Constant's host and update-password path.
		String url = Constant.URL_HOST + Constant.URL_UPDATE_PWD;
		task.execute(url);
	}
}
