// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contacts of the device's account; events reach the listener the app set on getInstance(). */
public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager(EMChatManager.getInstance());
	private final EMChatManager chat;
	private EMContactListener listener;

	/** The contact manager of another device (see EMChatManager). */
	public EMContactManager(EMChatManager chat) {
		this.chat = chat;
	}

	public static EMContactManager getInstance() {
		return instance;
	}

	public void setContactListener(EMContactListener listener) {
		this.listener = listener;
	}

	public List<String> getContactUserNames() {
		return new ArrayList<String>(chat.current.contacts);
	}

	public void addContact(String username, final String reason) {
		final String me = chat.current.name;
		chat.deliver(username, new Runnable() {
			public void run() {
				instance.listener.onContactInvited(me, reason);
			}
		});
	}

	public void acceptInvitation(final String username) {
		final String me = chat.current.name;
		chat.current.contacts.add(username);
		EMChatManager.account(username).contacts.add(me);
		chat.deliver(username, new Runnable() {
			public void run() {
				instance.listener.onContactAgreed(me);
				instance.listener.onContactAdded(Collections.singletonList(me));
			}
		});
		chat.deliver(me, new Runnable() {
			public void run() {
				instance.listener.onContactAdded(Collections.singletonList(username));
			}
		});
	}

	public void deleteContact(String username) {
		final String me = chat.current.name;
		chat.current.contacts.remove(username);
		EMChatManager.account(username).contacts.remove(me);
		chat.deliver(username, new Runnable() {
			public void run() {
				instance.listener.onContactDeleted(Collections.singletonList(me));
			}
		});
	}

	public List<String> getBlackListUsernames() {
		return new ArrayList<String>(chat.current.blacklist);
	}

	/** Messages and requests from a blacklisted user are no longer delivered; "both" is not modelled. */
	public void addUserToBlackList(String username, boolean both) throws EaseMobException {
		if (!chat.current.blacklist.contains(username))
			chat.current.blacklist.add(username);
	}

	public void deleteUserFromBlackList(String username) throws EaseMobException {
		chat.current.blacklist.remove(username);
	}
}
