package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.galdarix.main.domain.User;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helpers for the coach and student screens: accounts on the stand-in server, pickers, started screens. The test
 * classes use @GraphicsMode(NATIVE) like LauncherTest, so that they share one Robolectric sandbox and so one stand-in
 * server on its port.
 */
final class Coaching {
	private Coaching() {
	}

	/** Registers a fresh account, logs the app in as it, and returns its mobile. */
	static String signUp() throws Exception {
		String mobile = SignedUp.newMobile();
		SignedUp.register(mobile, "secret");
		logIn(mobile);
		return mobile;
	}

	static User logIn(String mobile) throws Exception {
		JSONObject data = SignedUp.reply("login.php", "mobile", mobile, "password", "secret").getJSONObject("data");
		User user = new User();
		user.setMobile(mobile);
		user.setFirepassword("secret");
		user.setUid(data.getString("uid"));
		user.setNick(data.getString("nickname"));
		user.setUtype(data.getInt("utype"));
		MainApplication.getInstance().saveMyInfo(user);
		return user;
	}

	/** A passed coach, logged in; returns the coach's mobile. */
	static String signUpCoach() throws Exception {
		String mobile = signUp();
		SignedUp.becomeCoach(MainApplication.getInstance().getMyInfo().getUid(), mobile, "sport1", "1", "sport2", "0");
		// Logs in again after becoming a coach, so the stored profile takes the utype the server
		// now reports rather than the one from the first login.
		logIn(mobile);
		return mobile;
	}

	/**
	 * Takes the screen's window down, as leaving it does on a device: a code screen's countdown ticks on for a minute,
	 * and its ticks must lay out no window while a later test sets up.
	 */
	static void closeWindow(Activity activity) {
		activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
	}

	/**
	 * Consumes the next started intent, asserts it targets expected, and starts that screen with
	 * the same intent and extras.
	 */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks row on screen, lets choose work the picker it opens, taps 确定 and hands the result back. */
	static void pick(Activity screen, View row, Consumer<Activity> choose) {
		row.performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		Activity dialog;
		try {
			// The picker's class comes from the intent, so any picker screen works here.
			dialog = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		choose.accept(dialog);
		Screens.click(dialog, "确定");
		// Hands back whatever result code the picker set, so a picker that did not accept returns
		// its own code.
		shadowOf(screen).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Runs the work the result handler posted before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void edit(Activity screen, int rowId, String text) {
		pick(screen, screen.findViewById(rowId), d -> type(d, R.id.et_report, text));
	}

	/**
	 * False when no toast has been shown yet.
	 */
	static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}
}
