package cn.galdarix.libs.selectimage;

// Pictures chosen for a post: decoded bitmaps, their paths and a count.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Bimp {

	/**
	 * Shared state of the post being composed. clear() resets all three together.
	 */
	public static int max = 0;
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();

	/** Decodes path, halving the size until both sides are at most 1000 px. */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds, so no pixels are allocated. The stream is reopened
		// for the second pass because the first one has been consumed.
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int sample = 1;
		// sample stays a power of two. For example, 3000 x 2000 gives 4, which decodes to 750 x
		// 500.
		while (options.outWidth / sample > 1000 || options.outHeight / sample > 1000) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		in = new FileInputStream(path);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	public static void clear() {
		bmp.clear();
		drr.clear();
		max = 0;
	}
}
