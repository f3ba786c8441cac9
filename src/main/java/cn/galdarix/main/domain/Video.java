/*
 * Serializable bean for one video entry: id, play count, description, image and video paths,
 * title, comment text, uploader nickname, avatar and uid, category, sport and ctime. Every field
 * is a String kept exactly as set.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Video implements Serializable {

	private String videoId;
	/**
	 * Kept as text, so sorting by it as a string puts "9" after "10"; parse it to an int first
	 * when ordering.
	 */
	private String playCount;
	private String videoDescript;
	private String videoImgPath;
	private String videoTitle;
	/**
	 * videoPath and videoImgPath are plain strings; nothing here checks whether they hold URLs or
	 * local paths.
	 */
	private String videoPath;
	/**
	 * A single String, not a list of Comment objects.
	 */
	private String videoComments;
	private String nickname;
	private String avatar;
	private String useruid;
	private String category;
	private String sport;
	private String ctime;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getPlayCount() {
		return playCount;
	}

	public void setPlayCount(String playCount) {
		this.playCount = playCount;
	}

	public String getVideoDescript() {
		return videoDescript;
	}

	public void setVideoDescript(String videoDescript) {
		this.videoDescript = videoDescript;
	}

	public String getVideoImgPath() {
		return videoImgPath;
	}

	public void setVideoImgPath(String videoImgPath) {
		this.videoImgPath = videoImgPath;
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public void setVideoTitle(String videoTitle) {
		this.videoTitle = videoTitle;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoComments() {
		return videoComments;
	}

	public void setVideoComments(String videoComments) {
		this.videoComments = videoComments;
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

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSport() {
		return sport;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
