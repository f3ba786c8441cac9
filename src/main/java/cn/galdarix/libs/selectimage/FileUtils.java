/*
 * Writes bitmaps as JPEG files (quality 90) named picName + ".jpg" under SDPATH, creating the
 * directory first, and deleteDir() deletes the entries directly inside that directory.
 */
package cn.galdarix.libs.selectimage;

// JPEG copies of chosen pictures under SDPATH.

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static final String SDPATH = Environment.getExternalStorageDirectory() + "/.XLDIR/photos/";

	public static void saveBitmap(Bitmap bm, String picName) {
		new File(SDPATH).mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(SDPATH + picName + ".jpg");
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// Write failures are only printed, so the caller gets no signal that the file is
			// missing.
			e.printStackTrace();
		}
	}

	public static void deleteDir() {
		File[] files = new File(SDPATH).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
