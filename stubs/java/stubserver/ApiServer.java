// Stand-in for the app's API server (api.app-service.example): HTTPS on port 443 of the address the hosts file gives that name, state in memory, operator content seeded from stubs/data.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
	static final String HOST = "https://api.app-service.example";
	static final String[] USER_STR = { "uid", "avatar", "nickname", "birth", "city", "cityCode", "district", "signature",
			"frontCover", "puid", "award", "descript" };
	static final String[] USER_INT = { "gender", "height", "weight", "level", "utype", "duration" };
	static final String[] EFFECT = { "weight", "chest", "waist", "hip", "legMax", "legMin", "armMax", "armMin", "fat",
			"bmr", "heartRate", "bloodPressureMax", "bloodPressureMin", "lungCapacity" };
	private static ApiServer instance;

	private final File dir = new File(System.getProperty("stubs.dir", "stubs"));
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private final ServerSocket socket = tls().getServerSocketFactory().createServerSocket();
	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}
	});
	private int nextId = 1000;
	private byte[] versionXml;
	// the request being handled (requests are handled one at a time)
	private Map<String, String> par;
	private Map<String, Multipart.Part> parts;
	private String me, newSession;

	static class Fail extends RuntimeException {
		final int status;

		Fail(String msg) {
			this(200, msg);
		}

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	static class Raw {
		final String type;
		final byte[] body;

		Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	public static synchronized ApiServer start() {
		if (instance == null) {
			try {
				instance = new ApiServer();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	public static String lastCaptcha(String mobile) {
		ApiServer s = start();
		synchronized (s) {
			return s.captchas.get(mobile);
		}
	}

	/** Publishes a release: version.xml then offers this version (the APK stays at its url). */
	public static void release(int version, String description) {
		ApiServer s = start();
		synchronized (s) {
			s.versionXml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n\t<version>" + version
					+ "</version>\n\t<url>" + HOST + "/media/app.apk</url>\n\t<description>" + description
					+ "</description>\n</update>\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	public static void reviewCoach(String uid, boolean pass) {
		ApiServer s = start();
		synchronized (s) {
			try {
				s.review(uid, pass);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// what an operator publishes: table "videos", "articles" or "trainings", one item as seeded in stubs/data
	public static String publish(String table, String json) {
		ApiServer s = start();
		synchronized (s) {
			try {
				return s.add(table, new JSONObject(json)).optString("id");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// the key and certificate in stubs/data/tls.p12; the tests' JVM trusts that certificate (javax.net.ssl.trustStore in the pom)
	private SSLContext tls() throws Exception {
		char[] pass = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "data/tls.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private ApiServer() throws Exception {
		seed();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("api.app-service.example"), 443), 50);
		pool.execute(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = socket.accept();
						pool.execute(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		log("listening on " + socket.getLocalSocketAddress());
	}

	static void log(String s) {
		System.out.println("[stub-server] " + s);
	}

	// ---------------------------------------------------------------- HTTP
	// a small HTTP/1.1 loop: the JDK's HttpServer refuses request targets starting with "//", which the app sends

	private void serve(Socket sock) {
		try {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
				Map<String, String> headers = new HashMap<String, String>();
				for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
					int i = h.indexOf(':');
					String k = h.substring(0, i).trim().toLowerCase(), v = h.substring(i + 1).trim();
					headers.put(k, headers.containsKey(k) ? headers.get(k) + ";" + v : v);
				}
				if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				String[] rl = line.split(" ");
				out.write(respond(rl[0], rl[1], headers, readBody(in, headers)));
				out.flush();
				if ("close".equalsIgnoreCase(headers.get("connection"))) break;
			}
		} catch (IOException e) {
			// client went away
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
		return c < 0 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(readN(in, n));
			while (!readLine(in).isEmpty()) ;
		} else if (headers.containsKey("content-length")) {
			b.write(readN(in, Integer.parseInt(headers.get("content-length"))));
		}
		return b.toByteArray();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		for (int off = 0, r; off < n; off += r)
			if ((r = in.read(buf, off, n - off)) < 0) throw new EOFException();
		return buf;
	}

	private synchronized byte[] respond(String method, String target, Map<String, String> headers, byte[] in) {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		newSession = null;
		try {
			Object out = dispatch(method, target, headers, in);
			if (out instanceof Raw) {
				type = ((Raw) out).type;
				body = ((Raw) out).body;
			} else {
				body = envelope(0, "", out == null ? new JSONObject() : out);
			}
		} catch (Fail f) {
			status = f.status;
			body = envelope(1, f.getMessage(), new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
			body = envelope(1, "服务器错误", new JSONObject());
		}
		StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n");
		if (newSession != null) h.append("Set-Cookie: SESSIONID=" + newSession + "; Path=/\r\n");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] head = h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
		o.write(head, 0, head.length);
		o.write(body, 0, body.length);
		return o.toByteArray();
	}

	private static byte[] envelope(int code, String msg, Object data) {
		try {
			return obj("code", code, "errorMsg", msg, "data", data).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private Object dispatch(String method, String target, Map<String, String> headers, byte[] in) throws Exception {
		par = new HashMap<String, String>();
		parts = new HashMap<String, Multipart.Part>();
		log(method + " " + target);
		if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7));
		int qi = target.indexOf('?');
		String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/+", "/");
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		if (qi >= 0) form(target.substring(qi + 1));
		String ct = headers.get("content-type");
		if (ct != null && ct.startsWith("multipart/")) {
			for (Multipart.Part p : Multipart.parse(ct, in)) {
				if (p.filename == null) par.put(p.name, new String(p.data, StandardCharsets.UTF_8));
				else parts.put(p.name, p);
			}
		} else if (in.length > 0) {
			form(new String(in, StandardCharsets.UTF_8));
		}
		me = null;
		String cookies = headers.get("cookie");
		if (cookies != null) for (String kv : cookies.split(";"))
			if (kv.trim().startsWith("SESSIONID=")) me = sessions.get(kv.trim().substring(10));
		if (me == null) me = sessions.get(p("token"));
		if (path.startsWith("/api/video/")) {
			String[] s = path.substring(11).split("/");
			for (int i = 1; i + 1 < s.length; i += 2) par.put(s[i], s[i + 1]);
			path = "/api/video/" + s[0];
		}
		if (path.startsWith("/files/") || path.startsWith("/media/")) return media(path);
		switch (path) {
		case "/registration.html": return new Raw("text/html; charset=utf-8", data("registration.html"));
		case "/version/android.xml": return new Raw("text/xml; charset=utf-8", versionXml != null ? versionXml : data("version.xml"));
		case "/admin/reviewCoach": review(p("uid"), "1".equals(p("pass"))); return null;
		case "/login.php": return login();
		case "/register.php": return register();
		case "/captcha.php": return captcha();
		case "/forgotPassword.php": return forgotPassword();
		case "/modifyPassword.php": return modifyPassword();
		case "/modifyUserInfo.php": return modifyUserInfo();
		case "/uploadAvatar.php": meUser().put("avatar", upload("avatar")); return obj("url", meUser().optString("avatar"));
		case "/uploadFrontCover.php": return uploadFrontCover();
		case "/uploadPhoto.php": return uploadPhoto();
		case "/uploadVideo.php": return uploadVideo();
		case "/uploadScheduleVideo.php": return uploadScheduleVideo();
		case "/uploadSpic.php": return uploadSpic();
		case "/userDetailInfo.php": return userDetailInfo();
		case "/userMultiDetailInfo.php": return users(p("uid"));
		case "/getPhotos.php": return getPhotos();
		case "/visitorList.php": return visitorList();
		case "/picResize.php": return resize(media(new URI(p("url")).getPath()), pi("width", 100), pi("height", 100));
		case "/addFeedback.php": return addFeedback();
		case "/nearby.php": return nearby();
		case "/mblogList.php": return mblogList();
		case "/postMblog.php": return postMblog();
		case "/delMblog.php": return delMblog();
		case "/niceList.php": return par.containsKey("mid") ? niceList() : niceReceived();
		case "/addNice.php": return addNice();
		case "/addComment.php": return addComment("comments", "mid", "mblogs", "动态不存在");
		case "/commentList.php": return commentList("comments", "mid");
		case "/delComment.php": return delComment();
		case "/addReport.php": return addReport();
		case "/videoList.php": return videoList();
		case "/videoSimilarList.php": return videoSimilarList();
		case "/updatePlayCount.php": return updatePlayCount();
		case "/videoCommentList.php": return commentList("vcomments", "vid");
		case "/addVideoComment.php": return addComment("vcomments", "vid", "videos", "视频不存在");
		case "/delVideoComment.php": return delVideoComment();
		case "/articleList.php": return articleList();
		case "/article.php": return article();
		case "/api/video/VideoList": return trainList();
		case "/api/video/Training": return trainDetail();
		case "/api/video/AddTraining": return addTraining();
		case "/api/video/DelTraining": return delTraining();
		case "/api/video/addDuration": return addDuration();
		case "/api/video/myTraining": return myTraining();
		case "/coachInfo.php": return coachInfo();
		case "/addCoach.php": return addCoach();
		case "/addStudent.php": return addStudent();
		case "/sgroupList.php": return sgroupList();
		case "/addStudentToGroup.php": return addStudentToGroup();
		case "/addSgroup.php": return addSgroup();
		case "/editSgroupName.php": return editSgroupName();
		case "/delSgroup.php": return delSgroup();
		case "/studentList.php": return studentList();
		case "/delStudent.php": return delStudent();
		case "/studentInfo.php": return studentInfo();
		case "/studentMyInfo.php": return studentMyInfo();
		case "/modifyStudentInfo.php": return modifyStudentInfo();
		case "/actionList.php": return actionList();
		case "/addAction.php": return addAction();
		case "/delAction.php": return delAction();
		case "/scheduleList.php": return scheduleList();
		case "/addSchedule.php": return addSchedule();
		case "/scheduleInfo.php": return scheduleInfo();
		case "/modifySchedule.php": return modifySchedule();
		case "/delSchedule.php": return delSchedule();
		case "/setScheduleStatus.php": return setScheduleStatus();
		case "/copySchedule.php": return copySchedule();
		case "/addScheduleAction.php": return addScheduleAction();
		case "/editScheduleAction.php": return editScheduleAction();
		case "/delScheduleAction.php": remove("schactions", scheduleAction(p("id"))); return null;
		case "/effectList.php": return effectList();
		case "/addEffect.php": return addEffect();
		case "/targetInfo.php": return targetInfo();
		case "/addTarget.php": return addTarget();
		default: throw new Fail(404, "接口不存在");
		}
	}

	private void form(String s) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			if (i < 0 && (i = kv.indexOf('/')) > 0) par.put(kv.substring(0, i + 1), ""); // "uid/1,2": MainActivity's list call
			par.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---------------------------------------------------------------- helpers

	private String p(String k) {
		String v = par.get(k);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	private int pi(String k, int def) {
		try {
			return Integer.parseInt(p(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private double pd(String k) {
		try {
			return Double.parseDouble(p(k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String need() {
		if (me == null) throw new Fail("请先登录");
		return me;
	}

	private JSONObject meUser() {
		return get("users", need(), "请先登录");
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return o;
	}

	private Map<String, JSONObject> t(String name) {
		Map<String, JSONObject> m = tables.get(name);
		if (m == null) tables.put(name, m = new LinkedHashMap<String, JSONObject>());
		return m;
	}

	private JSONObject get(String table, String id, String msg) {
		JSONObject o = t(table).get(id);
		if (o == null) throw new Fail(msg);
		return o;
	}

	private JSONObject add(String table, JSONObject o) throws JSONException {
		int id = nextId++;
		o.put("id", id);
		t(table).put(String.valueOf(id), o);
		return o;
	}

	private void remove(String table, JSONObject o) {
		t(table).remove(o.optString("id"));
	}

	private List<JSONObject> where(String table, String key, String value) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : t(table).values())
			if (o.optString(key).equals(value)) l.add(o);
		return l;
	}

	private JSONObject own(String table, String id, String msg) {
		JSONObject o = get(table, id, msg);
		if (!need().equals(o.optString("uid"))) throw new Fail("没有权限操作");
		return o;
	}

	// rows come in ascending id order; returns newest first: older than lastid, or newer than it when newer is set
	private static List<JSONObject> page(List<JSONObject> rows, String lastid, int limit, boolean newer) {
		int last;
		try {
			last = Integer.parseInt(lastid);
		} catch (NumberFormatException e) {
			last = 0;
		}
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = rows.size() - 1; i >= 0 && l.size() < limit; i--) {
			int id = rows.get(i).optInt("id");
			if (last <= 0 || (newer ? id > last : id < last)) l.add(rows.get(i));
		}
		return l;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private JSONObject userOf(String uid) throws JSONException {
		JSONObject u = t("users").get(uid);
		return u != null ? u : new JSONObject();
	}

	private JSONObject user(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : USER_STR) o.put(k, u.optString(k));
		for (String k : USER_INT) o.put(k, u.optInt(k));
		o.put("lat", u.optDouble("lat", 0));
		o.put("lng", u.optDouble("lng", 0));
		return o;
	}

	private JSONArray users(String uids) throws JSONException {
		JSONArray a = new JSONArray();
		for (String uid : uids.split(","))
			if (t("users").containsKey(uid.trim())) a.put(user(t("users").get(uid.trim())));
		return a;
	}

	private JSONObject byMobile(String mobile) {
		List<JSONObject> l = where("users", "mobile", mobile);
		return l.isEmpty() ? null : l.get(0);
	}

	private JSONObject newUser(String mobile, String password) throws JSONException {
		JSONObject u = add("users", obj("mobile", mobile, "password", password, "avatar", "", "frontCover", "",
				"nickname", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)), "birth", "0000-00-00",
				"signature", "", "province", "", "city", "", "cityCode", "", "district", "", "puid", "", "award", "",
				"descript", "", "gender", 0, "height", 0, "weight", 0, "level", 0, "utype", 1, "lat", 0.0, "lng", 0.0,
				"photos", new JSONArray()));
		return u.put("uid", u.optString("id"));
	}

	private JSONObject session(JSONObject u) throws JSONException {
		newSession = UUID.randomUUID().toString().replace("-", "");
		sessions.put(newSession, u.optString("uid"));
		me = u.optString("uid");
		return user(u).put("token", newSession);
	}

	private void checkCaptcha(String mobile) {
		if (p("captcha").isEmpty() || !p("captcha").equals(captchas.get(mobile))) throw new Fail("验证码错误");
		captchas.remove(mobile);
	}

	private String upload(String field) {
		Multipart.Part f = parts.get(field);
		if (f == null && !parts.isEmpty()) f = parts.values().iterator().next();
		if (f == null) throw new Fail("请选择要上传的文件");
		String ext = f.filename != null && f.filename.contains(".")
				? f.filename.substring(f.filename.lastIndexOf('.') + 1).toLowerCase() : field.equals("video") ? "mp4" : "jpg";
		String name = (nextId++) + "." + ext;
		files.put(name, f.data);
		return HOST + "/files/" + name;
	}

	private byte[] data(String name) throws IOException {
		return Files.readAllBytes(new File(dir, "data/" + name).toPath());
	}

	private Raw media(String path) throws IOException {
		String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
				: path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		if (path.startsWith("/files/") && files.containsKey(path.substring(7)))
			return new Raw(type, files.get(path.substring(7)));
		if (path.startsWith("/media/img/") && path.endsWith(".png")) return new Raw(type, png(path.hashCode()));
		File f = new File(dir, "data" + path);
		if (path.startsWith("/media/") && f.isFile()) return new Raw(type, Files.readAllBytes(f.toPath()));
		throw new Fail(404, "文件不存在");
	}

	// the image scaled to w x h, as PNG
	private static Raw resize(Raw image, int w, int h) throws IOException {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(ImageIO.read(new ByteArrayInputStream(image.body)), 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "png", b);
		return new Raw("image/png", b.toByteArray());
	}

	// a 96x96 PNG of one colour
	private static byte[] png(int rgb) throws IOException {
		int w = 96, h = 96;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private void seed() throws Exception {
		for (String name : new String[] { "videos", "articles", "trainings" }) {
			JSONArray a = new JSONArray(new String(data(name + ".json"), StandardCharsets.UTF_8));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				JSONArray list = o.optJSONArray("list");
				for (int j = 0; list != null && j < list.length(); j++) list.getJSONObject(j).put("id", nextId++);
				add(name, o);
			}
		}
	}

	// ---------------------------------------------------------------- account

	private Object login() throws JSONException {
		JSONObject u = byMobile(p("mobile"));
		if (u == null || !u.optString("password").equals(p("password"))) throw new Fail("账号或密码不正确");
		return session(u);
	}

	private Object register() throws JSONException {
		String mobile = p("mobile");
		if (p("password").isEmpty()) throw new Fail("请输入密码");
		checkCaptcha(mobile);
		if (byMobile(mobile) != null) throw new Fail("该手机号已注册");
		JSONObject u = newUser(mobile, p("password"));
		u.put("lat", pd("lat")).put("lng", pd("lng")).put("province", p("province")).put("cityCode", p("cityCode"))
				.put("city", p("city")).put("district", p("district"));
		session(u);
		return obj("uid", u.optString("uid"));
	}

	private Object captcha() {
		String mobile = p("mobile");
		if (!mobile.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
		String code = String.format("%06d", random.nextInt(1000000));
		captchas.put(mobile, code);
		log("captcha for " + mobile + ": " + code);
		return null;
	}

	private Object forgotPassword() throws JSONException {
		if (p("password").isEmpty()) throw new Fail("请输入新密码");
		JSONObject u = byMobile(p("mobile"));
		if (u == null) throw new Fail("该手机号未注册");
		checkCaptcha(p("mobile"));
		u.put("password", p("password"));
		return null;
	}

	private Object modifyPassword() throws JSONException {
		JSONObject u = meUser();
		if (!u.optString("password").equals(p("oldpwd"))) throw new Fail("原密码不正确");
		if (p("newpwd").isEmpty()) throw new Fail("请输入新密码");
		u.put("password", p("newpwd"));
		return null;
	}

	private Object modifyUserInfo() throws JSONException {
		JSONObject u = meUser();
		for (String k : new String[] { "signature", "nickname", "birth", "award", "descript", "province", "city", "district" })
			if (par.containsKey(k)) u.put(k, p(k));
		if (par.containsKey("citycode")) u.put("cityCode", p("citycode"));
		for (String k : new String[] { "height", "weight", "gender" })
			if (par.containsKey(k)) u.put(k, pi(k, 0));
		if (par.containsKey("lat")) u.put("lat", pd("lat")).put("lng", pd("lng"));
		return null;
	}

	private Object uploadFrontCover() throws JSONException {
		String url = upload("frontCover");
		meUser().put("frontCover", url);
		return obj("url", url);
	}

	private Object uploadPhoto() throws JSONException {
		JSONObject u = meUser();
		String url = upload("photo");
		if (!p("mid").isEmpty()) {
			JSONObject m = own("mblogs", p("mid"), "动态不存在");
			m.put("pics", m.optString("pics").isEmpty() ? url : m.optString("pics") + "," + url);
		} else {
			u.getJSONArray("photos").put(url);
		}
		return obj("url", url);
	}

	private Object uploadVideo() throws JSONException {
		JSONObject m = own("mblogs", p("mid"), "动态不存在");
		m.put("video", upload("video"));
		return obj("url", m.optString("video"));
	}

	private Object userDetailInfo() throws JSONException {
		String uid = p("uid");
		JSONObject u = user(get("users", uid, "用户不存在"));
		if (me != null && !me.equals(uid)) { // a visit: the visitor's latest one stays in uid's list
			for (JSONObject v : where("visits", "owner", uid)) if (v.optString("uid").equals(me)) remove("visits", v);
			add("visits", obj("owner", uid, "uid", me, "ctime", now()));
		}
		return u;
	}

	private Object visitorList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject v : page(where("visits", "owner", need()), "", pi("limit", 50), false))
			a.put(user(userOf(v.optString("uid"))).put("ctime", v.optString("ctime")));
		return a;
	}

	private Object getPhotos() throws JSONException {
		JSONArray a = new JSONArray();
		int limit = pi("limit", 50);
		List<JSONObject> mblogs = page(where("mblogs", "uid", p("uid")), "", Integer.MAX_VALUE, false);
		for (JSONObject m : mblogs)
			for (String pic : m.optString("pics").split(","))
				if (!pic.isEmpty() && a.length() < limit) a.put(pic);
		JSONArray photos = userOf(p("uid")).optJSONArray("photos");
		if (photos != null) for (int i = photos.length() - 1; i >= 0 && a.length() < limit; i--) a.put(photos.getString(i));
		return a;
	}

	private Object addFeedback() throws JSONException {
		if (p("content").isEmpty()) throw new Fail("请输入反馈内容");
		add("feedback", obj("uid", me != null ? me : p("uid"), "content", p("content"), "ctime", now()));
		return null;
	}

	private Object nearby() throws JSONException {
		double lat = pd("lat"), lng = pd("lng");
		int gender = pi("gender", 0), after = pi("distance", 0), limit = pi("limit", 50);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject u : t("users").values()) {
			double ulat = u.optDouble("lat", 0), ulng = u.optDouble("lng", 0);
			if (u.optString("uid").equals(me) || ulat == 0 && ulng == 0 || gender != 0 && u.optInt("gender") != gender)
				continue;
			double dlat = Math.toRadians(ulat - lat), dlng = Math.toRadians(ulng - lng);
			double h = Math.pow(Math.sin(dlat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(ulat)) * Math.pow(Math.sin(dlng / 2), 2);
			int d = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
			if (after > 0 && d <= after) continue;
			l.add(obj("uid", u.optString("uid"), "avatar", u.optString("avatar"), "nickname", u.optString("nickname"),
					"birth", u.optString("birth"), "signature", u.optString("signature"), "gender", u.optInt("gender"),
					"distance", d));
		}
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("distance") - b.optInt("distance");
			}
		});
		return new JSONArray(l.subList(0, Math.min(limit, l.size())));
	}

	// ---------------------------------------------------------------- zone (mblogs)

	private JSONObject mblog(JSONObject m) throws JSONException {
		JSONObject u = userOf(m.optString("uid"));
		return obj("id", m.optInt("id"), "uid", m.optString("uid"), "ctime", m.optString("ctime"), "content",
				m.optString("content"), "avatar", u.optString("avatar"), "nickname", u.optString("nickname"), "video",
				m.optString("video"), "location", m.optString("location"), "pics", m.optString("pics"), "niceCount",
				where("nices", "mid", m.optString("id")).size(), "commentCount",
				where("comments", "mid", m.optString("id")).size(), "gender", u.optInt("gender"));
	}

	private Object mblogList() throws JSONException {
		List<JSONObject> rows = p("uid").isEmpty() ? new ArrayList<JSONObject>(t("mblogs").values())
				: where("mblogs", "uid", p("uid"));
		JSONArray a = new JSONArray();
		for (JSONObject m : page(rows, p("lastid"), pi("limit", 50), "2".equals(p("type")))) a.put(mblog(m));
		return a;
	}

	private Object postMblog() throws JSONException {
		JSONObject m = add("mblogs", obj("uid", need(), "ctime", now(), "content", p("content"), "video", "", "pics", "",
				"location", p("location"), "cityCode", p("cityCode"), "lat", pd("lat"), "lng", pd("lng")));
		return obj("mid", m.optInt("id"));
	}

	private Object delMblog() {
		JSONObject m = own("mblogs", p("mid"), "动态不存在");
		remove("mblogs", m);
		for (String table : new String[] { "nices", "comments" })
			for (JSONObject o : where(table, "mid", p("mid"))) remove(table, o);
		return null;
	}

	private Object niceList() throws JSONException {
		List<JSONObject> likes = where("nices", "mid", p("mid"));
		int isNice = 0;
		for (JSONObject n : likes)
			if (n.optString("uid").equals(me)) isNice = 1;
		JSONArray a = new JSONArray();
		for (JSONObject n : page(likes, p("lastid"), pi("limit", 8), false)) {
			JSONObject u = userOf(n.optString("uid"));
			a.put(obj("id", n.optInt("id"), "uid", n.optString("uid"), "nickname", u.optString("nickname"), "avatar",
					u.optString("avatar")));
		}
		return obj("isNice", isNice, "list", a);
	}

	// NiceActivity: likes on post cid, or with no cid the likes on all of the caller's posts
	private Object niceReceived() throws JSONException {
		int cid = pi("cid", 0);
		List<JSONObject> likes = new ArrayList<JSONObject>();
		for (JSONObject n : t("nices").values()) {
			JSONObject m = t("mblogs").get(n.optString("mid"));
			if (cid > 0 ? n.optInt("mid") == cid : m != null && m.optString("uid").equals(need())) likes.add(n);
		}
		JSONArray a = new JSONArray();
		for (JSONObject n : page(likes, p("lastId"), pi("limit", 50), false)) {
			JSONObject u = userOf(n.optString("uid"));
			a.put(obj("id", n.optInt("id"), "uid", n.optString("uid"), "name", u.optString("nickname"), "img",
					u.optString("avatar")));
		}
		return a;
	}

	private Object addNice() throws JSONException {
		get("mblogs", p("mid"), "动态不存在");
		for (JSONObject n : where("nices", "mid", p("mid")))
			if (n.optString("uid").equals(need())) throw new Fail("您已经赞过了");
		add("nices", obj("mid", p("mid"), "uid", need(), "ctime", now()));
		return null;
	}

	// shared by zone comments (comments/mid) and video comments (vcomments/vid)
	private Object addComment(String table, String key, String parent, String missing) throws JSONException {
		need();
		get(parent, p(key), missing);
		if (p("content").isEmpty()) throw new Fail("请输入评论内容");
		add(table, obj(key, p(key), "uid", me, "content", p("content"), "cid", pi("cid", 0), "ctime", now()));
		return null;
	}

	private JSONObject comment(String table, JSONObject c, boolean withReply) throws JSONException {
		JSONObject u = userOf(c.optString("uid"));
		JSONObject o = obj("id", c.optString("id"), "uid", c.optString("uid"), "nickname", u.optString("nickname"),
				"avatar", u.optString("avatar"), "content", c.optString("content"), "ctime", c.optString("ctime"));
		if (withReply) {
			JSONObject r = t(table).get(c.optString("cid"));
			o.put("cid", r == null ? 0 : c.optInt("cid"));
			o.put("reply", r == null ? "" : comment(table, r, false));
		}
		return o;
	}

	private Object commentList(String table, String key) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : page(where(table, key, p(key)), p("lastid"), pi("limit", 50), false))
			a.put(comment(table, c, true));
		return a;
	}

	private Object delComment() {
		JSONObject c = get("comments", p("cid"), "评论不存在");
		JSONObject m = t("mblogs").get(c.optString("mid"));
		if (!need().equals(c.optString("uid")) && (m == null || !me.equals(m.optString("uid"))))
			throw new Fail("没有权限操作");
		remove("comments", c);
		return null;
	}

	private Object addReport() throws JSONException {
		if (p("content").isEmpty()) throw new Fail("请输入举报理由");
		add("reports", obj("uid", need(), "type", p("type"), "rid", p("rid"), "content", p("content"), "ctime", now()));
		return null;
	}

	// ---------------------------------------------------------------- videos and articles

	private JSONObject video(JSONObject v) throws JSONException {
		return obj("id", v.optString("id"), "plays", v.optString("plays", "0"), "descript", v.optString("descript"),
				"image", v.optString("image"), "title", v.optString("title"), "url", v.optString("url"), "comments",
				String.valueOf(where("vcomments", "vid", v.optString("id")).size()), "nickname",
				v.optString("nickname"), "avatar", v.optString("avatar"), "uid", v.optString("uid"), "category",
				v.optString("category"), "sport", v.optString("sport"));
	}

	private Object videoList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject v : page(where("videos", "category", p("category")), p("lastid"), pi("limit", 10), false))
			a.put(video(v));
		return a;
	}

	private Object videoSimilarList() throws JSONException {
		List<JSONObject> same = new ArrayList<JSONObject>(), other = new ArrayList<JSONObject>();
		for (JSONObject v : page(where("videos", "category", p("category")), "", Integer.MAX_VALUE, false))
			if (!v.optString("id").equals(p("vid"))) (v.optString("sport").equals(p("sport")) ? same : other).add(v);
		same.addAll(other);
		JSONArray a = new JSONArray();
		for (int i = 0; i < same.size() && i < pi("limit", 10); i++) a.put(video(same.get(i)));
		return a;
	}

	private Object updatePlayCount() throws JSONException {
		JSONObject v = get("videos", p("vid"), "视频不存在");
		v.put("plays", v.optInt("plays") + 1);
		return null;
	}

	private Object delVideoComment() {
		remove("vcomments", own("vcomments", p("cid"), "评论不存在"));
		return null;
	}

	private Object articleList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : page(where("articles", "type", p("type")), p("lastid"), pi("limit", 50), false))
			a.put(obj("id", o.optString("id"), "title", o.optString("title"), "descript", o.optString("descript"),
					"image", o.optString("image")));
		return a;
	}

	private Object article() {
		JSONObject o = get("articles", p("id"), "文章不存在");
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + o.optString("title")
				+ "</title></head><body><h2>" + o.optString("title") + "</h2><img src=\"" + o.optString("image")
				+ "\" width=\"100%\"><p>" + o.optString("body").replace("\n", "</p><p>") + "</p></body></html>";
		return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- training programmes

	private JSONObject myTrain(String vid) {
		if (me == null) return null;
		for (JSONObject r : where("mytrain", "vid", vid))
			if (r.optString("uid").equals(me)) return r;
		return null;
	}

	private Object trainList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject tr : page(new ArrayList<JSONObject>(t("trainings").values()), p("lastId"), pi("limit", 50), false))
			a.put(obj("id", tr.optInt("id"), "listimg", tr.optString("listimg"), "name", tr.optString("name"), "position",
					tr.optString("position"), "instrument", tr.optString("instrument"), "difficult",
					tr.optString("difficult"), "isAdd", myTrain(tr.optString("id")) != null ? 1 : 0, "videoTime",
					tr.optInt("videoTime"), "energy", tr.optInt("energy"), "num",
					where("mytrain", "vid", tr.optString("id")).size()));
		return a;
	}

	private Object trainDetail() throws JSONException {
		JSONObject tr = get("trainings", p("id"), "训练不存在");
		JSONArray list = tr.optJSONArray("list");
		JSONObject head = obj("name", tr.optString("name"), "description", tr.optString("description"), "img",
				tr.optString("img"), "instrument", tr.optString("instrument"), "difficult", tr.optString("difficult"),
				"position", tr.optString("position"), "videoTime", tr.optInt("videoTime"), "energy",
				tr.optInt("energy"), "listNum", list.length());
		return obj("training", head, "list", list);
	}

	private Object addTraining() throws JSONException {
		get("trainings", p("id"), "训练不存在");
		if (myTrain(p("id")) != null) throw new Fail("您已经添加过该训练");
		add("mytrain", obj("uid", need(), "vid", p("id"), "num", 0));
		return null;
	}

	private Object delTraining() {
		need();
		JSONObject r = myTrain(p("id"));
		if (r == null) throw new Fail("您还没有添加该训练");
		remove("mytrain", r);
		return null;
	}

	private Object addDuration() throws JSONException {
		JSONObject tr = get("trainings", p("id"), "训练不存在");
		JSONObject r = myTrain(p("id"));
		if (r == null) r = add("mytrain", obj("uid", need(), "vid", p("id"), "num", 0));
		r.put("num", r.optInt("num") + 1);
		meUser().put("duration", meUser().optInt("duration") + tr.optInt("videoTime"));
		meUser().put("level", meUser().optInt("duration") / 50);
		return null;
	}

	private Object myTraining() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject r : page(where("mytrain", "uid", need()), "", pi("limit", 100), false)) {
			JSONObject tr = t("trainings").get(r.optString("vid"));
			a.put(obj("tid", r.optInt("id"), "id", tr.optInt("id"), "listimg", tr.optString("listimg"), "name",
					tr.optString("name"), "position", tr.optString("position"), "instrument", tr.optString("instrument"),
					"videoTime", tr.optInt("videoTime"), "listNum", tr.optJSONArray("list").length(), "energy",
					tr.optInt("energy"), "num", r.optInt("num")));
		}
		return a;
	}

	// ---------------------------------------------------------------- coach and students

	private Object coachInfo() throws JSONException {
		JSONObject c = t("coaches").get(need());
		if (c == null) throw new Fail("您还没有提交教练认证");
		JSONObject u = meUser();
		JSONObject o = new JSONObject(c.toString());
		return o.put("id", c.optString("id")).put("award", u.optString("award")).put("descript", u.optString("descript"));
	}

	private Object addCoach() throws JSONException {
		JSONObject c = t("coaches").get(need());
		if (c != null && c.optInt("status") == 1) throw new Fail("您的认证正在审核中");
		if (c != null && c.optInt("status") == 2) throw new Fail("您已经是认证教练");
		if (p("name").isEmpty()) throw new Fail("请填写姓名");
		// a mobile other than the account's own is taken with the code sent to it
		if (!p("mobile").isEmpty() && !p("mobile").equals(meUser().optString("mobile"))) checkCaptcha(p("mobile"));
		c = obj("id", nextId++, "uid", me, "status", 1, "ctime", now());
		for (String k : new String[] { "name", "mobile", "gender", "cardNo", "clubName", "clubAddr", "sport1", "sport2",
				"province", "citycode", "city", "district" })
			c.put(k, p(k));
		t("coaches").put(me, c);
		meUser().put("award", p("award")).put("descript", p("descript"));
		return null;
	}

	private void review(String uid, boolean pass) throws JSONException {
		JSONObject c = t("coaches").get(uid);
		if (c == null) throw new Fail("没有该用户的教练认证申请");
		c.put("status", pass ? 2 : -1);
		if (pass) userOf(uid).put("utype", 5);
		log("coach " + uid + (pass ? " passed" : " rejected"));
	}

	private Object addStudent() throws JSONException {
		if (meUser().optInt("utype") != 5) throw new Fail("只有认证教练才能添加学员");
		String mobile = p("mobile"), code = p("captcha");
		checkCaptcha(mobile);
		JSONObject u = byMobile(mobile);
		String auto = "0";
		if (u == null) {
			u = newUser(mobile, code);
			auto = "1";
		}
		String uid = u.optString("uid");
		if (uid.equals(me)) throw new Fail("不能添加自己为学员");
		for (JSONObject s : where("students", "uid", uid))
			if (s.optString("puid").equals(me)) throw new Fail("该学员已经添加过了");
		u.put("utype", 3).put("puid", me);
		JSONObject s = add("students", obj("uid", uid, "puid", me, "name", u.optString("nickname"), "gender",
				u.optInt("gender"), "bloodType", "", "birth", u.optString("birth"), "height",
				u.optInt("height") > 0 ? u.optString("height") : "", "weight",
				u.optInt("weight") > 0 ? u.optString("weight") : "", "mobile", mobile, "frontPic", "", "sizePic", "",
				"backPic", "", "ctime", now(), "group", "0", "province", p("province"), "citycode", p("citycode"),
				"city", p("city"), "district", p("district")));
		return obj("sid", s.optString("id"), "isAutoReg", auto);
	}

	private JSONObject student(JSONObject s) throws JSONException {
		JSONObject g = t("sgroups").get(s.optString("group"));
		JSONObject o = obj("sid", s.optString("id"), "avatar", userOf(s.optString("uid")).optString("avatar"), "gender",
				s.optInt("gender"), "group", g == null ? "0" : g.optString("id"), "groupName",
				g == null ? "" : g.optString("name"));
		for (String k : new String[] { "uid", "name", "bloodType", "birth", "height", "weight", "mobile", "frontPic",
				"sizePic", "backPic", "ctime" })
			o.put(k, s.optString(k));
		return o;
	}

	private Object sgroupList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject g : where("sgroups", "puid", need())) a.put(obj("id", g.optString("id"), "name", g.optString("name")));
		return a;
	}

	private JSONObject group(String gid) {
		JSONObject g = get("sgroups", gid, "分组不存在");
		if (!need().equals(g.optString("puid"))) throw new Fail("没有权限操作");
		return g;
	}

	private JSONObject myStudent(String sid) {
		JSONObject s = get("students", sid, "学员不存在");
		if (!need().equals(s.optString("puid"))) throw new Fail("没有权限操作");
		return s;
	}

	private Object addStudentToGroup() throws JSONException {
		String gid = group(p("gid")).optString("id");
		for (String sid : p("sid").split(","))
			if (!sid.trim().isEmpty()) myStudent(sid.trim()).put("group", gid);
		return null;
	}

	private Object addSgroup() throws JSONException {
		if (p("name").isEmpty()) throw new Fail("请输入分组名称");
		for (JSONObject g : where("sgroups", "puid", need()))
			if (g.optString("name").equals(p("name"))) throw new Fail("该分组已存在");
		return obj("gid", add("sgroups", obj("name", p("name"), "puid", me)).optString("id"));
	}

	private Object editSgroupName() throws JSONException {
		if (p("name").isEmpty()) throw new Fail("请输入分组名称");
		group(p("gid")).put("name", p("name"));
		return null;
	}

	private Object delSgroup() throws JSONException {
		remove("sgroups", group(p("gid")));
		for (JSONObject s : where("students", "group", p("gid"))) s.put("group", "0");
		return null;
	}

	private Object studentList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject s : where("students", "puid", need())) a.put(student(s));
		return a;
	}

	private Object delStudent() throws JSONException {
		JSONObject s = myStudent(p("sid"));
		remove("students", s);
		JSONObject u = userOf(s.optString("uid"));
		if (me.equals(u.optString("puid"))) u.put("utype", 1).put("puid", "");
		return obj("sid", s.optString("id"));
	}

	private Object studentMyInfo() throws JSONException {
		List<JSONObject> l = where("students", "uid", need());
		if (l.isEmpty()) throw new Fail("您还不是学员");
		return student(l.get(l.size() - 1));
	}

	private Object studentInfo() throws JSONException {
		JSONObject s = get("students", p("sid"), "学员不存在"), o = student(s);
		JSONArray keys = s.names();
		for (int i = 0; i < keys.length(); i++)
			if (!o.has(keys.getString(i))) o.put(keys.getString(i), s.get(keys.getString(i)));
		return o;
	}

	private Object modifyStudentInfo() throws JSONException {
		JSONObject s = get("students", p("sid"), "学员不存在");
		for (String k : par.keySet())
			if (!Arrays.asList("sid", "id", "uid", "puid", "group", "ctime").contains(k) && !p(k).isEmpty()) s.put(k, p(k));
		if (!p("gender").isEmpty()) s.put("gender", pi("gender", 0));
		return null;
	}

	private Object uploadSpic() throws JSONException {
		JSONObject s = get("students", p("sid"), "学员不存在");
		String[] keys = { "frontPic", "sizePic", "backPic" };
		int type = pi("type", 0);
		if (type < 1 || type > 3) throw new Fail("照片类型错误");
		s.put(keys[type - 1], upload("spic"));
		return obj("url", s.optString(keys[type - 1]));
	}

	// ---------------------------------------------------------------- actions and schedules

	private Object actionList() throws JSONException {
		String pid = p("pid").isEmpty() ? "0" : p("pid");
		JSONArray a = new JSONArray();
		for (JSONObject o : where("actions", "puid", need()))
			if (o.optString("pid").equals(pid)) a.put(obj("id", o.optString("id"), "name", o.optString("name")));
		return a;
	}

	private Object addAction() throws JSONException {
		if (p("name").isEmpty()) throw new Fail("请输入名称");
		JSONObject o = add("actions", obj("name", p("name"), "pid", p("pid").isEmpty() ? "0" : p("pid"), "puid", need()));
		return obj("id", o.optString("id"));
	}

	private Object delAction() {
		JSONObject o = get("actions", p("aid"), "动作不存在");
		remove("actions", o);
		for (JSONObject c : where("actions", "pid", p("aid"))) remove("actions", c);
		return null;
	}

	private Object scheduleList() throws JSONException {
		List<JSONObject> rows = where("schedules", "sid", p("sid"));
		if (p("sid").isEmpty()) rows.retainAll(where("schedules", "puid", need()));
		JSONArray a = new JSONArray();
		for (JSONObject s : page(rows, p("lastid"), pi("limit", 10), false)) {
			JSONArray v = s.getJSONArray("videos");
			a.put(obj("id", s.optString("id"), "name", s.optString("name"), "remark", s.optString("remark"), "status",
					s.optInt("status"), "video", v.length() > 0 ? v.getJSONObject(0).optString("url") : "", "videoCount",
					String.valueOf(v.length()), "ctime", s.optString("ctime"), "stime", s.optString("stime")));
		}
		return a;
	}

	private JSONObject newSchedule(String name, String stime, String sid) throws JSONException {
		return add("schedules", obj("name", name, "stime", stime, "sid", sid, "puid", need(), "remark", "", "status", 1,
				"ctime", now(), "videos", new JSONArray()));
	}

	private Object addSchedule() throws JSONException {
		if (p("name").isEmpty()) throw new Fail("请输入计划名称");
		if (!p("sid").isEmpty()) myStudent(p("sid"));
		return obj("schid", newSchedule(p("name"), p("stime"), p("sid")).optString("id"));
	}

	private Object scheduleInfo() throws JSONException {
		JSONObject s = get("schedules", p("schid"), "计划不存在");
		JSONArray actions = new JSONArray();
		for (JSONObject r : where("schactions", "schid", p("schid")))
			actions.put(obj("id", r.optString("aid"), "schaid", r.optString("id"), "name",
					t("actions").containsKey(r.optString("aid")) ? t("actions").get(r.optString("aid")).optString("name") : "",
					"repeat", r.optString("repeat"), "duration", r.optString("duration")));
		return obj("id", s.optString("id"), "name", s.optString("name"), "remark", s.optString("remark"), "stime",
				s.optString("stime"), "actionList", actions, "videoList", s.getJSONArray("videos"));
	}

	private Object modifySchedule() throws JSONException {
		JSONObject s = get("schedules", p("schid"), "计划不存在");
		if (!p("name").isEmpty()) s.put("name", p("name"));
		if (!p("stime").isEmpty()) s.put("stime", p("stime"));
		return null;
	}

	private Object delSchedule() {
		remove("schedules", get("schedules", p("schid"), "计划不存在"));
		for (JSONObject r : where("schactions", "schid", p("schid"))) remove("schactions", r);
		return null;
	}

	private Object setScheduleStatus() throws JSONException {
		get("schedules", p("schid"), "计划不存在").put("status", 2).put("remark", p("remark"));
		return null;
	}

	private Object copySchedule() throws JSONException {
		JSONObject s = get("schedules", p("schid"), "计划不存在");
		List<String> sids = new ArrayList<String>();
		for (String sid : p("sid").split(","))
			if (!sid.trim().isEmpty()) sids.add(myStudent(sid.trim()).optString("id"));
		if (sids.isEmpty()) throw new Fail("请选择学员");
		for (String sid : sids) {
			String schid = newSchedule(s.optString("name"), s.optString("stime"), sid).optString("id");
			for (JSONObject r : where("schactions", "schid", p("schid")))
				add("schactions", obj("schid", schid, "aid", r.optString("aid"), "repeat", r.optString("repeat"),
						"duration", r.optString("duration")));
		}
		return null;
	}

	private Object addScheduleAction() throws JSONException {
		get("schedules", p("schid"), "计划不存在");
		get("actions", p("aid"), "动作不存在");
		return obj("id", add("schactions", obj("schid", p("schid"), "aid", p("aid"), "repeat", p("repeat"), "duration",
				p("duration"))).optString("id"));
	}

	// a plan's action row by its row id (scheduleInfo.php's schaid, addScheduleAction.php's id)
	private JSONObject scheduleAction(String id) {
		return get("schactions", id, "动作不存在");
	}

	private Object editScheduleAction() throws JSONException {
		JSONObject r = scheduleAction(p("id"));
		if (!p("aid").isEmpty()) r.put("aid", p("aid"));
		r.put("repeat", p("repeat")).put("duration", p("duration"));
		return null;
	}

	// ---------------------------------------------------------------- measurements and targets

	// type 1: newest first. type 2, history in time order: the last `limit` records (trend charts); asked for one
	// (AssessResult's "previous"), the one before the latest, or the only one
	private Object effectList() throws JSONException {
		List<JSONObject> rows = where("effects", "sid", p("sid"));
		int limit = pi("limit", 10);
		if (!"2".equals(p("type"))) Collections.reverse(rows);
		else rows = rows.subList(Math.max(0, rows.size() - limit - (limit == 1 && rows.size() > 1 ? 1 : 0)), rows.size());
		JSONArray a = new JSONArray();
		for (int i = 0; i < rows.size() && i < limit; i++) {
			JSONObject e = rows.get(i), o = new JSONObject();
			for (String k : EFFECT) o.put(k, e.optString(k));
			for (String k : new String[] { "sid", "status", "ctime", "puid" }) o.put(k, e.optString(k));
			a.put(o);
		}
		return a;
	}

	private Object addEffect() throws JSONException {
		get("students", p("sid"), "学员不存在");
		JSONObject e = obj("sid", p("sid"), "status", "1", "ctime", now(), "puid", need());
		for (String k : EFFECT) e.put(k, p(k));
		add("effects", e);
		return null;
	}

	private Object targetInfo() throws JSONException {
		get("students", p("sid"), "学员不存在");
		JSONObject tg = t("targets").get(p("sid"));
		return tg != null ? tg : obj("weight", "", "fat", "", "cycle", "", "muscle", "", "monthFat", "");
	}

	private Object addTarget() throws JSONException {
		get("students", p("sid"), "学员不存在");
		t("targets").put(p("sid"), obj("weight", p("weight"), "fat", p("fat"), "cycle", p("cycle"), "muscle", p("muscle"),
				"monthFat", p("monthFat")));
		return null;
	}

	private Object uploadScheduleVideo() throws JSONException {
		JSONObject s = get("schedules", p("schid"), "计划不存在");
		String url = upload("video");
		s.getJSONArray("videos").put(obj("id", String.valueOf(nextId++), "url", url, "ctime", now()));
		return obj("url", url);
	}
}
