/*
 * Every network helper goes through execute on one static DefaultHttpClient, so requests from any
 * thread share its pooled connections and its state. Each returns the response body as text, or
 * null on failure. Downloads land under .XLDIR on external storage: downloadVideo writes into
 * downloading and then renames into downloaded, which is the folder videoIsReady searches, by the
 * URL's last segment. The remaining methods are stateless checks and formatters.
 */
package cn.galdarix.main.utils;

// Shared helpers: one HTTP client (one cookie store = the login session), files, formats.

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

public class CommonUtils {

	/**
	 * Created once when the class loads. The pooling connection manager is what lets several
	 * threads use this client at the same time.
	 */
	private static final DefaultHttpClient client = createClient();

	private static DefaultHttpClient createClient() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		// At most 20 open connections overall and 10 to any one host; a further request waits
		// until a connection is free.
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		DefaultHttpClient c = new DefaultHttpClient(manager);
		// 15 s to connect and 60 s of socket silence before a timeout exception, which execute
		// turns into null.
		HttpConnectionParams.setConnectionTimeout(c.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(c.getParams(), 60000);
		return c;
	}

	private static String execute(HttpUriRequest request) {
		try {
			HttpResponse response = client.execute(request);
			// The body is read fully before the status is checked, which returns the connection to
			// the pool in both cases. Any status other than 200 gives null, even another 2xx.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			// Aborting frees the connection so a failed request does not keep one of the pooled
			// slots.
			request.abort();
			return null;
		}
	}

	public static String httpGetData(String url) {
		try {
			return execute(new HttpGet(url));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String httpPostData(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			// The pairs are form-encoded as UTF-8. A failure while building the entity returns
			// null, just like a failed request.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return execute(post);
		} catch (Exception e) {
			return null;
		}
	}

	private static String upload(String url, String path, String key, String mime,
			ProgressMultipartEntity.ProgressListener listener) {
		try {
			HttpPost post = new HttpPost(url);
			ProgressMultipartEntity entity = new ProgressMultipartEntity(listener);
			// One file part under the field name key. The MIME type comes from the caller, not the
			// file, and a missing file fails while sending, which gives null.
			entity.addPart(key, new FileBody(new File(path), ContentType.create(mime)));
			post.setEntity(entity);
			return execute(post);
		} catch (Exception e) {
			return null;
		}
	}

	public static String uploadImage(String url, String path, String key,
			ProgressMultipartEntity.ProgressListener listener) {
		return upload(url, path, key, "image/jpeg", listener);
	}

	public static String uploadVideo(String url, String path, String key,
			ProgressMultipartEntity.ProgressListener listener) {
		return upload(url, path, key, "video/mp4", listener);
	}

	/** Blocking. Downloads each url into .XLDIR/downloaded/<last path segment>; arg1 = percent, 100 once at the end. */
	public static void downloadVideo(List<String> urls, Handler handler) {
		// Both folders are created before the loop. Partial files live only in downloading, so
		// videoIsReady, which looks only in downloaded, does not find them.
		String downloading = isFolderExist(".XLDIR/downloading");
		String downloaded = isFolderExist(".XLDIR/downloaded");
		// sent is the last percent posted. It starts at -1 so that the first value, even 0, is
		// always sent.
		int count = urls.size(), sent = -1;
		for (int i = 0; i < count; i++) {
			String url = urls.get(i);
			// The local name is the text after the last '/', so URLs that end the same way map to
			// the same file.
			String name = url.substring(url.lastIndexOf("/") + 1);
			File tmp = new File(downloading, name);
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() != 200) {
					EntityUtils.consume(entity);
					// A non-200 answer stops the whole batch: later URLs are not fetched and no
					// 100 is posted.
					return;
				}
				long total = entity.getContentLength(), done = 0;
				InputStream in = entity.getContent();
				FileOutputStream out = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// Each file gets an equal share of the total. With 4 files, halfway through
					// the third (i = 2) gives (200 + 50) / 4 = 62. If the length is unknown, the
					// value stays at i*100/count, the start of the current file.
					int percent = total > 0 ? (int) ((i * 100 + done * 100 / total) / count) : i * 100 / count;
					// Values from this loop stay below 100, so 100 is reserved for the single
					// message sent after every file has been moved.
					if (percent != sent && percent < 100) {
						sent = percent;
						// what and arg2 are 0 in every message. The handler's own thread receives
						// them while this loop keeps blocking the caller.
						handler.sendMessage(Message.obtain(handler, 0, percent, 0));
					}
				}
				out.close();
				in.close();
				// The rename moves the finished file into downloaded. If it fails, the method
				// returns without posting 100.
				if (!tmp.renameTo(new File(downloaded, name))) {
					return;
				}
			} catch (Exception e) {
				get.abort();
				// On any exception the partial file is deleted and the batch stops, again without
				// posting 100.
				tmp.delete();
				return;
			}
		}
		handler.sendMessage(Message.obtain(handler, 0, 100, 0));
	}

	/** Local path of an already downloaded copy of url, or null. */
	public static String videoIsReady(String url, Context context) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Uses the same naming as downloadVideo: only the text after the last '/' is matched. The
		// folder is created as a side effect of the lookup.
		File file = new File(isFolderExist(".XLDIR/downloaded"), url.substring(url.lastIndexOf("/") + 1));
		return file.isFile() ? file.getAbsolutePath() : null;
	}

	public static String MD5(String text) {
		try {
			// Hashes the UTF-8 bytes. ACache uses the result to turn any key into a fixed-length
			// file name.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps negative bytes to 0–255, so each byte becomes exactly two
				// lowercase hex digits, 32 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Java platforms must provide both MD5 and UTF-8, so this branch is not expected to
			// run; it rethrows as unchecked if it does.
			throw new RuntimeException(e);
		}
	}

	public static boolean isMobile(String mobile) {
		// matches must cover the whole string: "1", a digit from 3 to 9, then nine more digits, 11
		// in all. Input with spaces, dashes or a +86 prefix fails.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// info is null when no network is active, and that counts as not connected.
		return info != null && info.isConnected();
	}

	public static String getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the front task. On recent Android versions this returns only the app's own
		// tasks, and an empty answer gives "" rather than null.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getClassName();
	}

	/** Great-circle distance: "500米" under 1 km, else "1.2公里". */
	public static String getDistanceStr(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine on a sphere of radius 6,371,000 m. Points 0.01° of latitude apart are about
		// 1112 m, shown as "1.1公里". Points 0.005° apart are about 556 m, truncated to "555米".
		double meters = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (meters < 1000) {
			return (int) meters + "米";
		}
		// String.format uses the default locale, so the decimal separator follows the device's
		// settings.
		return String.format("%.1f公里", meters / 1000);
	}

	/**
	 * Thirteen entries: the first is repeated at the end so that STARS[month] still works for late
	 * December.
	 */
	private static final String[] STARS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
			"狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
	// first day of the sign that starts in each month
	private static final int[] STAR_START = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	public static String getStarStr(int month, int day) {
		if (month < 1 || month > 12) {
			return "";
		}
		// Month 3, day 20 is before STAR_START[2] = 21, so it gives STARS[2]; day 21 gives
		// STARS[3]. The day is not range-checked, and a month outside 1–12 returns "".
		return day < STAR_START[month - 1] ? STARS[month - 1] : STARS[month];
	}

	/** Creates (if needed) and returns the absolute path of relDir under external storage. */
	public static String isFolderExist(String relDir) {
		File dir = new File(Environment.getExternalStorageDirectory(), relDir);
		// The result of mkdirs is ignored, so the path is returned even when the folder could not
		// be created, for example without storage permission.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5 + 0.5 =
		// 5.0, which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
