package cn.galdarix.main;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.ListView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.galdarix.main.domain.User;

import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Test setup for the video and training screens: a signed-in user, server calls, the surface and the media. */
public final class Content {
	private Content() {
	}

	/** SystemClock.sleep waits as on a device (Robolectric's only moves its clock, which turns the players' polling loops into busy loops). */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// Keeps the interrupt flag set, so a player thread that is being stopped still sees
			// it.
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Every MediaPlayer created since the last signIn, in creation order; lastPlayer reads the
	 * newest.
	 */
	public static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** A new registered user, signed in on the app's HTTP client and stored as the app's profile. */
	public static User signIn() throws Exception {
		String mobile = SignedUp.newMobile();
		SignedUp.register(mobile, "123456");
		JSONObject data = SignedUp.reply("login.php", "mobile", mobile, "password", "123456").getJSONObject("data");
		User me = new User();
		me.setMobile(mobile);
		me.setFirepassword("123456");
		me.setUid(data.getString("uid"));
		me.setNick(data.getString("nickname"));
		MainApplication.getInstance().saveMyInfo(me);
		// Cleared before the listener is set, so players from an earlier test are not counted.
		players.clear();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return MainApplication.getInstance().getMyInfo();
	}

	/** The media the player finds at path: duration in ms; preparing takes 0.3 s as a stream does. */
	public static void media(String path, int duration) {
		// The 300 is the preparing delay in ms that the player waits before it is prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 300));
	}

	/** The display gives the SurfaceView its surface. */
	public static void surfaceCreated(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** A finger drag on the pull-to-refresh list: down from its top, or up at its end. */
	public static void pull(PullToRefreshListView view, boolean down) {
		ListView list = view.getRefreshableView();
		while (list.canScrollList(down ? -1 : 1)) list.scrollListBy(down ? -200 : 200); // at that end first
		// A pull down drags from y 20 to 400, a pull up from 400 to 20: 380 px either way at x 50.
		float x = 50, y = down ? 20 : 400, to = down ? 400 : 20;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten even steps; step i is at y + (to - y) * i / 10. For example, step 5 of a pull down
		// is at 20 + 380 * 5 / 10 = 210.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
		// Event times run 0 to 11 ms, so the drag is a fast swipe, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x, to, 0));
	}

	public static ShadowMediaPlayer lastPlayer() {
		// Throws when no player has been created since signIn.
		return Shadow.extract(players.get(players.size() - 1));
	}
}
