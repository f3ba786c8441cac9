/*
 * Serializable bean for one student: ids, name and avatar, birth and blood type, group id and
 * name, contact numbers, three picture references, and body figures. All of these are strings
 * except gender, which is an int. Nothing is computed or checked here, and each getter returns
 * exactly what its setter stored.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Student implements Serializable {

	private String sid;
	private String uid;
	private String name;
	private String avatar;
	private String birth;
	private String bloodType;
	/**
	 * group and groupName are set independently, so nothing here keeps the name in step with the
	 * group value.
	 */
	private String group;
	private String groupName;
	/**
	 * phone and mobile are separate fields, and neither is format-checked here.
	 * CommonUtils.isMobile is the shown check for an 11-digit mobile number.
	 */
	private String phone;
	private String frontPic;
	private String sizePic;
	private String backPic;
	private String ctime;
	/**
	 * The body figures (fat, cycle, muscle, monthFat, weight, height) are text, so any arithmetic
	 * or comparison needs parsing first, and an empty or null value must be handled by the caller.
	 */
	private String fat;
	private String cycle;
	private String muscle;
	private String monthFat;
	private String weight;
	private String height;
	/**
	 * A primitive int, so an unset gender reads 0 rather than null.
	 */
	private int gender;
	private String mobile;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFrontPic() {
		return frontPic;
	}

	public void setFrontPic(String frontPic) {
		this.frontPic = frontPic;
	}

	public String getSizePic() {
		return sizePic;
	}

	public void setSizePic(String sizePic) {
		this.sizePic = sizePic;
	}

	public String getBackPic() {
		return backPic;
	}

	public void setBackPic(String backPic) {
		this.backPic = backPic;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getFat() {
		return fat;
	}

	public void setFat(String fat) {
		this.fat = fat;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getMuscle() {
		return muscle;
	}

	public void setMuscle(String muscle) {
		this.muscle = muscle;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMonthFat() {
		return monthFat;
	}

	public void setMonthFat(String monthFat) {
		this.monthFat = monthFat;
	}

}
