// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's EMGroup also offers public getters such as getOwner and getMembers; here owner and
 * members are package-only fields.
 */
public class EMGroup {
	private final String groupId;
	private final String groupName;
	final String owner;
	final List<String> members = new ArrayList<String>();

	EMGroup(String groupId, String groupName, String owner) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.owner = owner;
		members.add(owner);
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
