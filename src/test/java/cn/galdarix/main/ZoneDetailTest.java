/*
 * Drives the post detail, album and likes screens under Robolectric against a stub API server
 * started before each test, building accounts, posts, likes and comments with ZoneTest's static
 * helpers and SignedUp's direct requests. Most tests open the feed, wait for their post to be the
 * top row, enter its detail through openDetail, act there and then check that the feed row that
 * launched the detail shows the new like or comment count. The album and likes tests page through
 * lists by reporting a scroll near the end. The stored user is reset after each test because the
 * MainApplication instance outlives it.
 */
package cn.galdarix.main;

import static cn.galdarix.main.ZoneTest.feed;
import static cn.galdarix.main.ZoneTest.list;
import static cn.galdarix.main.ZoneTest.post;
import static cn.galdarix.main.ZoneTest.rows;
import static cn.galdarix.main.ZoneTest.signIn;
import static cn.galdarix.main.ZoneTest.signUp;
import static cn.galdarix.main.ZoneTest.start;
import static cn.galdarix.main.ZoneTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.MyZoneActivity;
import cn.galdarix.main.activity.NiceActivity;
import cn.galdarix.main.activity.SelectImageActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.activity.ZoneActivity;
import cn.galdarix.main.activity.ZoneCommentActiviry;
import cn.galdarix.main.domain.Info;
import cn.galdarix.main.domain.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A post's detail (likes, comments, reports), a person's album and my likes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cover shows the cropped file through ImageDecoder
public class ZoneDetailTest {

	@Before
	public void server() {
		// The stub server must be up before any signUp, post or SignedUp call in the tests.
		stubserver.ApiServer.start();
	}

	@After
	public void signOut() {
		MainApplication.getInstance().saveMyInfo(new User()); // the app object outlives the test
	}

	@Test
	public void likeAPost() throws Exception {
		// The author is created first with a 48-wide avatar, then signUp(40) switches the app to a
		// second account, so the like comes from someone other than the author.
		signUp(48);
		int mid = post(tag());
		User me = signUp(40);
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		// openDetail waits for post mid to be the feed's top row, so nothing may be posted between
		// these two lines.
		ZoneCommentActiviry detail = openDetail(zone, mid);
		Screens.click(detail, "赞");
		TextView count = detail.findViewById(R.id.tv_assist_count);
		// The label changes only after the like reaches the server; the feed's row is then checked
		// to show that the detail writes the count back into the list.
		Screens.await(() -> count.getText().toString().equals("赞(1)"));
		assertEquals(1, rows(list(zone)).get(0).niceCount);
		GridView likers = detail.findViewById(R.id.image_assist_head);
		// The likers grid holds Info items, so its only item must carry the second account's uid.
		Screens.await(() -> likers.getAdapter().getCount() == 1);
		assertEquals(me.getUid(), ((Info) likers.getAdapter().getItem(0)).uid);

		// A second detail screen for the same post learns from the server that this user already
		// liked it: the like button ends disabled and selected.
		ZoneCommentActiviry again = openDetail(zone, mid);
		Screens.await(() -> !again.findViewById(R.id.nice).isEnabled());
		assertTrue(again.findViewById(R.id.nice).isSelected());
	}

	@Test
	public void commentReplyAndDelete() throws Exception {
		signUp(48);
		int mid = post(tag());
		// The author's comment goes straight to the API, so the second account finds exactly one
		// comment on opening.
		SignedUp.post("addComment.php", "mid", "" + mid, "content", "楼主评论", "cid", "");
		signUp(40);
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		ZoneCommentActiviry detail = openDetail(zone, mid);
		ListView comments = detail.findViewById(R.id.lv_comment_list);
		Screens.await(() -> comments(comments).size() == 1);

		comments.performItemClick(null, 0, 0); // the post itself: a new comment
		// A text of only a space is refused with a toast, and the input bar must be reopened by
		// another click before the real comment.
		send(detail, " ");
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		comments.performItemClick(null, 0, 0);
		send(detail, "我的评论");
		Screens.await(() -> comments(comments).size() == 2);
		// Comments are listed newest first; the feed row counts the author's comment and this one,
		// 2.
		assertEquals("我的评论", comments(comments).get(0));
		assertEquals(2, rows(list(zone)).get(0).commentCount);

		// After the new comment the rows are the post at 0, my comment at 1 and the author's at 2,
		// so this click replies to the author.
		comments.performItemClick(null, 2, 2); // someone else's comment: a reply to it
		send(detail, "我的回复");
		Screens.await(() -> comments(comments).size() == 3);
		// The comments helper joins a reply's text and the replied text with an arrow.
		assertEquals("我的回复←楼主评论", comments(comments).get(0));
		assertEquals(3, rows(list(zone)).get(0).commentCount);

		// Now the rows are the post, my reply at 1 and my first comment at 2; clicking my own
		// comment asks for a delete confirmation.
		comments.performItemClick(null, 2, 2); // my own comment: delete it
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await(() -> comments(comments).size() == 2);
		// The reply and the author's comment remain; the feed row and the server's comment list
		// both count 2.
		assertEquals(Arrays.asList("我的回复←楼主评论", "楼主评论"), comments(comments));
		assertEquals(2, rows(list(zone)).get(0).commentCount);
		assertEquals(2, SignedUp.get("commentList.php?limit=50&mid=" + mid).getJSONArray("data").length());
	}

	@Test
	public void reportAComment() throws Exception {
		signUp(48);
		int mid = post(tag());
		SignedUp.post("addComment.php", "mid", "" + mid, "content", "不当评论", "cid", "");
		signUp(40);
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		ZoneCommentActiviry detail = openDetail(zone, mid);
		// Wait for the comment row to be drawn before looking for its report button.
		Screens.await(() -> Screens.find(detail.getWindow().getDecorView(), "不当评论") != null);
		// The report button starts SetUserInfoDialog for a result; the test runs that dialog
		// itself, types a reason, confirms, and hands the dialog's result back to the detail,
		// which then shows the success toast.
		Screens.click(detail, "举报");
		ShadowActivity.IntentForResult report = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("report", report.intent.getStringExtra("type"));
		SetUserInfoDialog dialog = start(report.intent, SetUserInfoDialog.class);
		((EditText) dialog.findViewById(R.id.et_report)).setText("广告");
		Screens.click(dialog, "确定");
		shadowOf(detail).receiveResult(report.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Screens.await(() -> "举报成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsComeFiftyAPageWithMore() throws Exception {
		signUp(40);
		int mid = post(tag());
		// 101 comments make pages of 50, 50 and 1, oldest last.
		for (int i = 0; i < 101; i++) SignedUp.post("addComment.php", "mid", "" + mid, "content", "评论" + i, "cid", "");
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		ZoneCommentActiviry detail = openDetail(zone, mid);
		ListView comments = detail.findViewById(R.id.lv_comment_list);
		Screens.await(() -> comments(comments).size() == 50);
		// Position 0 is the post and 1 to 50 the comments, so the single footer ("more") sits at
		// 51; after the second page it sits at 101.
		assertEquals(1, comments.getFooterViewsCount());
		comments.performItemClick(null, 51, 51); // "more"
		Screens.await(() -> comments(comments).size() == 100);
		assertEquals(1, comments.getFooterViewsCount());
		comments.performItemClick(null, 101, 101);
		Screens.await(() -> comments(comments).size() == 101);
		// The last page brings the single oldest comment to index 100 and the footer goes away
		// because nothing remains.
		assertEquals("评论0", comments(comments).get(100));
		assertEquals(0, comments.getFooterViewsCount());
	}

	@Test
	public void countsGoToTheListThatOpenedTheDetail() throws Exception {
		signUp(40);
		int mid = post(tag());
		ActivityController<ZoneActivity> feed = Robolectric.buildActivity(ZoneActivity.class).setup();
		Screens.await(() -> !rows(list(feed.get())).isEmpty() && rows(list(feed.get())).get(0).id == mid);
		// The feed goes to the background while another list screen is created and destroyed, and
		// then comes back; the like from the detail must still land in the feed's own row.
		feed.pause().stop();
		Robolectric.buildActivity(MyZoneActivity.class).setup().pause().stop().destroy();
		feed.restart().resume();
		ZoneCommentActiviry detail = openDetail(feed.get(), mid);
		Screens.click(detail, "赞");
		Screens.await(() -> rows(list(feed.get())).get(0).niceCount == 1);
	}

	@Test
	public void aPersonsAlbum() throws Exception {
		User other = signUp(48);
		String tag = tag();
		// 52 posts by the other account: the album's first page shows 50 and a scroll loads the
		// last 2.
		for (int i = 0; i < 52; i++) post(tag + i);
		signUp(40);
		// The uid extra makes the album show that account's posts instead of the signed-in user's.
		MyZoneActivity album = start(new Intent().putExtra("uid", other.getUid()), MyZoneActivity.class);
		ListView list = album.findViewById(R.id.list);
		Screens.await(() -> rows(list).size() == 50);
		Screens.await(() -> Screens.find(list, other.getNick()) != null);
		assertEquals(tag + 51, rows(list).get(0).content);
		assertTrue(rows(list).get(0).month.endsWith("月")); // a day heads its first post only
		// Child 2 is the second post of the same day, so its month label is blank; child 1 is the
		// first post, and its delete button is hidden because the album is not the viewer's own.
		assertEquals("", ((TextView) list.getChildAt(2).findViewById(R.id.month)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_del).getVisibility());

		int total = list.getAdapter().getCount();
		// Reports the last 5 of all rows as visible, which starts loading the next page; the
		// oldest post then lands last at index 51.
		shadowOf(list).getOnScrollListener().onScroll(list, total - 5, 5, total);
		Screens.await(() -> rows(list).size() == 52);
		assertEquals(tag + 0, rows(list).get(51).content);
	}

	@Test
	public void myAlbum() throws Exception {
		User me = signUp(40);
		String tag = tag();
		post(tag + "留");
		int mid = post(tag + "删");
		MyZoneActivity album = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
		ListView list = album.findViewById(R.id.list);
		// The later post, mid, tops the album; deleting it through the confirmation leaves the
		// kept post on top, and the server's feed filtered by uid agrees.
		Screens.await(() -> !rows(list).isEmpty() && rows(list).get(0).id == mid);
		Screens.click(album, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await(() -> rows(list).get(0).content.equals(tag + "留"));
		assertEquals(tag + "留", feed("&uid=" + me.getUid()).getJSONObject(0).getString("content"));

		changeCover(album, list.findViewById(R.id.front_cover));
		// In the album the publish button starts SelectImageActivity, and the header avatar opens
		// UserInfoActivity for the owner's uid.
		Screens.click(album, "发布");
		assertEquals(SelectImageActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.avatar).performClick();
		Intent info = shadowOf(album).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(me.getUid(), info.getStringExtra("uid"));
	}

	@Test
	public void theFeedChangesMyCoverToo() throws Exception {
		signUp(40);
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
		// The same cover change flow runs from the feed's header cover.
		changeCover(zone, list(zone).findViewById(R.id.front_cover));
	}

	@Test
	public void myLikes() throws Exception {
		User me = signUp(40);
		String tag = tag();
		List<Integer> mids = new ArrayList<Integer>();
		// 51 posts by me, each liked by the fan through the API, so my likes list needs two pages:
		// 50, then 1.
		for (int i = 0; i < 51; i++) mids.add(post(tag + i));
		User fan = signUp(48);
		for (int mid : mids) SignedUp.get("addNice.php?mid=" + mid);
		// Back to my account so NiceActivity lists likes others gave my posts.
		signIn(me);
		NiceActivity likes = Robolectric.buildActivity(NiceActivity.class).setup().get();
		ListView list = likes.findViewById(R.id.list);
		Screens.await(() -> likeRows(list) == 50);
		int total = list.getAdapter().getCount();
		shadowOf(list).getOnScrollListener().onScroll(list, total - 5, 5, total);
		Screens.await(() -> likeRows(list) == 51);
		assertTrue(Screens.find(list, fan.getNick()) != null);
		// Position 1 is a like row; clicking it opens the liker's profile with the fan's uid.
		list.performItemClick(null, 1, 1);
		Intent info = shadowOf(likes).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(fan.getUid(), info.getStringExtra("uid"));
	}

	/** The row of post mid in the feed, its 评论: the detail screen it opens. */
	private static ZoneCommentActiviry openDetail(ZoneActivity zone, int mid) {
		// Waits until post mid is the top row and its comment button exists, clicks it and checks
		// that the detail gets the row's index, 0, in position; that index lets the detail update
		// the row in the list that opened it.
		ListView list = list(zone);
		Screens.await(() -> !rows(list).isEmpty() && rows(list).get(0).id == mid && list.findViewById(R.id.tv_report_comment) != null);
		list.findViewById(R.id.tv_report_comment).performClick();
		Intent intent = shadowOf(zone).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("position", -1));
		// start hands over a parceled copy of the intent, as the system would.
		return start(intent, ZoneCommentActiviry.class);
	}

	private static void send(ZoneCommentActiviry detail, String text) {
		// The input bar must already be showing, so a row click has to come before each send.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_comment).getVisibility());
		((EditText) detail.findViewById(R.id.et_comment_content)).setText(text);
		Screens.click(detail, "发送");
	}

	/** The comments shown, top first; a reply as "text←replied text". */
	private static List<String> comments(ListView list) {
		// Reads only the child rows currently laid out, not the adapter, skipping the post header
		// and footer, which have no comment text view.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.tv_comment_content) == null) continue;
			String text = ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString();
			if (row.findViewById(R.id.rl_re_comment).getVisibility() == View.VISIBLE)
				text += "←" + ((TextView) row.findViewById(R.id.rtv_comment_content)).getText();
			l.add(text);
		}
		return l;
	}

	private static int likeRows(ListView list) {
		// Adapter count minus header and footer views; for example 52 items with one header and
		// one footer give 50 likes.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The cover: confirm, pick a picture, crop it to 16:9, upload; the new cover is stored as mine. */
	private static void changeCover(Activity screen, View cover) throws Exception {
		// Clicks the cover, answers the confirm screen (okText "马上更换") with OK, returns a 128x72
		// file from the picker, checks the crop asks 16 wide, writes a 64x36 JPEG at the crop's
		// output path in place of a cropper and returns OK, after which the app uploads it.
		String before = MainApplication.getInstance().getMyInfo().getFrontCover();
		cover.performClick();
		ShadowActivity.IntentForResult confirm = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("马上更换", confirm.intent.getStringExtra("okText"));
		shadowOf(screen).receiveResult(confirm.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(ZoneTest.picture(128, 72)))));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(16, crop.intent.getIntExtra("aspectX", 0));
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ZoneTest.writePicture(new File(output.getPath()), 64, 36);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// String.valueOf turns a missing earlier cover into "null", so the wait still works when
		// the account had none; it ends once the stored cover changes.
		Screens.await(() -> !String.valueOf(before).equals(MainApplication.getInstance().getMyInfo().getFrontCover()));
		String uid = MainApplication.getInstance().getMyInfo().getUid();
		// The stored cover must match what the server now reports for this uid.
		assertEquals(SignedUp.get("userDetailInfo.php?uid=" + uid).getJSONObject("data").getString("frontCover"),
				MainApplication.getInstance().getMyInfo().getFrontCover());
	}
}
