/*
 * Shows the app's version and offers update checking, store rating, feedback and sharing.
 * checkNewVersion hands CheckVersion callbacks that show a progress dialog, then open the
 * AlertDialog activity. For a new version, onNew stores the APK URL in apkUpdateUrl and starts the
 * dialog with request code NEW_VERSION. When that dialog returns RESULT_OK, onActivityResult
 * starts UpdateService with the stored URL, so apkUpdateUrl must be set before the result arrives.
 */
package cn.galdarix.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.service.UpdateService;
import cn.galdarix.main.utils.CheckVersion;

public class AboutActivity extends BaseActivity {
	private ProgressDialog proDialog;
	private String apkUpdateUrl;
	
	/**
	 * Request code for the update-confirm dialog; the "already latest" dialog uses 0, which
	 * onActivityResult ignores.
	 */
	private static final int NEW_VERSION = 15;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Created once and reused by every check; the callbacks dismiss it only if it is showing.
		proDialog = new ProgressDialog(this);
		TextView version = (TextView) findViewById(R.id.tv_version);
		version.setText("版本"+MainApplication.getInstance().getVersionName());
	}

	public void checkNewVersion(View view){
		CheckVersion.check(this, new CheckVersion.OnCheckVersion() {
			
			@Override
			public void onPreCheck() {
				proDialog.setCanceledOnTouchOutside(false);
				proDialog.setMessage("正在检查新版本……");
				proDialog.show();
			}
			
			@Override
			public void onNoneNew() {
				if(proDialog.isShowing()){
					proDialog.dismiss();		
				}
				Intent intent = new Intent(AboutActivity.this,AlertDialog.class);
				intent.putExtra("title", "提示");
				intent.putExtra("msg",  "已经是最新版本");
				startActivityForResult(intent, 0);
			}
			
			@Override
			public void onNew(String apkUrl,String description) {

				if(proDialog.isShowing()){
					proDialog.dismiss();		
				}
				
				apkUpdateUrl = apkUrl;
				
				Intent intent = new Intent(AboutActivity.this,AlertDialog.class);
				intent.putExtra("title", "检测到新版本");
				intent.putExtra("cancel", true);
				// The regex matches a literal backslash followed by n, so text like "a\nb" sent as
				// escaped characters becomes two real lines.
				intent.putExtra("msg", description.replaceAll("\\\\n","\n"));
				intent.putExtra("isMsgLeft", true);
				intent.putExtra("cancelText", "忽略");
				intent.putExtra("okText", "马上更新");
				startActivityForResult(intent, NEW_VERSION);
			}
		});
	}
	
	public void rating(View view){
		// The market: URI points the store at this app's own package name.
		Uri uri = Uri.parse("market://details?id="+getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void feedback(View view){
		Intent intent = new Intent(this,FeedbackActivity.class);
		startActivity(intent);
	}
	
	public void share(View view){
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_SEND);  
		intent.putExtra(Intent.EXTRA_TEXT, "发现一款修身减脂的健身APP，八块腹肌不是梦！快来试试吧");  
		intent.setType("text/plain");  
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享给朋友")); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK acts; any other result leaves the update unstarted.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case NEW_VERSION:
				Intent intent = new Intent(this, UpdateService.class); 
	    		// Holds the URL from the most recent onNew callback.
	    		intent.putExtra("url", apkUpdateUrl);  
	    		startService(intent);
				break;
			}
		}
	}
}
