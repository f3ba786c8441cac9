/*
 * Robolectric tests of the account flows: register, log in, reset a forgotten password, change the
 * password, and log out to switch accounts. Each test starts the stub API server and begins logged
 * out. Tests drive the screens through Screens and SignedUp. They check the app's state, toasts
 * and started intents. They also query the server directly through raw HTTP without the app's
 * session. chatUser reads which chat account is active by sending a throwaway message.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Screens.awaitStarted;
import static cn.galdarix.main.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.main.activity.ChangePasswordActivity;
import cn.galdarix.main.activity.EditMyInfoActivity;
import cn.galdarix.main.activity.ForgotPasswordActivity;
import cn.galdarix.main.activity.LoginActivity;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.RegistWebViewActivity;
import cn.galdarix.main.activity.RegisterActivity;
import cn.galdarix.main.activity.SettingsActivity;
import cn.galdarix.main.activity.WelcomeActivity;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, log in, reset a forgotten password, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before each test, so every test starts from a logged-out app against a running server.
	 */
	@Before
	public void loggedOut() {
		stubserver.ApiServer.start();
		MainApplication.getInstance().logout(null);
	}

	@Test
	public void registerOpensEditMyInfo() throws Exception {
		String mobile = SignedUp.newMobile();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		press(welcome, "注册");
		Activity reg = Robolectric.buildActivity(RegisterActivity.class, awaitStarted(welcome)).setup().get();
		Activity terms = Robolectric.buildActivity(RegistWebViewActivity.class, awaitStarted(reg, "注册条款")).setup().get();
		// The terms page's URL must serve HTML.
		String termsUrl = shadowOf((WebView) terms.findViewById(R.id.wiki_webview)).getLastLoadedUrl();
		assertTrue(get(termsUrl).contains("<html"));

		type(reg, R.id.username, mobile);
		press(reg, "获取验证码");
		Screens.await(() -> stubserver.ApiServer.lastCaptcha(mobile) != null && "验证码已发送".equals(toast()));
		TextView codeSend = (TextView) reg.findViewById(R.id.code_send);
		// One second after the code is sent, the button shows a 60 countdown and is disabled; 61
		// seconds more re-enables it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("60", codeSend.getText().toString());
		assertFalse(codeSend.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(codeSend.isEnabled());

		type(reg, R.id.pwd, "secret1");
		// Picks a code that is certain to differ from the real captcha, so the attempt must be
		// rejected.
		type(reg, R.id.code, "000000".equals(stubserver.ApiServer.lastCaptcha(mobile)) ? "111111" : "000000");
		CheckBox agree = (CheckBox) reg.findViewById(R.id.cb_regist_explan);
		agree.setChecked(false);
		press(reg, "注册");
		assertEquals("你还没同意注册条款", toast());
		agree.setChecked(true);
		press(reg, "注册");
		Screens.await(() -> "验证码错误".equals(toast()));

		// The real captcha from the server completes registration.
		type(reg, R.id.code, stubserver.ApiServer.lastCaptcha(mobile));
		press(reg, "注册");
		Intent edit = awaitStarted(reg);
		assertEquals(EditMyInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("isNew", false));
		// Both the welcome and register screens close once the profile editor opens.
		assertTrue(welcome.isFinishing() && reg.isFinishing());
		Robolectric.buildActivity(EditMyInfoActivity.class, edit).setup();

		String uid = MainApplication.getInstance().getMyInfo().getUid();
		assertEquals(uid, chatUser());
		// This goes through the app's own HTTP helper, so it carries the app's cookies.
		String asMe = CommonUtils.httpPostData(Constant.URL_HOST + Constant.URL_UPDATE_PWD, Arrays.<NameValuePair>asList(
				new BasicNameValuePair("oldpwd", "secret1"), new BasicNameValuePair("newpwd", "secret1")));
		assertEquals(0, new JSONObject(asMe).getInt("code")); // the session cookie register.php set
		// A fresh login outside the app's session returns the same uid and the default city and
		// district.
		JSONObject user = post("login.php", "mobile", mobile, "password", "secret1").getJSONObject("data");
		assertEquals(uid, user.getString("uid"));
		assertEquals("深圳市", user.getString("city"));
		assertEquals("南山区", user.getString("district"));
	}

	@Test
	public void loginOpensMain() throws Exception {
		String mobile = SignedUp.newMobile();
		String uid = SignedUp.registerWithChat(mobile, "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, "12345");
		type(login, R.id.password, "secret1");
		press(login, "登录");
		assertEquals("手机号码格式不正确", toast());

		type(login, R.id.username, mobile);
		type(login, R.id.password, "wrong");
		press(login, "登录");
		Screens.await(() -> "账号或密码不正确".equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());

		ConnectivityManager net = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// With no active network, the login must fail with the network toast. The saved info is
		// restored afterwards for later steps.
		shadowOf(net).setActiveNetworkInfo(null);
		press(login, "登录");
		Screens.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络异常，请检查网络！", toast());
		shadowOf(net).setActiveNetworkInfo(online);
		// No password is stored after the failed attempts.
		assertNull(MainApplication.getInstance().getMyInfo().getPassword());

		logIn(mobile, "secret1");
		User me = MainApplication.getInstance().getMyInfo();
		assertEquals(uid, me.getUid());
		// The stored password is the MD5 of the plain one.
		assertEquals(CommonUtils.MD5("secret1"), me.getPassword());
		assertEquals(uid, chatUser());
		// When already logged in, LoginActivity forwards straight to MainActivity and finishes.
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void forgotPasswordSetsNewPassword() throws Exception {
		String mobile = SignedUp.newMobile();
		SignedUp.registerWithChat(mobile, "oldpass");
		Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		type(forgot, R.id.username, mobile);
		press(forgot, "获取验证码");
		Screens.await(() -> stubserver.ApiServer.lastCaptcha(mobile) != null && "验证码已发送".equals(toast()));
		type(forgot, R.id.code, stubserver.ApiServer.lastCaptcha(mobile));
		type(forgot, R.id.pwd, "newpass");
		// The repeat differs by one character, so the form must refuse before contacting the
		// server.
		type(forgot, R.id.repwd, "newpas");
		press(forgot, "确定");
		assertEquals("两次输入的密码不一样", toast());
		type(forgot, R.id.repwd, "newpass");
		press(forgot, "确定");
		Screens.await(forgot::isFinishing);

		// The server accepts only the new password, checked outside the app's session.
		assertEquals(0, post("login.php", "mobile", mobile, "password", "newpass").getInt("code"));
		assertEquals("账号或密码不正确", post("login.php", "mobile", mobile, "password", "oldpass").getString("errorMsg"));
	}

	@Test
	public void changePasswordLogsOut() throws Exception {
		String mobile = SignedUp.newMobile();
		SignedUp.registerWithChat(mobile, "oldpass");
		Activity main = logIn(mobile, "oldpass");
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, awaitStarted(settings(main), "修改密码")).setup().get();
		type(change, R.id.old_pwd, "nope");
		type(change, R.id.pwd, "newpass");
		type(change, R.id.rep_pwd, "newpass");
		press(change, "确定");
		// A wrong old password is refused with a toast, and the screen stays open.
		assertEquals("您输入的原始密码不正确", toast());

		type(change, R.id.old_pwd, "oldpass");
		press(change, "确定");
		// A successful change logs the user out and returns to login, closing main and the change
		// screen.
		assertEquals(LoginActivity.class.getName(), awaitStarted(change).getComponent().getClassName());
		assertTrue(main.isFinishing() && change.isFinishing());
		assertFalse(MainApplication.getInstance().isLogined());
		assertEquals(0, post("login.php", "mobile", mobile, "password", "newpass").getInt("code"));
		// This request carries no session, so the server asks for a login.
		assertEquals("请先登录", post("modifyPassword.php", "oldpwd", "newpass", "newpwd", "x").getString("errorMsg"));
	}

	@Test
	public void logoutThenOtherAccountSeesOwnData() throws Exception {
		String first = SignedUp.newMobile(), second = SignedUp.newMobile();
		SignedUp.registerWithChat(first, "pass1");
		String secondUid = SignedUp.registerWithChat(second, "pass2");
		Activity main = logIn(first, "pass1");
		// A friend row saved locally under the first account must not survive a switch to the
		// second.
		User friend = new User();
		friend.setUid("42");
		friend.setNick("老朋友");
		friend.setFriend(1);
		new UserDao(main).saveUser(friend);
		// The test expects isFriend to find the saved row once the contact list is set to null.
		MainApplication.getInstance().setContactList(null);
		assertTrue(MainApplication.getInstance().isFriend("42"));

		// Logging out from settings returns to login and closes main.
		Intent login = awaitStarted(settings(main), "退出登录");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Once logged out, the welcome screen stays and starts nothing.
		assertFalse(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());

		Activity secondMain = logIn(second, "pass2");
		press(secondMain, "我的");
		View screen = secondMain.getWindow().getDecorView();
		// The "我的" tab shows the label built from the second mobile from index 7 on, and never the
		// first account's label.
		assertTrue(Screens.find(screen, "用户" + second.substring(7)) != null && Screens.find(screen, "用户" + first.substring(7)) == null);
		assertFalse(MainApplication.getInstance().isFriend("42"));
		assertEquals(secondUid, chatUser());
	}

	// ---------------------------------------------------------------- helpers

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Calls the main screen's settings handler with a null view, then opens the SettingsActivity
	 * it started.
	 */
	static Activity settings(Activity main) {
		((MainActivity) main).goToSettings(null);
		return Robolectric.buildActivity(SettingsActivity.class, awaitStarted(main)).setup().get();
	}

	/** Logs in through LoginActivity and opens the MainActivity it starts. */
	static Activity logIn(String mobile, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, mobile);
		type(login, R.id.password, password);
		// Fails unless the login leads to MainActivity; the returned screen is fully set up.
		Intent main = awaitStarted(login, "登录");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** The chat account currently logged in: the sender the chat stand-in puts on a message. */
	static String chatUser() throws Exception {
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setTo("nobody");
		msg.addBody(new TextMessageBody("hi"));
		EMChatManager.getInstance().sendMessage(msg);
		// The chat SDK sets the sender as the message is sent.
		return msg.getFrom();
	}

	/** A form POST to the stand-in server outside the app's session. */
	static JSONObject post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Constant.URL_HOST + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// Reading the response sends the request; the body must be JSON.
		return new JSONObject(read(c));
	}

	static String get(String url) throws Exception {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	static String read(HttpURLConnection c) throws Exception {
		// getInputStream throws for error statuses, so a failed request ends the test with an
		// exception. The body is decoded as UTF-8.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
