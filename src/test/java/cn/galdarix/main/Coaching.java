package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helpers for the coach and student screens: accounts on the stand-in server, pickers, started screens. The test
 * classes use @GraphicsMode(NATIVE) like LauncherTest, so that they share one Robolectric sandbox and so one stand-in
 * server on its port.
 */
final class Coaching {
	private static final Random RANDOM = new Random();

	private Coaching() {
	}

	static String newMobile() {
		return "13" + (100000000 + RANDOM.nextInt(900000000));
	}

	/** POSTs to the stand-in server through the app's own client (its session cookie); returns the envelope. */
	static JSONObject post(String path, String... keyValues) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < keyValues.length; i += 2) params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		return new JSONObject(CommonUtils.httpPostData(Constant.URL_HOST + path, params));
	}

	/** Registers a fresh account, logs the app in as it, and returns its mobile. */
	static String signUp() throws Exception {
		stubserver.ApiServer.start();
		String mobile = newMobile();
		post("captcha.php", "mobile", mobile);
		post("register.php", "mobile", mobile, "password", "secret", "captcha", stubserver.ApiServer.lastCaptcha(mobile));
		logIn(mobile);
		return mobile;
	}

	static User logIn(String mobile) throws Exception {
		JSONObject data = post("login.php", "mobile", mobile, "password", "secret").getJSONObject("data");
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
		post("addCoach.php", "name", "王教练", "mobile", mobile, "gender", "1", "sport1", "1", "sport2", "0");
		stubserver.ApiServer.reviewCoach(MainApplication.getInstance().getMyInfo().getUid(), true);
		logIn(mobile);
		return mobile;
	}

	/** The logged-in coach adds a student by mobile; returns the sid. */
	static String addStudent(String mobile) throws Exception {
		post("captcha.php", "mobile", mobile);
		return post("addStudent.php", "mobile", mobile, "captcha", stubserver.ApiServer.lastCaptcha(mobile))
				.getJSONObject("data").getString("sid");
	}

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
			dialog = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		choose.accept(dialog);
		Screens.click(dialog, "确定");
		shadowOf(screen).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void edit(Activity screen, int rowId, String text) {
		pick(screen, screen.findViewById(rowId), d -> type(d, R.id.et_report, text));
	}

	static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}
}
