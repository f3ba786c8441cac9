// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Groups of the process (the "server"); the device's account sees those it is a member of. Invited members
 * join at once (and are told so); applications wait for the owner. Events reach the app's listeners.
 */
public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager(EMChatManager.getInstance());
	private static final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
	final List<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();
	private final EMChatManager chat;

	/** The group manager of another device (see EMChatManager). */
	public EMGroupManager(EMChatManager chat) {
		this.chat = chat;
	}

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	/** The group with this id, or null. */
	public EMGroup getGroup(String groupId) {
		return groups.get(groupId);
	}

	public List<EMGroup> getAllGroups() {
		List<EMGroup> mine = new ArrayList<EMGroup>();
		for (EMGroup group : groups.values())
			if (group.members.contains(chat.current.name))
				mine.add(group);
		return mine;
	}

	/**
	 * Empty because groups are already held in memory here; the SDK's loadAllGroups reads them
	 * from its local database.
	 */
	public void loadAllGroups() {
	}

	public List<EMGroup> getGroupsFromServer() {
		return getAllGroups();
	}

	/** Creates a group owned by this account; each of members joins and gets an invitation with reason desc. */
	public EMGroup createPublicGroup(String groupName, final String desc, String[] members) {
		final EMGroup group = new EMGroup(UUID.randomUUID().toString(), groupName, chat.current.name);
		groups.put(group.getGroupId(), group);
		final String me = chat.current.name;
		for (String member : members) {
			group.members.add(member);
			chat.deliver(member, new Runnable() {
				public void run() {
					for (GroupChangeListener listener : instance.listeners)
						listener.onInvitationReceived(group.getGroupId(), group.getGroupName(), me, desc);
				}
			});
		}
		return group;
	}

	public void applyJoinToGroup(String groupId, final String reason) {
		final EMGroup group = groups.get(groupId);
		final String me = chat.current.name;
		chat.deliver(group.owner, new Runnable() {
			public void run() {
				for (GroupChangeListener listener : instance.listeners)
					listener.onApplicationReceived(group.getGroupId(), group.getGroupName(), me, reason);
			}
		});
	}

	public void acceptApplication(String username, String groupId) {
		final EMGroup group = groups.get(groupId);
		final String me = chat.current.name;
		group.members.add(username);
		chat.deliver(username, new Runnable() {
			public void run() {
				for (GroupChangeListener listener : instance.listeners)
					listener.onApplicationAccept(group.getGroupId(), group.getGroupName(), me);
			}
		});
	}
}
