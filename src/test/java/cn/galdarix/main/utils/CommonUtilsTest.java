/*
 * Tests helper utilities: a session kept between requests to the local stub API server, MD5 hex
 * output, mobile-number checks, distance and star-sign text, and a cache entry whose lifetime is
 * given in seconds.
 */
package cn.galdarix.main.utils;

import static cn.galdarix.main.SignedUp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galdarix.main.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilsTest {

	@Test
	public void sessionCookieIsKeptAcrossRequests() throws Exception {
		ApiServer.start();
		// Builds a random 139 number with eight more digits (10000000 to 99999998) so each run
		// registers a new account.
		String mobile = "139" + (10000000 + (int) (Math.random() * 89999999));
		post(Constant.URL_GET_CODE, "type", "1", "mobile", mobile);
		// Registration needs the captcha sent for this mobile, which the stub server exposes
		// through lastCaptcha.
		String uid = new JSONObject(post(Constant.URL_REGISTER, "mobile", mobile, "password", "secret1",
				"captcha", ApiServer.lastCaptcha(mobile), "lat", "22.5", "lng", "113.9", "province", "广东省",
				"cityCode", "340", "city", "深圳市", "district", "南山区")).getJSONObject("data").getString("uid");
		// the server knows the caller only by the session cookie that register.php set
		assertEquals(0, new JSONObject(post(Constant.URL_UPDATE_INFO, "signature", "每天进步")).getInt("code"));
		JSONObject me = new JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + Constant.URL_GET_USERINFO + "?uid=" + uid));
		assertEquals("每天进步", me.getJSONObject("data").getString("signature"));
	}

	@Test
	public void formatsAndChecks() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtils.MD5("123456"));
		assertTrue(CommonUtils.isMobile("13800138000"));
		assertFalse(CommonUtils.isMobile("12800138000"));
		assertFalse(CommonUtils.isMobile("1380013800"));
		// 0.001 degree of latitude is about 111 metres and is shown in 米; 0.1 degree is about 11.1
		// km and is shown in 公里 with one decimal.
		assertEquals("111米", CommonUtils.getDistanceStr(22.5, 113.9, 22.501, 113.9));
		assertEquals("11.1公里", CommonUtils.getDistanceStr(22.5, 113.9, 22.6, 113.9));
		// January 19 must still give 摩羯座 and January 20 must give 水瓶座.
		assertEquals("摩羯座", CommonUtils.getStarStr(1, 19));
		assertEquals("水瓶座", CommonUtils.getStarStr(1, 20));
	}

	@Test
	public void cachedValueExpires() throws Exception {
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		cache.put("plan", "练腿", 1);
		assertEquals("练腿", cache.getAsObject("plan"));
		// Waits 1.1 s, just past the one-second lifetime passed to put.
		long end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end) Thread.sleep(50);
		assertNull(cache.getAsObject("plan"));
	}
}
