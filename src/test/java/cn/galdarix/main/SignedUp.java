package cn.galdarix.main;

import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;

import java.util.Arrays;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** A fresh account registered at the stand-in server, its session in the app's cookie store. */
final class SignedUp {
	static final String PASSWORD = "secret12";

	private SignedUp() {
	}

	static String post(String path, String... keyValues) throws Exception {
		NameValuePair[] pairs = new NameValuePair[keyValues.length / 2];
		for (int i = 0; i < pairs.length; i++) pairs[i] = new BasicNameValuePair(keyValues[2 * i], keyValues[2 * i + 1]);
		return CommonUtils.httpPostData(Constant.URL_HOST + path, Arrays.asList(pairs));
	}

	static JSONObject data(String response) throws Exception {
		return new JSONObject(response).getJSONObject("data");
	}

	/** Registers a new mobile and logs it in (server session only); returns login.php's data. */
	static JSONObject register() throws Exception {
		stubserver.ApiServer.start();
		String mobile = "13" + (100000000 + new Random().nextInt(899999999));
		post(Constant.URL_GET_CODE, "type", "1", "mobile", mobile);
		post(Constant.URL_REGISTER, "mobile", mobile, "password", PASSWORD, "captcha", stubserver.ApiServer.lastCaptcha(mobile));
		return data(post(Constant.URL_LOGIN, "mobile", mobile, "password", PASSWORD)).put("mobile", mobile);
	}

	/** Stores login.php's data as the profile, the way LoginActivity does. */
	static User store(JSONObject info) throws Exception {
		User me = new User();
		me.setMobile(info.getString("mobile"));
		me.setPassword(CommonUtils.MD5(PASSWORD));
		me.setFirepassword(PASSWORD);
		me.setUid(info.getString("uid"));
		me.setAvatar(info.getString("avatar"));
		me.setNick(info.getString("nickname"));
		me.setBirth(info.getString("birth"));
		me.setSignature(info.getString("signature"));
		me.setFrontCover(info.getString("frontCover"));
		me.setGender(info.getInt("gender"));
		me.setHeight(info.getInt("height"));
		me.setWeight(info.getInt("weight"));
		me.setUtype(info.getInt("utype"));
		MainApplication.getInstance().saveMyInfo(me);
		return MainApplication.getInstance().getMyInfo();
	}

	static User signUp() throws Exception {
		return store(register());
	}

	/** A new account whose coach application the server's operator passed (utype 5). */
	static User coach() throws Exception {
		JSONObject info = register();
		post(Constant.URL_ADDCOACH, "name", "王教练", "mobile", info.getString("mobile"), "gender", "1");
		stubserver.ApiServer.reviewCoach(info.getString("uid"), true);
		return store(info.put("utype", 5));
	}
}
