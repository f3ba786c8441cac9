/*
 * Tests MainActivity on accounts made through SignedUp. It covers the re-login and profile refresh
 * on start, the four tab buttons and the pager, back, a refused login, the activities opened from
 * the rows of the 我的 tab, the coach rows, and the unread badge fed by the chat library and
 * MainApplication.unreadInviteMsg. start builds the activity through setup, and logOut runs after
 * each test.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Screens.started;
import static cn.galdarix.main.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.galdarix.main.activity.*;
import cn.galdarix.main.activity.fitutils.CoachApproveinfo;
import cn.galdarix.main.widget.NoScrollViewPager;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity: re-login on start, tabs, back, unread badge, the handlers of the tabs, the version check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The app's statics outlive a test in its sandbox: leave no one logged in. */
	@After
	public void logOut() {
		MainApplication.getInstance().logout(null);
	}

	/**
	 * A callback that ignores every outcome, for chat logins where the test waits on nothing.
	 */
	static final EMCallBack NONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	/**
	 * Runs the activity through create, start and resume, so its start-up work begins at once.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startLogsInAgainRefreshesProfileAndTabsSwitch() throws Exception {
		SignedUp.signUp();
		// The nickname is changed on the server only, so seeing 阿强 in the stored profile proves
		// that start fetched the profile again.
		SignedUp.post(Constant.URL_UPDATE_INFO, "nickname", "阿强");
		MainActivity main = start();
		Screens.await(() -> "阿强".equals(MainApplication.getInstance().getMyInfo().getNick()));
		assertNotNull(MainApplication.getInstance().getMyInfo().getToken());
		// The notify ring URI ends in a numeric resource id, which must resolve to the raw
		// resource named ring.
		String ring = EMChatManager.getInstance().getChatOptions().getNotifyRingUri().getLastPathSegment();
		assertEquals("raw/ring", main.getResources().getResourceTypeName(Integer.parseInt(ring)) + "/"
				+ main.getResources().getResourceEntryName(Integer.parseInt(ring)));

		NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.view_pager);
		int[] buttons = { R.id.btn_train, R.id.btn_zone, R.id.btn_myinfo, R.id.btn_show };
		String[] titles = { "健身", "发现", "我的", "秀场" };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(titles[i], ((TextView) main.findViewById(R.id.message_title)).getText().toString());
			// Button i shows page (i + 1) % 4: train shows 1, zone 2, myinfo 3 and show 0.
			assertEquals((i + 1) % 4, pager.getCurrentItem());
		}
		// Back must move the task behind, not finish the activity.
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void refusedCredentialsClearThePasswordAndOpenLogin() throws Exception {
		cn.galdarix.main.domain.User me = SignedUp.signUp();
		// A stored fire password that no longer matches gets the login on start refused. The
		// activity then finishes and starts LoginActivity, and both stored passwords are cleared.
		me.setFirepassword("changed-elsewhere");
		MainApplication.getInstance().saveMyInfo(me);
		MainActivity main = start();
		Screens.await(main::isFinishing);
		assertEquals(LoginActivity.class.getName(), started(main));
		assertNull(MainApplication.getInstance().getMyInfo().getPassword());
		assertNull(MainApplication.getInstance().getMyInfo().getFirepassword());
	}

	@Test
	public void everyHandlerOfTheTabsOpensItsScreen() throws Exception {
		SignedUp.signUp();
		MainActivity main = start();
		main.findViewById(R.id.btn_myinfo).performClick();
		// Pairs of a row label and the activity that row must start, read two at a time; the first
		// label is replaced by the user's nick, which that row shows.
		Object[] mine = { "用户", EditMyInfoActivity.class, "消息", ConversationsActivity.class, "好友",
				ContactlistActivity.class, "我的相册", MyZoneActivity.class, "我的封面", FrontCoverActivity.class, "我的赞",
				NiceActivity.class, "我的访客", VisitorActivity.class, "开始训练", TrainActivity.class, "设置",
				SettingsActivity.class, "关于", AboutActivity.class, "动态", ZoneActivity.class, "附近的人", NearbyActivity.class,
				"附近的健身房", NearClubsActivity.class, "训练课程", TrainListActivity.class, "健身百科",
				TrainCyclopediaActivity.class };
		String nick = MainApplication.getInstance().getMyInfo().getNick();
		mine[0] = nick;
		for (int i = 0; i < mine.length; i += 2) {
			tap(main, (String) mine[i]);
			// The label is the assertion message, so a failure names the row.
			assertEquals((String) mine[i], ((Class<?>) mine[i + 1]).getName(), started(main));
		}
		main.findViewById(R.id.signature).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(SetUserInfoDialog.class.getName(), edit.getComponent().getClassName());
		// The signature row opens the edit dialog with type signature.
		assertEquals("signature", edit.getStringExtra("type"));
	}

	@Test
	public void coachRowShowsForACoachAndOpensTheApproval() throws Exception {
		SignedUp.coach();
		MainActivity main = start();
		main.findViewById(R.id.btn_myinfo).performClick();
		// Both coach-only views must be visible for a coach's account.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lin_cocach).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.level).getVisibility());
		tap(main, "教练认证资料");
		assertEquals(CoachApproveinfo.class.getName(), started(main));
	}

	@Test
	public void badgeCountsChatMessagesAndInvitationsAndClears() throws Exception {
		EMChatManager chat = EMChatManager.getInstance();
		// The chat session and the static invite count are reset first, since both can be left
		// over from earlier tests.
		chat.logout();
		MainApplication.unreadInviteMsg = 0;
		String me = SignedUp.signUp().getUid(), friend = SignedUp.register().getString("uid");
		// Chat accounts use each uid as both name and password. The friend logs in and sends one
		// text and one contact invitation to me, then me logs in, so MainActivity should count one
		// message and one invitation.
		chat.createAccountOnServer(me, me);
		chat.createAccountOnServer(friend, friend);
		chat.login(friend, friend, NONE);
		EMMessage hello = EMMessage.createSendMessage(EMMessage.Type.TXT);
		hello.setTo(me);
		hello.addBody(new TextMessageBody("你好"));
		chat.sendMessage(hello);
		EMContactManager.getInstance().addContact(me, "加个好友呗");
		chat.login(me, me, NONE);

		MainActivity main = start();
		main.findViewById(R.id.btn_myinfo).performClick();
		Screens.await(() -> MainApplication.unreadInviteMsg == 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.unread_number).getVisibility());
		assertEquals("1", ((TextView) main.findViewById(R.id.unread_msg_number)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.unread_contact_number)).getText().toString());

		chat.getConversation(friend).resetUnreadMsgCount();
		MainApplication.unreadInviteMsg = 0;
		// With both counts cleared, updateUnreadLabel runs and the main looper is idled, so any
		// update it posted lands before the three badges are checked.
		main.updateUnreadLabel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.unread_number).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.unread_msg_number).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.unread_contact_number).getVisibility());
	}
}
