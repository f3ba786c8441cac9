/*
 * Serializable bean for one plan entry: id, name, remark, video, times, a month/day pair, an int
 * status and a video count. Everything except status is a String.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class FitPlan implements Serializable {

	private String id;
	private String name;
	private String remark;
	private String video;
	private String ctime;
	/**
	 * month and day are two independent strings, so no check here makes them form a valid date.
	 */
	private String month;
	private String day;
	/**
	 * A primitive int, so a FitPlan whose status was never set reads 0.
	 */
	private int status;
	private String videoCount;
	private String stime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVideoCount(String videoCount) {
		this.videoCount = videoCount;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}
}
