// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds every account of the process (the "server"). Events for an account wait in its inbox until it is
 * logged in and the app has called EMChat.setAppInited(); then they run on the caller's thread.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final EMChatOptions options = new EMChatOptions();
	Context context;
	boolean appInited;
	Account current = new Account(null);

	static class Account {
		final String name;
		String password;
		String nick;
		final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
		final Set<String> contacts = new HashSet<String>();
		final List<String> blacklist = new ArrayList<String>();
		final List<EMGroup> groups = new ArrayList<EMGroup>();
		final List<Runnable> inbox = new ArrayList<Runnable>();

		Account(String name) {
			this.name = name;
		}

		EMConversation conversation(String username) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
		}
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized Account account(String name) {
		Account account = accounts.get(name);
		if (account == null) {
			account = new Account(name);
			accounts.put(name, account);
		}
		return account;
	}

	/** Queues an event for account "to", sent by the current account; dropped if "to" blacklisted the sender. */
	synchronized void deliver(String to, Runnable event) {
		Account target = account(to);
		if (target.blacklist.contains(current.name))
			return;
		target.inbox.add(event);
		flush();
	}

	synchronized void flush() {
		while (appInited && !current.inbox.isEmpty())
			current.inbox.remove(0).run();
	}

	public void createAccountOnServer(String username, String password) throws EaseMobException {
		Account account = account(username);
		synchronized (this) {
			if (account.password != null)
				throw new EaseMobException(-1015, "用户已存在");
			account.password = password;
		}
	}

	public void login(String username, String password, EMCallBack callback) {
		Account account = account(username);
		if (account.password == null || !account.password.equals(password)) {
			callback.onError(-1005, "用户名或密码错误");
			return;
		}
		current = account;
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners))
			listener.onConnected();
		flush();
		callback.onSuccess();
	}

	public void logout() {
		current = new Account(null);
		appInited = false;
	}

	public void updateCurrentUserNick(String nick) {
		current.nick = nick;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context.getPackageName();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + context.getPackageName();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + context.getPackageName();
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void loadAllConversations() {
	}

	public Map<String, EMConversation> getAllConversations() {
		return current.conversations;
	}

	public EMConversation getConversation(String username) {
		return current.conversation(username);
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : current.conversations.values()) {
			EMMessage msg = conversation.getMessage(msgId);
			if (msg != null)
				return msg;
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : current.conversations.values())
			count += conversation.getUnreadMsgCount();
		return count;
	}

	/** Stores the message in the conversation with the other side (the group for group chats). */
	public void saveMessage(EMMessage msg) {
		boolean toOther = msg.getChatType() == EMMessage.ChatType.GroupChat || msg.direct == EMMessage.Direct.SEND;
		current.conversation(toOther ? msg.getTo() : msg.getFrom()).addMessage(msg);
	}

	/** Sends a one-to-one message to msg.getTo(); the receiver gets it through the new (or cmd) message broadcast. */
	public void sendMessage(EMMessage msg) throws EaseMobException {
		if (current.name == null)
			throw new EaseMobException(-1021, "未登录");
		msg.setFrom(current.name);
		saveMessage(msg);
		final EMMessage received = msg.receivedCopy();
		deliver(msg.getTo(), new Runnable() {
			public void run() {
				saveMessage(received);
				Intent intent = new Intent(received.getType() == EMMessage.Type.CMD ? getCmdMessageBroadcastAction()
						: getNewMessageBroadcastAction());
				intent.putExtra("msgid", received.getMsgId());
				intent.putExtra("from", received.getFrom());
				intent.putExtra("message", received);
				context.sendOrderedBroadcast(intent, null);
			}
		});
	}

	public void activityResumed() {
		EMNotifier.getInstance(context).cancel();
	}
}
