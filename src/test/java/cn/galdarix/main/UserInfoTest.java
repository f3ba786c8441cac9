/*
 * Opens UserInfoActivity and VisitorActivity against ApiServer and checks what they show and which
 * screen each tap starts. The other user is registered first and the viewer is signed up last, so
 * the app's session and stored profile belong to the viewer when the screen opens. Opening a
 * profile is what adds the viewer to the other user's visitor list, which a later login as that
 * user reads. Server replies arrive from background work, so checks poll through Screens.await.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.galdarix.main.activity.AlertDialog;
import cn.galdarix.main.activity.ChatActivity;
import cn.galdarix.main.activity.MyZoneActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.activity.VisitorActivity;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A user's profile (UserInfoActivity) and my visitors (VisitorActivity). */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	/** The app's statics outlive a test in its sandbox: leave no one logged in. */
	@After
	public void logOut() {
		MainApplication.getInstance().logout(null);
	}

	/**
	 * uid is the only extra; setup runs the screen through resume, so its loading begins here.
	 */
	static UserInfoActivity open(String uid) {
		return Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("uid", uid)).setup().get();
	}

	/**
	 * The session stays on this new account, which the field updates and uploads rely on; callers
	 * must sign in someone else before viewing. The same blank 120x120 PNG is uploaded four times,
	 * one more than the three thumbnail slots. Each field is sent in its own post, and the upload
	 * callback ignores progress.
	 */
	static JSONObject userWithPhotos() throws Exception {
		JSONObject other = SignedUp.register();
		SignedUp.post(Constant.URL_UPDATE_INFO, "birth", "1992-08-08");
		SignedUp.post(Constant.URL_UPDATE_INFO, "height", "170");
		SignedUp.post(Constant.URL_UPDATE_INFO, "descript", "爱跑步");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (int i = 0; i < 4; i++)
			CommonUtils.uploadImage(Constant.URL_HOST + Constant.URL_ZONE_UPLOAD_PHOTO, photo.getPath(), "photo", p -> {
			});
		return other;
	}

	@Test
	public void profileShowsDetailsAndThumbnailsAndTheVisitIsListed() throws Exception {
		JSONObject other = userWithPhotos();
		User me = SignedUp.signUp();
		UserInfoActivity info = open(other.getString("uid"));
		Screens.await(() -> other.optString("nickname").equals(ProfileTest.text(info, R.id.nickname)));
		// Age is the difference of years only, with no adjustment for month or day.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1992 + "岁", ProfileTest.text(info, R.id.age));
		assertEquals("170cm", ProfileTest.text(info, R.id.height));
		assertEquals("爱跑步", ProfileTest.text(info, R.id.descript));
		// Each thumbnail is awaited separately, because the images load one by one.
		for (int id : new int[] { R.id.photo_1, R.id.photo_2, R.id.photo_3 }) {
			ImageView thumb = (ImageView) info.findViewById(id);
			Screens.await(() -> thumb.getVisibility() == View.VISIBLE && thumb.getDrawable() != null);
		}
		// Checks the server side: the first photo URL passed to the resize endpoint at 100x100
		// must come back at exactly those dimensions.
		String photo = new JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + Constant.URL_GET_PHOTOS + "?limit=3&uid="
				+ other.getString("uid"))).getJSONArray("data").getString(0);
		Bitmap thumbnail = BitmapFactory.decodeStream(new URL(Constant.URL_HOST + Constant.URL_PIC_RESIZE
				+ "?width=100&height=100&url=" + URLEncoder.encode(photo, "UTF-8")).openStream());
		assertEquals(100, thumbnail.getWidth());
		assertEquals(100, thumbnail.getHeight());

		// Logs back in as the other user and stores that profile, so VisitorActivity lists that
		// user's visitors: the single visit made by me above.
		SignedUp.store(SignedUp.data(SignedUp.post(Constant.URL_LOGIN, "mobile", other.getString("mobile"), "password",
				SignedUp.PASSWORD)).put("mobile", other.getString("mobile")));
		VisitorActivity visitors = Robolectric.buildActivity(VisitorActivity.class).setup().get();
		ListView list = (ListView) visitors.findViewById(R.id.list);
		Screens.await(() -> list.getCount() == 1);
		assertNotNull(Screens.find(list, me.getNick()));
		// A row click opens the visitor's profile by uid.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(visitors).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(me.getUid(), opened.getStringExtra("uid"));
	}

	@Test
	public void noVisitorsShowsTheEmptyText() throws Exception {
		// A freshly signed-up account has had no visits, so the list stays empty and the empty
		// view shows.
		SignedUp.signUp();
		VisitorActivity visitors = Robolectric.buildActivity(VisitorActivity.class).setup().get();
		Screens.await(() -> visitors.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertNotNull(Screens.find(visitors.getWindow().getDecorView(), "暂无访客"));
	}

	/**
	 * My new profile has no avatar, so "发消息" first asks for it to be completed; only the avatar is
	 * set afterwards, and that is enough for the chat to open.
	 */
	@Test
	public void chatAsksToCompleteMyProfileFirstAndPhotosOpenTheAlbum() throws Exception {
		JSONObject other = SignedUp.register();
		User me = SignedUp.signUp();
		UserInfoActivity info = open(other.getString("uid"));
		Screens.await(() -> other.optString("nickname").equals(ProfileTest.text(info, R.id.nickname)));
		Screens.tap(info, "发消息");
		Intent prompt = shadowOf(info).getNextStartedActivity();
		assertEquals(SetUserInfoDialog.class.getName(), prompt.getComponent().getClassName());
		assertEquals("complete", prompt.getStringExtra("type"));

		// The album opens for the viewed user's uid, not for mine.
		Screens.tap(info, "相册");
		Intent album = shadowOf(info).getNextStartedActivity();
		assertEquals(MyZoneActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(other.getString("uid"), album.getStringExtra("uid"));

		me.setAvatar("https://api.app-service.example/files/me.jpg");
		MainApplication.getInstance().saveMyInfo(me);
		Screens.tap(info, "发消息");
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.getString("uid"), chat.getStringExtra("uid"));
		assertEquals(other.getString("nickname"), chat.getStringExtra("nick"));
	}

	@Test
	public void reportIsSentAfterTheConfirmation() throws Exception {
		JSONObject other = SignedUp.register();
		SignedUp.signUp();
		UserInfoActivity info = open(other.getString("uid"));
		// "举报" sits inside the popup's own content view, not the activity's window, so it is
		// tapped from there.
		Screens.tap(info, "更多");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Screens.tap(popup.getContentView(), "举报");
		// The report is sent only after this confirmation dialog has been shown with its question
		// and answered.
		ProfileTest.answer(info, AlertDialog.class, d -> assertNotNull(Screens.find(d.getWindow().getDecorView(), "确定要举报此用户吗？")));
		Screens.await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A user saved only in the local UserDao is shown from that cache even though the server
	 * answers "用户不存在". The star text is expected from the cached birth's month and day, 3 and 10.
	 */
	@Test
	public void storedUserShowsFirstAndAnUnknownOneStaysBlank() throws Exception {
		SignedUp.signUp();
		User cached = new User();
		cached.setUid("990001");
		cached.setNick("老朋友");
		cached.setBirth("1985-03-10");
		cached.setMessage("退役运动员");
		new UserDao(RuntimeEnvironment.getApplication()).saveUser(cached);
		UserInfoActivity info = open("990001");
		Screens.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老朋友", ProfileTest.text(info, R.id.nickname));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1985 + "岁", ProfileTest.text(info, R.id.age));
		assertEquals(CommonUtils.getStarStr(3, 10), ProfileTest.text(info, R.id.star));
		assertEquals("退役运动员", ProfileTest.text(info, R.id.descript));

		// With neither a cache entry nor a server account, the test waits for loading to end and
		// then expects the fields to stay empty.
		UserInfoActivity unknown = open("990002");
		Screens.await(() -> unknown.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		assertEquals("", ProfileTest.text(unknown, R.id.height));
		assertTrue(ProfileTest.text(unknown, R.id.nickname).isEmpty());
	}
}
