/*
 * Gives every screen a ProgressDialog made in onCreate that cannot be closed by touching outside
 * it. Subclasses must call super.onCreate before using progress or myContext.
 */
package cn.galdarix.main.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * 所有界面的基类
 */
public class BaseActivity extends FragmentActivity {
	protected ProgressDialog progress;
	protected Context myContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContext = this;
		progress = new ProgressDialog(this);
		progress.setCanceledOnTouchOutside(false);
	}

	public void back(View view) {
		finish();
	}
}
