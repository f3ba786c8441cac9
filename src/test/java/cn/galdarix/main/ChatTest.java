/*
 * Robolectric tests that drive the chat, contact, blacklist, group and login-conflict screens
 * against a local API server and the Easemob client classes. One account signs in through
 * LoginActivity, while other accounts act from separate EMChatManager instances built by device().
 * Tests build activities with Robolectric controllers, follow each started Intent with next(), and
 * wait for asynchronous work with Screens.await or settle(). The field main holds the MainActivity
 * controller of the latest login: logIn replaces it, and logOut tears it down before the app is
 * logged out after every test.
 */
package cn.galdarix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.AlertDialog;
import cn.galdarix.main.activity.BlacklistActivity;
import cn.galdarix.main.activity.ChatActivity;
import cn.galdarix.main.activity.ContactlistActivity;
import cn.galdarix.main.activity.ConversationsActivity;
import cn.galdarix.main.activity.GroupsActivity;
import cn.galdarix.main.activity.LoginActivity;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.activity.NewFriendsMsgActivity;
import cn.galdarix.main.activity.SettingsActivity;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.db.InviteMessgeDao;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.InviteMessage;
import cn.galdarix.main.utils.CommonUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6: chat, conversations, contacts, friends, blacklist, groups and the login elsewhere, on the stand-ins.
 * Native graphics like LauncherTest: one sandbox, so one stand-in server on the port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * Callback that ignores every result; device() passes it, so other-device logins report
	 * nothing and tests rely on later awaits instead.
	 */
	private static final EMCallBack NONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};
	/**
	 * Controller of the MainActivity opened by the latest logIn; it stays null in tests that never
	 * log in, which is why logOut checks it.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void startServer() {
		// Runs before every test, so each test's sign-ups and logins have an API endpoint to
		// reach.
		stubserver.ApiServer.start();
	}

	/** Statics outlive the test: leave nobody logged in. */
	@After
	public void logOut() {
		if (main != null)
			main.pause().stop().destroy();
		// logIn also calls this method, so every login in a test begins from a logged-out app.
		MainApplication.getInstance().logout(null);
	}

	@Test
	public void chatWithUser() throws Exception {
		String[] me = signUp();
		// An empty temporary JPEG is uploaded as the avatar through CommonUtils.uploadImage, and
		// its progress callback is ignored.
		File avatar = File.createTempFile("avatar", ".jpg");
		new FileOutputStream(avatar).close();
		CommonUtils.uploadImage(Constant.URL_HOST + Constant.URL_UPLOAD_AVATAR, avatar.getPath(), "avatar", percent -> {});
		String[] other = signUp();
		MainActivity home = logIn(me[1]);
		UserInfoActivity info = build(UserInfoActivity.class, new Intent().putExtra("uid", other[0]));
		// The profile fills in asynchronously, so the test waits until the other user's nickname
		// appears before clicking the message button.
		Screens.await(() -> Screens.find(info.getWindow().getDecorView(), other[2]) != null);
		Screens.click(info, "发消息");
		ChatActivity chat = next(info, ChatActivity.class);
		assertNotNull(Screens.find(chat.getWindow().getDecorView(), other[2]));

		// With the input still empty, sending must not add any message to the conversation keyed
		// by the other uid.
		Screens.click(chat, "发送");
		assertTrue(EMChatManager.getInstance().getConversation(other[0]).getAllMessages().isEmpty());
		((EditText) chat.findViewById(R.id.chat_input)).setText("你好");
		Screens.click(chat, "发送");
		assertNotNull(Screens.find(chat.getWindow().getDecorView(), "你好"));
		assertEquals("你好", text(EMChatManager.getInstance().getConversation(other[0]).getLastMessage()));

		// The reply comes from a second EMChatManager logged in as the other account.
		send(device(other[0]), me[0], "在吗");
		Screens.await(() -> Screens.find(chat.getWindow().getDecorView(), "在吗") != null);
		// The open chat counts the reply as read, so the total unread count stays 0 and the main
		// screen's badge stays INVISIBLE.
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.unread_number).getVisibility());
	}

	@Test
	public void conversationsShowUnreadAndOpeningAChatClearsIt() throws Exception {
		String[] me = signUp(), other = signUp();
		send(device(other[0]), me[0], "晚上跑步吗");
		MainActivity home = logIn(me[1]);
		Screens.await(() -> home.findViewById(R.id.unread_number).getVisibility() == View.VISIBLE);
		// Waits until the sender's nickname is stored in UserDao, because the conversation row
		// checked below is expected to show that nickname.
		Screens.await(() -> other[2].equals(new UserDao(home).getUser(other[0]).getNick()));

		home.goToConversations(null);
		ConversationsActivity conversations = next(home, ConversationsActivity.class);
		ListView list = (ListView) conversations.findViewById(R.id.list);
		List<String> texts = new ArrayList<String>();
		// Screens.texts collects the row's texts in view order: the nickname, then the last
		// message, then the unread count "1".
		Screens.texts(list, texts);
		assertEquals(List.of(other[2], "晚上跑步吗", "1"), texts);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);
		assertEquals(other[0], chat.getToChatUid());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		// Pausing and resuming the main screen makes it check the unread count again; the badge is
		// read only after that.
		main.pause().resume();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.unread_number).getVisibility());
	}

	@Test
	public void contactsListFriendsAndLeadToProfileNewFriendsAndGroups() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		befriend(other[0]);
		home.goToContactlist(null);
		ContactlistActivity contacts = next(home, ContactlistActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.list);
		assertNotNull(Screens.find(list, other[2]));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(other[0], shadowOf(contacts).getNextStartedActivity().getStringExtra("uid"));
		Screens.click(contacts, "申请与通知");
		next(contacts, NewFriendsMsgActivity.class);
		Screens.click(contacts, "群聊");
		next(contacts, GroupsActivity.class);
	}

	@Test
	public void addFriendInvitationAgreedMakesBothFriends() throws Exception {
		String[] me = signUp(), other = signUp();
		logIn(me[1]);
		UserInfoActivity info = build(UserInfoActivity.class, new Intent().putExtra("uid", other[0]));
		// The profile's requests must finish before its menu is opened.
		settle();
		menu(info, R.id.add_contact);
		confirm(info, "我是健身教练");
		Screens.await(() -> "发送请求成功,等待对方验证".equals(ShadowToast.getTextOfLatestToast()));

		// Logging in as the invitee must count exactly one pending invite in
		// MainApplication.unreadInviteMsg and show the badge.
		MainActivity home = logIn(other[1]);
		assertEquals(1, MainApplication.unreadInviteMsg);
		assertEquals(View.VISIBLE, home.findViewById(R.id.unread_number).getVisibility());
		Screens.await(() -> me[2].equals(new UserDao(home).getUser(me[0]).getNick()));
		home.goToContactlist(null);
		ContactlistActivity contacts = next(home, ContactlistActivity.class);
		Screens.click(contacts, "申请与通知");
		NewFriendsMsgActivity invites = next(contacts, NewFriendsMsgActivity.class);
		settle();
		assertNotNull(Screens.find(invites.getWindow().getDecorView(), me[2]));
		assertNotNull(Screens.find(invites.getWindow().getDecorView(), "我是健身教练"));
		Screens.click(invites, "同意");
		// The friend must be known both to MainApplication and to the contact table in UserDao
		// before the test switches accounts.
		Screens.await(() -> MainApplication.getInstance().isFriend(me[0]) && new UserDao(home).getContactList().containsKey(me[0]));

		logIn(me[1]);
		Screens.await(() -> MainApplication.getInstance().isFriend(other[0]) && new UserDao(main.get()).getContactList().containsKey(other[0]));
		// get(0) is used because the invite from the other account is the only stored invite
		// message.
		assertEquals(InviteMessage.InviteMesageStatus.BEAGREED, new InviteMessgeDao(main.get()).getMessagesList().get(0).getStatus());
	}

	@Test
	public void addingYourselfIsRefused() throws Exception {
		String[] me = signUp();
		logIn(me[1]);
		UserInfoActivity info = build(UserInfoActivity.class, new Intent().putExtra("uid", me[0]));
		menu(info, R.id.add_contact);
		// Confirms with an empty reason; the refusal is shown by starting another activity whose
		// "msg" extra carries the text.
		confirm(info, "");
		assertEquals("不能添加自己", shadowOf(info).getNextStartedActivity().getStringExtra("msg"));
	}

	@Test
	public void deleteFriendFromMenu() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		befriend(other[0]);
		UserInfoActivity info = build(UserInfoActivity.class, new Intent().putExtra("uid", other[0]));
		settle();
		menu(info, R.id.del_friend);
		confirm(info, null);
		Screens.await(() -> !MainApplication.getInstance().isFriend(other[0]));
		// getUser still returns an object after the deletion, but its uid is null because the row
		// is gone.
		assertNull(new UserDao(home).getUser(other[0]).getUid());
		// Checks from the other device that it no longer lists this account as a contact, so the
		// deletion reached the server.
		assertFalse(new EMContactManager(device(other[0])).getContactUserNames().contains(me[0]));
	}

	@Test
	public void deletedByAFriendLeavesContactsInvitesAndClosesTheChat() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		befriend(other[0]);
		ChatActivity chat = build(ChatActivity.class, new Intent().putExtra("uid", other[0]));
		new EMContactManager(device(other[0])).deleteContact(me[0]);
		// Deletion by the friend must close the open chat with that friend.
		Screens.await(chat::isFinishing);
		assertFalse(MainApplication.getInstance().isFriend(other[0]));
		assertNull(new UserDao(home).getUser(other[0]).getUid());
		// befriend left an invite message; losing the friend is expected to remove it as well.
		assertTrue(new InviteMessgeDao(home).getMessagesList().isEmpty());
	}

	@Test
	public void blacklistFromMenuListedInSettingsAndRemovedByLongPress() throws Exception {
		String[] me = signUp(), first = signUp(), second = signUp();
		MainActivity home = logIn(me[1]);
		// Both users are blacklisted in the same way, so the list can be checked for two rows and
		// then for one row after a removal.
		for (String uid : new String[] { first[0], second[0] }) {
			UserInfoActivity info = build(UserInfoActivity.class, new Intent().putExtra("uid", uid));
			settle();
			menu(info, R.id.add_blacklist);
			confirm(info, null);
			// Each addition is awaited before the next profile is built, so the two requests never
			// overlap.
			Screens.await(() -> EMContactManager.getInstance().getBlackListUsernames().contains(uid));
		}
		home.goToSettings(null);
		SettingsActivity settings = next(home, SettingsActivity.class);
		Screens.click(settings, "黑名单");
		BlacklistActivity blacklist = next(settings, BlacklistActivity.class);
		ListView list = (ListView) blacklist.findViewById(R.id.list);
		Screens.await(() -> Screens.find(list, first[2]) != null && Screens.find(list, second[2]) != null);
		// A blacklisted user must not count as a friend.
		assertFalse(MainApplication.getInstance().isFriend(first[0]));

		View row = Screens.find(list, first[2]);
		int position = list.getPositionForView(row);
		assertTrue(list.showContextMenuForChild(row));
		// The menu item is built here and overridden to return an AdapterContextMenuInfo for the
		// long-pressed row, which hands onContextItemSelected that row's position.
		blacklist.onContextItemSelected(new RoboMenuItem(R.id.remove) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, 0);
			}
		});
		// Only the second user is left on the server's blacklist, and the adapter shrinks to the
		// one remaining row.
		assertEquals(List.of(second[0]), EMContactManager.getInstance().getBlackListUsernames());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void groupInvitationsAndApplicationsBecomeMessagesAndInvites() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		EMGroupManager otherGroups = new EMGroupManager(device(other[0]));
		EMGroup run = otherGroups.createPublicGroup("跑步群", "一起跑", new String[] { me[0] });
		// No wait comes first: the group invite notice is expected to be in the group conversation
		// as soon as createPublicGroup returns.
		assertEquals(other[0] + "邀请你加入了群聊", text(EMChatManager.getInstance().getConversation(run.getGroupId()).getLastMessage()));
		Screens.await(() -> home.findViewById(R.id.unread_number).getVisibility() == View.VISIBLE);
		GroupsActivity groups = build(GroupsActivity.class, new Intent());
		ListView groupList = (ListView) groups.findViewById(R.id.list);
		groupList.performItemClick(Screens.find(groupList, "跑步群"), 0, 0);
		// The group row opens a chat whose "uid" extra is the group id, not a user id.
		assertEquals(run.getGroupId(), shadowOf(groups).getNextStartedActivity().getStringExtra("uid"));

		EMGroup swim = otherGroups.createPublicGroup("游泳群", "", new String[0]);
		// Applying to the swim group and having the owner accept it must add a notice and bring
		// this account to two groups.
		EMGroupManager.getInstance().applyJoinToGroup(swim.getGroupId(), "");
		otherGroups.acceptApplication(me[0], swim.getGroupId());
		assertEquals(other[0] + "同意了你的群聊申请", text(EMChatManager.getInstance().getConversation(swim.getGroupId()).getLastMessage()));
		assertEquals(2, EMGroupManager.getInstance().getAllGroups().size());
	}

	@Test
	public void groupEventAfterLoggingOutAndInAgainReachesOnlyTheNewMainScreen() throws Exception {
		String[] me = signUp(), other = signUp();
		// The second logIn tears down the first session's MainActivity, so the group event must
		// update the badge on the new screen.
		logIn(me[1]).findViewById(R.id.btn_myinfo).performClick();
		MainActivity home = logIn(me[1]);
		new EMGroupManager(device(other[0])).createPublicGroup("跑步群", "", new String[] { me[0] });
		Screens.await(() -> home.findViewById(R.id.unread_number).getVisibility() == View.VISIBLE);
	}

	@Test
	public void commandMessageIsBroadcastButNotListed() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		// A CMD message is expected to reach the app only as a toast naming its action, and never
		// as a row in the conversation list.
		EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmd.setTo(me[0]);
		cmd.addBody(new CmdMessageBody("refresh"));
		device(other[0]).sendMessage(cmd);
		Screens.await(() -> "收到透传：action：refresh".equals(ShadowToast.getTextOfLatestToast()));
		home.goToConversations(null);
		assertEquals(0, ((ListView) next(home, ConversationsActivity.class).findViewById(R.id.list)).getCount());
	}

	@Test
	public void groupConversationIsNamedAfterTheGroupAndReachesEveryMember() throws Exception {
		String[] me = signUp(), first = signUp(), second = signUp();
		MainActivity home = logIn(me[1]);
		EMGroup run = new EMGroupManager(device(first[0])).createPublicGroup("跑步群", "", new String[] { me[0], second[0] });
		home.goToConversations(null);
		ConversationsActivity conversations = next(home, ConversationsActivity.class);
		ListView list = (ListView) conversations.findViewById(R.id.list);
		list.performItemClick(Screens.find(list, "跑步群"), 0, 0);
		// The chat is kept as a controller so it can be torn down before the other members log in
		// on this app.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(conversations).getNextStartedActivity()).setup();
		assertEquals("跑步群", ((TextView) chat.get().findViewById(R.id.chat_title)).getText().toString());
		((EditText) chat.get().findViewById(R.id.chat_input)).setText("七点集合");
		Screens.click(chat.get(), "发送");
		chat.pause().stop().destroy();
		for (String[] member : new String[][] { first, second }) {
			// Each member logs in on the app in turn and must find the message as the last one of
			// the group conversation.
			logIn(member[1]);
			assertEquals("七点集合", text(EMChatManager.getInstance().getConversation(run.getGroupId()).getLastMessage()));
		}
	}

	@Test
	public void groupApplicationAcceptedFromInvitesMakesTheApplicantAMember() throws Exception {
		String[] me = signUp(), other = signUp();
		MainActivity home = logIn(me[1]);
		EMGroup yoga = EMGroupManager.getInstance().createPublicGroup("瑜伽群", "", new String[0]);
		EMGroupManager otherGroups = new EMGroupManager(device(other[0]));
		otherGroups.applyJoinToGroup(yoga.getGroupId(), "想加入");
		home.goToContactlist(null);
		ContactlistActivity contacts = next(home, ContactlistActivity.class);
		Screens.click(contacts, "申请与通知");
		NewFriendsMsgActivity invites = next(contacts, NewFriendsMsgActivity.class);
		// The invite row joins the group name and the applicant's reason in one line.
		assertNotNull(Screens.find(invites.getWindow().getDecorView(), "申请加入群：瑜伽群，想加入"));
		Screens.click(invites, "同意");
		// After acceptance the applicant's first group must be the yoga group.
		assertEquals(yoga, otherGroups.getAllGroups().get(0));
	}

	@Test
	public void messageReadOnTheOtherAccountShowsReadToTheSender() throws Exception {
		String[] me = signUp(), other = signUp();
		logIn(me[1]);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("uid", other[0])).setup();
		((EditText) chat.get().findViewById(R.id.chat_input)).setText("你好");
		Screens.click(chat.get(), "发送");
		chat.pause().stop().destroy();
		logIn(other[1]);
		chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("uid", me[0])).setup();
		settle();
		chat.pause().stop().destroy();
		logIn(me[1]);
		settle();
		ChatActivity mine = build(ChatActivity.class, new Intent().putExtra("uid", other[0]));
		// A read message shows the "已读" prefix and two spaces before its text.
		assertNotNull(Screens.find(mine.getWindow().getDecorView(), "已读  你好"));

		((EditText) mine.findViewById(R.id.chat_input)).setText("在");
		Screens.click(mine, "发送");
		// The id comes from this account's own last message, the one just sent, which the other
		// device then marks as read.
		device(other[0]).ackMessageRead(me[0], EMChatManager.getInstance().getConversation(other[0]).getLastMessage().getMsgId());
		Screens.await(() -> Screens.find(mine.getWindow().getDecorView(), "已读  在") != null);
	}

	@Test
	public void loginElsewhereShowsTheConflictDialogAndLeadsToLogin() throws Exception {
		String[] me = signUp();
		MainActivity home = logIn(me[1]);
		// Logging the same account in from a second EMChatManager triggers the conflict, which
		// makes the app start MainActivity with the "conflict" extra.
		device(me[0]);
		Intent conflict = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), conflict.getComponent().getClassName());
		assertTrue(conflict.getBooleanExtra("conflict", false));
		main.newIntent(conflict);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下线通知", shadowOf(dialog).getTitle());
		// The app is already logged out before the user answers the dialog.
		assertFalse(MainApplication.getInstance().isLogined());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted to the main looper before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void conflictIntentReachesARunningMainActivity() throws Exception {
		logIn(signUp()[1]);
		main.newIntent(new Intent().putExtra("conflict", true));
		assertEquals("下线通知", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(main.get().isConflict);
	}

	/** A new account on the server and in the chat stand-in, as RegisterActivity makes it: {uid, mobile, nickname}. */
	private static String[] signUp() throws Exception {
		String mobile = SignedUp.newMobile();
		String uid = SignedUp.registerWithChat(mobile, "secret");
		return new String[] { uid, mobile, "用户" + mobile.substring(7) };
	}

	/** Logs the previous account out and this one in on LoginActivity; returns the MainActivity it opens. */
	private MainActivity logIn(String mobile) {
		logOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = (EditText) login.findViewById(R.id.password);
		((EditText) login.findViewById(R.id.username)).setText(mobile);
		password.setText("secret");
		ViewGroup form = (ViewGroup) password.getParent();
		// Clicks the view that follows the password field in its parent; the login button is found
		// by position, not by id.
		form.getChildAt(form.indexOfChild(password) + 1).performClick();
		// Login starts MainActivity asynchronously, so the test waits until an intent has been
		// started and then builds MainActivity from it.
		Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		return main.get();
	}

	/** The account, logged in on another device of the process. */
	private static EMChatManager device(String uid) {
		EMChatManager device = new EMChatManager();
		device.login(uid, uid, NONE);
		return device;
	}

	/**
	 * Sends a text message from the given device to the given uid.
	 */
	private static void send(EMChatManager device, String to, String text) throws Exception {
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setTo(to);
		msg.addBody(new TextMessageBody(text));
		device.sendMessage(msg);
	}

	/**
	 * Casts the body to TextMessageBody, so passing a non-text message throws ClassCastException.
	 */
	private static String text(EMMessage msg) {
		return ((TextMessageBody) msg.getBody()).getMessage();
	}

	/** The other account invites me from its device and I accept; waits until my app has stored the friend. */
	private static void befriend(String other) {
		new EMContactManager(device(other)).addContact(MainApplication.getInstance().getMyInfo().getUid(), "一起练");
		UserDao users = new UserDao(RuntimeEnvironment.getApplication());
		Screens.await(() -> users.getUser(other).getNick() != null);
		EMContactManager.getInstance().acceptInvitation(other);
		Screens.await(() -> MainApplication.getInstance().isFriend(other) && users.getUser(other).getFriend() == 1);
	}

	/** Waits until no request is running and the main looper has nothing left to do. */
	private static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Screens.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible.
	 */
	private static <T extends Activity> T build(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each started activity can be followed only
	 * once; the class check fails the test if another screen was opened.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}

	/** Opens UserInfoActivity's menu ("更多") and clicks one of its items. */
	private static void menu(UserInfoActivity info, int item) {
		Screens.click(info, "更多");
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The item must be visible, so a hidden menu entry fails the test instead of being
		// clicked.
		assertEquals(View.VISIBLE, content.findViewById(item).getVisibility());
		content.findViewById(item).performClick();
	}

	/** Answers the AlertDialog that from opened for a result: types text (if any) and clicks 确定. */
	private static void confirm(Activity from, String text) {
		Intent request = shadowOf(from).getNextStartedActivity();
		AlertDialog alert = build(AlertDialog.class, request);
		if (text != null)
			((EditText) alert.findViewById(R.id.alert_edit)).setText(text);
		Screens.click(alert, "确定");
		shadowOf(from).receiveResult(request, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
	}
}
