/*
 * Tests the user's own profile against the server. Values stored through SignedUp helpers must
 * appear on the my tab. Each field edited through its dialog must reach both MainApplication's
 * user and the server. It also covers a coach's award and intro, leaving the first edit, the
 * signature, and avatar and cover uploads. answer() and pickAndCrop() play the activities started
 * for a result: they build each one from its intent, or fake its output file, and feed the result
 * back through callOnActivityResult. Because the app's login state is static and shared across
 * tests, logOut() runs after each one.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.libs.crop.Crop;
import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.activity.EditMyInfoActivity;
import cn.galdarix.main.activity.FrontCoverActivity;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** My profile: the tab, editing each field, signature, avatar and cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/** The app's statics outlive a test in its sandbox: leave no one logged in. */
	@After
	public void logOut() {
		// Clears the logged-in user held by the application singleton, so the next test starts
		// signed out.
		MainApplication.getInstance().logout(null);
	}

	static JSONObject onServer(String uid) throws Exception {
		// Reads the user's record straight from the server by uid, independent of what the app has
		// cached.
		return SignedUp.data(CommonUtils.httpGetData(Constant.URL_HOST + Constant.URL_GET_USERINFO + "?uid=" + uid));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the dialog the caller started for a result, lets the user act on it, and hands its result back. */
	static <T extends Activity> void answer(Activity caller, Class<T> dialogClass, Consumer<T> user) {
		// Consumes the next activity started for a result, and fails if it is not the expected
		// dialog class.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(dialogClass.getName(), started.intent.getComponent().getClassName());
		// Building with the started intent gives the dialog exactly the extras the caller sent.
		T dialog = Robolectric.buildActivity(dialogClass, started.intent).setup().get();
		user.accept(dialog);
		Screens.tap(dialog, "确定");
		// Confirming must finish the dialog; otherwise its result would never be delivered.
		assertTrue(dialog.isFinishing());
		// The caller receives the dialog's own result code and intent under the original request
		// code.
		shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}

	/** The picker returns a photo, then the crop app writes a cut of the asked size to the asked output. */
	static Intent pickAndCrop(Activity activity, String pickText) throws Exception {
		Screens.tap(activity, pickText);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// Tapping must first open a content picker, not the crop step.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File photo = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The picked photo is an 800x600 PNG in the cache directory.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Once the picked Uri comes back, the activity must ask to crop exactly that file.
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			// The cut has the size the crop intent asked for, such as 200x200 for the avatar and
			// 640x360 for the cover.
			Bitmap.createBitmap(crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0),
					Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// As with the camera, the crop result is only the written file; the intent carries
		// nothing.
		shadowOf(activity).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());
		return crop.intent;
	}

	@Test
	public void myTabShowsTheStoredProfile() throws Exception {
		SignedUp.signUp();
		// The profile is stored on the server before the main screen starts, so the tab must show
		// what it loads.
		SignedUp.post(Constant.URL_UPDATE_INFO, "birth", "1990-05-20");
		SignedUp.post(Constant.URL_UPDATE_INFO, "height", "180");
		SignedUp.post(Constant.URL_UPDATE_INFO, "weight", "81");
		SignedUp.post(Constant.URL_UPDATE_INFO, "gender", "1");
		SignedUp.post(Constant.URL_UPDATE_INFO, "signature", "天天向上");
		SignedUp.post(Constant.URL_UPDATE_INFO, "province", "广东省", "citycode", "340", "city", "深圳市", "district", "南山区");
		MainActivity main = MainScreenTest.start();
		// Height 180 in the cached user shows the profile has been loaded.
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getHeight() == 180);
		main.findViewById(R.id.btn_myinfo).performClick();

		// Age is expected as the difference between the current year and 1990 only.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		assertEquals(age + "岁", text(main, R.id.age));
		assertEquals(CommonUtils.getStarStr(5, 20), text(main, R.id.star));
		assertEquals("180cm", text(main, R.id.height));
		assertEquals("81kg", text(main, R.id.weight));
		assertEquals("深圳市南山区", text(main, R.id.city));
		assertEquals("天天向上", text(main, R.id.signature));
		// BMI is 81 / 1.8² = 81 / 3.24 = 25, shown with its category.
		assertEquals("BMI:25(偏胖)", text(main, R.id.bmi));
		assertEquals(R.drawable.gender_man,
				shadowOf(((ImageView) main.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
		// A user from signUp() is not a coach, so the coach section stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.lin_cocach).getVisibility());
	}

	@Test
	public void eachFieldGoesThroughItsPickerToTheServer() throws Exception {
		User me = SignedUp.signUp();
		EditMyInfoActivity edit = Robolectric.buildActivity(EditMyInfoActivity.class).setup().get();
		Screens.tap(edit, "昵称");
		answer(edit, SetUserInfoDialog.class, d -> ((EditText) d.findViewById(R.id.nickname)).setText("小明"));
		Screens.await(() -> "小明".equals(MainApplication.getInstance().getMyInfo().getNick()));

		Screens.tap(edit, "生日");
		answer(edit, SetUserInfoDialog.class, d -> {
			// The year wheel starts 50 years before the current year, so item = year - minYear.
			int minYear = Calendar.getInstance().get(Calendar.YEAR) - 50;
			WheelView year = (WheelView) d.findViewById(R.id.year), day = (WheelView) d.findViewById(R.id.day);
			// Selects 29 February 2000: month item 1 is February, and day item 28 is the 29th.
			year.setCurrentItem(2000 - minYear);
			((WheelView) d.findViewById(R.id.month)).setCurrentItem(1);
			day.setCurrentItem(28);
			year.setCurrentItem(2001 - minYear); // 2001 has no 29 February: the day follows
			assertEquals(27, day.getCurrentItem());
		});
		Screens.await(() -> "2001-02-28".equals(MainApplication.getInstance().getMyInfo().getBirth()));

		Screens.tap(edit, "身高");
		// The height wheel starts at 140, so item 35 is 175 cm. The weight wheel starts at 30, so
		// item 40 is 70 kg.
		answer(edit, SetUserInfoDialog.class, d -> ((WheelView) d.findViewById(R.id.height)).setCurrentItem(175 - 140));
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getHeight() == 175);
		Screens.tap(edit, "体重");
		answer(edit, SetUserInfoDialog.class, d -> ((WheelView) d.findViewById(R.id.weight)).setCurrentItem(70 - 30));
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getWeight() == 70);
		Screens.tap(edit, "性别");
		answer(edit, SetUserInfoDialog.class, d -> d.findViewById(R.id.female).performClick());
		// Female is stored as gender code 2, as the server check below also expects.
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getGender() == 2);

		assertEquals("小明", text(edit, R.id.nickname));
		assertEquals("2001-02-28", text(edit, R.id.birth));
		assertEquals("175cm", text(edit, R.id.height));
		assertEquals("70kg", text(edit, R.id.weight));
		assertEquals("女", text(edit, R.id.gender));
		JSONObject server = onServer(me.getUid());
		assertEquals("小明", server.getString("nickname"));
		assertEquals("2001-02-28", server.getString("birth"));
		assertEquals(175, server.getInt("height"));
		assertEquals(70, server.getInt("weight"));
		assertEquals(2, server.getInt("gender"));

		// a height that never reached the server is not kept, and picking it again sends it
		ConnectivityManager net = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network info so it can be restored after the offline attempt.
		NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		Screens.tap(edit, "身高");
		answer(edit, SetUserInfoDialog.class, d -> ((WheelView) d.findViewById(R.id.height)).setCurrentItem(180 - 140));
		// The upload attempt is over once the latest dialog stops showing.
		Screens.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(net).setActiveNetworkInfo(online);
		// The failed value is not kept locally: the height stays at 175.
		assertEquals(175, MainApplication.getInstance().getMyInfo().getHeight());
		Screens.tap(edit, "身高");
		answer(edit, SetUserInfoDialog.class, d -> ((WheelView) d.findViewById(R.id.height)).setCurrentItem(180 - 140));
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getHeight() == 180);
		assertEquals(180, onServer(me.getUid()).getInt("height"));
	}

	@Test
	public void aCoachEditsPraiseAndIntro() throws Exception {
		User me = SignedUp.coach();
		EditMyInfoActivity edit = Robolectric.buildActivity(EditMyInfoActivity.class).setup().get();
		Screens.tap(edit, "获奖信息");
		// Award and intro both go through DialogUtils' text field. Locally they are stored as
		// praise and message, and on the server as award and descript.
		answer(edit, DialogUtils.class, d -> ((EditText) d.findViewById(R.id.et_report)).setText("全国健美冠军"));
		Screens.tap(edit, "个人简介");
		answer(edit, DialogUtils.class, d -> ((EditText) d.findViewById(R.id.et_report)).setText("十年教练经验"));
		// Waiting for the second save is enough; the award, sent first, is then checked directly.
		Screens.await(() -> "十年教练经验".equals(MainApplication.getInstance().getMyInfo().getMessage()));
		assertEquals("全国健美冠军", MainApplication.getInstance().getMyInfo().getPraise());
		assertEquals("全国健美冠军", text(edit, R.id.praise));
		JSONObject server = onServer(me.getUid());
		assertEquals("全国健美冠军", server.getString("award"));
		assertEquals("十年教练经验", server.getString("descript"));
	}

	@Test
	public void leavingTheFirstEditOpensTheMainScreen() throws Exception {
		SignedUp.signUp();
		EditMyInfoActivity edit = Robolectric
				.buildActivity(EditMyInfoActivity.class, new Intent().putExtra("isNew", true)).setup().get();
		Screens.tap(edit, "返回");
		assertEquals(MainActivity.class.getName(), Screens.started(edit));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void signatureFromTheMyTab() throws Exception {
		User me = SignedUp.signUp();
		MainActivity main = MainScreenTest.start();
		main.findViewById(R.id.btn_myinfo).performClick();
		// Clicking the signature on the my tab opens SetUserInfoDialog for a result.
		main.findViewById(R.id.signature).performClick();
		answer(main, SetUserInfoDialog.class, d -> ((EditText) d.findViewById(R.id.signature)).setText("坚持就是胜利"));
		Screens.await(() -> "坚持就是胜利".equals(MainApplication.getInstance().getMyInfo().getSignature()));
		assertEquals("坚持就是胜利", text(main, R.id.signature));
		assertEquals("坚持就是胜利", onServer(me.getUid()).getString("signature"));
	}

	@Test
	public void avatarIsPickedCutSquareAndUploaded() throws Exception {
		User me = SignedUp.signUp();
		EditMyInfoActivity edit = Robolectric.buildActivity(EditMyInfoActivity.class).setup().get();
		Intent crop = pickAndCrop(edit, "头像");
		// The avatar is cut square at 200x200 into cropped_avatar.jpg in the cache directory.
		assertEquals(200, crop.getIntExtra("outputX", 0));
		assertEquals(200, crop.getIntExtra("outputY", 0));
		assertEquals(new File(edit.getCacheDir(), "cropped_avatar.jpg").getPath(),
				((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// An https address in the cached user means the upload finished and the returned link was
		// stored.
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getAvatar().startsWith("https://"));
		assertEquals(MainApplication.getInstance().getMyInfo().getAvatar(), onServer(me.getUid()).getString("avatar"));
		// The last progress dialog must have reached 100%.
		assertEquals("正在上传头像...(100%)",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void coverIsShownAndChangedLikeTheZone() throws Exception {
		User me = SignedUp.signUp();
		FrontCoverActivity cover = Robolectric.buildActivity(FrontCoverActivity.class).setup().get();
		Intent crop = pickAndCrop(cover, "更换封面");
		// The cover is cut at 640x360.
		assertEquals(640, crop.getIntExtra("outputX", 0));
		assertEquals(360, crop.getIntExtra("outputY", 0));
		Screens.await(() -> MainApplication.getInstance().getMyInfo().getFrontCover().startsWith("https://"));
		assertEquals(MainApplication.getInstance().getMyInfo().getFrontCover(), onServer(me.getUid()).getString("frontCover"));
		// A freshly built cover screen must eventually display the stored cover.
		ImageView shown = (ImageView) Robolectric.buildActivity(FrontCoverActivity.class).setup().get().findViewById(R.id.fc_cover);
		Screens.await(() -> shown.getDrawable() != null);
	}
}
