/*
 * Plays a demonstration video on a loop and, depending on the boolean extra "falg", either uploads
 * that video for a plan step or calls setPower. The "path" extra is a local file path when falg is
 * true and is parsed as a URI otherwise. The upload runs on a worker thread and reports its
 * percentage to a progress dialog through runOnUiThread. A response code of 0 is passed to the
 * main-thread Handler as message 0, which shows a toast and closes the screen.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.ProgressMultipartEntity;
import cn.galdarix.main.utils.ToastUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 计划关卡示例视频
 */
public class PlanVideoActivity extends BaseActivity {

	private VideoView mVideoView;
	private String path;
	private Button btn_ok;
	/**
	 * True: path is a local file, played with setVideoPath, and the button submits it. False: path
	 * is parsed as a URI and the button authorizes.
	 */
	private boolean falg;
	private MediaController mediaco;
	/**
	 * Sent as the schid query parameter of the upload URL.
	 */
	private String schid;
	private String uploadUrl;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_plan_video);
		path = getIntent().getStringExtra("path");
		falg = getIntent().getBooleanExtra("falg", false);
		schid = getIntent().getStringExtra("schid");

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoView.resume();
	}

	private void initView() {
		mVideoView = (VideoView) findViewById(R.id.vv_videoview);
		if (falg) {
			mVideoView.setVideoPath(path);
		} else {
			mVideoView.setVideoURI(Uri.parse(path));
		}
		mediaco = new MediaController(this);
		mVideoView.setMediaController(mediaco);
		mediaco.setMediaPlayer(mVideoView);
		mVideoView.requestFocus();
		mVideoView.start();
		// When the player is ready it starts playback and sets looping, so the clip repeats.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mp.setLooping(true);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mVideoView.setVideoPath(path);
				mVideoView.start();
			}
		});

		btn_ok = (Button) findViewById(R.id.btn_ok);

		if (falg) {
			btn_ok.setText("提交");
		} else {
			btn_ok.setText("授权");
		}

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (falg) {
					upVideo();
				} else {
					setPower();
				}
			}

		});

	}

	/**
	 * 设置权限
	 */
	protected void setPower() {

	}

	/**
	 * 上传视频
	 */
	private void upVideo() {
		// If the file is gone, a toast is shown and the activity closes without uploading.
		File file = new File(path);
		if (!file.exists()) {
			ToastUtils.showLongToast("视频资源丢失无法上传");
			finish();
		} else {
			uploadUrl = Constant.URL_HOST + Constant.URL_UP_FITPLAN_VIDEO + "?schid=" + schid;

			// uploadVideo returns the response text only after the transfer, so it runs on a
			// worker thread rather than the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = CommonUtils.uploadVideo(uploadUrl, path, "video",
							new ProgressMultipartEntity.ProgressListener() {
								@Override
								public void transferred(final int gress) {
									// Progress callbacks are moved to the UI thread before the
									// dialog is touched; for example, a value of 40 shows
									// "正在上传视频…(40%)".
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progress.setMessage("正在上传视频…("
													+ gress + "%)");
											progress.show();
										}
									});
								}
							});
					progress.dismiss();
					try {
						// A null or malformed result throws here and ends in the "上传失败" toast; a
						// code other than 0 shows the server's errorMsg.
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 0) handler.sendEmptyMessage(0);
						else ToastUtils.showLongToast(json.getString("errorMsg"));
					} catch (Exception e) {
						ToastUtils.showLongToast("上传失败");
					}
				}
			}).start();
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the main thread's
	 * Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ToastUtils.showToast("上传成功");
				finish();
				break;

			default:
				break;
			}
		}
	};
}
