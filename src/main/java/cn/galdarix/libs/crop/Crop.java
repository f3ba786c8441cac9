/*
 * Builds one crop request: the source image, an output URI and the aspect and size settings are
 * stored on the instance, then start() sends them all as extras to the crop intent. pickImage() is
 * a separate static first step; the caller passes the picked URI to the constructor. The caller
 * matches REQUEST_PICK and REQUEST_CROP in onActivityResult. start() also records the output in a
 * static field, so getOutput() can fall back to it when the returned intent has no EXTRA_OUTPUT.
 */
package cn.galdarix.libs.crop;

// Picks an image and crops it through the system crop activity.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {

	/**
	 * Request codes compared against requestCode in onActivityResult; RESULT_ERROR is compared
	 * against resultCode instead.
	 */
	public static final int REQUEST_PICK = 9162;
	public static final int REQUEST_CROP = 6709;
	public static final int RESULT_ERROR = 404;

	/**
	 * Shared by every instance; each start() overwrites it, so only the most recent crop's output
	 * is remembered.
	 */
	private static Uri lastOutput;

	private final Uri source;
	private Uri output;
	private int aspectX = 1, aspectY = 1, outputX, outputY;

	public Crop(Uri source) {
		this.source = source;
	}

	public Crop output(Uri output) {
		this.output = output;
		return this;
	}

	public Crop asSquare(int size) {
		return withAspect(1, 1, size);
	}

	/** Aspect x:y, output max pixels wide. */
	public Crop withAspect(int x, int y, int max) {
		aspectX = x;
		aspectY = y;
		outputX = max;
		// Height follows the ratio with integer division: withAspect(16, 9, 640) gives 640 * 9 /
		// 16 = 360. x must not be 0.
		outputY = max * y / x;
		return this;
	}

	public void start(Activity activity) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// With return-data false the crop activity is asked to write the image to the EXTRA_OUTPUT
		// URI instead of returning a bitmap in the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		// Recorded before the activity starts, so getOutput() still has it when the result intent
		// carries no URI.
		lastOutput = output;
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}

	/** The cropped image: the result's EXTRA_OUTPUT, else the output given to the last start(). */
	public static Uri getOutput(Intent result) {
		Uri uri = result == null ? null : (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		return uri != null ? uri : lastOutput;
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra("error");
	}
}
