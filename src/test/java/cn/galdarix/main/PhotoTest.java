/*
 * Checks the body-photo screen ThreePhoto under Robolectric. Before each test, external storage is
 * reported as mounted and a stub media provider is registered. take() clicks a photo view, answers
 * the camera intent by writing a small JPEG to the requested output file, and returns RESULT_OK.
 * One test checks that a refused upload still lets the user retake the photo. The other uploads
 * all three photos for a real student, checks each one on the server, follows the screen into
 * HealthResult, and reopens the photos read-only from the student profile.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import cn.galdarix.main.activity.fitutils.HealthResult;
import cn.galdarix.main.activity.fitutils.SpaceImageDetailActivity;
import cn.galdarix.main.activity.fitutils.ThreePhoto;
import cn.galdarix.main.activity.fitutils.WatchStudentApprove;
import cn.galdarix.main.domain.Student;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Body photos (ThreePhoto): camera, upload to uploadSpic.php, then view mode from the student's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	/** The device's media store, as far as a camera intent with a file:// output needs it (MediaStore.scanFile). */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations are inert stubs: no rows, no MIME type, no inserted Uri, and
		 * zero rows deleted or updated.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void camera() {
		// Runs before each test, so every camera output in these tests is written with storage
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the stub under the media store's own authority, so media-store calls made by
		// the screen resolve to it.
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
	}

	/** Taps the photo, which opens the camera, and answers with a picture. */
	private static void take(ThreePhoto photos, int view) throws Exception {
		photos.findViewById(view).performClick();
		// getNextStartedActivity also consumes the intent, so a second take() on the same screen
		// sees only the camera started by its own click.
		Intent camera = shadowOf(photos).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// The result intent is empty; the picture reaches the screen only through the output file.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void aPhotoTheServerRefusedIsTakenAgain() throws Exception {
		ThreePhoto photos = Robolectric.buildActivity(ThreePhoto.class, new Intent().putExtra("sid", "0")).setup().get();
		take(photos, R.id.iv_fontphoto);
		// sid "0" gets the upload refused with the awaited toast. The second take() then asserts
		// that the same view still starts a camera capture.
		Screens.await(() -> Coaching.toastIs("学员不存在"));
		take(photos, R.id.iv_fontphoto);
	}

	@Test
	public void threePhotosUploadThenShowInViewMode() throws Exception {
		Coaching.signUpCoach();
		String sid = SignedUp.addStudent(SignedUp.newMobile());
		ThreePhoto photos = Robolectric.buildActivity(ThreePhoto.class, new Intent().putExtra("sid", sid)).setup().get();
		// Keys pair index by index with the views: the front, side and back images map to
		// frontPic, sizePic and backPic on the server.
		String[] keys = { "frontPic", "sizePic", "backPic" };
		int[] views = { R.id.iv_fontphoto, R.id.iv_sidephoto, R.id.iv_backphoto };
		for (int i = 0; i < 3; i++) {
			// Clears earlier toasts, so the awaited success toast belongs to this upload and not
			// the previous one.
			ShadowToast.reset();
			take(photos, views[i]);
			Screens.await(() -> Coaching.toastIs("上传成功"));
			assertFalse(StudentTest.studentInfo(sid).getString(keys[i]).isEmpty());
		}
		// After the third upload the screen finishes itself, and the activity it started must
		// carry the same sid.
		Screens.await(() -> photos.isFinishing());
		assertEquals(sid, next(photos, HealthResult.class).getIntent().getStringExtra("sid"));

		// Only the sid is set, so whatever the profile shows was loaded from the server.
		Student student = new Student();
		student.setSid(sid);
		WatchStudentApprove profile = Robolectric.buildActivity(WatchStudentApprove.class,
				new Intent().putExtra("student", student)).setup().get();
		// A non-empty name shows the profile has loaded before the photo row is clicked.
		Screens.await(() -> StudentTest.text(profile, R.id.studentname).length() > 0);
		profile.findViewById(R.id.ll_student_photo).performClick();
		ThreePhoto view = next(profile, ThreePhoto.class);
		// Opened from the profile, ThreePhoto is in view mode, so the post button is gone.
		assertEquals(View.GONE, view.findViewById(R.id.btn_post).getVisibility());
		JSONObject info = StudentTest.studentInfo(sid);
		// The date label shows the first 11 characters of the server's ctime.
		assertEquals(info.getString("ctime").substring(0, 11), StudentTest.text(view, R.id.tv_sidephotodata));
		view.findViewById(R.id.iv_sidephoto).performClick();
		SpaceImageDetailActivity detail = next(view, SpaceImageDetailActivity.class);
		// The side photo opens the detail screen with index "2" and a student whose sizePic equals
		// the server's.
		assertEquals("2", detail.getIntent().getStringExtra("imag"));
		assertEquals(info.getString("sizePic"), ((Student) detail.getIntent().getSerializableExtra("student")).getSizePic());
	}
}
