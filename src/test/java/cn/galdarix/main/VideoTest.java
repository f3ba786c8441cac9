/*
 * Tests the video tab lists, VideoPlayerActivity, related videos and comments against ApiServer,
 * with Robolectric's ShadowMediaPlayer standing behind playback. Videos are read from
 * videoList.php to build the Video extra a player needs. player() registers media for both the
 * stream and the local download path, creates the screen, supplies its surface before start, and
 * records the controller so closePlayers can destroy it after each test. List loads, play counts
 * and comment posts finish off the main thread, so checks poll with await, and the server's state
 * is read directly through SignedUp.get.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.activity.VideoPlayerActivity;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.domain.Video;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.MyACache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The video tabs, the player, related videos and comments, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox LauncherTest uses: one sandbox runs one stand-in server
public class VideoTest {

	/**
	 * The layout holds a PullToRefreshListView; its inner ListView carries the adapter and rows,
	 * header and footer included.
	 */
	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/**
	 * Takes the first video listed for category, using an empty lastid for the first page; it
	 * throws if the category has none. Only the fields the player and these tests use are copied.
	 */
	private static Video video(String category) throws Exception {
		JSONObject o = SignedUp.get("videoList.php?limit=1&category=" + category + "&lastid=").getJSONArray("data").getJSONObject(0);
		Video v = new Video();
		v.setVideoId(o.getString("id"));
		v.setVideoTitle(o.getString("title"));
		v.setVideoPath(o.getString("url"));
		v.setCategory(o.getString("category"));
		v.setSport(o.getString("sport"));
		v.setUseruid(o.getString("uid"));
		v.setNickname(o.getString("nickname"));
		v.setAvatar(o.getString("avatar"));
		v.setVideoComments(o.getString("comments"));
		return v;
	}

	/**
	 * Scans up to 100 videos of the same category for the id; returns -1 when it is absent.
	 */
	private static int plays(Video v) throws Exception {
		JSONArray a = SignedUp.get("videoList.php?limit=100&category=" + v.getCategory() + "&lastid=").getJSONArray("data");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("id").equals(v.getVideoId())) return a.getJSONObject(i).getInt("plays");
		return -1;
	}

	/**
	 * Static and cleared after every test, so each test's players are destroyed exactly once.
	 */
	private static final List<ActivityController<VideoPlayerActivity>> players = new ArrayList<>();

	/** The players' polling threads post to the main looper until their screen is destroyed: end them with the test. */
	@After
	public void closePlayers() {
		for (ActivityController<VideoPlayerActivity> controller : players) controller.destroy();
		players.clear();
	}

	/** The player screen as a device shows it: its surface comes while the stream still prepares. */
	private static ActivityController<VideoPlayerActivity> player(Video v) {
		// The 2000 passed here is why the time label later reads "0:02" for the full length.
		Content.media(v.getVideoPath(), 2000);
		// The local download path is registered too, because the player plays a local copy when
		// that file exists.
		Content.media(CommonUtils.isFolderExist(".XLDIR/downloaded") + "/demo.mp4", 2000);
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("video", v)).create();
		Content.surfaceCreated((SurfaceView) controller.get().findViewById(R.id.sf_video_play));
		players.add(controller);
		// The remaining lifecycle runs only after the surface exists, with no saved state.
		return controller.start().postCreate(null).resume().visible();
	}

	/**
	 * Only Video items are compared by title; any other adapter items are skipped.
	 */
	private static boolean shows(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Video
					&& title.equals(((Video) list.getAdapter().getItem(i)).getVideoTitle())) return true;
		return false;
	}

	/**
	 * Up to 50 comments for the video, newest first as the later assertions rely on.
	 */
	private static JSONArray comments(Video v) throws Exception {
		return SignedUp.get("videoCommentList.php?limit=50&lastid=&vid=" + v.getVideoId()).getJSONArray("data");
	}

	@Test
	public void videoTabsListPageCacheAndOpenThePlayer() throws Exception {
		Content.signIn();
		// Ten category-2 videos with 0 plays; the later the index, the newer the video.
		for (int i = 0; i < 10; i++)
			stubserver.ApiServer.publish("videos", "{title:'训练视频" + i + "',descript:'',image:'',url:'" + Constant.URL_HOST
					+ "media/demo.mp4',category:'2',sport:'2',plays:0,uid:'10000',nickname:'官方教练',avatar:''}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView show = list(main, R.id.list_all_video);
		// The first tab lists a video ApiServer already holds, which shows its first page has
		// loaded.
		await(() -> shows(show, "晨间拉伸十分钟"));

		Screens.click(main, "健身");
		// The training fragment is read through reflection from MainActivity's trainFragment
		// field.
		PullToRefreshListView trainView = (PullToRefreshListView) ((android.support.v4.app.Fragment) ReflectionHelpers
				.getField(main, "trainFragment")).getView().findViewById(R.id.list_all_video);
		ListView rows = trainView.getRefreshableView();
		// The first page of the training tab is cached under "TrainVideoListFragment", holding the
		// same 10 videos as the rows.
		await(() -> rows.getAdapter().getCount() == 12); // 10 rows, header, footer
		assertEquals(10, ((List<?>) new MyACache(main).readObject("TrainVideoListFragment")).size());
		// Pulling with false loads the next page, which raises the list to 13 videos in all;
		// pulling with true then reloads the first page of 10.
		Content.pull(trainView, false);
		await(() -> rows.getAdapter().getCount() == 2 + 13);
		Content.pull(trainView, true);
		await(() -> rows.getAdapter().getCount() == 12);

		// Position 1 is the first row after the header, so it holds the newest publication,
		// "训练视频9".
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("训练视频9", ((Video) open.getSerializableExtra("video")).getVideoTitle());
	}

	/**
	 * The play count on the server must grow by exactly one once playback starts, and the control
	 * bar stays hidden until the video area is clicked.
	 */
	@Test
	public void playerPlaysCountsSeeksAndReplays() throws Exception {
		Content.signIn();
		Video v = video("1");
		int before = plays(v);
		ActivityController<VideoPlayerActivity> controller = player(v);
		VideoPlayerActivity activity = controller.get();
		ShadowMediaPlayer media = Content.lastPlayer();
		await(() -> media.isReallyPlaying());
		assertEquals(v.getVideoTitle(), ((TextView) activity.findViewById(R.id.tv_video_name)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.control_bar).getVisibility());
		await(() -> {
			try {
				return plays(v) == before + 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		activity.findViewById(R.id.fm_video_play).performClick(); // control bar
		assertEquals(View.VISIBLE, activity.findViewById(R.id.control_bar).getVisibility());
		activity.findViewById(R.id.play).performClick(); // pause
		// Content.players.get(0) is the single player this test created.
		assertFalse(Content.players.get(0).isPlaying());
		activity.findViewById(R.id.play).performClick(); // play
		assertTrue(Content.players.get(0).isPlaying());

		SeekBar seek = (SeekBar) activity.findViewById(R.id.sb_seekBar);
		// 1500 ms of 2000 shows as "0:01/0:02", because whole seconds are truncated. Only
		// onStopTrackingTouch triggers the seek, so it is called by hand.
		seek.setProgress(1500);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		TextView time = (TextView) activity.findViewById(R.id.tv_video_time);
		await(() -> time.getText().toString().equals("0:01/0:02"));

		// The shadow's size fields are set by reflection to fake a 640x360 video: fullscreen then
		// asks for landscape. The test applies the rotation itself with the "+land" qualifier and
		// a configuration change, and only then checks the fullscreen flag.
		ReflectionHelpers.setField(media, "videoWidth", 640); // a wide video turns the screen
		ReflectionHelpers.setField(media, "videoHeight", 360);
		activity.findViewById(R.id.alter_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		activity.findViewById(R.id.alter_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A 360x640 video goes fullscreen without any orientation request. Back then leaves
		// fullscreen instead of finishing the screen.
		ReflectionHelpers.setField(media, "videoWidth", 360); // a tall one fills the portrait screen
		ReflectionHelpers.setField(media, "videoHeight", 640);
		activity.findViewById(R.id.alter_fullscreen).performClick();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		activity.onBackPressed();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertFalse(activity.isFinishing());

		// After completion, the same play button starts playback again.
		media.invokeCompletionListener(); // playback ended; play again
		activity.findViewById(R.id.play).performClick();
		await(() -> media.isReallyPlaying());
	}

	/**
	 * Leaving and returning to the screen keeps playback going, unless the user paused it before
	 * leaving.
	 */
	@Test
	public void aPauseByTheUserHoldsOverTheBackground() throws Exception {
		Content.signIn();
		ActivityController<VideoPlayerActivity> controller = player(video("1"));
		ShadowMediaPlayer media = Content.lastPlayer();
		await(() -> media.isReallyPlaying());
		controller.pause().resume(); // away while playing: it plays on
		assertTrue(media.isReallyPlaying());
		controller.get().findViewById(R.id.play).performClick(); // pause
		controller.pause().resume();
		assertFalse(media.isReallyPlaying());
	}

	@Test
	public void localCopyPlaysAndARelatedVideoOpensThatVideo() throws Exception {
		Content.signIn();
		Video v = video("1");
		String local = CommonUtils.isFolderExist(".XLDIR/downloaded") + "/demo.mp4";
		// An empty file at the path registered in player() is enough: the shadow serves the media
		// by path, so the data source must equal the local file.
		new java.io.FileOutputStream(local).close();
		VideoPlayerActivity activity = player(v).get();
		await(() -> Content.lastPlayer().isReallyPlaying());
		assertEquals(DataSource.toDataSource(local), Content.lastPlayer().getDataSource());
		new java.io.File(local).delete();
		AdapterView<?> related = (AdapterView<?>) activity.findViewById(R.id.hlv_video_recommend);
		// Related videos come from the same category with a different id; opening one also
		// finishes this player.
		await(() -> activity.findViewById(R.id.lin_recom).getVisibility() == View.VISIBLE && related.getChildCount() > 0);
		related.performItemClick(related.getChildAt(0), 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		Video other = (Video) open.getSerializableExtra("video");
		assertNotEquals(v.getVideoId(), other.getVideoId());
		assertEquals("1", other.getCategory());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void commentReplyDeleteReportAndUploader() throws Exception {
		Content.signIn();
		Video v = video("2");
		// reply rather than call, so the server's code is not asserted here. The second signIn
		// makes a different user the one the player runs as.
		SignedUp.reply("addVideoComment.php", "vid", v.getVideoId(), "cid", "0", "content", "别人的评论");
		User me = Content.signIn();
		VideoPlayerActivity activity = player(v).get();
		ListView list = (ListView) activity.findViewById(R.id.unlv_comment);
		await(() -> Screens.find(list, "别人的评论") != null);
		EditText input = (EditText) activity.findViewById(R.id.et_comment_content);

		// Row 0 is the header: it opens the input, and sending with no text is refused by a toast.
		list.performItemClick(list.getChildAt(0), 0, 0); // the header row: write a comment
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_comment).getVisibility());
		Screens.click(activity, "发送");
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());

		// Clicking another user's comment makes the next post a reply to it, so its cid must equal
		// that comment's id. A post made from the header has cid 0.
		int other = 1; // the other user's comment row
		list.performItemClick(list.getChildAt(other), other, other);
		input.setText("回复一下");
		Screens.click(activity, "发送");
		await(() -> Screens.find(list, "回复一下") != null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		input.setText("新的评论");
		Screens.click(activity, "发送");
		await(() -> Screens.find(list, "新的评论") != null);
		// Newest first: index 0 is the new top-level comment, 1 is the reply, and 2 is the other
		// user's comment it answers.
		JSONArray all = comments(v);
		assertEquals("新的评论", all.getJSONObject(0).getString("content"));
		assertEquals(0, all.getJSONObject(0).getInt("cid"));
		assertEquals("回复一下", all.getJSONObject(1).getString("content"));
		assertEquals(all.getJSONObject(2).getInt("id"), all.getJSONObject(1).getInt("cid"));
		assertEquals(me.getUid(), all.getJSONObject(0).getString("uid"));

		// Clicking my own comment offers deletion; the positive button deletes it, and two
		// comments remain.
		list.performItemClick(list.getChildAt(1), 1, 1); // my newest comment
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> Screens.find(list, "新的评论") == null);
		assertEquals(2, comments(v).length());

		// After the deletion the rows are the header, my reply and the other user's comment, so
		// row 2 is the other user's.
		Screens.find(list.getChildAt(2), "举报").performClick(); // the other user's comment
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetUserInfoDialog.class.getName(), dialog.getComponent().getClassName());
		// The report dialog is built by the test from the started intent. Its result intent is
		// then handed to the player through receiveResult, and that is what sends the report.
		SetUserInfoDialog report = Robolectric.buildActivity(SetUserInfoDialog.class, dialog).setup().get();
		((EditText) report.findViewById(R.id.et_report)).setText("广告");
		Screens.click(report, "确定");
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, shadowOf(report).getResultIntent());
		await(() -> "举报成功!".equals(ShadowToast.getTextOfLatestToast()));

		// The head avatar opens the uploader's profile by the video's uid.
		activity.findViewById(R.id.ci_head_student).performClick();
		Intent user = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(v.getUseruid(), user.getStringExtra("uid"));
	}
}
