/*
 * Menu screen: three handlers open the password, blacklist and about screens, and logout() goes
 * through MainApplication. On success the main screen is closed, LoginActivity opens in a fresh
 * task and this screen finishes. On error a toast shows the message.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;

import com.easemob.EMCallBack;

/**
 * 设置：修改密码、黑名单、关于、退出登录
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}

	public void changePassword(View view) {
		startActivity(new Intent(this, ChangePasswordActivity.class));
	}

	public void blacklist(View view) {
		startActivity(new Intent(this, BlacklistActivity.class));
	}

	public void about(View view) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void logout(View view) {
		MainApplication.getInstance().logout(new EMCallBack() {

			@Override
			public void onSuccess() {
				// UI work is posted with runOnUiThread, so it works whichever thread calls the
				// callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The static instance can be null when the main screen is not open.
						if (MainActivity.instance != null)
							MainActivity.instance.finish();
						Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
						// NEW_TASK with CLEAR_TASK removes the old back stack, so pressing back on
						// the login screen cannot return to the signed-in screens.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, "退出失败：" + message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
