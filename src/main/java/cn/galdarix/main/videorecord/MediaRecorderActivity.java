/*
 * Ties the camera and MediaRecorder to the activity lifecycle. The camera is opened in onResume
 * and released in onPause, the preview starts once both the camera and the surface exist, and
 * record toggles between startRecording and stopRecording. A recording still running when the
 * activity pauses is dropped and its file deleted. A successful stop passes the file path to the
 * next screen and finishes.
 */
package cn.galdarix.main.videorecord;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.ZoneUpVideoActivity;
import cn.galdarix.main.activity.fitutils.PlanVideoActivity;

import com.yixia.camera.VCamera;

import java.io.File;

/**
 * 拍摄视频：录到 VCamera 缓存目录下的新 mp4；停止后带 falg 时交给 PlanVideoActivity 上传到计划 schid，否则去 ZoneUpVideoActivity 发表
 */
@SuppressWarnings("deprecation")
public class MediaRecorderActivity extends BaseActivity implements SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private Button recordBtn;
	private Camera camera;
	private MediaRecorder recorder;
	private String path;
	/**
	 * Set by the surface callbacks, so that onResume starts the preview only when the surface
	 * already exists; surfaceCreated can arrive before or after the camera opens.
	 */
	private boolean surfaceReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_recorder);
		surfaceView = (SurfaceView) findViewById(R.id.recorder_surface);
		recordBtn = (Button) findViewById(R.id.recorder_button);
		// The preview starts in surfaceCreated or in onResume, whichever runs second.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// 90 degrees suits a portrait screen for the preview only; the rotation of the recorded
		// file is set separately by setOrientationHint.
		camera.setDisplayOrientation(90);
		if (surfaceReady)
			startPreview(surfaceView.getHolder());
	}

	@Override
	protected void onPause() {
		if (recorder != null) {
			releaseRecorder();
			// An unfinished take is deleted because it is never handed on.
			new File(path).delete();
		}
		// Releasing here frees the camera for other apps, and onResume opens it again.
		camera.release();
		camera = null;
		super.onPause();
	}

	public void record(View view) {
		// A non-null recorder is the only flag that a recording is in progress.
		if (recorder == null)
			startRecording();
		else
			stopRecording();
	}

	private void startRecording() {
		File dir = new File(VCamera.getVideoCachePath());
		dir.mkdirs();
		// Named by the current time in milliseconds, so each take gets a new mp4 in the cache
		// folder.
		path = new File(dir, System.currentTimeMillis() + ".mp4").getPath();
		// unlock hands the camera to MediaRecorder, and releaseRecorder takes it back with lock.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		// MediaRecorder requires this order: sources, then output format, then encoders and size.
		// Calling them out of order throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoSize(640, 480);
		// 1.5 Mbit/s of video is about 11 MB per minute, before audio.
		recorder.setVideoEncodingBitRate(1500000);
		// Stores a rotation flag so players show the video upright; the frames themselves stay
		// 640×480.
		recorder.setOrientationHint(90);
		recorder.setOutputFile(path);
		recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
		try {
			recorder.prepare();
			recorder.start();
			recordBtn.setText("停止");
		} catch (Exception e) {
			// If prepare or start fails, the recorder is released and the camera relocked, leaving
			// the screen ready to try again.
			releaseRecorder();
			Toast.makeText(this, "无法录制视频", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopRecording() {
		try {
			// stop throws when no usable data was captured, and that file is then discarded.
			recorder.stop();
		} catch (RuntimeException e) {
			// 录制时间太短，没有数据
			releaseRecorder();
			new File(path).delete();
			Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
			return;
		}
		releaseRecorder();
		Intent intent;
		if (getIntent().getBooleanExtra("falg", false)) {
			intent = new Intent(this, PlanVideoActivity.class);
			intent.putExtra("falg", true);
			intent.putExtra("schid", getIntent().getStringExtra("schid"));
		} else {
			intent = new Intent(this, ZoneUpVideoActivity.class);
		}
		intent.putExtra("path", path);
		startActivity(intent);
		// releaseRecorder has already set recorder to null, so the onPause that follows finish
		// keeps the file.
		finish();
	}

	private void releaseRecorder() {
		// The recorder must give up the camera before lock can reclaim it for preview.
		recorder.release();
		recorder = null;
		camera.lock();
		recordBtn.setText("录制");
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// A failed preview only shows a toast; the camera stays open until onPause.
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null)
			startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The preview stops because its surface is gone; the camera stays open until onPause.
		if (camera != null)
			camera.stopPreview();
	}
}
