package cn.galdarix.main;

import static org.junit.Assert.assertEquals;

import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;

import com.easemob.chat.EMChatManager;

import java.util.Arrays;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Accounts at the stand-in server and calls to it through the app's own HTTP client (its session cookie): fresh
 * accounts, coaches and their students, and the profile stored as logged in.
 */
public final class SignedUp {
	public static final String PASSWORD = "secret12";
	private static final Random RANDOM = new Random();

	private SignedUp() {
	}

	/** A new mobile number: 13 and nine random digits. */
	public static String newMobile() {
		// 100000000 + nextInt(899999999) is always nine digits (100000000 to 999999998), so the
		// number has 11 digits, for example 13100000000.
		return "13" + (100000000 + RANDOM.nextInt(899999999));
	}

	/** POSTs a form in the app's session; returns the reply's text. */
	public static String post(String path, String... keyValues) {
		// An odd trailing key without a value is dropped.
		NameValuePair[] pairs = new NameValuePair[keyValues.length / 2];
		for (int i = 0; i < pairs.length; i++) pairs[i] = new BasicNameValuePair(keyValues[2 * i], keyValues[2 * i + 1]);
		return CommonUtils.httpPostData(Constant.URL_HOST + path, Arrays.asList(pairs));
	}

	/** As post; returns the whole envelope (code, errorMsg, data). */
	public static JSONObject reply(String path, String... keyValues) throws Exception {
		return new JSONObject(post(path, keyValues));
	}

	/** As reply, for a call that must succeed; returns its data object (null when it has none). */
	public static JSONObject call(String path, String... keyValues) throws Exception {
		JSONObject reply = reply(path, keyValues);
		// Code 0 means success. A failure message names the path and the server's errorMsg.
		assertEquals(path + ": " + reply.optString("errorMsg"), 0, reply.getInt("code"));
		return reply.optJSONObject("data");
	}

	/** GETs path and query in the app's session; returns the whole envelope. */
	public static JSONObject get(String pathAndQuery) throws Exception {
		return new JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + pathAndQuery));
	}

	public static JSONObject data(String response) throws Exception {
		return new JSONObject(response).getJSONObject("data");
	}

	/**
	 * Registers mobile with password through captcha.php and register.php, with any further form pairs (the place, say);
	 * the app's session is then this account's. Returns the uid.
	 */
	public static String register(String mobile, String password, String... morePairs) throws Exception {
		stubserver.ApiServer.start();
		// A type-1 captcha is requested first, and its value is read back from the server for this
		// mobile.
		call(Constant.URL_GET_CODE, "type", "1", "mobile", mobile);
		// The form is the six fixed entries, followed by the extra pairs in order.
		String[] form = new String[6 + morePairs.length];
		String[] pairs = { "mobile", mobile, "password", password, "captcha", stubserver.ApiServer.lastCaptcha(mobile) };
		System.arraycopy(pairs, 0, form, 0, 6);
		System.arraycopy(morePairs, 0, form, 6, morePairs.length);
		return call(Constant.URL_REGISTER, form).getString("uid");
	}

	/** A server account with its chat account, as RegisterActivity makes them; returns the uid. */
	public static String registerWithChat(String mobile, String password) throws Exception {
		String uid = register(mobile, password);
		EMChatManager.getInstance().createAccountOnServer(uid, uid);
		return uid;
	}

	/** Registers a new mobile and logs it in (server session only); returns login.php's data. */
	public static JSONObject register() throws Exception {
		String mobile = newMobile();
		register(mobile, PASSWORD);
		// Login's data has no mobile, and store needs one, so it is added here.
		return data(post(Constant.URL_LOGIN, "mobile", mobile, "password", PASSWORD)).put("mobile", mobile);
	}

	/** Stores login.php's data as the profile, the way LoginActivity does. */
	public static User store(JSONObject info) throws Exception {
		User me = new User();
		me.setMobile(info.getString("mobile"));
		// The password is kept hashed with MD5, and firepassword in plain text, as the profile
		// expects.
		me.setPassword(CommonUtils.MD5(PASSWORD));
		me.setFirepassword(PASSWORD);
		me.setUid(info.getString("uid"));
		me.setAvatar(info.getString("avatar"));
		me.setNick(info.getString("nickname"));
		me.setBirth(info.getString("birth"));
		me.setSignature(info.getString("signature"));
		me.setFrontCover(info.getString("frontCover"));
		me.setGender(info.getInt("gender"));
		me.setHeight(info.getInt("height"));
		me.setWeight(info.getInt("weight"));
		me.setUtype(info.getInt("utype"));
		MainApplication.getInstance().saveMyInfo(me);
		// Returns the profile as the application holds it after saving, not me.
		return MainApplication.getInstance().getMyInfo();
	}

	public static User signUp() throws Exception {
		return store(register());
	}

	/** A new account whose coach application the server's operator passed (utype 5). */
	public static User coach() throws Exception {
		JSONObject info = register();
		becomeCoach(info.getString("uid"), info.getString("mobile"));
		// The login data predates the promotion, so utype 5 is set here before storing.
		return store(info.put("utype", 5));
	}

	/**
	 * The session's account applies as coach 王教练 (addCoach.php, with any further form pairs) and the server's operator
	 * passes the application.
	 */
	public static void becomeCoach(String uid, String mobile, String... morePairs) throws Exception {
		String[] form = new String[6 + morePairs.length];
		String[] pairs = { "name", "王教练", "mobile", mobile, "gender", "1" };
		System.arraycopy(pairs, 0, form, 0, 6);
		System.arraycopy(morePairs, 0, form, 6, morePairs.length);
		call("addCoach.php", form);
		stubserver.ApiServer.reviewCoach(uid, true);
	}

	/** The session's coach adds a student by mobile (captcha.php, addStudent.php); returns the sid. */
	public static String addStudent(String mobile) throws Exception {
		call(Constant.URL_GET_CODE, "type", "1", "mobile", mobile);
		// Each student needs a fresh captcha for its own mobile.
		return call("addStudent.php", "mobile", mobile, "captcha", stubserver.ApiServer.lastCaptcha(mobile)).getString("sid");
	}
}
