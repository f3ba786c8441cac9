/*
 * Shows a recorded clip whose path comes in the launching Intent, loops it in a preview, and lets
 * the user add text and an optional location before publishing. Publishing is two steps: publish
 * stops and releases the player, then posts the text and location fields. A success reply carries
 * an id, and upload sends the video file for that id on a worker thread while the progress dialog
 * shows the percentage. The location chosen in the location screen is kept in address, lat and lng
 * until cleared. mNeedResume links onPause to onResume so only a clip that was playing restarts.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.ProgressMultipartEntity;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;

import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ZoneUpVideoActivity extends BaseActivity implements SurfaceVideoView.OnPlayStateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
    private ImageButton clearLoc;
	private TextView contentTv, addressTv;
	private SurfaceVideoView mVideoView;
	/**
	 * address, lat and lng are sent by publish; with no location chosen, or after clearing, they
	 * are null and 0. uploadKey and uploadUrl are set in upload just before the worker thread
	 * reads them.
	 */
	private String address, uploadKey, uploadUrl, mPath;
	private double lat, lng;
    /**
     * True only when playback was paused while running, so onResume restarts nothing the user had
     * not been watching.
     */
    private boolean mNeedResume;
	private static final int REQUEST_CODE_LOCATION = 12;
	/**
	 * Directory removed with all its contents after a successful upload.
	 */
	static String VIDEOPATH = Environment.getExternalStorageDirectory()
			+ "/DCIM/WeChatJuns/";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_zone);
        clearLoc = (ImageButton) findViewById(R.id.clear);
        contentTv = (TextView) findViewById(R.id.content);
        addressTv = (TextView) findViewById(R.id.address);
        mVideoView = (SurfaceVideoView)findViewById(R.id.videoview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPath = getIntent().getStringExtra("path");
        // Without a path there is nothing to play or upload, so the screen closes at once.
        if (StringUtils.isEmpty(mPath )) {
            finish();
        } else {
            // Listeners are attached before the path is set so the callbacks raised while loading
            // reach this activity.
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnPlayStateListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnClickListener(this);
            mVideoView.setOnInfoListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setVideoPath(mPath,true);
        }
    }
	@Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null && mNeedResume) {
            mNeedResume = false;
            // A player released while in the background must be reopened; otherwise a plain start
            // resumes it.
            if (mVideoView.isRelease()) {
            	mVideoView.reOpen();
            } else {
            	mVideoView.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mNeedResume = true;
            mVideoView.pause();
        }
    }

    /** destroy */
    @Override
    protected void onDestroy() {
    	if(mVideoView != null) {
    		// Nulling the field makes the null checks in onResume and publish skip the player
    		// afterwards.
    		mVideoView.release();
    		mVideoView = null;
    	}
        super.onDestroy();
    }

    /** MediaPlayer.OnPreparedListener 媒体加载完毕，可以播放了 */
    @Override
    public void onPrepared(MediaPlayer mp) {
    	// Playback starts at the current system volume.
    	mVideoView.setVolume(SurfaceVideoView.getSystemVolumn(this));
    	mVideoView.start();
    }

    /** OnPlayStateListener 播放或者暂停的回调 */
    @Override
    public void onStateChanged(boolean isPlaying) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any playback error closes the screen; the isFinishing guard in onCompletion keeps a
        // later completion callback from reopening the clip.
        finish();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoview:
                // A tap opens the same file in the full preview screen.
                startActivity(new Intent(myContext, VideoPreviewActivity.class).putExtra("path", mPath));
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reopening on completion makes the clip loop until the activity is finishing.
        if (!isFinishing())
            mVideoView.reOpen();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Clearing the background once frames render lets the video show; setBackground needs
            // API 16, hence the fallback and the TargetApi annotation.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (DeviceUtils.hasJellyBean()) {
                    mVideoView.setBackground(null);
                } else {
                    mVideoView.setBackgroundDrawable(null);
                }
                break;
            // Playback is paused while buffering and started again when buffering ends.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (!isFinishing())
                    mVideoView.pause();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!isFinishing())
                    mVideoView.start();
                break;
        }
        return false;
    }

	
	/**
	 * 发布动态
	 * @param view
	 */
	public void publish(View view) {
        // mNeedResume is set here, but the player is released and nulled just below, so onResume's
        // null check keeps it from restarting.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mNeedResume = true;
            mVideoView.pause();
        }
        
        if(mVideoView != null) {
    		mVideoView.release();
    		mVideoView = null;
    	}
		progress.setMessage("正在发布...");
		progress.show();
		String content = contentTv.getText().toString().trim();
		// An empty text is replaced with a default caption, so content is never blank.
		if (TextUtils.isEmpty(content)) {
			content = "发表视频";
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("content", content));
		paramList.add(new BasicNameValuePair("cityCode", MainApplication
				.getInstance().getCityCode()));
		// address is null when no location was chosen.
		paramList.add(new BasicNameValuePair("location", address));
		paramList.add(new BasicNameValuePair("lat", Double.toString(lat)));
		paramList.add(new BasicNameValuePair("lng", Double.toString(lng)));
		HttpPostTask task = new HttpPostTask(this, paramList,
				new HttpPostTask.OnPostListener() {

					@Override
					public void onResult(String result) {
						// A code above 0 shows the server's message; otherwise data.mid is read
						// and a positive id starts the upload with the dialog still open. A null
						// result only closes the dialog.
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {// 错误
									progress.dismiss();
									Toast.makeText(ZoneUpVideoActivity.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									JSONObject jsonData = jsonObj
											.getJSONObject("data");
									int mid = jsonData.getInt("mid");
									if (mid > 0) {
										upload(mid);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								progress.dismiss();
								Toast.makeText(ZoneUpVideoActivity.this, "数据返回格式错误",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							progress.dismiss();
						}
					}

					@Override
					public void onPrePost() {
					}
				});
		String url = Constant.URL_HOST + Constant.URL_ZONE_PUBLISH;
		task.execute(url);
	}
	/**
	 * 视频上传
	 * @param ids
	 */
	public void upload(final int ids) {
		File file = new File(mPath);
        // If the recording is gone, nothing is uploaded and the screen closes.
        if(!file.exists()) {
        	ToastUtils.showLongToast("视频资源丢失无法上传");
        	finish();
        } else {
        	uploadKey = "video";
    		// The id goes in the query string; id 57 gives "...?mid=57".
    		uploadUrl = Constant.URL_HOST + Constant.URL_ZONE_UPLOAD_VIDEO + "?mid=" + ids;
    		new Thread(new Runnable() {

    			@Override
    			public void run() {
    				// uploadVideo blocks, so it runs on this thread; each progress value is posted
    				// to the UI thread, so 40 shows "(40%)" in the dialog.
    				String result = CommonUtils.uploadVideo(uploadUrl, mPath,
    						uploadKey, new ProgressMultipartEntity.ProgressListener() {
    							@Override
    							public void transferred(final int progresss) {
    								runOnUiThread(new Runnable() {

    									@Override
    									public void run() {
    										progress.setMessage("正在上传视频…"
    												+ "(" + progresss + "%)");
    									}
    								});
    							}
    						});
    				progress.dismiss();
    				// A video that did not reach the server is kept, and the screen stays to publish it again.
    				try {
    					// A code above 0 and a reply that cannot be parsed both return early
    					// without deleting anything.
    					JSONObject json = new JSONObject(result);
    					if (json.getInt("code") > 0) {
    						ToastUtils.showLongToast(json.getString("errorMsg"));
    						return;
    					}
    				} catch (Exception e) {
    					ToastUtils.showLongToast("上传失败");
    					return;
    				}
    				// Reached only on success: the recording directory is removed and the screen
    				// closes.
    				File dir = new File(VIDEOPATH);
    				deleteDir(dir);
    				finish();
    			}
    		}).start();
        }
	}
	
	/**
	 * 获取位置
	 * 
	 * @param view
	 */
	public void getLocation(View view) {
		Intent intent = new Intent(this, LocationActivity.class);
		intent.putExtra("title", "显示位置");
		intent.putExtra("radius", 2000);
		startActivityForResult(intent, REQUEST_CODE_LOCATION);
	}

	/**
	 * 清除位置
	 * 
	 * @param view
	 */
	public void clearLocation(View view) {
		// Resets to no location and hides the clear button until a new place is picked.
		addressTv.setText("不显示位置");
		address = null;
		lat = lng = 0;
		clearLoc.setVisibility(View.INVISIBLE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOCATION:// 地理位置回调
				String addr = data.getStringExtra("address");
				lat = data.getDoubleExtra("latitude", 0);
				lng = data.getDoubleExtra("longitude", 0);
				if (addr != null) {
					// Appending "|#|" makes sure addrs has an index 1. "Main St" becomes ["Main
					// St", "#"], so part 0 is shown. "City|Park" becomes ["City", "Park", "#"], so
					// "Park" is shown. A "[当前位置]" label also falls back to part 0.
					addr = addr + "|#|";
					String[] addrs = addr.split("\\|");
					if (TextUtils.equals(addrs[1], "#")
							|| TextUtils.equals(addrs[1], "[当前位置]")) {
						addressTv.setText(addrs[0]);
						address = addrs[0];
					} else {
						addressTv.setText(addrs[1]);
						address = addrs[1];
					}
					clearLoc.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 删除临时目录
	 * @param dir
	 * @return
	 */
	private static boolean deleteDir(File dir) {
		// Contents are deleted depth first and the walk stops at the first failure. A plain file
		// skips the loop and is deleted directly.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// 递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
}
