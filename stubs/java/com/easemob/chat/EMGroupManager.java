// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** Groups of the current account; the app creates none, so the lists stay empty and no group event fires. */
public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();
	private final List<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void addGroupChangeListener(GroupChangeListener listener) {
		listeners.add(listener);
	}

	public List<EMGroup> getAllGroups() {
		return EMChatManager.getInstance().current.groups;
	}

	public void loadAllGroups() {
	}

	public List<EMGroup> getGroupsFromServer() {
		return EMChatManager.getInstance().current.groups;
	}
}
