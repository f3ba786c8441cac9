/*
 * Serializable bean for one comment: author uid, nickname and avatar, the text, ctime, and an
 * optional nested Comment of the same type.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Comment implements Serializable {

	private String id;
	private String uid;
	private String nickname;
	private String avatar;
	private String content;
	private String ctime;
	/**
	 * This field is null unless set. When it is set, serializing the outer Comment also writes the
	 * nested one and any chain below it.
	 */
	private Comment comment;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}
}
