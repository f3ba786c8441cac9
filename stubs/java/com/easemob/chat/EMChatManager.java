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
 * logged in on the app's device (getInstance()) and the app has called EMChat.setAppInited(); then they run
 * on the caller's thread. "new EMChatManager()" is another device: it logs in and sends on its own, and
 * logging in an account there disconnects the device that held it with -1014.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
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
		final List<Runnable> inbox = new ArrayList<Runnable>();
		EMChatManager device;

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

	static synchronized Account account(String name) {
		Account account = accounts.get(name);
		if (account == null) {
			account = new Account(name);
			accounts.put(name, account);
		}
		return account;
	}

	/** Queues an event for account "to", sent by this device's account; dropped if "to" blacklisted the sender. */
	void deliver(String to, Runnable event) {
		Account target = account(to);
		if (target.blacklist.contains(current.name))
			return;
		synchronized (instance) {
			target.inbox.add(event);
		}
		instance.flush();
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
		if (account.device != null && account.device != this)
			account.device.disconnect(-1014);
		if (current.device == this)
			current.device = null;
		current = account;
		account.device = this;
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners))
			listener.onConnected();
		flush();
		callback.onSuccess();
	}

	private void disconnect(int error) {
		current = new Account(null);
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners))
			listener.onDisconnected(error);
	}

	public void logout() {
		if (current.device == this)
			current.device = null;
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

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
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

	/** Stores the message in the conversation with the other side (the group for group chats); command messages are not stored. */
	public void saveMessage(EMMessage msg) {
		if (msg.getType() == EMMessage.Type.CMD)
			return;
		boolean toOther = msg.getChatType() == EMMessage.ChatType.GroupChat || msg.direct == EMMessage.Direct.SEND;
		current.conversation(toOther ? msg.getTo() : msg.getFrom()).addMessage(msg);
	}

	/**
	 * Sends a message to msg.getTo(), or to every other member of that group for group chats; each receiver gets it
	 * through the new (or cmd) message broadcast.
	 */
	public void sendMessage(EMMessage msg) throws EaseMobException {
		if (current.name == null)
			throw new EaseMobException(-1021, "未登录");
		msg.setFrom(current.name);
		saveMessage(msg);
		List<String> receivers = new ArrayList<String>();
		if (msg.getChatType() == EMMessage.ChatType.GroupChat)
			receivers.addAll(EMGroupManager.getInstance().getGroup(msg.getTo()).members);
		else
			receivers.add(msg.getTo());
		receivers.remove(current.name);
		for (String to : receivers) {
			final EMMessage received = msg.receivedCopy();
			deliver(to, new Runnable() {
				public void run() {
					instance.saveMessage(received);
					Intent intent = new Intent(received.getType() == EMMessage.Type.CMD ? instance.getCmdMessageBroadcastAction()
							: instance.getNewMessageBroadcastAction());
					intent.putExtra("msgid", received.getMsgId());
					intent.putExtra("from", received.getFrom());
					intent.putExtra("message", received);
					instance.context.sendOrderedBroadcast(intent, null);
				}
			});
		}
	}

	/** Tells username that this account read its message msgId: the sender gets the ack broadcast. */
	public void ackMessageRead(String username, final String msgId) throws EaseMobException {
		if (current.name == null)
			throw new EaseMobException(-1021, "未登录");
		final String me = current.name;
		deliver(username, new Runnable() {
			public void run() {
				Intent intent = new Intent(instance.getAckMessageBroadcastAction());
				intent.putExtra("msgid", msgId);
				intent.putExtra("from", me);
				instance.context.sendOrderedBroadcast(intent, null);
			}
		});
	}

	public void activityResumed() {
		EMNotifier.getInstance(context).cancel();
	}
}
