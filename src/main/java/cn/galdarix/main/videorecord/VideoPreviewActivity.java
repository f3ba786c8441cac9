/*
 * A full-screen preview that loops a video and toggles pause or play on a tap. With flag set, it
 * uses the local path that CommonUtils.videoIsReady returns when that is not null. The prepared
 * listener applies the system music volume and starts playback. The completion listener reopens
 * the video, which prepares and starts it again. The play icon follows the view's play-state
 * callback.
 */
package cn.galdarix.main.videorecord;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.utils.CommonUtils;

/**
 * 全屏循环播放视频，点击暂停/继续。extras: path（本地文件或网址）；flag=true 表示 path 是网上的视频，已下载过时播放本地副本
 */
public class VideoPreviewActivity extends BaseActivity implements SurfaceVideoView.OnPlayStateListener {
	private SurfaceVideoView videoView;
	private View playIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);
		videoView = (SurfaceVideoView) findViewById(R.id.preview_video);
		playIcon = findViewById(R.id.preview_play);

		String path = getIntent().getStringExtra("path");
		// Only a non-null result from videoIsReady replaces the path; otherwise the original extra
		// is played.
		if (getIntent().getBooleanExtra("flag", false) && CommonUtils.videoIsReady(path, null) != null)
			path = CommonUtils.videoIsReady(path, null);

		videoView.setOnPlayStateListener(this);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Matches playback volume to the device's music volume ratio, for example 0.6,
				// before starting.
				videoView.setVolume(SurfaceVideoView.getSystemVolumn(VideoPreviewActivity.this));
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reOpen prepares again and onPrepared starts again, which gives the loop; skipped
				// once the activity is finishing.
				if (!isFinishing())
					videoView.reOpen();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoPreviewActivity.this, "视频无法播放", Toast.LENGTH_SHORT).show();
				// Returning true marks the error as handled.
				return true;
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying())
					videoView.pause();
				else
					videoView.start();
			}
		});
		videoView.setVideoPath(path, true);
	}

	@Override
	public void onStateChanged(boolean isPlaying) {
		// The icon is visible exactly while playback is stopped or paused.
		playIcon.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onPause() {
		// Pausing fires onStateChanged(false), so the icon is shown again on return.
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		videoView.release();
		super.onDestroy();
	}
}
