/*
 * Seeds the stub server with users registered at points north of a fixed centre, then opens
 * NearbyActivity as a user at that centre. The test checks ordering by distance, paging, which
 * users are dropped, item taps, and the gender filter popup. join registers a fresh mobile on each
 * call and leaves the session as that user, so the last join decides who views the list.
 * forgetPlace reuses LocationTest's cleanup so moveTo's properties do not leak into other tests.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galdarix.main.activity.NearbyActivity;
import cn.galdarix.main.activity.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nearby people: nearby.php around my fix, paged by distance, filtered by gender. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	private static final double LAT = 31.2, LNG = 121.45;
	/**
	 * The random base plus the counter next gives each join in a run a distinct mobile.
	 */
	private final long base = 13000000000L + new Random().nextInt(900000000);
	private int next;

	@After
	public void forgetPlace() {
		new LocationTest().forgetPlace();
	}

	/** A user who registered at (lat, lng); the session is now theirs. */
	String join(double lat, double lng, String nickname, int gender) throws Exception {
		String mobile = Long.toString(base + next++);
		// The coordinates given at registration are what the server measures distances from.
		String uid = SignedUp.register(mobile, "pw", "lat", Double.toString(lat), "lng", Double.toString(lng));
		SignedUp.call("modifyUserInfo.php", "nickname", nickname);
		SignedUp.call("modifyUserInfo.php", "gender", Integer.toString(gender));
		return uid;
	}

	static List<String> nicknames(ListView list) {
		// Lays out first; children without a nickname view, such as the header or footer, are
		// skipped.
		LocationTest.showAll(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nick = (TextView) list.getChildAt(i).findViewById(R.id.nickname);
			if (nick != null) names.add(nick.getText().toString());
		}
		return names;
	}

	@Test
	public void nearbyPeopleByDistanceAndGender() throws Exception {
		stubserver.ApiServer.start();
		String nearest = null;
		for (int i = 1; i <= 52; i++) {
			// Users 1 to 52 stand 0.0005 degrees of latitude apart going north. Odd numbers are 男
			// with gender 1, even numbers are 女 with gender 2, and user 1 is the nearest named
			// one. 0.0005 degrees is about 55.6 m, which shows as 56米.
			String uid = join(LAT + i * 0.0005, LNG, (i % 2 == 0 ? "女" : "男") + i, i % 2 == 0 ? 2 : 1);
			if (i == 1) nearest = uid;
		}
		// The closest user of all has an empty nickname and must never be listed.
		join(LAT + 0.0002, LNG, "", 1);
		// 0.06 degrees is about 6.7 km, past the 5000 m limit.
		join(LAT + 0.06, LNG, "远方", 2);
		// Joining last leaves the session as 我, the viewer at the centre.
		join(LAT, LNG, "我", 1);
		LocationTest.moveTo(Double.toString(LAT), Double.toString(LNG), "黄浦区");

		Activity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.list);
		Screens.await(() -> list.getAdapter().getCount() == 50); // the header and 49 of 50: one has no nickname
		List<String> names = nicknames(list);
		assertEquals("男1", names.get(0));
		assertEquals("女2", names.get(1));
		assertEquals("56米", ((TextView) list.getChildAt(1).findViewById(R.id.distance)).getText().toString());

		// all rows shown: the next page loads from the last distance (a tap on its footer does nothing)
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		// The footer tap starts no activity.
		assertNull(shadowOf(nearby).getNextStartedActivity());
		// The second page brings the adapter to 53 entries; 女52, the farthest named user, ends up
		// as the 52nd name.
		Screens.await(() -> list.getAdapter().getCount() == 53);
		names = nicknames(list);
		assertEquals("女52", names.get(51));
		assertFalse(names.contains("远方")); // past 5000 m: dropped, and no more pages
		assertFalse(names.contains(""));

		// Row 1 is user 1 and opens their profile; row 0 is the header and opens nothing.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent open = shadowOf(nearby).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(nearest, open.getStringExtra("uid"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(nearby).getNextStartedActivity());

		((View) Screens.find(nearby.getWindow().getDecorView(), "筛选").getParent()).performClick();
		// The filter popup is read from the application shadow as the latest PopupWindow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Screens.find(popup.getContentView(), "只看女生").performClick();
		assertFalse(popup.isShowing());
		// 27 is the header plus the 26 women numbered 2 to 52; 远方 stays out past 5000 m.
		Screens.await(() -> list.getAdapter().getCount() == 27);
		for (String name : nicknames(list)) assertTrue(name, name.startsWith("女"));
		// the filter changes again while the boys' page is loading: the list follows the last one
		((View) Screens.find(nearby.getWindow().getDecorView(), "筛选").getParent()).performClick();
		Screens.find(popup.getContentView(), "只看男生").performClick();
		((View) Screens.find(nearby.getWindow().getDecorView(), "筛选").getParent()).performClick();
		Screens.find(popup.getContentView(), "查看全部").performClick();
		// After the last choice, 查看全部, the list returns to the unfiltered 50 with 男1 first.
		Screens.await(() -> list.getAdapter().getCount() == 50);
		assertEquals("男1", nicknames(list).get(0));
	}
}
