/*
 * Robolectric tests that drive the training screens end to end against a local API server: paging
 * the programme list, the detail screen's add, quit and start flow, the guided player, the
 * preview, the 训练 tab and BufferService. Helpers look up programme ids and my-training rows over
 * HTTP through SignedUp, build activities, and wait with Screens.await because replies arrive
 * asynchronously. Each test signs in first with Content.signIn. Any server state a test sets
 * through SignedUp must be in place before the screen that reads it is built. Video screens go
 * through withSurface so the player has a surface while it prepares, and play advances the main
 * looper clock so repeat counts move.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.TrainDetailsActivity;
import cn.galdarix.main.activity.TrainListActivity;
import cn.galdarix.main.activity.TrainPlayActivity;
import cn.galdarix.main.activity.TrainPreviewActivity;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.fragment.ShowFragment;
import cn.galdarix.main.service.BufferService;
import cn.galdarix.main.utils.CommonUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Training programmes: list, detail, guided workout, preview and my training, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox LauncherTest uses: one sandbox runs one stand-in server
public class TrainingTest {
	/**
	 * Name of the programme most tests open; programme() fails unless the server's list holds it.
	 */
	private static final String BURN = "新手全身燃脂";

	/**
	 * Fetches one page of up to 100 programmes from lastId 0 and returns the id of the first one
	 * whose name matches exactly; with no match it fails, using the name as the message.
	 */
	private static int programme(String name) throws Exception {
		JSONArray a = SignedUp.reply("api/video/VideoList/?token=", "lastId", "0", "limit", "100").getJSONArray("data");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("name").equals(name)) return a.getJSONObject(i).getInt("id");
		throw new AssertionError(name);
	}

	/**
	 * The signed-in user's added programmes, up to 100; tests read the order (index 0) and each
	 * entry's "num" of finished workouts.
	 */
	private static JSONArray myTraining() throws Exception {
		return SignedUp.get("api/video/myTraining/limit/100/?token=").getJSONArray("data");
	}

	/**
	 * Casts without a check, so the id must belong to a TextView.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the detail screen with the same vid and isAdded extras the lists pass, then waits
	 * until the static TrainDetailsActivity.dataList holds three entries, which these tests expect
	 * once the detail has loaded.
	 */
	private static TrainDetailsActivity details(int vid, boolean added) {
		TrainDetailsActivity activity = Robolectric.buildActivity(TrainDetailsActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), TrainDetailsActivity.class).putExtra("vid", vid).putExtra("isAdded", added))
				.setup().get();
		await(() -> TrainDetailsActivity.dataList.size() == 3);
		return activity;
	}

	/** A screen with a video surface as a device shows it: the surface comes while the file still prepares. */
	private static <T extends android.app.Activity> ActivityController<T> withSurface(Class<T> cls, Intent intent, int surface) {
		// Registers demo.mp4 in the downloaded folder with Content.media, so the screen finds the
		// file already there and needs no download.
		Content.media(CommonUtils.isFolderExist(".XLDIR/downloaded") + "/demo.mp4", 100);
		// Only create() runs here, so the surface callback on the next line fires before start and
		// resume.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		Content.surfaceCreated((SurfaceView) controller.get().findViewById(surface));
		return controller.start().postCreate(null).resume().visible();
	}

	/** The player was told to load another action: wait until that one plays. */
	private static void loads(ShadowMediaPlayer media) {
		// Waits first for the player to leave STARTED and only then for playback; checking
		// isReallyPlaying alone could pass on the previous action before the switch.
		await(() -> media.getState() != ShadowMediaPlayer.State.STARTED);
		await(() -> media.isReallyPlaying());
	}

	/** The list of the 训练 tab on a new main screen, once it signed in again and shows rows rows. */
	private static ListView myTrainList(int duration, int rows) {
		// A new MainActivity signs in again on start, which refreshes getMyInfo; waiting on the
		// duration makes sure the server's latest total has arrived.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> MainApplication.getInstance().getMyInfo().getDuration() == duration); // signed in again on start
		Screens.click(main, "训练");
		// Reads the private fragments array by reflection; index 4 is the fragment that holds the
		// training list.
		Fragment mine = ((Fragment[]) ReflectionHelpers.getField(main, "fragments"))[4];
		// The row count includes a header and a footer, so a user with one programme shows 3 rows
		// and a user with none shows 2 or fewer.
		await(() -> mine.getView() != null && ((ListView) mine.getView().findViewById(R.id.list)).getAdapter().getCount() == rows);
		return (ListView) mine.getView().findViewById(R.id.list);
	}

	private static void play(long millis) {
		// Moves the main looper clock forward and runs the timers that fall due; in the player one
		// 100 ms step moves the repeat count by one (1/20 after one step, 30/30 after thirty).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void programmeListPagesAndOpensDetailAsAdded() throws Exception {
		Content.signIn();
		// The 50 extra programmes force a second page: the first load shows at least 51 rows, and
		// the load triggered by scrolling brings the total to 55.
		for (int i = 0; i < 50; i++)
			stubserver.ApiServer.publish("trainings", "{name:'课程" + i + "',listimg:'',position:'全身',instrument:'无器械',difficult:'初级',videoTime:10,energy:50,list:[]}");
		int vid = programme(BURN);
		// Added on the server first, so the row opens the detail with isAdded true.
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		TrainListActivity activity = Robolectric.buildActivity(TrainListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		await(() -> list.getAdapter().getCount() >= 51);
		while (list.canScrollList(1)) list.scrollListBy(300); // the last row shows: the next page
		await(() -> list.getAdapter().getCount() == 55);
		// Starts at 1 to skip the header at position 0.
		int row = 1;
		while (!BURN.equals(((TrainListActivity.Info) list.getAdapter().getItem(row)).title)) row++;
		list.performItemClick(null, row, row);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrainDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(vid, open.getIntExtra("vid", 0));
		assertTrue(open.getBooleanExtra("isAdded", false));
	}

	@Test
	public void programmeDetailAddsQuitsAndStartsAfterDownload() throws Exception {
		Content.signIn();
		int vid = programme(BURN);
		TrainDetailsActivity activity = details(vid, false);
		assertEquals(BURN, ((TextView) activity.findViewById(R.id.top_bar).findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.top_menu).getVisibility());

		// Add, quit and add again; after each step both the button text and the server's list must
		// agree.
		Screens.click(activity, "加入我的训练");
		await(() -> text(activity, R.id.btn_bottom).equals("开始训练"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_menu).getVisibility());
		assertEquals(vid, myTraining().getJSONObject(0).getInt("id"));

		Screens.click(activity, "退出训练");
		await(() -> text(activity, R.id.btn_bottom).equals("加入我的训练"));
		assertEquals(View.GONE, activity.findViewById(R.id.top_menu).getVisibility());
		assertEquals(0, myTraining().length());

		Screens.click(activity, "加入我的训练");
		await(() -> text(activity, R.id.btn_bottom).equals("开始训练"));
		// Deletes the downloaded copy so that 开始训练 has to download before it starts the player.
		File video = new File(CommonUtils.isFolderExist(".XLDIR/downloaded"), "demo.mp4");
		video.delete();
		Screens.click(activity, "开始训练");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent start = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrainPlayActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(vid, start.getIntExtra("vid", 0));
		// The downloaded file must be as long as the file the server sends, and the bar must read
		// 100 once the download is done.
		assertEquals(new File("stubs/data/media/demo.mp4").length(), video.length());
		assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
	}

	@Test
	public void addingAnAddedProgrammeShowsTheServersMessage() throws Exception {
		Content.signIn();
		int vid = programme(BURN);
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		TrainDetailsActivity activity = details(vid, false);
		Screens.click(activity, "加入我的训练");
		// The server refuses a second add and its message comes back as a toast; the button keeps
		// the add label.
		await(() -> "您已经添加过该训练".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加入我的训练", text(activity, R.id.btn_bottom));
	}

	@Test
	public void guidedWorkoutPlaysEachActionAndReportsTheDuration() throws Exception {
		Content.signIn();
		int vid = programme(BURN);
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		TrainDetailsActivity detail = details(vid, true);
		Screens.click(detail, "开始训练");
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The start intent comes from the detail screen, so the player gets the vid exactly as the
		// detail passes it.
		TrainPlayActivity activity = withSurface(TrainPlayActivity.class, shadowOf(detail).getNextStartedActivity(), R.id.surface).get();
		ShadowMediaPlayer media = Content.lastPlayer();
		await(() -> media.isReallyPlaying());
		assertEquals("1.开合跳", text(activity, R.id.title));
		play(100);
		assertEquals("1/20", text(activity, R.id.count));
		assertTrue(media.isReallyPlaying());

		// The title changes as soon as the button is clicked, before the new file plays; loads()
		// waits for the playback.
		Screens.click(activity, "下一个");
		assertEquals("2.徒手深蹲", text(activity, R.id.title));
		loads(media);
		Screens.click(activity, "上一个");
		assertEquals("1.开合跳", text(activity, R.id.title));
		loads(media);
		activity.findViewById(R.id.play).performClick();
		assertFalse(media.isReallyPlaying());
		activity.findViewById(R.id.play).performClick();
		assertTrue(media.isReallyPlaying());
		activity.findViewById(R.id.video_frame).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.control_bar).getVisibility());
		// Sets the reported video size to 640×360 by reflection; with a video wider than it is
		// tall, the fullscreen toggle asks for landscape.
		ReflectionHelpers.setField(media, "videoWidth", 640);
		ReflectionHelpers.setField(media, "videoHeight", 360);
		activity.findViewById(R.id.alter_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		ListView list = (ListView) activity.findViewById(R.id.list);
		// Position 2 is the third action here, because this list has no header row, unlike the
		// detail list.
		list.performItemClick(null, 2, 2); // the last action, 30 repeats
		assertEquals("3.高抬腿", text(activity, R.id.title));
		loads(media);
		// Thirty 100 ms steps finish all 30 repeats; finishing the last action reports the
		// workout, so the server's num rises to 1.
		for (int i = 0; i < 30; i++) play(100);
		assertEquals("30/30", text(activity, R.id.count));
		// The lambda cannot throw a checked exception, so any failure from the request is wrapped
		// in an AssertionError.
		await(() -> {
			try {
				JSONArray mine = myTraining();
				return mine.length() == 1 && mine.getJSONObject(0).getInt("num") == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Logs in again to read the total from the server; one finished workout of this programme
		// adds 12 minutes, the same total the 训练 tab test shows.
		JSONObject me = SignedUp.reply("login.php", "mobile", MainApplication.getInstance().getMyInfo().getMobile(),
				"password", "123456").getJSONObject("data");
		assertEquals(12, me.getInt("duration"));
	}

	@Test
	public void guidedWorkoutGoesOnWhereItWasAfterTheBackgroundAndCountsNoError() throws Exception {
		Content.signIn();
		int vid = programme(BURN);
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		TrainDetailsActivity detail = details(vid, true);
		ActivityController<TrainPlayActivity> controller = withSurface(TrainPlayActivity.class, Screens.awaitStarted(detail, "开始训练"), R.id.surface);
		TrainPlayActivity activity = controller.get();
		ShadowMediaPlayer media = Content.lastPlayer();
		await(() -> media.isReallyPlaying());
		play(100);
		assertEquals("1/20", text(activity, R.id.count));
		// Going to the background has to halt the player.
		controller.pause().stop();
		assertFalse(media.isReallyPlaying());
		controller.restart().resume();
		// On a device the surface returns after resume; playback starts again only then, and the
		// count stays at 1/20.
		Content.surfaceCreated((SurfaceView) activity.findViewById(R.id.surface));
		assertTrue(media.isReallyPlaying());
		assertEquals("1/20", text(activity, R.id.count));
		// Firing the player's error listener must not count as a finished repeat.
		media.invokeErrorListener(1, 0); // a media error is no repeat done
		assertEquals("1/20", text(activity, R.id.count));
	}

	@Test
	public void previewLoopsTheDownloadedActionWithPause() throws Exception {
		Content.signIn();
		// Opened as not added; a preview does not need the programme in my training.
		TrainDetailsActivity detail = details(programme(BURN), false);
		ListView list = (ListView) detail.findViewById(R.id.list);
		list.performItemClick(null, 2, 2); // the second action, under the header
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals("徒手深蹲", preview.getStringExtra("title"));
		TrainPreviewActivity activity = withSurface(TrainPreviewActivity.class, preview, R.id.surface).get();
		ShadowMediaPlayer media = Content.lastPlayer();
		await(() -> media.isReallyPlaying());
		assertEquals("锻炼部位：腿部", text(activity, R.id.body));
		// After 250 ms the preview is still playing, because it loops the action.
		play(250);
		assertTrue(media.isReallyPlaying());
		activity.findViewById(R.id.video_frame).performClick();
		assertFalse(media.isReallyPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.video_frame).performClick();
		assertTrue(media.isReallyPlaying());
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface);
		// Records the position before the surface goes, to check that playback resumes from the
		// same place.
		int at = media.getCurrentPositionRaw();
		// Sends surfaceDestroyed to every registered callback, as the system does when the screen
		// leaves.
		for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(surface.getHolder()); // to the background: it holds
		assertFalse(media.isReallyPlaying());
		Content.surfaceCreated(surface); // back: it plays on where it was
		assertTrue(media.isReallyPlaying());
		assertEquals(at, media.getCurrentPositionRaw());
		media.invokeErrorListener(1, 0); // a media error stops it, showing the play button
		assertFalse(media.isReallyPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void myTrainingTabShowsMyProgrammesAndTime() throws Exception {
		Content.signIn();
		int vid = programme(BURN);
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		SignedUp.get("api/video/addDuration/id/" + vid + "/?token="); // one finished workout
		// Duration 12 and 3 rows: the header, the one programme and the footer.
		ListView list = myTrainList(12, 3);
		// Row 0 is the header and shows the total minutes from the server.
		assertEquals("12", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.duration)).getText().toString());
		assertEquals(BURN, ((cn.galdarix.main.fragment.MyTrainFragment.Info) list.getAdapter().getItem(1)).title);
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
		assertEquals(TrainDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(vid, open.getIntExtra("vid", 0));
		assertTrue(open.getBooleanExtra("isAdded", false));
	}

	@Test
	public void myTrainingLevelIsEachWholeFiftyMinutes() throws Exception {
		Content.signIn();
		SignedUp.get("api/video/addDuration/id/" + programme("哑铃上肢塑形") + "/?token="); // 18 minutes
		List<String> header = new ArrayList<String>();
		ListView list = myTrainList(18, 3);
		Screens.texts(list.getAdapter().getView(0, null, list), header);
		assertTrue(header.containsAll(List.of("LV.0", "18/50分钟")));
		for (String name : new String[] { BURN, "腹肌撕裂者", "睡前放松瑜伽" }) // 55 minutes in all
			SignedUp.get("api/video/addDuration/id/" + programme(name) + "/?token=");
		ListView again = myTrainList(55, 6);
		header.clear();
		Screens.texts(again.getAdapter().getView(0, null, again), header);
		assertTrue(header.containsAll(List.of("LV.1", "5/50分钟")));
	}

	@Test
	public void myTrainingDropsAProgrammeQuitElsewhereFromListAndCache() throws Exception {
		User me = Content.signIn();
		int vid = programme(BURN);
		SignedUp.get("api/video/AddTraining/id/" + vid + "/?token=");
		// The first load fills the cache with the programme.
		myTrainList(0, 3);
		// Removed on the server, as if quit on another device; the next load has to drop the row
		// and also the cached entry for this uid.
		SignedUp.get("api/video/DelTraining/id/" + vid + "/?token=");
		ListView list = myTrainList(0, 2); // the header and the footer
		assertNull(list.getContext().getSharedPreferences("MYTRAIN_CACHE", 0).getString("MYTRAIN_DATA" + me.getUid(), null));
	}

	@Test
	public void tappingAListHeaderOpensNothing() throws Exception {
		Content.signIn();
		TrainDetailsActivity detail = details(programme(BURN), false);
		((ListView) detail.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertNull(shadowOf(detail).getNextStartedActivity());
		TrainListActivity trains = Robolectric.buildActivity(TrainListActivity.class).setup().get();
		((ListView) trains.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertNull(shadowOf(trains).getNextStartedActivity());
		// A user with no programmes and 0 minutes has a single row.
		ListView mine = myTrainList(0, 1);
		MainActivity main = (MainActivity) mine.getContext();
		mine.performItemClick(null, 0, 0);
		ShowFragment show = new ShowFragment();
		// The fragment is added without a container, and executePendingTransactions creates its
		// view at once so the list can be tapped.
		main.getSupportFragmentManager().beginTransaction().add(show, "show").commit();
		main.getSupportFragmentManager().executePendingTransactions();
		((ListView) show.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void bufferServiceTellsTheProgressOfAFileNotDownloading() throws Exception {
		// The file is in neither folder, so getProgress reports 0.
		new File(CommonUtils.isFolderExist(".XLDIR/downloaded"), "demo.mp4").delete();
		new File(CommonUtils.isFolderExist(".XLDIR/downloading"), "demo.mp4").delete();
		BufferService service = Robolectric.buildService(BufferService.class).create().get();
		assertEquals(0, service.getProgress("demo.mp4"));
		// The progress reads 100 right after downloadVideo returns true.
		assertTrue(service.downloadVideo(Constant.URL_HOST + "media/demo.mp4"));
		assertEquals(100, service.getProgress("demo.mp4"));
	}
}
