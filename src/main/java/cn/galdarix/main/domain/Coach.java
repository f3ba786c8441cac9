/*
 * Serializable bean for one coach profile: ids, name, card number, club name and address, gender,
 * two sport fields, award and personal text, a numeric status and a mobile number. Every field
 * except status is a String and is stored exactly as given.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Coach implements Serializable {

	private String id;
	private String uid;
	private String ctime;
	private String name;
	private String cardNo;
	private String clubName;
	private String clubAddr;
	/**
	 * gender is a String here, while Student.gender is an int, so the two cannot be compared
	 * without converting one of them.
	 */
	private String gender;
	private String sport1;
	private String sport2;
	private String award;
	private String personal;
	/**
	 * status is a primitive int, so a Coach whose status was never set reads 0 rather than null.
	 */
	private int status;
	private String mobile;

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getClubName() {
		return clubName;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public String getClubAddr() {
		return clubAddr;
	}

	public void setClubAddr(String clubAddr) {
		this.clubAddr = clubAddr;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getSport1() {
		return sport1;
	}

	public void setSport1(String sport1) {
		this.sport1 = sport1;
	}

	public String getSport2() {
		return sport2;
	}

	public void setSport2(String sport2) {
		this.sport2 = sport2;
	}

	public String getAward() {
		return award;
	}

	public void setAward(String award) {
		this.award = award;
	}

	public String getPersonal() {
		return personal;
	}

	public void setPersonal(String personal) {
		this.personal = personal;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMobile() {
		return mobile;
	}
}
