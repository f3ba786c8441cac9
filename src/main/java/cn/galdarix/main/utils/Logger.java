/*
 * Two static wrappers that pass String.valueOf(msg) to Log, so a null message is logged as the
 * text "null".
 */
package cn.galdarix.main.utils;

// android.util.Log that accepts null messages.

import android.util.Log;

public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
