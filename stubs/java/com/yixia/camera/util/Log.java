// Stand-in for the Yixia camera SDK (com.yixia.camera.util): logging to android.util.Log.
package com.yixia.camera.util;

public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
