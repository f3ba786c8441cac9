/*
 * Robolectric tests of the feed screen, publishing photos and videos, and playing or viewing them,
 * together with static helpers that ZoneDetailTest also uses. Before each test the stub server
 * starts and the media player shadow records every data source it opens in played, giving each a
 * 1000 ms length, so tests can count plays and see which file or URL played. signUp and signIn put
 * an account into both the server session and MainApplication; post and feed call the API
 * directly; picture, clip and gallery make files and a fake MediaStore; start hands activities
 * parceled intents; list, rows and top read what a feed list holds.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.galdarix.libs.selectimage.Bimp;
import cn.galdarix.libs.selectimage.FileUtils;
import cn.galdarix.main.activity.LocationActivity;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.SelectImageActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.ZoneActivity;
import cn.galdarix.main.activity.ZonePublishActivity;
import cn.galdarix.main.activity.ZoneUpVideoActivity;
import cn.galdarix.main.domain.Info;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.videorecord.MediaRecorderActivity;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The feed: browsing, posting photos and videos, watching and viewing them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoneTest {
	/**
	 * JUnit builds a new instance for each test, so this record starts empty every time.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void server() {
		stubserver.ApiServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Each clip reports a 1000 ms length and no preparation delay, which the replay check
			// in watchAPostsVideo relies on.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	@After
	public void signOut() {
		MainApplication.getInstance().saveMyInfo(new User()); // the app object outlives the test
	}

	@Test
	public void browseFeed() throws Exception {
		User me = signUp(40);
		String tag = tag();
		// 55 posts: the first page holds the 50 newest, scrolling brings the other 5, and the
		// oldest ends at index 54.
		for (int i = 0; i < 55; i++) post(tag + i);
		ActivityController<ZoneActivity> controller = Robolectric.buildActivity(ZoneActivity.class).setup();
		ZoneActivity zone = controller.get();
		ListView list = list(zone);
		Screens.await(() -> rows(list).size() == 50);
		assertEquals(tag + 54, rows(list).get(0).content);
		List<String> texts = new ArrayList<String>();
		Screens.texts(zone.getWindow().getDecorView(), texts);
		// The nick and the city and district registered in signUp must appear somewhere on screen.
		assertTrue(texts.toString(), texts.contains(me.getNick()) && texts.contains("深圳市南山区"));
		// Widths tell the images apart: signUp uploads a 40-wide avatar and a 64-wide cover.
		awaitImage((ImageView) list.findViewById(R.id.avatar), 40);
		awaitImage((ImageView) list.findViewById(R.id.front_cover), 64);

		scrollToEnd(list);
		Screens.await(() -> rows(list).size() >= 55);
		assertEquals(tag + 0, rows(list).get(54).content);

		post(tag + "新");
		// A newer post shows on top only after the pull-down refresh.
		pullDown(zone.findViewById(R.id.pull_refresh_list));
		Screens.await(() -> top(list).equals(tag + "新"));

		List<String> shown = contents(rows(list));
		controller.pause().stop().destroy();
		// Created but not started: rows present now can only come from the cache left by the
		// destroyed screen.
		ZoneActivity again = Robolectric.buildActivity(ZoneActivity.class).create().get();
		assertEquals("the cache is shown first", shown, contents(rows(list(again))));
	}

	@Test
	public void pagingAfterTheCachedPageContinuesWhereItStopped() throws Exception {
		User me = signUp(40);
		String tag = tag();
		for (int i = 0; i < 50; i++) post(tag + "a" + i);
		ActivityController<ZoneActivity> first = Robolectric.buildActivity(ZoneActivity.class).setup();
		Screens.await(() -> rows(list(first.get())).size() == 50);
		first.pause().stop().destroy();

		// Another account loads its own feed in between; my cached page must survive it.
		signUp(0); // another account's feed leaves my cached one alone
		Robolectric.buildActivity(ZoneActivity.class).setup();
		signIn(me);
		for (int i = 0; i < 60; i++) post(tag + "b" + i);
		ActivityController<ZoneActivity> controller = Robolectric.buildActivity(ZoneActivity.class).create();
		ListView list = list(controller.get());
		// Before starting, the cached page still has the old top post, a49, though 60 newer ones
		// exist.
		assertEquals(tag + "a49", rows(list).get(0).content);
		// Starting refreshes to b59..b10 (50 rows); the next page carries on after b10 with b9..b0
		// at 50 to 59, then the cached a49 at 60.
		controller.start().resume().visible();
		Screens.await(() -> top(list).equals(tag + "b59"));
		scrollToEnd(list);
		Screens.await(() -> rows(list).size() > 50);
		assertEquals(tag + "b9", rows(list).get(50).content);
		assertEquals(tag + "a49", rows(list).get(60).content);
	}

	@Test
	public void newPostTipShowsItsAuthorAndOpensTheFeed() throws Exception {
		User author = signUp(48);
		User me = signUp(40);
		// My account sees the feed first, so the author's later post counts as new.
		ActivityController<ZoneActivity> seen = Robolectric.buildActivity(ZoneActivity.class).setup();
		Screens.await(() -> !rows(list(seen.get())).isEmpty());
		seen.pause().stop().destroy();
		signIn(author);
		post(tag());
		signIn(me);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, "发现");
		View tip = main.findViewById(R.id.new_tip);
		Screens.await(() -> tip.getVisibility() == View.VISIBLE);
		// The tip shows the author's avatar, the only 48-wide one.
		awaitImage(tip.findViewById(R.id.avatar), 48);
		((View) tip.getParent()).performClick();
		// Other activities may have been started before it, so started intents are skipped until
		// ZoneActivity's.
		Intent next;
		do next = shadowOf(main).getNextStartedActivity();
		while (!ZoneActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void postPhotosFromCameraAndAlbum() throws Exception {
		signUp(40);
		// Three gallery pictures, of which the album step picks the first and third.
		gallery(picture(40, 30), picture(40, 30), picture(40, 30));
		ActivityController<ZoneActivity> controller = Robolectric.buildActivity(ZoneActivity.class).setup();
		ZoneActivity zone = controller.get();
		ListView list = list(zone);
		Screens.click(zone, "发布");
		clickInPopup("拍照");
		Intent camera = shadowOf(zone).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera runs: the test writes the photo at the requested output path, then returns OK.
		writePicture(new File(shot.getPath()), 40, 30);
		shadowOf(zone).receiveResult(camera, Activity.RESULT_OK, null);
		String name = new File(shot.getPath()).getName();
		// A file of the same name now exists under FileUtils.SDPATH, and the shot's path is the
		// first chosen photo.
		assertTrue(new File(FileUtils.SDPATH, name).isFile());
		assertEquals(shot.getPath(), Bimp.drr.get(0));
		String tag = tag();
		publish(shadowOf(zone).getNextStartedActivity(), tag + "拍照", 1);
		// Pause and resume make the feed reload, bringing the new post to the top.
		controller.pause().resume();
		Screens.await(() -> top(list).equals(tag + "拍照"));
		assertEquals(1, rows(list).get(0).photos.size());

		Screens.click(zone, "发布");
		clickInPopup("从相册中选择");
		SelectImageActivity select = start(shadowOf(zone).getNextStartedActivity(), SelectImageActivity.class);
		GridView grid = select.findViewById(R.id.select_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Screens.click(select, "完成");
		publish(shadowOf(select).getNextStartedActivity(), tag + "相册", 2);
		controller.pause().resume();
		Screens.await(() -> top(list).equals(tag + "相册"));
		assertEquals(2, rows(list).get(0).photos.size());
	}

	@Test
	public void albumTakesNineAtMost() throws Exception {
		String[] pictures = new String[10];
		for (int i = 0; i < pictures.length; i++) pictures[i] = picture(40, 30);
		gallery(pictures);
		SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
		GridView grid = select.findViewById(R.id.select_grid);
		// The tenth click is refused with a toast, leaving nine chosen.
		for (int i = 0; i < 10; i++) grid.performItemClick(null, i, i);
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		Screens.click(select, "完成");
		assertEquals(9, Bimp.drr.size());
		// The chosen paths live in Bimp's static state and would carry into later tests.
		Bimp.clear();
	}

	@Test
	public void publishWithoutAvatarAsksToCompleteTheProfile() throws Exception {
		// An account with no avatar is sent to complete its profile instead of publishing.
		signUp(0);
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		Screens.click(zone, "发布");
		Intent next = shadowOf(zone).getNextStartedActivity();
		assertEquals(SetUserInfoDialog.class.getName(), next.getComponent().getClassName());
		assertEquals("complete", next.getStringExtra("type"));
	}

	@Test
	public void recordAndPostAVideo() throws Exception {
		signUp(40);
		ActivityController<ZoneActivity> controller = Robolectric.buildActivity(ZoneActivity.class).setup();
		ZoneActivity zone = controller.get();
		ListView list = list(zone);
		Screens.click(zone, "发布");
		clickInPopup("小视频");
		MediaRecorderActivity recorder = start(shadowOf(zone).getNextStartedActivity(), MediaRecorderActivity.class);
		// Stopping starts ZoneUpVideoActivity with the clip's path and finishes the recorder.
		Screens.click(recorder, "录制");
		Screens.click(recorder, "停止");
		Intent next = shadowOf(recorder).getNextStartedActivity();
		assertEquals(ZoneUpVideoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(recorder.isFinishing());
		// Robolectric's recorder writes no file: a short clip stands where it would be
		Files.copy(new File("stubs/data/media/demo.mp4").toPath(), new File(next.getStringExtra("path")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);

		ZoneUpVideoActivity up = start(next, ZoneUpVideoActivity.class);
		String tag = tag();
		((EditText) up.findViewById(R.id.content)).setText(tag + "视频");
		pickPlace(up);
		Screens.click(up, "发布");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Screens.await(() -> up.isFinishing() && !progress.isShowing());
		// The dialog shows upload progress and is closed once the post is done.
		assertTrue(shadowOf(progress).getMessage().toString().startsWith("正在上传视频…("));

		controller.pause().resume();
		Screens.await(() -> top(list).equals(tag + "视频"));
		assertTrue(rows(list).get(0).video.endsWith(".mp4"));
		// The place chosen in pickPlace is stored as the post's location.
		assertEquals("广东省深圳市南山区深南大道9996号", rows(list).get(0).location);
	}

	@Test
	public void clearingThePlaceSendsNone() throws Exception {
		signUp(40);
		String tag = tag();
		ZoneUpVideoActivity up = start(new Intent().putExtra("path", clip()), ZoneUpVideoActivity.class);
		((EditText) up.findViewById(R.id.content)).setText(tag);
		pickPlace(up);
		// Clearing after picking must send an empty location.
		up.findViewById(R.id.clear).performClick();
		Screens.click(up, "发布");
		Screens.await(up::isFinishing);
		JSONObject post = feed("").getJSONObject(0);
		assertEquals(tag, post.getString("content"));
		assertEquals("", post.getString("location"));
	}

	@Test
	public void aFailedVideoPostClosesTheDialog() throws Exception {
		signUp(40);
		// With the session cookie gone the server refuses the post; the app toasts the login
		// prompt and must close its progress dialog.
		signOutOfServer();
		ZoneUpVideoActivity up = start(new Intent().putExtra("path", clip()), ZoneUpVideoActivity.class);
		Screens.click(up, "发布");
		Screens.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void watchAPostsVideo() throws Exception {
		signUp(40);
		int mid = post(tag());
		// The video is attached straight through the API; its URL comes back from the feed.
		CommonUtils.uploadVideo(Constant.URL_HOST + "uploadVideo.php?mid=" + mid, clip(), "video", percent -> {});
		String url = feed("").getJSONObject(0).getString("video");
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		ListView list = list(zone);
		Screens.await(() -> !rows(list).isEmpty() && rows(list).get(0).id == mid);
		SurfaceVideoView video = list.findViewById(R.id.videoview);
		// The top row's video starts playing by itself.
		Screens.await(video::isPlaying);
		int opened = Collections.frequency(played, DataSource.toDataSource(url));
		// Idling 1500 ms runs past the 1000 ms length, so the URL is opened again and plays once
		// more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // past its end: it plays again
		Screens.await(() -> Collections.frequency(played, DataSource.toDataSource(url)) > opened && video.isPlaying());

		video.performClick();
		Intent preview = shadowOf(zone).getNextStartedActivity();
		assertEquals(url, preview.getStringExtra("path"));
		assertTrue(preview.getBooleanExtra("flag", false));
		// The substring keeps the leading slash, so ".../x.mp4" becomes "/x.mp4" under the
		// download folder; a file there makes the preview play the local copy.
		String local = CommonUtils.isFolderExist(".XLDIR/downloaded") + url.substring(url.lastIndexOf('/'));
		Files.copy(new File(clip()).toPath(), new File(local).toPath(), StandardCopyOption.REPLACE_EXISTING);
		start(preview, VideoPreviewActivity.class);
		Screens.await(() -> played.contains(DataSource.toDataSource(local)));
	}

	@Test
	public void viewAPostsPhotos() throws Exception {
		signUp(40);
		int mid = post(tag());
		for (int i = 0; i < 3; i++)
			CommonUtils.uploadImage(Constant.URL_HOST + "uploadPhoto.php?mid=" + mid, picture(40, 30), "photo", percent -> {});
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		ListView list = list(zone);
		Screens.await(() -> !rows(list).isEmpty() && rows(list).get(0).id == mid && list.findViewById(R.id.item_image) != null);
		ViewGroup grid = list.findViewById(R.id.image_grid);
		// The second tile opens the pager at item 1 with all three photos and the row's URL list.
		grid.getChildAt(1).findViewById(R.id.item_image).performClick();
		Intent intent = shadowOf(zone).getNextStartedActivity();
		Activity photos = start(intent, cn.galdarix.main.activity.PhotoViewPagerActivity.class);
		android.support.v4.view.ViewPager pager = photos.findViewById(R.id.photo_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(rows(list).get(0).photos, intent.getStringArrayListExtra("url"));
	}

	// ---------------------------------------------------------------- helpers, also used by ZoneDetailTest

	/** Registers a fresh account (its session now in CommonUtils' cookie store) and signs the app in; avatar 0 = none. */
	static User signUp(int avatarWidth) throws Exception {
		String mobile = SignedUp.newMobile();
		SignedUp.register(mobile, "secret1", "city", "深圳市", "district", "南山区");
		if (avatarWidth > 0) {
			// Only mobile is set here; signIn fills the rest from the login reply.
			picture(avatarWidth, 30);
			CommonUtils.uploadImage(Constant.URL_HOST + "uploadAvatar.php", picture(avatarWidth, 30), "avatar", percent -> {});
			CommonUtils.uploadImage(Constant.URL_HOST + "uploadFrontCover.php", picture(64, 36), "frontCover", percent -> {});
		}
		User me = new User();
		me.setMobile(mobile);
		return signIn(me);
	}

	/** Logs the account in again on the server and in the app. */
	static User signIn(User user) throws Exception {
		// Copies the login reply into the user, stores the password both as MD5 and as entered,
		// saves it in the app and idles the main looper so posted work runs; the returned user is
		// the app's stored one.
		JSONObject info = SignedUp.reply("login.php", "mobile", user.getMobile(), "password", "secret1").getJSONObject("data");
		user.setPassword(CommonUtils.MD5("secret1"));
		user.setFirepassword("secret1");
		user.setUid(info.getString("uid"));
		user.setNick(info.getString("nickname"));
		user.setAvatar(info.getString("avatar"));
		user.setFrontCover(info.getString("frontCover"));
		user.setCity(info.getString("city"));
		user.setDistrict(info.getString("district"));
		MainApplication.getInstance().saveMyInfo(user);
		shadowOf(Looper.getMainLooper()).idle();
		return MainApplication.getInstance().getMyInfo();
	}

	/** Drops the session cookie, as when the server has forgotten the login. */
	static void signOutOfServer() throws Exception {
		// client is a private static field, hence setAccessible and get(null).
		java.lang.reflect.Field client = CommonUtils.class.getDeclaredField("client");
		client.setAccessible(true);
		((org.apache.http.impl.client.DefaultHttpClient) client.get(null)).getCookieStore().clear();
	}

	static int post(String content) throws Exception {
		// Returns the new post's mid from the reply.
		return SignedUp.reply("postMblog.php", "content", content).getJSONObject("data").getInt("mid");
	}

	static JSONArray feed(String query) throws Exception {
		// query is appended after the limit, such as "&uid=7"; "" gives the whole feed's first
		// page.
		return SignedUp.get("mblogList.php?limit=50" + query).getJSONArray("data");
	}

	static String tag() {
		// nanoTime makes each tag differ, so a test finds its own posts among any others on the
		// server.
		return "#" + System.nanoTime() + ":";
	}

	static String picture(int width, int height) throws Exception {
		// A new file under the app's external files dir each call, named by nanoTime.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), System.nanoTime() + ".jpg");
		writePicture(file, width, height);
		return file.getPath();
	}

	/** A small JPEG, as a camera or the gallery leaves one. */
	static void writePicture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		// The camera's output folder may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static String clip() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), System.nanoTime() + ".mp4");
		// The nanoTime name is new, so copying without replace does not clash.
		Files.copy(new File("stubs/data/media/demo.mp4").toPath(), file.toPath());
		return file.getPath();
	}

	/** The phone's pictures as MediaStore lists them; a scanned file (the camera's output) keeps its file URI. */
	static void gallery(String... paths) {
		ContentProvider media = new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Each path becomes one row, the value of the first requested column.
				MatrixCursor cursor = new MatrixCursor(projection);
				for (String path : paths) cursor.addRow(new Object[] { path });
				return cursor;
			}

			@Override
			public Bundle call(String method, String path, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return out;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		// Registered under MediaStore's authority so the app's media queries reach this provider.
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}

	/** Starts the activity with a parceled copy of the intent, as Android hands it over. */
	static <T extends Activity> T start(Intent intent, Class<T> type) {
		// Writing to and reading back from a parcel gives the activity a copy, so extras must
		// survive parceling, as between processes.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
	}

	static ListView list(ZoneActivity zone) {
		// The ListView inside the pull-to-refresh wrapper.
		return ((PullToRefreshListView) zone.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The posts a feed list holds, top first. */
	static List<Info> rows(ListView list) {
		List<Info> rows = new ArrayList<Info>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Info) rows.add((Info) list.getAdapter().getItem(i));
		return rows;
	}

	static String top(ListView list) {
		List<Info> rows = rows(list);
		// Empty string on an empty list, so wait conditions calling equals never fail on a missing
		// row.
		return rows.isEmpty() ? "" : rows.get(0).content;
	}

	static List<String> contents(List<Info> rows) {
		List<String> l = new ArrayList<String>();
		for (Info info : rows) l.add(info.content);
		return l;
	}

	/** The list scrolled to its last row and come to rest. */
	static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		int total = list.getAdapter().getCount();
		// Reports the last 3 rows as visible, for example 52 rows gives first visible 49, then a
		// rest state, as a real scroll ends.
		listener.onScroll(list, total - 3, 3, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger pulling the list down from its top. */
	static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// A touch at y 10 moved to 80 and 700 and released there, 10 ms apart at x 100.
		float[] ys = { 10, 80, 700, 700 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
	}

	static void clickInPopup(String text) {
		// The popup shown last, then idling so its click's posted work runs.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Screens.find(popup.getContentView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the image loader has put a bitmap of that width into the view. */
	static void awaitImage(ImageView view, int width) {
		Screens.await(() -> {
			Drawable d = view.getDrawable();
			// Passes only once a bitmap drawable of exactly that width is set.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
		});
	}

	/** ZonePublishActivity from the intent: shows the chosen photos, posts them with text, closes. */
	private static void publish(Intent intent, String text, int photos) {
		assertEquals(ZonePublishActivity.class.getName(), intent.getComponent().getClassName());
		ZonePublishActivity publish = start(intent, ZonePublishActivity.class);
		// The publish grid's child count must equal the number of photos chosen.
		assertEquals(photos, ((ViewGroup) publish.findViewById(R.id.publish_grid)).getChildCount());
		((EditText) publish.findViewById(R.id.publish_content)).setText(text);
		Screens.click(publish, "发布");
		Screens.await(publish::isFinishing);
	}

	/** 显示位置 → LocationActivity (title, radius) → 发送 with the current place. */
	private static void pickPlace(ZoneUpVideoActivity up) {
		Screens.click(up, "显示位置");
		Intent pick = shadowOf(up).getNextStartedActivity();
		assertEquals("显示位置", pick.getStringExtra("title"));
		// The place picker is opened with a 2000 radius; its result is handed back to the video
		// screen.
		assertEquals(2000, pick.getIntExtra("radius", 0));
		LocationActivity location = start(pick, LocationActivity.class);
		Screens.click(location, "发送");
		shadowOf(up).receiveResult(pick, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
	}
}
