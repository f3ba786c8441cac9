/*
 * Both public calls go through show, which makes the Toast on the main looper. It runs directly
 * when already on the main thread and otherwise posts to a static main-thread Handler.
 */
package cn.galdarix.main.utils;

// Toasts on the application context, from any thread.

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;

public class ToastUtils {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void showToast(String msg) {
		show(msg, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(String msg) {
		show(msg, Toast.LENGTH_LONG);
	}

	private static void show(final String msg, final int duration) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so showing a toast does not depend on any Activity
				// still being alive.
				Toast.makeText(MainApplication.applicationContext, msg, duration).show();
			}
		};
		// On the main thread the toast shows at once. From any other thread it appears only after
		// the post runs, once the caller has moved on.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
