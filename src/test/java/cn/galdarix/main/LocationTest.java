package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.LocationActivity;
import cn.galdarix.main.activity.NearClubsActivity;
import cn.galdarix.main.activity.RegisterActivity;
import cn.galdarix.main.activity.WebActivity;
import cn.galdarix.main.activity.ZoneUpVideoActivity;
import cn.galdarix.main.utils.CommonUtils;

import com.baidu.location.LocationClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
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

/** The device's fix: kept on the server, nearby clubs on the map, picking a place for a post. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private static final String[] KEYS = { "lat", "lng", "province", "city", "cityCode", "district", "address" };
	private MainApplication app;

	@Before
	public void start() {
		stubserver.ApiServer.start();
		app = MainApplication.getInstance();
	}

	@After
	public void forgetPlace() {
		for (String k : KEYS) System.clearProperty("stub.location." + k);
	}

	/** The device moves: the settings change and the app's client takes a new fix. */
	static void moveTo(String lat, String lng, String district) {
		final String address = "北京市" + district + lat + "号";
		String[] values = { lat, lng, "北京市", "北京市", "131", district, address };
		for (int i = 0; i < KEYS.length; i++) System.setProperty("stub.location." + KEYS[i], values[i]);
		MainApplication.getInstance().restartLocation();
		Screens.await(() -> address.equals(MainApplication.getInstance().getAddrStr()));
	}

	static JSONObject serverUser(String uid) throws Exception {
		return new JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + "userDetailInfo.php?uid=" + uid)).getJSONObject("data");
	}

	static void awaitPosts() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myLocationFollowsMeToTheServer() throws Exception {
		moveTo("39.9", "116.3", "海淀区");
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.username)).setText(mobile);
		register.findViewById(R.id.code_send).performClick();
		Screens.await(() -> stubserver.ApiServer.lastCaptcha(mobile) != null);
		((EditText) register.findViewById(R.id.code)).setText(stubserver.ApiServer.lastCaptcha(mobile));
		((EditText) register.findViewById(R.id.pwd)).setText("secret1");
		register.findViewById(R.id.btn_post).performClick();
		Screens.await(() -> app.getMyInfo().getUid() != null);
		String uid = app.getMyInfo().getUid();
		JSONObject me = serverUser(uid);
		assertEquals("海淀区", me.getString("district"));
		assertEquals(39.9, me.getDouble("lat"), 1e-9);

		moveTo("39.95", "116.45", "朝阳区");
		Screens.await(() -> "朝阳区".equals(app.getMyInfo().getDistrict()));
		me = serverUser(uid);
		assertEquals("朝阳区", me.getString("district"));
		assertEquals("131", me.getString("cityCode"));
		assertEquals(116.45, me.getDouble("lng"), 1e-9);

		// the first fix with a city stopped the client: a minute later nothing new arrives
		System.setProperty("stub.location.address", "elsewhere");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("北京市朝阳区39.95号", app.getAddrStr());

		// a new fix in the stored district is not posted again
		moveTo("39.96", "116.46", "朝阳区");
		awaitPosts();
		assertEquals(39.95, serverUser(uid).getDouble("lat"), 1e-9);
	}

	@Test
	public void gettersBeforeAFixShareOneClient() throws Exception {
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
		assertSame(client, MainApplication.locationClient);
		Screens.await(() -> app.getCurLoc().getCity() != null);
		assertEquals("南山区", app.getDistrict());
	}
}
