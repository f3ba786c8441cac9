// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username) {
		this.username = username;
	}

	void addMessage(EMMessage msg) {
		messages.add(msg);
	}

	public String getUserName() {
		return username;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage msg : messages) {
			if (msg.getMsgId().equals(msgId))
				return msg;
		}
		return null;
	}

	public int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage msg : messages) {
			if (msg.unread)
				count++;
		}
		return count;
	}

	public void resetUnreadMsgCount() {
		for (EMMessage msg : messages) {
			msg.unread = false;
		}
	}
}
