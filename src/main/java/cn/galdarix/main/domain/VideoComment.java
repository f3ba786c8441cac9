/*
 * Serializable holder for one comment's string fields (id, content, creation time, cid, commenter
 * uid, avatar and nickname) plus a linked Comment object. Each field has its own getter and
 * setter, and nothing is derived or checked, so any field may be null until it is set.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class VideoComment implements Serializable {

	public Comment getComment() {
		return comment;
	}
	public void setComment(Comment comment) {
		this.comment = comment;
	}
	private String videoCommentId;
	private String videoCommentContent;
	private String videoCommentCtime;
	private String videoCommentCid;
	private String videoCommentUid;
	private String videoCommentavatar;
	
	private String videoCommentnickname;
	/**
	 * Set only through setComment; nothing here ties it to the string fields.
	 */
	private Comment comment;

	/**
	 * The id accessors are spelled getvideoCommentId and setvideoCommentId, with a lower-case v,
	 * unlike the other accessors.
	 */
	public String getvideoCommentId() {
		return videoCommentId;
	}

	public void setvideoCommentId(String videoCommentId) {
		this.videoCommentId = videoCommentId;
	}

	public String getVideoCommentContent() {
		return videoCommentContent;
	}

	public void setVideoCommentContent(String videoCommentContent) {
		this.videoCommentContent = videoCommentContent;
	}

	public String getVideoCommentCtime() {
		return videoCommentCtime;
	}

	public void setVideoCommentCtime(String videoCommentCtime) {
		this.videoCommentCtime = videoCommentCtime;
	}

	public String getVideoCommentCid() {
		return videoCommentCid;
	}

	public void setVideoCommentCid(String videoCommentCid) {
		this.videoCommentCid = videoCommentCid;
	}

	public String getVideoCommentUid() {
		return videoCommentUid;
	}

	public void setVideoCommentUid(String videoCommentUid) {
		this.videoCommentUid = videoCommentUid;
	}

	public String getVideoCommentnickname() {
		return videoCommentnickname;
	}

	public void setVideoCommentnickname(String videoCommentnickname) {
		this.videoCommentnickname = videoCommentnickname;
	}

	public String getVideoCommentavatar() {
		return videoCommentavatar;
	}

	public void setVideoCommentavatar(String videoCommentavatar) {
		this.videoCommentavatar = videoCommentavatar;
	}


}
