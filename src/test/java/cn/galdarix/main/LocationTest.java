/*
 * Drives the app's location features against the stub API server. Each test's device fix comes
 * from "stub.location.*" system properties, which moveTo sets before restarting the app's location
 * client. start() launches the server before each test, and forgetPlace() clears the properties
 * afterwards. home() clears them mid-test and waits for the default address. Screens.await blocks
 * until asynchronous work shows up. rows and showAll lay a ListView out tall enough that each
 * loaded row becomes a child whose name can be read. Tests cover the fix reaching the server, the
 * shared client, the nearby-clubs map and list, and picking a place for a post.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.LocationActivity;
import cn.galdarix.main.activity.NearClubsActivity;
import cn.galdarix.main.activity.RegisterActivity;
import cn.galdarix.main.activity.WebActivity;
import cn.galdarix.main.activity.ZoneUpVideoActivity;

import com.baidu.location.LocationClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The device's fix: kept on the server, nearby clubs on the map, picking a place for a post. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Property suffixes that moveTo pairs by index with its values array, so both arrays must keep
	 * the same order and length.
	 */
	private static final String[] KEYS = { "lat", "lng", "province", "city", "cityCode", "district", "address" };
	private MainApplication app;

	@Before
	public void start() {
		// The tests reach this server through SignedUp and read registration captchas back from
		// it.
		stubserver.ApiServer.start();
		app = MainApplication.getInstance();
	}

	@After
	public void forgetPlace() {
		// Clearing every key undoes moveTo, so a later restart takes the default fix that home()
		// and other test classes expect.
		for (String k : KEYS) System.clearProperty("stub.location." + k);
	}

	/** The device moves: the settings change and the app's client takes a new fix. */
	static void moveTo(String lat, String lng, String district) {
		// The address is unique per district and latitude, e.g. ("39.9", "116.3", "海淀区") gives
		// 北京市海淀区39.9号. Waiting for it therefore proves the new fix has arrived, not a previous
		// one.
		final String address = "北京市" + district + lat + "号";
		String[] values = { lat, lng, "北京市", "北京市", "131", district, address };
		// The properties must be set before restartLocation, otherwise the restarted client would
		// report the previous fix.
		for (int i = 0; i < KEYS.length; i++) System.setProperty("stub.location." + KEYS[i], values[i]);
		MainApplication.getInstance().restartLocation();
		// The fix arrives asynchronously, so this waits for the application's cached address to
		// match.
		Screens.await(() -> address.equals(MainApplication.getInstance().getAddrStr()));
	}

	static JSONObject serverUser(String uid) throws Exception {
		// Reads the profile stored on the server, so assertions check what the app actually posted
		// rather than local state.
		return SignedUp.get("userDetailInfo.php?uid=" + uid).getJSONObject("data");
	}

	/**
	 * The latch task runs on the serial executor only after every AsyncTask queued before it.
	 * Idling the main looper then runs their callbacks, and the 10-second limit turns a hang into
	 * a failure.
	 */
	static void awaitPosts() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myLocationFollowsMeToTheServer() throws Exception {
		// The fix is set before registering, so the new account's first posted location is 海淀区.
		moveTo("39.9", "116.3", "海淀区");
		// nextInt(89999999) returns 0 to 89999998, so the suffix spans 10000000 to 99999998 and
		// gives an 11-digit mobile unlikely to repeat across runs.
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.username)).setText(mobile);
		register.findViewById(R.id.code_send).performClick();
		// The captcha is sent asynchronously; the stub server records the latest one per mobile.
		Screens.await(() -> stubserver.ApiServer.lastCaptcha(mobile) != null);
		((EditText) register.findViewById(R.id.code)).setText(stubserver.ApiServer.lastCaptcha(mobile));
		((EditText) register.findViewById(R.id.pwd)).setText("secret1");
		register.findViewById(R.id.btn_post).performClick();
		// The uid appears only once registration completes and the app stores my info.
		Screens.await(() -> app.getMyInfo().getUid() != null);
		String uid = app.getMyInfo().getUid();
		JSONObject me = serverUser(uid);
		assertEquals("海淀区", me.getString("district"));
		assertEquals(39.9, me.getDouble("lat"), 1e-9);

		moveTo("39.95", "116.45", "朝阳区");
		// The local district changes when the app takes the new fix and posts it, so the server
		// can be read after this wait.
		Screens.await(() -> "朝阳区".equals(app.getMyInfo().getDistrict()));
		me = serverUser(uid);
		assertEquals("朝阳区", me.getString("district"));
		assertEquals("131", me.getString("cityCode"));
		assertEquals(116.45, me.getDouble("lng"), 1e-9);

		// the first fix with a city stopped the client: a minute later nothing new arrives
		System.setProperty("stub.location.address", "elsewhere");
		// Advances the main looper clock past a minute; a client still polling would have
		// delivered the "elsewhere" address by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("北京市朝阳区39.95号", app.getAddrStr());

		// a new fix in the stored district is not posted again
		moveTo("39.96", "116.46", "朝阳区");
		// Any post triggered by the new fix would run on the serial executor, so after awaitPosts
		// the server value is final. lat staying at 39.95 shows no post was made.
		awaitPosts();
		assertEquals(39.95, serverUser(uid).getDouble("lat"), 1e-9);
	}

	@Test
	public void gettersBeforeAFixShareOneClient() throws Exception {
		// Clears the static cached fix through reflection, so every getter below runs while no fix
		// exists.
		Field curLoc = MainApplication.class.getDeclaredField("curLoc");
		curLoc.setAccessible(true);
		curLoc.set(null, null);
		LocationClient client = MainApplication.locationClient;
		app.getCurLoc();
		app.getCity();
		app.getDistrict();
		app.getCityCode();
		app.getAddrStr();
		app.getLat();
		app.getLng();
		// Each getter was called with no fix; the same static client must still be in place
		// afterwards.
		assertSame(client, MainApplication.locationClient);
		// The fix then arrives on that client; 南山区 is the district of the default stub fix.
		Screens.await(() -> app.getCurLoc().getCity() != null);
		assertEquals("南山区", app.getDistrict());
	}

	/** Back to the default fix of stubs/data/location.properties. */
	void home() {
		// Restarting after clearing the properties makes the client take the default fix; its
		// known address proves the fix has landed.
		forgetPlace();
		app.restartLocation();
		Screens.await(() -> "广东省深圳市南山区深南大道9996号".equals(app.getAddrStr()));
	}

	static List<String> rows(ListView list) {
		// Reads only laid-out children, so callers run showAll first, and each row must contain an
		// R.id.name TextView.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	public static void showAll(ListView list) {
		// A fixed 480x20000 layout makes every adapter row a child. Reaching the list's end this
		// way is also what makes the screens below load their next page.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
	}

	@Test
	public void nearClubsShowGymsAndTheirDetail() {
		home();
		NearClubsActivity clubs = Robolectric.buildActivity(NearClubsActivity.class).setup().get();
		// The location header shows the default fix's address after the [当前位置] prefix.
		assertEquals("[当前位置]广东省深圳市南山区深南大道9996号", ((TextView) clubs.findViewById(R.id.location)).getText().toString());
		View map = clubs.findViewById(R.id.bmapView);
		Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(picture));
		// Draws the map view into a bitmap and compares the exact pixel at its centre, so
		// rendering must be stable across runs.
		assertEquals(0xFF2A7FFF, picture.getPixel(map.getWidth() / 2, map.getHeight() / 2));
		ListView list = (ListView) clubs.findViewById(R.id.address_list);
		Screens.await(() -> list.getAdapter().getCount() > 0);
		// The first page holds 20 places.
		assertEquals(20, list.getAdapter().getCount());
		// Laying out the whole list reaches its end, which requests the second page; that page
		// brings the total to 22.
		showAll(list);
		Screens.await(() -> list.getAdapter().getCount() >= 22);
		assertEquals(22, list.getAdapter().getCount());
		showAll(list);
		List<String> names = rows(list);
		assertEquals("力健健身房(科技园店)", names.get(0));
		assertEquals("铁馆健身房(深大店)", names.get(1));
		assertTrue(names.contains("宝安中心健身会所"));
		// 湘味小厨 does not appear, while the gyms do.
		assertFalse(names.contains("湘味小厨"));
		// This toast marks that no further page exists.
		Screens.await(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

		// A tap expands only the tapped row's detail; the list is laid out again because the
		// adapter redraws.
		list.performItemClick(list.getChildAt(0), 0, 0);
		showAll(list);
		View detail = list.getChildAt(0).findViewById(R.id.detail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.detail).getVisibility());
		// The info button of the expanded row opens WebActivity with that place's detail url as
		// the "url" extra.
		list.getChildAt(0).findViewById(R.id.info).performClick();
		Screens.await(() -> shadowOf(clubs).peekNextStartedActivity() != null);
		Intent web = shadowOf(clubs).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://map.baidu.com/detail?qt=ninf&uid=e425d346ca00c110eca03373", web.getStringExtra("url"));
	}

	@Test
	public void pickAPlaceForAPost() {
		home();
		// The post screen opens the place picker when the parent of its address view is clicked.
		Activity post = Robolectric.buildActivity(ZoneUpVideoActivity.class, new Intent().putExtra("path", "/sdcard/DCIM/a.mp4")).setup().get();
		((View) post.findViewById(R.id.address).getParent()).performClick();
		// LocationActivity is built from the picker intent itself, so it receives whatever extras
		// the post screen put there.
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		LocationActivity place = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
		assertEquals("显示位置", ((TextView) place.findViewById(R.id.title)).getText().toString());
		// A tab labelled 小区 shows that the pick intent carries keywords.
		assertNotNull(Screens.find(place.getWindow().getDecorView(), "小区"));
		ListView list = (ListView) place.findViewById(R.id.address_list);
		Screens.await(() -> list.getAdapter().getCount() > 1);
		showAll(list);
		List<String> names = rows(list);
		// Row 0 is the current fix: its name is the [当前位置] label and its address is the full
		// default address.
		assertEquals("[当前位置]", names.get(0));
		assertEquals("广东省深圳市南山区深南大道9996号", ((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());
		assertEquals("力健健身房(科技园店)", names.get(1));
		// (blank line above is the existing comment's target) 宝安中心健身会所 appeared in the club list,
		// so its absence here comes from the picker's smaller radius.
		assertFalse(names.contains("宝安中心健身会所")); // radius 2000

		// Selecting row 1 and pressing send returns that place's latitude and an "address|name"
		// string.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Screens.click(place, "发送");
		Intent result = shadowOf(place).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
		assertEquals(22.5432, result.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals("深圳市南山区科苑路15号科兴科学园B座2层|力健健身房(科技园店)", result.getStringExtra("address"));
		// Fed back to the post screen, the result shows only the part after the "|".
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals("力健健身房(科技园店)", ((TextView) post.findViewById(R.id.address)).getText().toString());
	}

	@Test
	public void eachPlaceShowsOnce() {
		home();
		LocationActivity place = Robolectric.buildActivity(LocationActivity.class).setup().get();
		ListView list = (ListView) place.findViewById(R.id.address_list);
		// This layout arrives while the first request is in flight. It must not load or append the
		// same page twice, and the HashSet comparison catches any repeated name.
		showAll(list); // laid out again while the first page is pending
		Screens.await(() -> list.getAdapter().getCount() > 1);
		showAll(list);
		List<String> names = rows(list);
		assertEquals(names.size(), new HashSet<String>(names).size());
	}

	@Test
	public void aSearchEndingAfterTheScreenIsLeftShowsNothing() {
		home();
		ActivityController<LocationActivity> controller = Robolectric
				.buildActivity(LocationActivity.class, new Intent().putExtra("keywords", new String[] { "小区" }).putExtra("radius", 2000))
				.create().start().resume();
		showAll((ListView) controller.get().findViewById(R.id.address_list)); // the search starts
		// Destroying before the main looper idles makes the started search finish only after the
		// screen is gone.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle(); // and ends once the screen is gone
		// No toast may appear, neither a result message nor 未找到结果.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsSearchTheirKeywordAndSurviveRecreation() {
		home();
		// Two keyword tabs searched within a 2000 radius of the default fix.
		Intent pick = new Intent().putExtra("keywords", new String[] { "酒店", "小区" }).putExtra("radius", 2000);
		ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, pick).setup();
		Screens.click(controller.get(), "小区");
		// The 小区 tab's search finds nothing near the default fix.
		Screens.await(() -> "未找到结果".equals(ShadowToast.getTextOfLatestToast()));
		Screens.click(controller.get(), "酒店");
		// Recreation must restore both fragments by their tags, with the last chosen tab, 酒店,
		// visible and 小区 hidden.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager tabs = controller.get().getSupportFragmentManager();
		assertEquals(View.GONE, tabs.findFragmentByTag("小区").getView().getVisibility());
		ListView list = (ListView) tabs.findFragmentByTag("酒店").getView().findViewById(R.id.address_list);
		// The restored fragment has no adapter until its new search returns, so the wait checks
		// for null first.
		Screens.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		showAll(list);
		assertEquals("科技园大酒店", rows(list).get(1));
	}

	@Test
	public void sendWaitsForAFix() throws Exception {
		Field curLoc = MainApplication.class.getDeclaredField("curLoc");
		curLoc.setAccessible(true);
		// With no cached fix, the send button must start disabled.
		curLoc.set(null, null);
		LocationActivity place = Robolectric.buildActivity(LocationActivity.class).setup().get();
		assertFalse(place.findViewById(R.id.btn_location_send).isEnabled());
	}
}
