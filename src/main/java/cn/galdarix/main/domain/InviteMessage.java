/*
 * Mutable holder for one invitation or group-application message. Unlike the other beans it does
 * not implement Serializable, so it cannot be given to ACache.put as it is.
 */
package cn.galdarix.main.domain;

/**
 * 好友邀请/同意、入群申请消息 (row of table new_friends_msgs)
 */
public class InviteMessage {
	private int id;
	private String from;
	/**
	 * A numeric long, unlike the String ctime fields of the other beans, so messages can be
	 * compared or sorted by it directly.
	 */
	private long time;
	private String reason;
	private String groupId;
	private String groupName;
	private String nick;
	private String avatar;
	/**
	 * This is a reference, so it stays null until setStatus is called, and code that switches on
	 * it must handle that case.
	 */
	private InviteMesageStatus status;

	public enum InviteMesageStatus {
		/** 对方请求加我为好友 */
		BEINVITEED,
		/** 对方同意了我的请求 */
		BEAGREED,
		/** 对方申请加入群 */
		BEAPPLYED,
		/** 我已同意 */
		AGREED
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public InviteMesageStatus getStatus() {
		return status;
	}

	public void setStatus(InviteMesageStatus status) {
		this.status = status;
	}
}
