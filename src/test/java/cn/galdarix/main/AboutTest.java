/*
 * Robolectric tests of the About screen against the stub API server. They cover the version text,
 * the new-version check, the update download and install intent, the rating and share intents, and
 * feedback submission. open starts the server and builds the activity. awaitDialog waits until an
 * activity has started AlertDialog for a result and returns that launch so a test can read its
 * extras or answer it. The update test changes the server's published release and restores it in
 * finally, so later tests see version 1 again.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cn.galdarix.main.activity.AboutActivity;
import cn.galdarix.main.activity.AlertDialog;
import cn.galdarix.main.activity.FeedbackActivity;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.service.UpdateService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** About: version, the check for a new one and the update, rating, share; feedback. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/** The app's statics outlive a test in its sandbox: leave no one logged in. */
	@After
	public void logOut() {
		MainApplication.getInstance().logout(null);
	}

	static AboutActivity open() {
		// The server must be running before the activity is created, because the activity may
		// contact it during setup.
		stubserver.ApiServer.start();
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	static IntentForResult awaitDialog(Activity activity) {
		// A one-element array lets the lambda store the intent it polls for.
		IntentForResult[] started = new IntentForResult[1];
		Screens.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		assertEquals(AlertDialog.class.getName(), started[0].intent.getComponent().getClassName());
		return started[0];
	}

	@Test
	public void showsTheVersionAndSaysWhenNothingIsNewer() throws Exception {
		// With release 1 published, the installed version 1.0 counts as current.
		AboutActivity about = open();
		assertEquals("版本1.0", ProfileTest.text(about, R.id.tv_version));
		Screens.tap(about, "检查新版本");
		assertEquals("已经是最新版本", awaitDialog(about).intent.getStringExtra("msg"));
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// Publishes release 2 with its notes, which makes the running app outdated.
		stubserver.ApiServer.release(2, "修复了若干问题");
		try {
			SignedUp.signUp();
			MainActivity main = MainScreenTest.start();
			// MainActivity offers the update on its own at startup, before the About screen is
			// opened.
			assertEquals("检测到新版本", awaitDialog(main).intent.getStringExtra("title"));

			AboutActivity about = open();
			Screens.tap(about, "检查新版本");
			IntentForResult offer = awaitDialog(about);
			assertEquals("修复了若干问题", offer.intent.getStringExtra("msg"));
			AlertDialog dialog = Robolectric.buildActivity(AlertDialog.class, offer.intent).setup().get();
			Screens.tap(dialog, "马上更新");
			// Feeds the dialog's result back to About, as the system would after the dialog
			// finishes.
			shadowOf(about).callOnActivityResult(offer.requestCode, shadowOf(dialog).getResultCode(), null);
			Intent update = shadowOf(about).getNextStartedService();
			assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
			assertEquals(Constant.URL_HOST + "media/app.apk", update.getStringExtra("url"));

			// Runs the download service for the captured intent; it is expected to post exactly
			// one notification.
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(notifications).size());
			Intent[] install = new Intent[1];
			// Waits for the application to start an ACTION_VIEW intent, which is the installer
			// launch.
			Screens.await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
					&& Intent.ACTION_VIEW.equals(install[0].getAction()));
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The downloaded file must have the same length as the APK the stub server serves.
			assertEquals(new File("stubs/data/media/app.apk").length(), new File(install[0].getData().getPath()).length());
		} finally {
			stubserver.ApiServer.release(1, "当前已是最新版本");
		}
	}

	@Test
	public void ratingAndShareSendTheirIntents() {
		AboutActivity about = open();
		Screens.tap(about, "给我们评分");
		Intent rating = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rating.getAction());
		// Rating opens the store page for this package through a market URI.
		assertEquals("market://details?id=cn.galdarix.main", rating.getDataString());
		Screens.tap(about, "分享给朋友");
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share wraps an ACTION_SEND intent in a chooser; the text must mention the app.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("健身APP"));
	}

	@Test
	public void feedbackIsRefusedEmptyAndSentWithText() throws Exception {
		SignedUp.signUp();
		AboutActivity about = open();
		Screens.tap(about, "意见反馈");
		Intent opened = shadowOf(about).getNextStartedActivity();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
		// Sending with empty text only shows a toast and keeps the screen open.
		Screens.tap(feedback, "发送");
		assertEquals("请填写您的宝贵意见", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.content)).setText("希望增加跑步计划");
		Screens.tap(feedback, "发送");
		// Sending with text closes the screen once the server replies, and then the thank-you
		// toast shows.
		Screens.await(feedback::isFinishing);
		assertEquals("感谢您的宝贵意见！", ShadowToast.getTextOfLatestToast());
	}
}
