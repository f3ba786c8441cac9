// Stand-in for the Yixia camera SDK (com.yixia.camera): holds the folder recordings go to.
package com.yixia.camera;

import android.content.Context;

import java.io.File;

public class VCamera {
	private static String videoCachePath;

	public static void setVideoCachePath(String path) {
		videoCachePath = path;
	}

	public static String getVideoCachePath() {
		return videoCachePath;
	}

	public static void initialize(Context context) {
		new File(videoCachePath).mkdirs();
	}
}
