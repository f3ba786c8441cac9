/*
 * Holds a user's account and profile fields, and works out display values from them on each call:
 * an index letter from the nickname, age and star sign from the birth string, BMI from height and
 * weight, and distance to a given point. equals and hashCode rest on uid alone, so uid must be set
 * before an instance is compared or put in a hash-based collection. Friend state is stored as one
 * of the two constants NORMAL or FRIEND.
 */
package cn.galdarix.main.domain;

import android.text.TextUtils;

import cn.galdarix.main.utils.CommonUtils;

import com.easemob.util.HanziToPinyin;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class User implements Serializable {

	public final static int NORMAL = 0;

	private String firepassword;
	public String getFirepassword() {
		return firepassword;
	}


	public void setFirepassword(String firepassword) {
		this.firepassword = firepassword;
	}


	private String praise;
	public String getPraise() {
		return praise;
	}

	public void setPraise(String praise) {
		this.praise = praise;
	}
	private String message;
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	private String puid;
	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public static int getNormal() {
		return NORMAL;
	}

	public final static int FRIEND = 1;
	
	
	private String header;
	private String uid;
	private String mobile;
	private String nick;
	private String password;
	private String token;
	private String signature;
	private String avatar;
	private String frontCover;
	private String photos;
	private String cityCode;
	private String city;
	private String district;
	private String birth; // 生日
	private int gender;
	private int weight;
	private int height;
	private double lat;
	private double lng;
	private int level;
	private int utype;
	private int duration;
	private int friend;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * An empty nick counts as missing here, while toString falls back to uid only when nick is
	 * null.
	 */
	public String getNickOrUid() {
		if (TextUtils.isEmpty(nick)) {
			return uid;
		} else {
			return nick;
		}
	}

	public String getNick() {
		return nick;
	}

	/**
	 * Also sets header, the index letter: it is "#" for an empty nick or one starting with a
	 * digit, such as "9lives". Otherwise the first character's transliteration target is cut to
	 * one letter and upper-cased, and a letter outside a–z after lower-casing also becomes "#".
	 */
	public void setNick(String nickname) {
		nick = nickname;
		if (TextUtils.isEmpty(nick)) {
			setHeader("#");
		} else if (Character.isDigit(nick.charAt(0))) {
			setHeader("#");
		} else {
			String headerName = HanziToPinyin.getInstance().get(nick.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase(Locale.CHINESE);
			char header = headerName.toLowerCase(Locale.CHINESE).charAt(0);
			if (header < 'a' || header > 'z') {
				setHeader("#");
			} else {
				setHeader(headerName);
			}
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFrontCover() {
		return frontCover;
	}

	public void setFrontCover(String frontCover) {
		this.frontCover = frontCover;
	}

	public String getPhotos() {
		return photos;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getUtype() {
		return utype;
	}

	public void setUtype(int utype) {
		this.utype = utype;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isFriend() {
		return friend > 0;
	}

	public int getFriend() {
		return friend;
	}

	/**
	 * Any input other than FRIEND stores NORMAL: setFriend(1) stores 1, while 0, 2 or -1 all store
	 * 0. So isFriend is true only after setFriend(1).
	 */
	public void setFriend(int friend) {
		this.friend = friend == FRIEND ? FRIEND : NORMAL;
	}

	/**
	 * Expects birth as three "-"-separated parts, year first; any other part count, or a year of 0
	 * or less, returns null. Only years are subtracted, so with current year N and birth year N-30
	 * the result is "30岁" whatever the month. A non-numeric year throws NumberFormatException.
	 */
	public String getAge() {
		String age = null;
		if (birth != null) {
			int curYear = Calendar.getInstance().get(Calendar.YEAR);
			String[] births = birth.split("-");
			if (births.length == 3) {
				int year = Integer.parseInt(births[0]);
				if (year > 0) {
					age = curYear - year + "岁";
				}
			}
		}
		return age;
	}

	/**
	 * Parses the second and third parts as ints for CommonUtils.getStarStr. It is null when birth
	 * is null or does not have three parts.
	 */
	public String getStar() {
		String star = null;
		if (birth != null) {
			String[] births = birth.split("-");
			if (births.length == 3) {
				star = CommonUtils.getStarStr(Integer.parseInt(births[1]), Integer.parseInt(births[2]));
			}
		}
		return star;
	}

	/**
	 * Height is divided by 100 before squaring: weight 70 and height 175 give 70 / (1.75 * 1.75) ≈
	 * 22.857. With double division, a height of 0 yields Infinity, or NaN when weight is also 0,
	 * rather than an exception.
	 */
	public double getBmi() {
		double h = (double) height / 100.0;
		return weight / (h * h);
	}

	/**
	 * "#.##" keeps at most two decimals and drops trailing zeros, so 22.857 prints as "22.86" and
	 * 22.5 prints as "22.5".
	 */
	public String getBmiStr() {
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(getBmi());
	}

	/**
	 * Below 18.5 gives 偏轻, 24 up to 28 gives 偏胖, and 28 or more gives 肥胖. Everything else,
	 * including NaN, which fails every comparison, stays 正常.
	 */
	public String getBmiDesc() {
		double bmi = getBmi();
		String bmiDesc = "正常";
		if (bmi < 18.5) {
			bmiDesc = "偏轻";
		} else if (bmi >= 24 && bmi < 28) {
			bmiDesc = "偏胖";
		} else if (bmi >= 28) {
			bmiDesc = "肥胖";
		}
		return bmiDesc;
	}

	/**
	 * The caller's coordinates go first and this user's stored lat and lng second.
	 */
	public String getDistanceStr(double lat1, double lng1) {
		return CommonUtils.getDistanceStr(lat1, lng1, lat, lng);
	}

	@Override
	public int hashCode() {
		return getUid().hashCode() * 17;
	}

	@Override
	public boolean equals(Object o) {
		return o == null ? false : (!(o instanceof User) ? false : (getUid().equals(((User)o).getUid())));
	}

	@Override
	public String toString() {
		if (nick == null) {
			return uid;
		}
		return nick;
	}

}
