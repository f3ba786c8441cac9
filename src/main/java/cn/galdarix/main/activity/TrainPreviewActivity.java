/*
 * Shows one training item's details from the launching intent and plays its video from a local
 * download folder on a SurfaceView, looping it. onCreate reads the extras, sizes the video frame,
 * creates the player and registers for surface events. The first surfaceCreated attaches the
 * display, starts background preparation and registers the listeners. onPrepared starts playback
 * and marks the player ready. surfaceDestroyed and later surfaceCreated pause and resume it,
 * alterPlay toggles it once both ready flags are set, and onDestroy releases it.
 */
package cn.galdarix.main.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.utils.CommonUtils;

import java.io.IOException;

/**
 * 训练相关文件预览
 */
public class TrainPreviewActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Only the last path segment of this value is used; it names the file inside the download
	 * folder.
	 */
	private String video;
	private String title;
	private String body; // 训练部位
	private String equipment; // 训练装备
	private String difficulty; // 训练难度
	private String description; // 训练描述
	
	private ImageView playIv; // 播放按钮
	private TextView titleView;
	private TextView diffView;
	private TextView bodyView;
	private TextView equiView;
	private TextView descView;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private RelativeLayout videoFrame;
	private MediaPlayer mediaPlayer;
	
	private int screenWidth;
	private boolean isSurfaceCreated = false;
	private boolean isPrepared = false;
	private boolean isPlayOnSurface = false; // paused as the surface went: plays on when it is back
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_preview);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels; //屏幕宽度
		
		video = getIntent().getStringExtra("video");
		title = getIntent().getStringExtra("title");
		body = getIntent().getStringExtra("body");
		equipment = getIntent().getStringExtra("equipment");
		difficulty = getIntent().getStringExtra("difficulty");
		description = getIntent().getStringExtra("description");
		
		titleView = (TextView) findViewById(R.id.title);
		descView = (TextView) findViewById(R.id.description);
		diffView = (TextView) findViewById(R.id.difficulty);
		bodyView = (TextView) findViewById(R.id.body);
		equiView = (TextView) findViewById(R.id.equipment);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
		playIv = (ImageView) findViewById(R.id.play);
		
		ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
		// Height is the screen width times 9/16, truncated to an int: a 1080 px wide screen gives
		// 607.5, so 607.
		frameParams.height = (int) (screenWidth * 0.5625); // 视频区域高度, 16:9
		videoFrame.setLayoutParams(frameParams);
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		
		// 初始化播放器
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);
		
		titleView.setText(title);
		diffView.setText("锻炼难度：" + difficulty);
		bodyView.setText("锻炼部位：" + body);
		equiView.setText("锻炼器械：" + equipment);
		descView.setText("描述：" + description);
	}
	
	private void playVideo() {
		// Keeps the text after the last slash, so "a/b/c.mp4" gives "c.mp4"; with no slash
		// lastIndexOf returns -1, so the whole string is kept.
		String filename = video.substring(video.lastIndexOf("/") + 1);
		// The file is always read from the local download folder, never from the extra's own
		// location.
		String uri = CommonUtils.isFolderExist(".XLDIR/downloaded") + "/" + filename;
		// prepare() blocks until the media is ready, so it runs off the UI thread and its result
		// arrives through the OnPreparedListener. Failures are only printed, so onPrepared never
		// fires and isPrepared stays false.
		new Thread() {

			@Override
			public void run() {
				try {
					// reset() returns the player to the idle state, the only state in which
					// setDataSource is accepted, even if an earlier call left it elsewhere.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(uri);
					mediaPlayer.prepare(); //准备要播放的视频
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		isSurfaceCreated = true;
		// Attaches the field holder, which is the same holder this callback was registered on.
		mediaPlayer.setDisplay(surfaceHolder);
		if (isPrepared) { // back from the background: the player keeps its place
			if (isPlayOnSurface) {
				isPlayOnSurface = false;
				mediaPlayer.start();
			}
			return;
		}
		// Reached whenever the surface appears before preparation has finished, so a surface
		// recreated too early restarts loading from reset().
		playVideo();
		
		// 注册视频加载完成监听器
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// This flag gates both the resume branch in surfaceCreated and the toggle in
				// alterPlay.
				isPrepared = true;
				playIv.setVisibility(View.GONE);
				mediaPlayer.start();
			}
		});
		
		// 注册发生错误监听器
		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playIv.setVisibility(View.VISIBLE);
				// Handled here: returning false would make MediaPlayer call onCompletion, whose
				// seekTo/start on a player in error raise the next error, without end.
				return true;
			}
		});
		
		// 注册缓冲监听器
		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		
		//注册播放完成事件监听器
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinding and starting again makes the video loop without end.
                mp.seekTo(0);
                mp.start();
            }
        });
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceCreated = false;
		// Pauses only while playing, so a video the user paused stays paused when the surface
		// returns.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPlayOnSurface = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	
	public void alterPlay(View view) {
		// Both flags must be set: before preparation, start or pause would be called on a player
		// that is not ready, and without a surface there is nothing to show.
		if(isSurfaceCreated && isPrepared) {
			//播放和暂停之间切换
			if(mediaPlayer.isPlaying()) {
				playIv.setVisibility(View.VISIBLE);
				mediaPlayer.pause();
			} else {
				playIv.setVisibility(View.GONE);
				mediaPlayer.start();
			}
		}
	}
}
