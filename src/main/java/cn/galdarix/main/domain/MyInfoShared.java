/*
 * Keeps the signed-in user's profile in the private preferences file named by PREFERENCE_NAME.
 * setMyInfo writes a whole User in one commit, and getMyInfo rebuilds a User from the stored keys.
 * The single-field getters and setters each read, or write and commit, one key. The preferences
 * object and its editor are static, so every instance works on the ones set up by the most recent
 * constructor call.
 */
package cn.galdarix.main.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MyInfoShared {

	/**
	 * Static and replaced on each constructor call, so all instances share whichever file handle
	 * was opened last.
	 */
	private static SharedPreferences mShared;
	/**
	 * Key names in the preferences file; a getter and its setter must use the same key for a value
	 * to round-trip.
	 */
	private String PRE_UID = "uid";
	private String PRE_PASSWORD = "password";
	private String PRE_TOKEN = "token";
	private String PRE_MOBILE = "mobile";
	private String PRE_NICKNAME = "nickname";
	private String PRE_AVATAR = "avatar";
	private String PRE_BIRTH = "birth";
	private String PRE_GENDER = "gender";
	private String PRE_HEIGHT = "height";
	private String PRE_WEIGHT = "weight";
	private String PRE_SIGNATURE = "signature";
	private String PRE_FRONT_COVER = "front_cover";
	private String PRE_CITY_CODE = "city_code";
	private String PRE_CITY = "city";
	private String PRE_DISTRICT = "district";
	private String PRE_LAT = "lat";
	private String PRE_LNG = "lng";
	private String PRE_LEVEL = "level";
	private String PRE_UTYPE = "utype";
	private String PRE_DURATION = "duration";
	private String PRE_PUID = "puid";
	// 个人描述
	private String PRE_DESCRIPT = "descript";
	private String PRE_AWARD = "award";
	private String PRE_FIREPASSWORD = "firepassword";
	/**
	 * Created once per constructor call; each write ends with commit, which saves synchronously.
	 */
	private static Editor editor;
	public final static String PREFERENCE_NAME = "myInfo";

	/**
	 * The editor is created here but committed only inside the write methods.
	 */
	@SuppressLint("CommitPrefEdits")
	public MyInfoShared(Context cxt) {
		mShared = cxt.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		editor = mShared.edit();
	}

	/**
	 * Writes every key in one commit. Latitude and longitude are stored as text, so 31.25 becomes
	 * "31.25". User fields with no key here, such as the friend flag or photos, are not kept.
	 */
	public void setMyInfo(User user) {
		editor.putString(PRE_UID, user.getUid());
		editor.putString(PRE_PASSWORD, user.getPassword());
		editor.putString(PRE_TOKEN, user.getToken());
		editor.putString(PRE_MOBILE, user.getMobile());
		editor.putString(PRE_NICKNAME, user.getNick());
		editor.putString(PRE_AVATAR, user.getAvatar());
		editor.putString(PRE_FRONT_COVER, user.getFrontCover());
		editor.putString(PRE_SIGNATURE, user.getSignature());
		editor.putString(PRE_CITY_CODE, user.getCityCode());
		editor.putString(PRE_CITY, user.getCity());
		editor.putString(PRE_DISTRICT, user.getDistrict());
		editor.putString(PRE_BIRTH, user.getBirth());
		editor.putInt(PRE_GENDER, user.getGender());
		editor.putInt(PRE_HEIGHT, user.getHeight());
		editor.putInt(PRE_WEIGHT, user.getWeight());
		editor.putInt(PRE_LEVEL, user.getLevel());
		editor.putInt(PRE_UTYPE, user.getUtype());
		editor.putInt(PRE_DURATION, user.getDuration());
		editor.putString(PRE_PUID, user.getPuid());
		editor.putString(PRE_LAT, user.getLat()+"");
		editor.putString(PRE_LNG, user.getLng()+"");
		editor.putString(PRE_FIREPASSWORD, user.getFirepassword());
		editor.putString(PRE_DESCRIPT, user.getMessage());
		editor.putString(PRE_AWARD, user.getPraise());
		editor.commit();
	}

	public User getMyInfo() {
		User user = new User();
		// Missing strings come back as null and missing ints as 0.
		user.setUid(mShared.getString(PRE_UID, null));
		user.setPassword(mShared.getString(PRE_PASSWORD, null));
		user.setToken(mShared.getString(PRE_TOKEN, null));
		user.setMobile(mShared.getString(PRE_MOBILE, null));
		user.setNick(mShared.getString(PRE_NICKNAME, null));
		user.setAvatar(mShared.getString(PRE_AVATAR, null));
		user.setCityCode(mShared.getString(PRE_CITY_CODE, null));
		user.setCity(mShared.getString(PRE_CITY, null));
		user.setDistrict(mShared.getString(PRE_DISTRICT, null));
		user.setFrontCover(mShared.getString(PRE_FRONT_COVER, null));
		user.setBirth(mShared.getString(PRE_BIRTH, null));
		user.setSignature(mShared.getString(PRE_SIGNATURE, null));
		user.setGender(mShared.getInt(PRE_GENDER, 0));
		user.setHeight(mShared.getInt(PRE_HEIGHT, 0));
		user.setWeight(mShared.getInt(PRE_WEIGHT, 0));
		user.setPuid(mShared.getString(PRE_PUID, null));
		user.setLevel(mShared.getInt(PRE_LEVEL, 0));
		user.setUtype(mShared.getInt(PRE_UTYPE, 0));
		user.setDuration(mShared.getInt(PRE_DURATION, 0));
		user.setFirepassword(mShared.getString(PRE_FIREPASSWORD, null));
		user.setMessage(mShared.getString(PRE_DESCRIPT, null));
		user.setPraise(mShared.getString(PRE_AWARD, null));
    	String lat = mShared.getString(PRE_LAT, null);
    	String lng = mShared.getString(PRE_LNG, null);
    	// lat and lng are parsed back from text only when present, so "31.25" becomes 31.25; when
    	// they are absent, the User keeps the value its constructor gave.
    	if(lat!=null){
    		user.setLat(Double.parseDouble(lat));
    	}
    	if(lng!=null){
    		user.setLng(Double.parseDouble(lng));
    	}
		return user;
	}
	/**
	 * Each getter reads one key straight from the file, with null as the default.
	 */
	public String getFirepassword() {
		return mShared.getString(PRE_FIREPASSWORD, null);
	}

	public String getMessage() {
		return mShared.getString(PRE_DESCRIPT, null);
	}

	public String getPraise() {
		return mShared.getString(PRE_AWARD, null);
	}

	public String getPuid() {
		return mShared.getString(PRE_PUID, null);
	}

	public String getUid() {
		return mShared.getString(PRE_UID, null);
	}

	public String getPassword() {
		return mShared.getString(PRE_PASSWORD, null);
	}

	public String getToken() {
		return mShared.getString(PRE_TOKEN, null);
	}

	public String getNickname() {
		return mShared.getString(PRE_NICKNAME, null);
	}

	public String getMobile() {
		return mShared.getString(PRE_MOBILE, null);
	}

	public String getSignature() {
		return mShared.getString(PRE_SIGNATURE, null);
	}

	public String getAvatar() {
		return mShared.getString(PRE_AVATAR, null);
	}

	public String getFrontCover() {
		return mShared.getString(PRE_FRONT_COVER, null);
	}

	/**
	 * Returns 0 when no gender has been saved.
	 */
	public int getGender() {
		return mShared.getInt(PRE_GENDER, 0);
	}
	
	/**
	 * Each setter writes one key and commits it at once, without touching the other keys.
	 */
	public void setFirepassword(String firePassword) {
		editor.putString(PRE_FIREPASSWORD, firePassword).commit();
	}

	public void setMessage(String descript) {
		editor.putString(PRE_DESCRIPT, descript).commit();
	}

	public void setPraise(String award) {
		editor.putString(PRE_AWARD, award).commit();
	}

	public void setPuid(String puid) {
		editor.putString(PRE_PUID, puid).commit();
	}

	public void setUid(String uid) {
		editor.putString(PRE_UID, uid).commit();
	}

	public void setMobile(String mobile) {
		editor.putString(PRE_MOBILE, mobile).commit();
	}

	public void setPassword(String password) {
		editor.putString(PRE_PASSWORD, password).commit();
	}

	public void setToken(String token) {
		editor.putString(PRE_TOKEN, token).commit();
	}

	public void setNickname(String nickname) {
		editor.putString(PRE_NICKNAME, nickname).commit();
	}

	public void setSignature(String sign) {
		editor.putString(PRE_SIGNATURE, sign).commit();
	}

	public void setFrontCover(String uri) {
		editor.putString(PRE_FRONT_COVER, uri).commit();
	}
	
	/**
	 * Removes every key in the file, so later getters return null or 0 until setMyInfo runs again.
	 */
	public void clear() {
		editor.clear().commit();
	}

}
