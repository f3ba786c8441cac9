/*
 * A video player view: SurfaceView draws the frames, and a MediaPlayer is created anew by each
 * reOpen. setVideoPath stores the path and can open it at once. reOpen releases any old player,
 * installs the listeners, attaches the surface if it exists and prepares asynchronously. The
 * caller's OnPreparedListener decides when to call start. surfaceCreated and surfaceDestroyed
 * attach or detach the display on whichever player is current. start, pause and release report
 * play state changes through OnPlayStateListener.
 */
package cn.galdarix.main.videorecord;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 视频播放控件：SurfaceView 上的 MediaPlayer，setVideoPath 后异步加载，由 OnPreparedListener 开始播放
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Called with true after start actually begins playback. Called with false after pause, on
	 * completion, or when release stops a playing player.
	 */
	public interface OnPlayStateListener {
		void onStateChanged(boolean isPlaying);
	}

	/**
	 * Null until the first reOpen and again after release; isRelease reports exactly this.
	 */
	private MediaPlayer mediaPlayer;
	private String path;
	/**
	 * prepared is set only by the current player's onPrepared and cleared by release, so start,
	 * pause and isPlaying do nothing before preparation or after release. surfaceReady lets the
	 * display be attached by reOpen or by surfaceCreated, whichever runs second.
	 */
	private boolean prepared, surfaceReady;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	/**
	 * The info and error listeners are handed to the player inside reOpen, so setting them
	 * afterwards only takes effect on the next reOpen.
	 */
	private MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private OnPlayStateListener onPlayStateListener;

	public SurfaceVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Current over maximum music-stream volume as a float, for example 9 / 15 = 0.6; the cast
	 * happens before dividing, so the division is not truncated.
	 */
	public static float getSystemVolumn(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnPlayStateListener(OnPlayStateListener l) {
		onPlayStateListener = l;
	}

	/** @param open 立即加载 */
	public void setVideoPath(String path, boolean open) {
		// With open false the path is only stored; a later reOpen loads it.
		this.path = path;
		if (open)
			reOpen();
	}

	/** 重新加载当前视频（播完重播、release 之后恢复） */
	public void reOpen() {
		// Dropping the old player first also clears prepared, so no call reaches a half-built
		// player.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before the caller's listener runs so that it can call start() directly.
				prepared = true;
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reports the stop before the caller's listener, which may call reOpen.
				notifyState(false);
				if (onCompletionListener != null)
					onCompletionListener.onCompletion(mp);
			}
		});
		mediaPlayer.setOnInfoListener(onInfoListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
		try {
			mediaPlayer.setDataSource(path);
			if (surfaceReady)
				mediaPlayer.setDisplay(getHolder());
			// Returns at once; playback begins only when a listener calls start after onPrepared.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Failures from setDataSource or prepareAsync reach the same error listener as
			// MEDIA_ERROR_UNKNOWN with extra 0.
			if (onErrorListener != null)
				onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void start() {
		if (prepared && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			notifyState(true);
		}
	}

	public void pause() {
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			notifyState(false);
		}
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	public void setVolume(float volume) {
		if (mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}

	public void release() {
		if (mediaPlayer != null) {
			// Read before releasing, because afterwards isPlaying is always false.
			boolean wasPlaying = isPlaying();
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			if (wasPlaying)
				notifyState(false);
		}
	}

	public boolean isRelease() {
		return mediaPlayer == null;
	}

	private void notifyState(boolean playing) {
		if (onPlayStateListener != null)
			onPlayStateListener.onStateChanged(playing);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (mediaPlayer != null)
			mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaches the display from the player while it is kept, so a later surfaceCreated can
		// reattach it.
		surfaceReady = false;
		if (mediaPlayer != null)
			mediaPlayer.setDisplay(null);
	}
}
