package cn.galdarix.main;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Before a test's application is set up, drops what an earlier test's background work (an AsyncTask, the image
 * loader) posted to the main looper after Robolectric had reset it; run then, it would lay out the earlier test's
 * views with no application.
 */
public class DropLeftoverMessages implements TestEnvironmentLifecyclePlugin {
	/**
	 * Runs before each test's application is created. Work posted after the previous reset is
	 * dropped here instead of running against the new application.
	 */
	@Override
	public void onSetupApplicationState() {
		Looper main = Looper.getMainLooper(); // none before the first test
		// The main looper is kept; only its queued messages are dropped.
		if (main == null) return;
		// the earlier test's image loads still under way are stopped, so that they post nothing after the reset
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().stop();
		((ShadowPausedMessageQueue) Shadow.extract(main.getQueue())).reset();
	}
}
