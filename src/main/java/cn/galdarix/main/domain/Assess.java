/*
 * Holds one assessment record as eighteen String fields, with no parsing, units or range checks,
 * so callers must convert any value they compute with. It implements Serializable, so an instance
 * can be passed straight to ACache.put or other Java serialization.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Assess implements Serializable {

	private String sid;
	private String weight;
	private String chest;
	private String waist;
	private String hip;
	/**
	 * Each max/min pair (leg, arm and blood pressure) is stored as two separate strings. The
	 * setters accept them in any order, so code that relies on max being at least min has to check
	 * it itself.
	 */
	private String legMax;
	private String legMin;
	private String armMax;
	private String armMin;
	private String fat;
	private String bmr;
	private String heartRate;
	private String bloodPressureMax;
	private String bloodPressureMin;
	private String lungCapacity;
	/**
	 * status is a String here, while Coach and FitPlan keep status as an int.
	 */
	private String status;
	private String ctime;
	private String puid;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getChest() {
		return chest;
	}

	public void setChest(String chest) {
		this.chest = chest;
	}

	public String getWaist() {
		return waist;
	}

	public void setWaist(String waist) {
		this.waist = waist;
	}

	public String getHip() {
		return hip;
	}

	public void setHip(String hip) {
		this.hip = hip;
	}

	public String getLegMax() {
		return legMax;
	}

	public void setLegMax(String legMax) {
		this.legMax = legMax;
	}

	public String getLegMin() {
		return legMin;
	}

	public void setLegMin(String legMin) {
		this.legMin = legMin;
	}

	public String getArmMax() {
		return armMax;
	}

	public void setArmMax(String armMax) {
		this.armMax = armMax;
	}

	public String getArmMin() {
		return armMin;
	}

	public void setArmMin(String armMin) {
		this.armMin = armMin;
	}

	public String getFat() {
		return fat;
	}

	public void setFat(String fat) {
		this.fat = fat;
	}

	public String getBmr() {
		return bmr;
	}

	public void setBmr(String bmr) {
		this.bmr = bmr;
	}

	public String getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(String heartRate) {
		this.heartRate = heartRate;
	}

	public String getBloodPressureMax() {
		return bloodPressureMax;
	}

	public void setBloodPressureMax(String bloodPressureMax) {
		this.bloodPressureMax = bloodPressureMax;
	}

	public String getBloodPressureMin() {
		return bloodPressureMin;
	}

	public void setBloodPressureMin(String bloodPressureMin) {
		this.bloodPressureMin = bloodPressureMin;
	}

	public String getLungCapacity() {
		return lungCapacity;
	}

	public void setLungCapacity(String lungCapacity) {
		this.lungCapacity = lungCapacity;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}
}
