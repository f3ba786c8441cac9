/*
 * Captures, shows and uploads three photos of a student, one per image slot, or shows an existing
 * student's three stored photos by URL when a Student is passed in. A tap on an empty slot stores
 * the slot in showphoto and starts the camera through photo(), which stores the target file in
 * path. onActivityResult then scales that file with Bimp, adds it to Bimp's shared bmp and drr
 * lists, saves a copy with FileUtils and calls upload for that slot. upload posts the file on a
 * worker thread and reports to handler with message 1 or message 2, which carries the slot in
 * arg1. Once all three slot flags are set and a success arrives, the activity moves on to
 * WatchStudentApprove or HealthResult.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.libs.selectimage.Bimp;
import cn.galdarix.libs.selectimage.FileUtils;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.Logger;
import cn.galdarix.main.utils.ProgressMultipartEntity;
import cn.galdarix.main.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 三张照片
 */
@SuppressLint("SimpleDateFormat")
public class ThreePhoto extends BaseActivity implements OnClickListener {

	// 控件
	private Button btn_post;
	private LinearLayout ll_index3;

	private TextView tv_fontphotodata, tv_sidephotodata, tv_backphotodata;
	private ImageView iv_fontphoto, iv_sidephoto, iv_backphoto;

	/**
	 * Scaled bitmaps of the three slots, kept so that a second tap can open them in
	 * SpaceImageDetailActivity.
	 */
	private Bitmap bmfont, bmside, bmback;
	// 其他
	private Handler handler;

	private ProgressDialog pd;

	/**
	 * Rebuilt on each upload call and read by the worker thread that upload starts.
	 */
	private String uploadUrl;
	private String uploadKey;
	private SimpleDateFormat df;
	/**
	 * Absolute path of the file the camera was last told to write; photo() sets it and
	 * onActivityResult reads it, so a newer photo() call replaces a pending one.
	 */
	private String path = "";
	/**
	 * Per-slot flags, set once a capture is processed (before its upload finishes) and reset by a
	 * failure message; while a flag is true, a tap opens the photo instead of the camera.
	 */
	private Boolean isfontphoto = false;
	private Boolean issidephoto = false;
	private Boolean isbackphoto = false;
	private final static int TAKE_PICTURE = 0;
	/**
	 * showphoto names the slot of the pending capture; it is compared with the slot indices 0, 1
	 * and 2, which also go to upload as i and reach the server as type i + 1.
	 */
	private int showphoto = 0;
	private int fontphoto = 0;
	private int sidephoto = 1;
	private int backphoto = 2;
	/**
	 * Student id as a string, taken from the intent or, in view mode, from the student; upload
	 * receives it parsed to an int.
	 */
	private String sid;
	private Student student;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_treephoto);
		df = new SimpleDateFormat("yyyy-MM-dd");
		pd = new ProgressDialog(this);
		sid = getIntent().getStringExtra("sid");
		student = (Student) getIntent().getSerializableExtra("student");
		// Created on the main thread, so messages sent from upload's worker thread are handled on
		// the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Message what == 1 signals upload success; after the third photo the next screen
				// depends on whether a Student was passed in.
				if (1 == msg.what) {
					ToastUtils.showLongToast("上传成功");

					Bimp.clear();
					// An earlier success only shows the toast; the screen is left only once all
					// three slots are flagged.
					if (isfontphoto && issidephoto && isbackphoto) {
					if (student != null) {
						startActivity(new Intent(ThreePhoto.this,
								WatchStudentApprove.class).putExtra("student",
								student));
						finish();
					} else {
						Intent intent = new Intent(ThreePhoto.this,
								HealthResult.class);
						intent.putExtra("sid", sid);
						startActivity(intent);
						finish();
					}
					}

				}
				// Message what == 2: photo arg1 did not reach the server, so a tap on it takes it
				// again.
				if (2 == msg.what) {
					ToastUtils.showLongToast((String) msg.obj);
					if (msg.arg1 == fontphoto) isfontphoto = false;
					if (msg.arg1 == sidephoto) issidephoto = false;
					if (msg.arg1 == backphoto) isbackphoto = false;
				}
			}
		};
		// Must run before the student branch, which uses the views that initView finds.
		initView();
		// View mode hides the posting controls; each slot with a stored picture gets its own
		// listener, replacing the one initView set, that opens SpaceImageDetailActivity with the
		// student and slot number 1, 2 or 3 in "imag". Slots without a picture keep the camera
		// listener.
		if (student != null) {

			btn_post.setVisibility(View.GONE);
			ll_index3.setVisibility(View.GONE);
			sid = student.getSid();
			if (!TextUtils.isEmpty(student.getFrontPic())) {
				MainApplication.getInstance().loadImage(student.getFrontPic(),
						iv_fontphoto);
				// getCtime must be at least 11 characters long, or substring throws.
				tv_fontphotodata.setText(student.getCtime().substring(0, 11));
				iv_fontphoto.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ThreePhoto.this,
								SpaceImageDetailActivity.class);
						intent.putExtra("student", student);
						intent.putExtra("imag", "1");
						startActivity(intent);
					}
				});
			}
			if (!TextUtils.isEmpty(student.getSizePic())) {
				MainApplication.getInstance().loadImage(student.getSizePic(),
						iv_sidephoto);
				tv_sidephotodata.setText(student.getCtime().substring(0, 11));
				iv_sidephoto.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ThreePhoto.this,
								SpaceImageDetailActivity.class);
						intent.putExtra("student", student);
						intent.putExtra("imag", "2");
						startActivity(intent);
					}
				});
			}
			if (!TextUtils.isEmpty(student.getBackPic())) {
				MainApplication.getInstance().loadImage(student.getBackPic(),
						iv_backphoto);
				tv_backphotodata.setText(student.getCtime().substring(0, 11));
				iv_backphoto.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ThreePhoto.this,
								SpaceImageDetailActivity.class);
						intent.putExtra("student", student);
						intent.putExtra("imag", "3");
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * 初始化组件
	 */
	public void initView() {

		// Must run after setContentView; taps on all three image slots are routed to onClick.
		btn_post = (Button) findViewById(R.id.btn_post);
		ll_index3 = (LinearLayout) findViewById(R.id.ll_index3);
		tv_fontphotodata = (TextView) findViewById(R.id.tv_fontphotodata);
		tv_sidephotodata = (TextView) findViewById(R.id.tv_sidephotodata);
		tv_backphotodata = (TextView) findViewById(R.id.tv_backphotodata);

		iv_fontphoto = (ImageView) findViewById(R.id.iv_fontphoto);
		iv_sidephoto = (ImageView) findViewById(R.id.iv_sidephoto);
		iv_backphoto = (ImageView) findViewById(R.id.iv_backphoto);

		iv_fontphoto.setOnClickListener(this);
		iv_sidephoto.setOnClickListener(this);
		iv_backphoto.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled capture is ignored and leaves the slot flag false, so the slot can be tapped
		// again.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case TAKE_PICTURE:

				try {
					// Only the branch for showphoto runs, because the three slot indices differ.
					// The file's base name is saved, e.g. /x/myimage/1700.jpg gives 1700, which
					// upload later looks for under FileUtils.SDPATH.
					if (showphoto == fontphoto) {
						bmfont = Bimp.revitionImageSize(path);
						Bimp.bmp.add(bmfont);
						Bimp.drr.add(path);
						String newStr = path.substring(
								path.lastIndexOf("/") + 1,
								path.lastIndexOf("."));
						FileUtils.saveBitmap(bmfont, "" + newStr);
						iv_fontphoto.setImageBitmap(bmfont);
						tv_fontphotodata.setText("上传日期：" + df.format(new Date()));
						isfontphoto = true;
						// Integer.parseInt requires sid to hold a decimal integer.
						upload(Integer.parseInt(sid), 0);
					}
					if (showphoto == sidephoto) {
						bmside = Bimp.revitionImageSize(path);
						Bimp.bmp.add(bmside);
						Bimp.drr.add(path);
						String newStr = path.substring(
								path.lastIndexOf("/") + 1,
								path.lastIndexOf("."));
						FileUtils.saveBitmap(bmside, "" + newStr);
						iv_sidephoto.setImageBitmap(bmside);
						tv_sidephotodata.setText("上传日期：" + df.format(new Date()));
						issidephoto = true;
						upload(Integer.parseInt(sid), 1);
					}
					if (showphoto == backphoto) {
						bmback = Bimp.revitionImageSize(path);
						Bimp.bmp.add(bmback);
						Bimp.drr.add(path);
						String newStr = path.substring(
								path.lastIndexOf("/") + 1,
								path.lastIndexOf("."));
						FileUtils.saveBitmap(bmback, "" + newStr);
						iv_backphoto.setImageBitmap(bmback);
						tv_backphotodata.setText("上传日期：" + df.format(new Date()));
						isbackphoto = true;
						upload(Integer.parseInt(sid), 2);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			default:

				break;
			}
		}
	}

	/**
	 * 照相
	 */
	public void photo() {

		// The camera app is asked through EXTRA_OUTPUT to write the full image to a .jpg named by
		// the current time in milliseconds; the result returns to onActivityResult with
		// TAKE_PICTURE.
		Intent openCameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		StringBuffer sDir = new StringBuffer();
		// External storage is used when it is mounted; otherwise the system root directory is
		// used.
		if (hasSDcard()) {
			sDir.append(Environment.getExternalStorageDirectory() + "/"
					+ "myimage" + "/");
		} else {
			String dataPath = Environment.getRootDirectory().getPath();
			sDir.append(dataPath + "/" + "myimage" + "/");
		}
		File fileDir = new File(sDir.toString());
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		File file = new File(fileDir, String.valueOf(System
				.currentTimeMillis())
				+ ".jpg");
		// onActivityResult reads the captured file through this field rather than through the
		// result intent.
		path = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);

	}

	/**
	 * Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
	 */
	public static boolean hasSDcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bimp's shared lists are cleared on every exit that goes through finish, including the
	 * navigation after the last successful upload.
	 */
	@Override
	public void finish() {
		super.finish();
		Bimp.clear();
	}

	/**
	 * For a flagged slot, the captured bitmap opens in SpaceImageDetailActivity with the view's
	 * screen position and size and no transition animation; otherwise the slot is stored in
	 * showphoto and the camera starts.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_fontphoto:

			if (isfontphoto) {

				Intent intent = new Intent(this,
						SpaceImageDetailActivity.class);
				intent.putExtra("bitmap", bmfont);
				int[] location = new int[2];
				iv_fontphoto.getLocationOnScreen(location);
				intent.putExtra("locationX", location[0]);
				intent.putExtra("locationY", location[1]);
				Logger.e("12", "" + iv_fontphoto.getWidth());
				intent.putExtra("width", iv_fontphoto.getWidth());
				intent.putExtra("height", iv_fontphoto.getHeight());

				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				showphoto = fontphoto;
				photo();

			}
			break;
		case R.id.iv_sidephoto:
			if (issidephoto) {

				Intent intent = new Intent(this,
						SpaceImageDetailActivity.class);
				intent.putExtra("bitmap", bmside);
				int[] location = new int[2];
				iv_sidephoto.getLocationOnScreen(location);
				intent.putExtra("locationX", location[0]);
				intent.putExtra("locationY", location[1]);
				intent.putExtra("width", iv_sidephoto.getWidth());
				intent.putExtra("height", iv_sidephoto.getHeight());

				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				showphoto = sidephoto;
				photo();

			}

			break;
		case R.id.iv_backphoto:

			if (isbackphoto) {

				Intent intent = new Intent(this,
						SpaceImageDetailActivity.class);
				intent.putExtra("bitmap", bmback);
				int[] location = new int[2];
				iv_backphoto.getLocationOnScreen(location);
				intent.putExtra("locationX", location[0]);
				intent.putExtra("locationY", location[1]);
				intent.putExtra("width", iv_backphoto.getWidth());
				intent.putExtra("height", iv_backphoto.getHeight());

				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				showphoto = backphoto;
				photo();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上传
	 */
	public void upload(final int sid, final int i) {

		if (Bimp.drr.isEmpty()) {

			finish();

		} else {
			uploadKey = "spic";
			// For sid 42 and i 1 the request goes to URL_HOST + UPLOAD_SPIC + "?sid=42&type=2".
			uploadUrl = Constant.URL_HOST + Constant.UPLOAD_SPIC + "?sid=" + sid;
			// The network call runs off the main thread, and dialog updates are posted back with
			// runOnUiThread.
			new Thread(new Runnable() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pd.setMessage("正在发布照片…");
							pd.show();

						}
					});

					// Rebuilds the saved copy's location from the first queued path, e.g.
					// .../myimage/1700.jpg becomes SDPATH + "1700.jpg".
					String path = Bimp.drr.get(0).substring(
							Bimp.drr.get(0).lastIndexOf("/") + 1,
							Bimp.drr.get(0).lastIndexOf("."));
					path = FileUtils.SDPATH + path + ".jpg";
					Logger.e("123", uploadUrl + "&type=" + (i + 1));
					Logger.e("1233", path);

					String result = CommonUtils.uploadImage(uploadUrl + "&type=" + (i + 1),
							path, uploadKey,
							new ProgressMultipartEntity.ProgressListener() {

								@Override
								public void transferred(final int progress) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											pd.setMessage("正在发布第" + (i + 1)
													+ "照片…(" + progress + "%)");
											pd.show();
										}
									});

								}
							});

					// Whatever the outcome, the dialog closes, FileUtils.deleteDir runs and Bimp
					// is emptied, so the next capture starts from an empty queue.
					pd.dismiss();
					FileUtils.deleteDir();
					Bimp.clear();
					try {
						// A reply with code 0 sends message 1; any other code sends 2 with the
						// server's errorMsg, and a null or unparsable result sends 2 with a
						// generic text. arg1 carries i so the handler clears the right flag.
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 0) handler.sendEmptyMessage(1);
						else handler.obtainMessage(2, i, 0, json.getString("errorMsg")).sendToTarget();
					} catch (Exception e) {
						handler.obtainMessage(2, i, 0, "上传失败").sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Clears Bimp after the default back handling has run.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Bimp.clear();
	}

	/**
	 * Goes to the same screen the handler would pick, without waiting for all three uploads.
	 */
	public void commitpic(View view) {
		Bimp.clear();
		if (student != null) {
			startActivity(new Intent(this, WatchStudentApprove.class).putExtra(
					"student", student));
			finish();
		} else {
			Intent intent = new Intent(this, HealthResult.class);
			intent.putExtra("sid", sid);
			startActivity(intent);
			finish();
		}
	}
}
