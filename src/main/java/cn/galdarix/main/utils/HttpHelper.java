/*
 * Builds GET URLs by appending "key=value" pairs after a host and path, and runs them through
 * HttpGetTask with a caller-supplied listener. The single instance is created lazily under the
 * class lock.
 */
package cn.galdarix.main.utils;


import cn.galdarix.main.Constant;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.task.HttpGetTask;

public class HttpHelper {

	private static HttpHelper httpHelper;

	private HttpHelper() {
	}

	public synchronized static HttpHelper getInstance() {
		if (httpHelper == null) {
			httpHelper = new HttpHelper();
		}
		return httpHelper;
	}

	/**
	 * Packs the varargs into an array, for passing as the key or value array.
	 */
	public static String[] helpStringToArray(String... pramars) {
		return pramars;
	}
	/********
	 * 为了方便使用,这里传给后端请求内容统一规定,写成动态数组
	 * <p/>
	 * Url utils, 该工具类用于生产 Url
	 */
	public static String buildGetUrl(String urlPath, String[] key, String[] value) {
		String host = Constant.URL_HOST;
		return generateUrl(host, urlPath, key, value);
	}

	public static String buildGetUrl(String host, String urlPath, String[] key, String[] value) {

		return generateUrl(host, urlPath, key, value);
	}

	/**
	 * With host "h", path "/p", keys {a,b} and values {1,2}, the result is "h/p?a=1&b=2". It
	 * throws if host is null, or if both arrays are given with different lengths. Doubled "&&" and
	 * "??" are then collapsed to one, and the URL is logged.
	 */
	public static String generateUrl(String host, String urlPath, String[] params, String[] values) {
		if (host == null || params != null && values != null && params.length != values.length) {
			throw new RuntimeException(
					"host equal null, or UrlHelpers params length not equal values length");
		}

		StringBuilder url = new StringBuilder();
		url.append(host);
		url.append(urlPath);
		int paramsNum = params.length;
		for (int i = 0; i < params.length; i++) {
			if (i == 0) {
				url.append("?");
			}
			url.append(params[i]);
			url.append("=");
			url.append(values[i]);
			if (i == paramsNum - 1) {
				break;
			}
			url.append("&");
		}

		String urlStr = url.toString().replaceAll("&&", "&").replaceAll("\\?\\?",
				"\\?");
		
		Logger.e("UrlHelpers", "url=========>>>>" + urlStr);

		return urlStr;
	}

	public  void BuildHttpGet(String host, String urlPath, String[] key, String[] value, HttpResultlistener httpListener) {
		// Uses the application context and delivers results to httpListener.
		HttpGetTask task = new HttpGetTask(MainApplication.getInstance(), httpListener);
		task.execute(generateUrl(host, urlPath, key, value));
	}

	public void BuildHttpPost(){

	}

	
}
