package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.adapter.VideoCommentAdapter;
import cn.galdarix.main.adapter.VideoCommentAdapter.ReportListener;
import cn.galdarix.main.adapter.VideoReommendAdapter;
import cn.galdarix.main.adapter.VideoStudentAdapter;
import cn.galdarix.main.domain.Comment;
import cn.galdarix.main.domain.Video;
import cn.galdarix.main.domain.VideoComment;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpGetTask.OnGetListener;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.task.HttpPostTask.OnPostListener;
import cn.galdarix.main.utils.CircularImage;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.widget.HorizontalListView;
import cn.galdarix.main.widget.UnScrollListView;

import com.yixia.camera.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as surface callback, click listener for the send button and uploader avatar, and report
 * listener for the comment adapter.
 */
public class VideoPlayerActivity extends BaseActivity implements
		SurfaceHolder.Callback, OnClickListener, ReportListener {

	// surfaceView
	private SurfaceView sf_video_play;

	// 视频
	private FrameLayout fm_video_play;
	// 是否为横屏
	private boolean isLandscape = false;
	// 播放
	private MediaPlayer mediaPlayer;
	// 控制条
	private LinearLayout controlBar;
	// 缓冲百分比
	private TextView status;
	// 播放或者暂停
	private ImageView playIv;
	// 进度条
	private SeekBar sb_seekBar;
	// surfaceView控制器
	private SurfaceHolder surfaceHolder;
	// surfaceView是否创建
	private boolean isSurfaceCreated = false;
	// 当进入播放的时候，如果SurfaceView没有被创建，就将其赋值为true。直到surfaceCreate的时候在播放
	private boolean isWaitForPlay = false;
	// 全屏切换按钮
	private ImageView fullscreenIv;
	// 是否为竖屏全屏
	private boolean isPortraitFullscreen = false;
	// 屏幕宽
	private int screenWidth;
	// 准备好后是否播放
	private boolean isPlayOnPrepared = true;
	// 当前播放位置
	private int currentPosition;
	// 是否为暂停
	private boolean isPause = false;
	// 重复循环
	private int loopNums;
	// 播放时间
	private TextView tv_video_time;
	// 计时器
	private TimerTask task;
	// 消息服务
	private Handler myHandler;
	// 视频评论
	private TextView tv_comment_count;
	//播放信息
	private TextView tv_video_name,tv_video_state;
	// 底部评论
	private UnScrollListView unlv_comment;
	private VideoCommentAdapter commentAdapter;
	//头像
	private CircularImage ci_head_student;
	//昵称
	private TextView tv_nickname;
	// 推荐视频
	private HorizontalListView hlv_video_commented;
	private VideoReommendAdapter recommendAdapter;
	// 上课学员
	private HorizontalListView hlv_video_student;
	private VideoStudentAdapter studentAdapter;
	// videoId
	private String id;
	private String videourl;
	// 布局
	private View footerView, headerView;
	/**
	 * Paging cursor: id of the last comment loaded, sent as lastid; while empty, the next
	 * non-empty response replaces datall and is written to the cache.
	 */
	private String lastid = "";
	/**
	 * Comments shown by commentAdapter; list positions are one higher than indexes here because of
	 * the header view.
	 */
	private List<VideoComment> datall = new ArrayList<VideoComment>();
	private ProgressDialog pd;
	//评论输入框
	private EditText et_comment_content;
	//视频缓存
	private String videoPath;
	/**
	 * Keeps the showProgress thread looping; onPause and onDestroy clear it, onResume sets it
	 * again before starting a new thread.
	 */
	private boolean flag = true;
	private ProgressBar pgb_video_down;
	private String type = "1";
	private boolean delecomment = false; 
	private static int currentpoint;
	/**
	 * Id of the comment being reported, stored by resportCom and sent later by upReport.
	 */
	private String rid;
	/**
	 * Parent comment id for the next post; "0" posts a top-level comment.
	 */
	private String reply = "0";
	/**
	 * Request code that marks the report dialog's result in onActivityResult.
	 */
	private static int requestCode = 312;
	/**
	 * True while the comment input panel is open; any touch on the comment list closes it.
	 */
	private boolean writercomment = false;
	private RelativeLayout rl_comment;
	private static final int REQUEST_CODE_EDIT_SIGNATURE = 5;
	private TextView tv_commentcount;
	private TextView tv_progress;
	private LinearLayout lin_head;
	private Video video;
	/**
	 * Similar videos; the same list backs recommendAdapter, so an item click can index it
	 * directly.
	 */
	private List<Video> dataList = new ArrayList<Video>();
	private LinearLayout lin_recom;
	
	
	/**
	 * Runs on the main thread and toggles the buffering spinner for the showProgress thread: arg1
	 * 0 hides it, 1 shows it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				pgb_video_down.setVisibility(View.GONE);
			} else if (1 == msg.arg1) {
				pgb_video_down.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		// The intent must carry a Serializable Video under "video"; without it the next line
		// throws NullPointerException.
		video = (Video) getIntent().getSerializableExtra("video");
		id = video.getVideoId();
		videourl = video.getVideoPath();
		// 获取屏幕宽
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 获取布局
		sf_video_play = (SurfaceView) findViewById(R.id.sf_video_play);
		fm_video_play = (FrameLayout) findViewById(R.id.fm_video_play);
		controlBar = (LinearLayout) findViewById(R.id.control_bar);
		Button btn_report_comment = (Button) findViewById(R.id.btn_report_comment);
		btn_report_comment.setOnClickListener(this);
		status = (TextView) findViewById(R.id.status);
		tv_commentcount = (TextView) findViewById(R.id.tv_commentcount);
		playIv = (ImageView) findViewById(R.id.play);
		fullscreenIv = (ImageView) findViewById(R.id.alter_fullscreen);
		sb_seekBar = (SeekBar) findViewById(R.id.sb_seekBar);
		tv_video_time = (TextView) findViewById(R.id.tv_video_time);
		// 设置fm_video_play的大小
		ViewGroup.LayoutParams frameParams = fm_video_play.getLayoutParams();
		// Frame height is nine sixteenths of the width, e.g. 1080 px wide gives 607.5, truncated
		// to 607.
		frameParams.height = (int) (screenWidth * 9.0 / 16);
		Log.e("111", "" + screenWidth + "123" + frameParams.height);
		fm_video_play.setLayoutParams(frameParams);

		// 给surfaceView获取控制器
		surfaceHolder = sf_video_play.getHolder();
		surfaceHolder.addCallback(this);
		// Fixes the surface buffer at 1280x720; the on-screen size comes from the layout params
		// set in resizeSurfaceWidth and alterFullscreen.
		surfaceHolder.setFixedSize(1280, 720);
		// Must run before init, which hands datall and dataList to the adapters, so cached entries
		// appear before any network reply.
		getCache();
		init();
		// 初始化mediaPlay
		mediaPlayer = new MediaPlayer();
		// 设置音频流
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// 设置屏幕常亮
		mediaPlayer.setScreenOnWhilePlaying(true);

		// 当滑动进度条的时候，调用该方法
		sb_seekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					// 停止滑动的时候调用
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (mediaPlayer != null) {
							int progress = seekBar.getProgress();// 获取当前进度条位置
							// The seek bar's max is the duration in milliseconds, so its progress
							// is already a position in milliseconds and goes to seekTo unchanged.
							mediaPlayer.seekTo(progress);
						}
					}

					// 开始滑动的时候调用
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

					}
				});

		// Created on the main thread so the TimerTask's what 1 message can set the label, e.g.
		// "1:07/3:20".
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (mediaPlayer != null)
						tv_video_time.setText(toTime(mediaPlayer
								.getCurrentPosition()) + "/"
								+ toTime(mediaPlayer.getDuration()));
					break;
				}
				super.handleMessage(msg);
			}
		};
		// 计时器
		timer();
		// 缓冲
		pgb_video_down = (ProgressBar) findViewById(R.id.pgb_video_down);
		// 缓冲百分比
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		// 显示缓冲
		showProgress();
		// Preparation starts here on a worker thread while the surface may not exist yet; the
		// prepared listener is installed only in surfaceCreated.
		getVideo();
		getSimalVideo();
	}
	
	
	/**
	 * 视频推荐
	 */
	private void getSimalVideo() {
		// A code above zero is an error whose errorMsg is toasted; otherwise each item in data
		// becomes a Video.
		HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
			@Override
			public void onPreGet() {

			}

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(VideoPlayerActivity.this,
									jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							// An empty data array leaves dataList as it was, including anything
							// loaded from the cache.
							if (jsonArr.length() >= 1) { 
								dataList.clear();
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject obj = (JSONObject) jsonArr
											.opt(i);
									Video simalVideo = new Video();
									simalVideo.setVideoId(obj.getString("id"));
									simalVideo.setPlayCount(obj.getString("plays"));
									simalVideo.setVideoDescript(obj.getString("descript"));
									simalVideo.setVideoImgPath(obj.getString("image"));
									simalVideo.setVideoTitle(obj.getString("title"));
									simalVideo.setVideoPath(obj.getString("url"));
									simalVideo.setVideoComments(obj.getString("comments"));
									simalVideo.setNickname(obj.getString("nickname"));
									simalVideo.setAvatar(obj.getString("avatar"));
									simalVideo.setUseruid(obj.getString("uid"));
									simalVideo.setCategory(obj.getString("category"));
									simalVideo.setSport(obj.getString("sport"));
									dataList.add(simalVideo);
								}
								MyACache myAcache = new MyACache(VideoPlayerActivity.this);
								// The cache key carries the video id so each video keeps its own
								// recommendations for getCache.
								myAcache.SaveObject("VideoPlayerActivitysimalVideo"+id, dataList);
								if(dataList.size()>0){
									lin_recom.setVisibility(View.VISIBLE);
									recommendAdapter.update(dataList);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(VideoPlayerActivity.this, "数据返回格式错误",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Names and values are paired by position: vid, category and sport come from the current
		// video, and limit asks for at most 10.
		String url = HttpHelper
				.buildGetUrl(Constant.URL_VIDEO_SIMILAR,
						HttpHelper.helpStringToArray("vid", "category","sport","limit"),
						HttpHelper.helpStringToArray(video.getVideoId(),video.getCategory()
								,video.getSport(), "10"));
		task.execute(url);
		
	}


	private void timer() {
		// A new TimerTask is built on each call because java.util.Timer rejects a task that was
		// already scheduled or cancelled; onResume relies on this after onPause cancelled the
		// previous one.
		task = new TimerTask() {
			@Override
			public void run() {
				// 需要做的事:发送消息
				Message message = new Message();

				message.what = 1;

				myHandler.sendMessage(message);
			}
		};
	}

	/**
	 * 设置视频
	 */
	private void getVideo() {
		if (!TextUtils.isEmpty(videourl))
			playVideo();
	}

	@SuppressLint("SdCardPath")
	private String toTime(int progress) {
		StringBuffer sb = new StringBuffer();
		int s = progress / 1000 % 60;
		int m = progress / 1000 / 60;

		sb.append(m).append(":");
		if (s < 10) {
			sb.append(0);
		}
		sb.append(progress / 1000 % 60);
		return sb.toString();
	}

	private void playVideo() {
		// Runs on its own thread because prepare blocks until the source is ready.
		new Thread() {
			@SuppressLint("SdCardPath")
			public void run() {
				try {
					Logger.e("url", videourl + "");
					// A non-empty result from CommonUtils.videoIsReady is played in place of the
					// remote URL.
					videoPath = CommonUtils.videoIsReady(videourl, null);
					// Reset returns the player to its idle state so setDataSource is accepted even
					// after an earlier source.
					mediaPlayer.reset();
					if (!TextUtils.isEmpty(videoPath)) {
						mediaPlayer.setDataSource(videoPath);
					} else {
						mediaPlayer.setDataSource(videourl);
					}
					// Synchronous prepare; it fires the OnPreparedListener once it returns,
					// provided surfaceCreated has already installed one.
					mediaPlayer.prepare();
					mediaPlayer.setLooping(true);
					// 获取进度条的最大长度
					// 获取文件的长度，并设置给进度条
					sb_seekBar.setMax(mediaPlayer.getDuration());
					// Daemon timer, so it does not keep the process alive; the task first runs
					// after 1 s, then every 100 ms.
					Timer timer = new Timer(true);
					// If task was already scheduled or cancelled, schedule throws
					// IllegalStateException, which the catch below takes together with player
					// state errors.
					timer.schedule(task, 1000, 100);
					// Copies the playback position to the seek bar once per second for as long as
					// this thread runs.
					while (mediaPlayer != null) {
						// 获取视频的当前位置。并给进度条
						int progress = mediaPlayer.getCurrentPosition();
						// 给进度条赋值
						sb_seekBar.setProgress(progress);
						// 让线程每个1秒执行一次
						SystemClock.sleep(1000);
					}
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
	public void surfaceCreated(SurfaceHolder holder) {
		// Lets alterPlay know it can act at once instead of setting isWaitForPlay.
		isSurfaceCreated = true;
		// The player draws nothing until it has this holder as its display.
		mediaPlayer.setDisplay(surfaceHolder);
		// 视频播放量
		updateVideoCount();
		// 当视频准备好以后会调用到这个方法。
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				// In portrait fullscreen the surface size was set by alterFullscreen, and resizing
				// here would shrink it back to the frame height.
				if (!isPortraitFullscreen)
					resizeSurfaceWidth();
				// isPlayOnPrepared starts true and is only ever set to true, so every completed
				// preparation starts playback and hides the control bar.
				if (isPlayOnPrepared) {
					mediaPlayer.start();
					mediaPlayer.getDuration();
					if (mediaPlayer.isPlaying()) {
						controlBar.setVisibility(View.GONE);
						playIv.setImageResource(R.drawable.pause);
					}
				}
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets MediaPlayer go on to call its completion listener after the
				// error.
				return false;
			}
		});
		// 当视频开是播放的时候，这里的num参数就会重新开始计数。num代表的是视频缓冲的百分比。
		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int num) {
			}
		});
		// Set by alterPlay when play was tapped before the surface existed; preparation then
		// starts again from the beginning.
		if (isWaitForPlay) {
			isPlayOnPrepared = true;
			playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 记住当前的播放位置
		if (mediaPlayer != null) {
			// The position is recorded only while playing; a paused video keeps the value from its
			// last recording.
			if (mediaPlayer.isPlaying()) {
				currentPosition = mediaPlayer.getCurrentPosition();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the showProgress loop before the player it polls is released.
		flag = false;
		if (task!=null) {
			// Stops the time-label updates so the TimerTask does not post to myHandler after it is
			// cleared.
			task.cancel();
			task = null;
		}
		myHandler = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs on rotation only if the activity handles configuration changes itself; fullscreenIv
		// and the frame height are switched to match the new orientation.
		super.onConfigurationChanged(newConfig); // 屏幕旋转时调用此方法
		ViewGroup.LayoutParams frameParams = fm_video_play.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 切换为横屏
			isLandscape = true;
			fullscreenIv.setImageResource(R.drawable.exit_fullscreen);
			// 设置fm_video_play的大小
			frameParams.height = screenWidth;
			fm_video_play.setLayoutParams(frameParams);
			setFullScreen();
		} else {
			isLandscape = false;
			fullscreenIv.setImageResource(R.drawable.enter_fullscreen);
			frameParams.height = (int) (screenWidth * 9.0 / 16);
			fm_video_play.setLayoutParams(frameParams);
			quitFullScreen();
		}
		// Recomputes the surface width for the new frame height so the picture keeps the video's
		// aspect ratio.
		resizeSurfaceWidth();

	}

	/**
	 * 重新设置surfaceView的宽度，防止画面扭曲
	 */
	private void resizeSurfaceWidth() {
		int height = mediaPlayer.getVideoHeight();
		int width = mediaPlayer.getVideoWidth();
		// Before the player knows the video size both values are 0, the ratio is NaN and the width
		// below casts to 0.
		float ratio = (float) width / height;
		ViewGroup.LayoutParams surfaceParams = sf_video_play.getLayoutParams();
		ViewGroup.LayoutParams frameParams = fm_video_play.getLayoutParams();
		// Width follows the frame height times the aspect ratio, e.g. a 1920x1080 video in a 607
		// px frame gives 607 * 1.777 = 1079 px.
		surfaceParams.width = (int) (frameParams.height * ratio);
		sf_video_play.setLayoutParams(surfaceParams);
	}

	/**
	 * 设置全屏
	 */
	private void setFullScreen() {
		// Hides the status bar; quitFullScreen clears the same flag.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 退出全屏
	 */
	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Clears only the fullscreen bit and leaves the other window flags as they were.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * 当用户点击的时候显示控制控制条
	 * 
	 * @param view
	 */
	public void showControlBar(View view) {

		// A tap always shows a hidden bar but hides it only while playing, so a paused video keeps
		// its controls.
		if (controlBar.getVisibility() == View.GONE) {
			controlBar.setVisibility(View.VISIBLE);
		} else if (mediaPlayer.isPlaying()) {
			controlBar.setVisibility(View.GONE);
		}

	}

	public void oncontralbar(View view) {
		// Only ever shows the bar; the last branch is reached only when the bar is INVISIBLE
		// rather than GONE or VISIBLE.
		if (controlBar.getVisibility() == View.GONE) {
			controlBar.setVisibility(View.VISIBLE);
		} else if (controlBar.getVisibility() == View.VISIBLE) {
			controlBar.setVisibility(View.VISIBLE);
		} else if (mediaPlayer.isPlaying()) {
			controlBar.setVisibility(View.GONE);
		}
	}

	/**
     * 播放或者暂停
     *
     * @param view
     */
    public void alterPlay(View view) {
        // Three paths: pause if playing; defer if the surface is missing; otherwise resume a
        // paused player or prepare from the start.
        if (mediaPlayer.isPlaying()) {
            playIv.setImageResource(R.drawable.play);
            mediaPlayer.pause();
            isPause = true;
        } else {
            if (!isSurfaceCreated) {
                // 当视频第一次进入播放的时候，给这个标识符赋值为true
                isWaitForPlay = true;
                status.setText("正在缓冲");
            } else {
                // 如果第一次播放的时候，用户按了暂停，再次点击播放的时候调用这个方法。
                if (isPause) {
                    mediaPlayer.start();
                    // 切记，这个地方一定要调用一下这个方法。如果isPause被重置，这就会导致当进入这个页面，立刻按暂停，在按播放，进度条就不会刷新。
                    if (mediaPlayer.isPlaying()) {
                        isPause = false;
                        playIv.setImageResource(R.drawable.pause);
                        controlBar.setVisibility(View.GONE);
                    }
                } else {
                    // 当点击播放按钮的时候，调用这个方法
                    playVideo();
                }
            }
        }
    }

    /**
     * 切换全屏和正常状态
     *
     * @param view
     */
    public void alterFullscreen(View view) {
        //判断是否为横屏，执行切换操作
        if (isLandscape) {
            // Only requests the orientation; onConfigurationChanged then resizes the frame and
            // leaves fullscreen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //判断是否为竖屏，执行切换操作
        } else {
            //判断视频宽高
            int height = mediaPlayer.getVideoHeight();
            int width = mediaPlayer.getVideoWidth();
            // Only videos taller than wide use the in-place portrait fullscreen; all others rotate
            // to landscape.
            if (height > width) {
                ViewGroup.LayoutParams frameParams = fm_video_play.getLayoutParams();
                ViewGroup.LayoutParams surfaceParams = sf_video_play.getLayoutParams();
                // 如果当前视频宽高比大于1：1，竖屏播放不切换全屏状态。竖屏中进行切换
                if (isPortraitFullscreen) {
                    isPortraitFullscreen = false;
                    quitFullScreen();
                    // Leaving portrait fullscreen restores the 16:9 frame, e.g. for a 720x1280
                    // video on a 1080 px screen the frame is 607 high and the surface 607 * 0.5625
                    // = 341 wide.
                    frameParams.height = (int) (screenWidth * 9.0 / 16);
                    fm_video_play.setLayoutParams(frameParams);
                    surfaceParams.width = (int) (frameParams.height *
                            ((float) width / height));
                    sf_video_play.setLayoutParams(surfaceParams);
                    fullscreenIv.setImageResource(R.drawable.enter_fullscreen);
                } else {
                    isPortraitFullscreen = true;
                    setFullScreen();
                    // The frame fills its parent, and the surface spans the screen width with
                    // height scaled by the video's ratio, e.g. 1080 wide and 1920 high for a
                    // 720x1280 video.
                    fm_video_play.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    surfaceParams.width = screenWidth;
                    surfaceParams.height = (int) (screenWidth * ((float) height / width));
                    sf_video_play.setLayoutParams(surfaceParams);
                    fullscreenIv.setImageResource(R.drawable.exit_fullscreen);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public void back(View view) {
        // Sends the layout's back control through the same fullscreen handling as the hardware
        // key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        //判断这当前是否为横屏
        if (isLandscape) {
            // Each press unwinds one state: landscape first, then portrait fullscreen, and only
            // then the activity closes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //判断竖屏是否为全屏
            if (isPortraitFullscreen) {
                // alterFullscreen does not read its view argument, so null only triggers the
                // portrait fullscreen toggle.
                alterFullscreen(null);
            } else {
                super.onBackPressed();
            }
        }
    }
	
	@SuppressLint("NewApi")
	private void init() {
    	lin_recom = (LinearLayout)findViewById(R.id.lin_recom);
    	lin_head = (LinearLayout)findViewById(R.id.lin_head);
    	tv_nickname = (TextView) findViewById(R.id.tv_nickname);
    	ci_head_student = (CircularImage) findViewById(R.id.ci_head_student);
    	// The uploader header, and the avatar click that opens their profile, appear only when
    	// both avatar and nickname are present.
    	if(!TextUtils.isEmpty(video.getAvatar())&&!TextUtils.isEmpty(video.getNickname())){
    		lin_head.setVisibility(View.VISIBLE);
    		MainApplication.getInstance().loadImage(video.getAvatar(), ci_head_student);
    		tv_nickname.setText(video.getNickname());
        	ci_head_student.setOnClickListener(this);
    	}
    	et_comment_content = (EditText) findViewById(R.id.et_comment_content);
    	tv_video_name = (TextView) findViewById(R.id.tv_video_name);
    	tv_video_state = (TextView) findViewById(R.id.tv_video_state);
    	tv_video_name.setText(video.getVideoTitle());
    	tv_video_state.setText(video.getVideoDescript());
		hlv_video_commented = (HorizontalListView) findViewById(R.id.hlv_video_recommend);
		hlv_video_student = (HorizontalListView) findViewById(R.id.hlv_video_student);
        tv_comment_count = (TextView) findViewById(R.id.tv_comment_count);
        tv_comment_count.setText(video.getVideoComments());
        unlv_comment = (UnScrollListView) findViewById(R.id.unlv_comment);
        unlv_comment.setOnTouchListener(new OnTouchListener() {
        	@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (writercomment) {
					rl_comment.setVisibility(View.GONE);
					writercomment = false;

				}
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work while the panel closes.
				return false;
        	}
        });
		// 推荐视频
		recommendAdapter = new VideoReommendAdapter(this);
		hlv_video_commented.setAdapter(recommendAdapter);
		hlv_video_commented
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A recommended video opens a new instance of this activity and finishes
						// the current one, whose onDestroy then releases its player.
						Intent intent = new Intent(VideoPlayerActivity.this,
								VideoPlayerActivity.class);
						// dataList is the list given to recommendAdapter, so the clicked position
						// indexes the same item.
						intent.putExtra("video", dataList.get(position));
						startActivity(intent);
						finish();
					}
				});

		// 上课学员
		studentAdapter = new VideoStudentAdapter(this);
		hlv_video_student.setAdapter(studentAdapter);

		// 底部评论
		commentAdapter = new VideoCommentAdapter(this);
		LayoutInflater layoutInflater = (LayoutInflater) (this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		commentAdapter.setreportListener(this);
		footerView = layoutInflater.inflate(R.layout.foot_view, null);
		headerView = layoutInflater.inflate(R.layout.head_view, null);
		// 给底部评论添加底部试图
		unlv_comment.addFooterView(footerView);
		unlv_comment.addHeaderView(headerView);
		unlv_comment.setAdapter(commentAdapter);
		commentAdapter.setDate(datall);
		recommendAdapter.update(dataList);
		// Type "1" asks for the first page; an empty reply then clears the list.
		getcommentData("1", "0");
		unlv_comment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
									long id) {
				// With 3 comments, position 0 is the header (new top-level comment), 1 to 3 map to
				// datall 0 to 2, and 4 is the footer that loads the next page.
				if (position == 0) {
					reply = "0";
					writercomment = true;
					rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
					rl_comment.setVisibility(View.VISIBLE);
					showKeyBoard(et_comment_content);
				} else if (position == datall.size() + 1) {
					getcommentData("2", "0");
				} else {
					if (datall.get(position - 1).getVideoCommentUid()
							.equals(MainApplication.getInstance().getMyInfo().getUid())) {
						deldialog(datall.get(position - 1).getvideoCommentId());
					} else {
						writercomment = true;
						rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
						rl_comment.setVisibility(View.VISIBLE);
						showKeyBoard(et_comment_content);
						reply = datall.get(position - 1).getvideoCommentId();
					}
				}

				
			}
		});

	}




	private void deldialog(final String commentId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除?");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Deletion runs only after the user confirms; cancelling just closes the
						// dialog.
						delecomment = true;
						delecomment(commentId);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	/**
	 * 播放量
	 */
	private void updateVideoCount(){
		// Only an error code is reported to the user; a successful count gives no feedback.
		HttpGetTask task = new HttpGetTask(this,
				new OnGetListener() {
					@Override
					public void onPreGet() {
					}
					@Override
					public void onResult(String result) {
						Logger.e("comment", result + "12346");
						if (result != null) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int resultCode = jsonObject.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(VideoPlayerActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		// Only the video id is sent; the count is updated on the server.
		String url = Constant.URL_HOST + Constant.UPDATE_PLAYCOUNT + "?vid=" + id;
		Logger.e("url321", url + "");
		task.execute(url);
	}
	
	
	/**
	 * 获取视频评论内容，和回复
	 */
	private void getcommentData(final String type, String cid) {
		// Shared pd field; the result callback dismisses whichever dialog was assigned last.
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		pd.setMessage("加载数据中...");
		HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
			@Override
			public void onResult(String result) {
				pd.dismiss();
				Logger.e("comment", result + "12346");
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(VideoPlayerActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONArray array = jsonObject.getJSONArray("data");
							if (array.length() != 0) {
								// Pages hold up to 50 items, so a shorter page is the last one and
								// the footer is removed; only a type "2" request says so in a
								// toast.
								if (array.length() < 50) {
									if ("2".equals(type)) {
										ToastUtils.showLongToast("数据加载完了");
									}
									unlv_comment.removeFooterView(footerView);
								}
								// An empty cursor means this is the first page, so earlier
								// entries, cached ones included, are dropped before appending.
								if (lastid == "") {
									datall.clear();
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = (JSONObject) array.opt(i);
									VideoComment videocomment = new VideoComment();
									videocomment.setvideoCommentId(obj.getString("id"));
									videocomment.setVideoCommentContent(obj
											.getString("content"));
									videocomment
											.setVideoCommentavatar(obj
													.getString("avatar"));
									videocomment.setVideoCommentCid(obj
											.getString("cid"));
									videocomment.setVideoCommentCtime(obj
											.getString("ctime").substring(5, 16));
									videocomment.setVideoCommentnickname(obj
											.getString("nickname"));
									videocomment.setVideoCommentUid(obj
											.getString("uid"));
									// A non-zero cid marks a reply; its parent comment arrives as
									// a JSON string under "reply" and is attached as a Comment.
									if (obj.getInt("cid") != 0) {
										JSONObject recomm = new JSONObject(
												obj.getString("reply"));
										Comment recomment = new Comment();
										recomment.setId(recomm.getString("id"));
										recomment.setUid(recomm
												.getString("uid"));
										recomment.setNickname(recomm
												.getString("nickname"));
										recomment.setAvatar(recomm
												.getString("avatar"));
										recomment.setContent(recomm
												.getString("content"));
										recomment.setCtime(recomm
												.getString("ctime").substring(5, 16));
										videocomment.setComment(recomment);
									}
									datall.add(videocomment);
								}
								// Only the first page is cached, under a key carrying the video
								// id, for getCache on the next visit.
								if (lastid == "") {
									MyACache myAcache = new MyACache(
											VideoPlayerActivity.this);
									myAcache.SaveObject("VideoPlayerActivity"
											+ id, datall);
								}
								// The last loaded id becomes the cursor: after a first page of 50,
								// the footer asks for comments after the 50th.
								lastid = datall.get(datall.size() - 1)
										.getvideoCommentId();
								Logger.e("lastid", lastid + "");
								commentAdapter.setDate(datall);
							} else {
								// An empty first page clears the list; an empty later page only
								// removes the footer and shows a toast.
								if ("1".equals(type)) {
									unlv_comment.removeFooterView(footerView);
									datall.clear();
									commentAdapter.setDate(datall);

								} else {
									unlv_comment.removeFooterView(footerView);
									ToastUtils.showLongToast("数据加载完了");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		// lastid is empty on a first-page request and the last loaded id otherwise.
		String url = Constant.URL_HOST + Constant.VIDEO_COMMENTLIST + "?vid=" + id
				+ "&limit=50" + "&lastid=" + lastid;
		Logger.e("url", url + "");
		task.execute(url);

	}

	/*
	 * 删除
	 */
	private void delecomment(String commentId) {
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		pd.setMessage("删除中...");
		pd.show();

		HttpGetTask task = new HttpGetTask(this, new OnGetListener() {
			@Override
			public void onResult(String result) {
				pd.dismiss();
				Logger.e("comment", result + "12345");
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(VideoPlayerActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(VideoPlayerActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							// The cursor is reset so the reload replaces the list instead of
							// appending to it.
							lastid = "";
							getcommentData("1", "0");
							Logger.e("datall234", datall.size() + "");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPreGet() {
			}
		});
		// Sends the video id and the comment id to delete.
		String url = Constant.URL_HOST + Constant.URL_DEL_VIDEOCOMMENT + "?vid=" + id
				+ "&cid=" + commentId;
		Logger.e("url", url + "");
		task.execute(url);
	}

	@SuppressWarnings("unchecked")
	private void getCache() {
		MyACache myAcache = new MyACache(this);
		// Reads the lists written by getCache's counterparts in getcommentData and getSimalVideo;
		// a miss leaves the empty lists from the field initializers.
		List<VideoComment> pottemp = (List<VideoComment>) myAcache
				.readObject("VideoPlayerActivity" + id);
		List<Video> temp = (List<Video>) myAcache
				.readObject("VideoPlayerActivitysimalVideo"+id);
		if (pottemp != null)
			datall = (ArrayList<VideoComment>) pottemp;
		if (temp != null) {
			dataList = temp;
		}
	}

	private void postComment(final String reply) {
		// The input is cleared before the empty check, so text that trims to nothing is discarded
		// with a toast.
		final String content = et_comment_content.getText().toString().trim();
		et_comment_content.setText("");
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showToast("评论内容不能为空!");
		} else {
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			pd.setMessage("发表评论中...");
			pd.show();
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("vid", id));
			// cid carries the reply target: "0" for a top-level comment or the parent comment's
			// id.
			paramList.add(new BasicNameValuePair("cid", reply));
			Logger.e("ID", id+"234");
			paramList.add(new BasicNameValuePair("content", content));
			Logger.e("content", content+"234");
			HttpPostTask task = new HttpPostTask(this, paramList,
					new OnPostListener() {

						@Override
						public void onPrePost() {
						}

						@Override
						public void onResult(String result) {
							// The input panel closes on any result, including a null response or
							// an error code.
							rl_comment.setVisibility(View.GONE);
						    Logger.e("postcomment",result+"12");
							pd.dismiss();
							if (result != null) {
								try {
									JSONObject jsonObj = new JSONObject(result);
									int resultCode = jsonObj.getInt("code");
									if (resultCode > 0) {
										ToastUtils.showToast(jsonObj.getString("errorMsg"));
									} else {
										ToastUtils.showToast("发表成功!");
										// Resetting the cursor makes the reload fetch the first
										// page, which includes the new comment.
										lastid = "";
										getcommentData("1", "0");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
			task.execute(Constant.URL_HOST + Constant.VIDEO_ADDCOMMENT);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The send button posts the current text as a reply to whatever reply currently holds.
		case R.id.btn_report_comment:
			postComment(reply);
			break;
		case R.id.ci_head_student:
			startActivity(new Intent(this,UserInfoActivity.class).putExtra("uid", video.getUseruid()));
			break;
		}
	}

	@Override
	public void resportCom(String rid) {
		// The id is kept for upReport, which runs after the report dialog returns its text.
		this.rid = rid;
		Intent intent = new Intent(this, SetUserInfoDialog.class);
		intent.putExtra("type", "report");
		intent.putExtra("title", "举报");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The report dialog's result is matched by the static request code used in resportCom.
			if (requestCode == VideoPlayerActivity.requestCode) {
				// Expects the dialog to return its text under "report"; whitespace-only text is
				// refused with a toast.
				String text = data.getStringExtra("report").trim();
				if (!TextUtils.isEmpty(text))
					upReport(text);
				else
					ToastUtils.showToast("举报内容不能为空");
			}
		}
	}

	private void upReport(final String text) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// Sends type "3", the comment id stored by resportCom, and the entered text.
		paramList.add(new BasicNameValuePair("type", "3"));
		paramList.add(new BasicNameValuePair("rid", rid));
		paramList.add(new BasicNameValuePair("content", text));
		HttpPostTask task = new HttpPostTask(this, paramList,
				new OnPostListener() {

					@Override
					public void onPrePost() {
					}

					@Override
					public void onResult(String result) {
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									ToastUtils
											.showToast(jsonObj
													.getString("errorMsg"));
								} else {
									ToastUtils.showToast("举报成功!");

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		task.execute(Constant.URL_HOST + Constant.URL_REPORT);

	}
	@Override
	public void onResume() {
		// Acts only if onPause paused a playing video; a video the user paused stays paused.
		if (mediaPlayer != null && !mediaPlayer.isPlaying() && play) {
			play = false; // resumed once; a later pause by the user stays
			flag = true;
			showProgress();
			// onPause cancelled the previous TimerTask, so a new one is built before it is
			// scheduled.
			timer();
			Timer timer = new Timer(true);
			timer.schedule(task, 1000, 100);
			mediaPlayer.start();
		}
		super.onResume();
	}


	/**
	 * Set by onPause when it paused playback, read and cleared by onResume.
	 */
	private boolean play = false;
	// 显示缓冲
	private void showProgress() {
		pgb_video_down.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				// Polls once per second until flag is cleared: playing hides the spinner, and a
				// stopped player shows it only once looping is on, which playVideo sets after
				// prepare.
				while (flag) {
					if (mediaPlayer.isPlaying()) {
						Message msg = new Message();
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} else {
						if (mediaPlayer.isLooping()) {
							if (!mediaPlayer.isPlaying()) {
								Message msg = new Message();
								msg.arg1 = 1;
								handler.sendMessage(msg);
							}
						}
					}
					SystemClock.sleep(1000);
				}
			}
		}).start();
	}

	@Override
	public void onPause() {
		// Only a playing video stops the polling thread and the timer task; if the user had
		// already paused, nothing is stopped here.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			flag = false;
			task.cancel();
			task = null;
			mediaPlayer.pause();
			play = true;
		}
		super.onPause();
	}
	private void showKeyBoard(final EditText edit) {
		// 请求获取焦点
		edit.requestFocus();
		// 调用系统输入法
		Timer timer = new Timer();
		// The keyboard is toggled 200 ms after focus is requested, on the timer's thread;
		// toggleSoftInput flips its state, so it shows only if it was hidden.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Context context = edit.getContext();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200); // 延时弹出输入法
	}
}
