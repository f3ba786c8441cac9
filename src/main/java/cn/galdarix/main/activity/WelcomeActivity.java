/*
 * Entry screen. A logged-in user is sent straight to MainActivity, and this screen finishes before
 * any layout is set. Otherwise it shows the welcome layout, whose buttons call login and register.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;

/**
 * 启动界面：已登录直接进入主界面，否则显示登录、注册入口
 */
public class WelcomeActivity extends BaseActivity {
	public static WelcomeActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MainApplication.getInstance().isLogined()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// Set only on the branch that shows the screen. When the logged-in shortcut is taken, the
		// static keeps whatever it held before.
		instance = this;
		setContentView(R.layout.activity_welcome);
	}

	/**
	 * The View parameter matches the signature Android requires for onClick handlers named in a
	 * layout.
	 */
	public void login(View view) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	public void register(View view) {
		startActivity(new Intent(this, RegisterActivity.class));
	}
}
