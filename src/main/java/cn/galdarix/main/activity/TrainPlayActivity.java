/*
 * Plays the shared list from TrainDetailsActivity.dataList video by video, from files in a local
 * downloaded folder. Each video plays its repeats count, then the next one starts. After the last
 * video the index wraps to the first, the controls come back, and a GET reports the training for
 * vid. One MediaPlayer is shared between UI callbacks and a single-thread executor, which runs
 * reset/prepare requests and the final release in the order they were queued. The first
 * surfaceCreated installs the player listeners and starts playback. Orientation changes and the
 * fullscreen toggle size the frame, then size the surface to the video's aspect ratio.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.CommonUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainPlayActivity extends BaseActivity implements SurfaceHolder.Callback {
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private FrameLayout videoFrame;
	private LinearLayout controlBar;
	private TextView status;
	private TextView titleView;
	private TextView countView;
	private ImageView playIv;
	private ImageView fullscreenIv;
	private ListView listView;
	/**
	 * Width in pixels taken once in onCreate. Every frame height below is derived from it.
	 */
	private int screenWidth;
	private boolean isLandscape = false;
	/**
	 * Lets only the first surfaceCreated start playback and register listeners; later calls just
	 * reattach the display.
	 */
	private boolean isSurfaceCreated = false;
	/**
	 * Set when play is tapped before the surface exists, so that surfaceCreated starts playback
	 * then.
	 */
	private boolean isWaitForPlay = false;
	private boolean isPortraitFullscreen = false;  //竖屏全屏
	private boolean isPlayOnPrepared = true;
	/**
	 * Marks a user pause, so the next tap on play resumes instead of reloading the video.
	 */
	private boolean isPause = false;
	private boolean isPlayOnResume = false; // paused by onPause: plays on in onResume
	private final ExecutorService playerThread = Executors.newSingleThreadExecutor(); // reset, prepare and release in turn
	private List<TrainDetailsActivity.Info> dataList;

	private int vid;
	/**
	 * Number of completed plays of the current video. playVideo resets it to 0.
	 */
	private int loopNums;
	private int currentVideo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_play);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// The id sent in the duration update URL, or 0 if the extra is absent.
		vid = getIntent().getIntExtra("vid", 0);
		listView = (ListView) findViewById(R.id.list);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		videoFrame = (FrameLayout) findViewById(R.id.video_frame);
		controlBar = (LinearLayout) findViewById(R.id.control_bar);
		status = (TextView) findViewById(R.id.status);
		titleView = (TextView) findViewById(R.id.title);
		countView = (TextView) findViewById(R.id.count);
		playIv = (ImageView) findViewById(R.id.play);
		fullscreenIv = (ImageView) findViewById(R.id.alter_fullscreen);

		ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
		// Sets a 16:9 frame. For example, a width of 1080 px gives a height of (int)607.5 = 607.
		frameParams.height = (int)(screenWidth * 9.0/16);
		videoFrame.setLayoutParams(frameParams);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);

		// This shares the same list object, so TrainDetailsActivity must already have filled it.
		dataList = TrainDetailsActivity.dataList;
		TrainDetailsActivity.DataAdapter adapter = new TrainDetailsActivity.DataAdapter(this, 
				R.layout.row_train_details, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// There is no header here, so position indexes dataList directly.
				currentVideo = position;
				playVideo();
			}
		});
	}

	/**
	 * Resets the repeat count and builds the local path from the URL's last segment, e.g.
	 * ".../v/b.mp4" becomes "b.mp4". It then queues a prepare; start happens in onPrepared.
	 */
	private void playVideo() {
		loopNums = 0;
		// The modulo maps an index of dataList.size() back to 0.
		String video = dataList.get(currentVideo % dataList.size()).video;
		String filename = video.substring(video.lastIndexOf("/") + 1);
		final String uri = CommonUtils.isFolderExist(".XLDIR/downloaded") + "/" + filename;
		// Prepare the player off the UI thread, one request after the other
		playerThread.execute(new Runnable() {
			public void run() {
				try {
					// reset lets a player that is already prepared or playing accept a new data
					// source.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(uri);
					mediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// The title and counter are updated at once on the UI thread, before prepare finishes, and
		// the numbering is 1-based.
		titleView.setText((currentVideo + 1) + "." + dataList.get(currentVideo).title);
		countView.setText(loopNums + "/" + dataList.get(currentVideo).repeats);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, 
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new surface is created after returning to the activity, so the player must be pointed
		// at it each time.
		mediaPlayer.setDisplay(surfaceHolder);
		if (isSurfaceCreated) // back from the background: the player keeps its place
			return;
		isSurfaceCreated = true;
		playVideo();

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// In portrait fullscreen, alterFullscreen has already sized the surface, so it is
				// left alone.
				if (!isPortraitFullscreen) {
					resizeSurfaceWidth();
				}
				if (isPlayOnPrepared) {
					mediaPlayer.start();
					// The controls are hidden only if start actually took effect.
					if (mediaPlayer.isPlaying()) {
						controlBar.setVisibility(View.GONE);
						playIv.setImageResource(R.drawable.pause);
						status.setText("");
					}
				}
			}
		});	
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true; // handled: onCompletion would count the error as a repeat done
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// With repeats of 3, the first and second completions replay from 0. The third
				// makes loopNums 3, which is not below 3, so playback moves on.
				loopNums += 1;
				countView.setText(loopNums + "/" + dataList.get(currentVideo).repeats);
				if (loopNums < dataList.get(currentVideo).repeats) {
					player.seekTo(0);
					player.start();
				}
				else {
					currentVideo += 1;
					if (currentVideo < dataList.size()) {
						playVideo();
					}
					else {
						// The whole list is done: the index wraps, the play icon and controls are
						// shown, and the server is told.
						currentVideo = 0;
						playIv.setImageResource(R.drawable.play);
						controlBar.setVisibility(View.VISIBLE);
						updateDuration();
					}
				}
			}
		});

		// Play was tapped before the surface existed, so start now.
		if (isWaitForPlay) {
			isPlayOnPrepared = true;
			playVideo();
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		// Only a video that was playing is marked to resume, so a user pause survives a trip to
		// the background.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPlayOnResume = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isPlayOnResume) {
			isPlayOnResume = false;
			mediaPlayer.start();
		}
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			// Queued on the same executor so that release runs after any prepare still pending.
			// shutdown still lets queued tasks finish.
			playerThread.execute(new Runnable() { // after any prepare still asked for
				public void run() {
					mediaPlayer.release();
				}
			});
			playerThread.shutdown();
		}
		super.onDestroy();	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			fullscreenIv.setImageResource(R.drawable.exit_fullscreen);
			// Landscape uses the portrait width captured in onCreate as the frame height.
			frameParams.height = screenWidth;
			videoFrame.setLayoutParams(frameParams);
			setFullScreen();
		}
		else {
			isLandscape = false;
			fullscreenIv.setImageResource(R.drawable.enter_fullscreen);
			frameParams.height = (int)(screenWidth * 9.0/16);
			videoFrame.setLayoutParams(frameParams);
			quitFullScreen();
		}
		resizeSurfaceWidth();
	}

	private void resizeSurfaceWidth() {
		int videoHeight = mediaPlayer.getVideoHeight();
		int videoWidth = mediaPlayer.getVideoWidth();
		ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
		ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
		// Surface width is frame height times the video's aspect ratio. For example, 607 ×
		// (1280/720) gives 1079.
		surfaceParams.width = (int) (frameParams.height * (videoWidth / (float)videoHeight));
		surfaceView.setLayoutParams(surfaceParams);		
	}

	private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void quitFullScreen() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Clears the fullscreen flag through the attributes, then drops the no-limits layout flag.
		attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Showing always works. Hiding happens only while playing, so the controls stay up when paused
	 * or stopped.
	 */
	public void showControlBar(View view) {
		if (controlBar.getVisibility() == View.GONE) {
			controlBar.setVisibility(View.VISIBLE);
		} 
		else if (mediaPlayer.isPlaying()) {
			controlBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Pauses if playing, defers if the surface is not ready yet, resumes after a user pause, and
	 * otherwise reloads the current video.
	 */
	public void alterPlay(View view) {
		if (mediaPlayer.isPlaying()) {
			playIv.setImageResource(R.drawable.play);
			mediaPlayer.pause();
			isPause = true;
		} 
		else if (!isSurfaceCreated) {
			isWaitForPlay = true;
			status.setText("正在缓冲");
		}
		else if (isPause) {
			mediaPlayer.start();	
			if (mediaPlayer.isPlaying()) {
				isPause = false;
				playIv.setImageResource(R.drawable.pause);
				controlBar.setVisibility(View.GONE);
			}
		}
		else {
			playVideo();
		}
	}

	public void playPrevious(View view) {
		if (currentVideo <= 0) {
			return;
		}
		// currentVideo is at least 1 here, so this is simply currentVideo - 1.
		currentVideo = (currentVideo - 1) % dataList.size();
		playVideo();
	}

	public void playNext(View view) {
		// Wraps from last to first. With 5 videos, index 4 goes to 0.
		currentVideo = (currentVideo + 1) % dataList.size();
		playVideo();
	}

	/**
	 * In landscape this rotates back. A video taller than wide toggles portrait fullscreen
	 * instead, and any other video rotates to landscape.
	 */
	public void alterFullscreen(View view) {
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			int videoHeight = mediaPlayer.getVideoHeight();
			int videoWidth = mediaPlayer.getVideoWidth();

			if (videoHeight > videoWidth) {
				ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
				ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
				if (isPortraitFullscreen) {
					isPortraitFullscreen = false;
					
					quitFullScreen();
					frameParams.height = (int)(screenWidth * 9.0/16);
					videoFrame.setLayoutParams(frameParams);
					surfaceParams.width = (int) (frameParams.height 
							* (videoWidth / (float)videoHeight));
					surfaceView.setLayoutParams(surfaceParams);
					
					fullscreenIv.setImageResource(R.drawable.enter_fullscreen);
				}
				else {
					isPortraitFullscreen = true;
					
					setFullScreen();
					videoFrame.setLayoutParams(
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.MATCH_PARENT));
					surfaceParams.width = screenWidth;
					// Height follows the video's aspect ratio. For example, a 720×1280 video at
					// width 1080 gets a height of 1920.
					surfaceParams.height = (int) (screenWidth * (videoHeight / (float)videoWidth));
					surfaceView.setLayoutParams(surfaceParams);
					
					fullscreenIv.setImageResource(R.drawable.exit_fullscreen);
				}
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Sends vid and the token in the URL. Only a server error or an unparseable reply produces a
	 * toast.
	 */
	private void updateDuration() {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			@Override
			public void onPreGet() {
			}
			@Override
			public void onResult(String result) {
				if (result != null) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(TrainPlayActivity.this, jsonObj.getString("errorMsg"), 
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(TrainPlayActivity.this, "数据返回格式错误", 
								Toast.LENGTH_SHORT).show();
					} 
				}
			}
		});
		String url = Constant.URL_HOST + Constant.URL_UPDATE_TRAIN_DURATION + "/id/" + vid + "/?token=" 
				+ MainApplication.getInstance().getMyInfo().getToken();
		task.execute(url);
	}
	
	@Override
	public void back(View view) {   
		onBackPressed();
	}

	/**
	 * Back first leaves landscape or portrait fullscreen, and only leaves the screen when neither
	 * is active.
	 */
	@Override
	public void onBackPressed() {
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (isPortraitFullscreen) {
			alterFullscreen(null);
		}
		else {
			super.onBackPressed();
		}

	}
}
