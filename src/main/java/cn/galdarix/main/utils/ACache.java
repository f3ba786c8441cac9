package cn.galdarix.main.utils;

// Small file cache: one file per key under cacheDir/ACache holding the expiry time and the value.

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ACache {

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		// Hashing turns any key into a fixed 32-character hex file name, valid whatever characters
		// the key holds.
		return new File(dir, CommonUtils.MD5(key));
	}

	public void put(String key, Serializable value, int saveTimeSeconds) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
			// This is the absolute expiry in ms. 1000L keeps the product long: 3,000,000 s
			// multiplied as an int would overflow.
			out.writeLong(System.currentTimeMillis() + saveTimeSeconds * 1000L);
			out.writeObject(value);
			out.close();
		} catch (Exception e) {
			// A failed write removes the partial file so it is not read back later.
			file(key).delete();
		}
	}

	/** The value, or null when missing or expired (an expired entry is deleted). */
	public Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				if (in.readLong() < System.currentTimeMillis()) {
					f.delete();
					return null;
				}
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean remove(String key) {
		return file(key).delete();
	}
}
