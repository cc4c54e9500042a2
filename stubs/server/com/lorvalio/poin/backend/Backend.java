/*
 * Stand-in for the app's backend server, which can't be had here. It answers every URL the app
 * calls (WebAPI.DOMAIN + path) from an in-memory state: users, sessions (cookie "sid" set at
 * login), albums, photos and their image files, likes, reads, faces, comments, class members,
 * notices and messages. What no screen can create comes from seed.json beside this package.
 * Answers are {"code":0,"text":...,"data":...}; a refusal has a non-zero code and a text to show.
 * The JSON keys of data objects are the field names of com.lorvalio.poin.model.
 */
package com.lorvalio.poin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import static fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

public class Backend {

	public static class User {
		public String _id, mobile, password, name, avatar, background;
		public String parent; // the user whose child this is
		public String token; // push token posted at /token
		public String code; // reset code made at /user/forgot
		public long created;
	}

	public static class FileRec {
		public String _id, color; // color: seed images are drawn from it
		public int width, height;
		public transient byte[] bytes;
	}

	public static class Album {
		public String _id, name, text, cover;
		public String user; // owner of a personal album
		public String banji; // class of a class album
		public boolean privy;
		public List<String> members = new ArrayList<>();
		public long created;
	}

	public static class Photo {
		public String _id, album, user, file, name, text;
		public long date, created;
		public List<String> faces = new ArrayList<>(); // user ids
		public List<String> likes = new ArrayList<>(); // user ids
		public List<String> reads = new ArrayList<>(); // user ids
	}

	public static class Comment {
		public String _id, photo, user, comment, content;
		public long created;
	}

	public static class Member {
		public String _id, banji, role, name, avatar, user; // role: teacher, student or parent
	}

	public static class Affiche {
		public String _id, banji, title, content;
		public long created;
	}

	public static class Relate {
		public String album, banji, affiche, photo;
	}

	public static class Message {
		public String _id, user, type, title, icon; // user: the one the message is for
		public long readed, created;
		public Relate relate = new Relate();
	}

	static class Seed {
		List<User> users = new ArrayList<>();
		List<FileRec> files = new ArrayList<>();
		List<Album> albums = new ArrayList<>();
		List<Photo> photos = new ArrayList<>();
		List<Comment> comments = new ArrayList<>();
		List<Member> members = new ArrayList<>();
		List<Affiche> affiches = new ArrayList<>();
		List<Message> messages = new ArrayList<>();
		String agreement;
	}

	static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	static final String[] FILE_FIELDS = { "file", "cover", "background", "avatar" };

	private static Backend instance;
	private static final Map<String, byte[]> drawn = new HashMap<>();

	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, String> sessions = new HashMap<>(); // sid -> user id
	public final Map<String, FileRec> files = new LinkedHashMap<>();
	public final Map<String, Album> albums = new LinkedHashMap<>();
	public final Map<String, Photo> photos = new LinkedHashMap<>();
	public final Map<String, Comment> comments = new LinkedHashMap<>();
	public final Map<String, Member> members = new LinkedHashMap<>();
	public final Map<String, Affiche> affiches = new LinkedHashMap<>();
	public final Map<String, Message> messages = new LinkedHashMap<>();
	public String agreement;

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private int seq;

	public final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
		@Override
		public Response serve(IHTTPSession session) {
			return Backend.this.serve(session);
		}
	};

	private Backend() {
	}

	public static synchronized Backend start() {
		if (instance == null) {
			System.setProperty("java.awt.headless", "true");
			Backend b = new Backend();
			b.reset();
			try {
				b.server.makeSecure(tls(), null);
				b.server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("poin.domain", "https://127.0.0.1:" + b.server.getListeningPort());
			instance = b;
			b.note("backend started at https://127.0.0.1:" + b.server.getListeningPort());
		}
		return instance;
	}

	/**
	 * The server's TLS: keytool makes a key and a certificate for 127.0.0.1 (localhost), and the JVM (the device)
	 * is told to trust that certificate.
	 */
	private static SSLServerSocketFactory tls() throws Exception {
		File store = File.createTempFile("backend", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "backend".toCharArray();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance(store, pass);
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, pass);
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return NanoHTTPD.makeSSLSocketFactory(keys, managers);
	}

	public synchronized void reset() {
		Seed s;
		try (Reader r = new InputStreamReader(openSeed(), StandardCharsets.UTF_8)) {
			s = gson.fromJson(r, Seed.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		log.clear();
		sessions.clear();
		users.clear();
		files.clear();
		albums.clear();
		photos.clear();
		comments.clear();
		members.clear();
		affiches.clear();
		messages.clear();
		for (User u : s.users)
			users.put(u._id, u);
		for (FileRec f : s.files) {
			f.bytes = draw(f.width, f.height, f.color);
			files.put(f._id, f);
		}
		for (Album a : s.albums)
			albums.put(a._id, a);
		for (Photo p : s.photos)
			photos.put(p._id, p);
		for (Comment c : s.comments)
			comments.put(c._id, c);
		for (Member m : s.members)
			members.put(m._id, m);
		for (Affiche a : s.affiches)
			affiches.put(a._id, a);
		for (Message m : s.messages)
			messages.put(m._id, m);
		agreement = s.agreement;
		seq = 1000;
	}

	private static InputStream openSeed() throws IOException {
		File f = new File(System.getProperty("poin.seed", "stubs/server/seed.json"));
		if (f.isFile())
			return Files.newInputStream(f.toPath());
		InputStream in = Backend.class.getResourceAsStream("/seed.json");
		if (in == null)
			throw new IOException("seed.json not found at " + f.getAbsolutePath());
		return in;
	}

	private void note(String line) {
		log.add(line);
		System.out.println("[backend] " + line);
	}

	// ---------------------------------------------------------------- request handling

	/** One request: its path segments, its parameters (query, form and multipart text) and files. */
	class Call {
		String method;
		String[] seg;
		Map<String, List<String>> params = new HashMap<>();
		Map<String, byte[]> fileParts = new HashMap<>();
		String sid;
		User user;

		String p(String name) {
			List<String> l = params.get(name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		List<String> all(String name) {
			List<String> l = new ArrayList<>();
			if (params.containsKey(name))
				l.addAll(params.get(name));
			if (params.containsKey(name + "[]"))
				l.addAll(params.get(name + "[]"));
			return l;
		}

		String seg(int i) {
			return i < seg.length ? seg[i] : null;
		}

		User need() {
			if (user == null)
				throw new Refusal(401, "请先登录");
			return user;
		}
	}

	synchronized Response serve(IHTTPSession session) {
		Call c = new Call();
		c.method = session.getMethod().name();
		String uri = session.getUri();
		c.seg = uri.replaceAll("^/+|/+$", "").split("/+");
		try {
			Map<String, String> parts = new LinkedHashMap<>();
			if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT
					|| session.getMethod() == Method.DELETE)
				session.parseBody(parts);
			for (Map.Entry<String, List<String>> e : session.getParameters().entrySet())
				for (String v : e.getValue())
					if (v != null)
						c.params.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(v);
			// multipart parts that carry a content type (all of loopj's) come as temp files
			for (Map.Entry<String, String> e : parts.entrySet()) {
				String key = e.getKey();
				if (key.equals("postData") || key.equals("content"))
					continue;
				if (key.matches(".*\\D\\d+") && parts.containsKey(key.replaceAll("\\d+$", "")))
					key = key.replaceAll("\\d+$", "");
				byte[] bytes = e.getValue().isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(e.getValue())); // empty part: no file
				if (Arrays.asList(FILE_FIELDS).contains(key))
					c.fileParts.put(key, bytes);
				else
					c.params.computeIfAbsent(key, k -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
			}
		} catch (IOException | ResponseException e) {
			note("unreadable request " + c.method + " " + uri + ": " + e);
			return json(Response.Status.BAD_REQUEST, answer(400, "请求无法解析", null));
		}
		c.sid = session.getCookies().read("sid");
		if (c.sid != null && sessions.containsKey(c.sid))
			c.user = users.get(sessions.get(c.sid));
		note(c.method + " " + uri + (c.user != null ? " (" + c.user._id + ")" : ""));
		try {
			Object r = route(c);
			if (r instanceof Response)
				return (Response) r;
			if (r instanceof Answer)
				return ((Answer) r).response;
			return json(Response.Status.OK, answer(0, "操作成功", (JsonElement) r));
		} catch (Refusal e) {
			note("refused " + c.method + " " + uri + ": " + e.getMessage());
			return json(e.code == 404 ? Response.Status.NOT_FOUND : Response.Status.OK, answer(e.code, e.getMessage(), null));
		}
	}

	/** A finished success answer with its own text (and perhaps a cookie). */
	static class Answer {
		final Response response;

		Answer(Response response) {
			this.response = response;
		}
	}

	private Answer ok(String text, JsonElement data) {
		return new Answer(json(Response.Status.OK, answer(0, text, data)));
	}

	private JsonObject answer(int code, String text, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("text", text);
		if (data != null)
			o.add("data", data);
		return o;
	}

	private Response json(Response.Status status, JsonObject o) {
		return newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(o));
	}

	private Object route(Call c) {
		String m = c.method, s0 = c.seg(0), s1 = c.seg(1), s2 = c.seg(2), s3 = c.seg(3);
		int n = c.seg.length;
		switch (s0) {
		case "launch":
			note("launch " + c.p("brand") + " " + c.p("model") + " uuid " + c.p("uuid") + " version " + c.p("version"));
			return null;
		case "agreement":
			return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", agreement);
		case "storage":
			return storage(s1);
		case "user":
			if (n == 2 && m.equals("POST") && isUserAction(s1))
				return userAction(c, s1);
			if (n == 2 && m.equals("GET") && s1.equals("logout"))
				return userAction(c, s1);
			if (n >= 2 && m.equals("GET"))
				return userInfo(c, s1, s2);
			break;
		case "album":
			if (n == 1 && m.equals("GET")) {
				User u = c.need();
				return list(page(c, albumsOf(u._id, u._id)), a -> album(a, true));
			}
			if (n == 1 && m.equals("POST"))
				return saveAlbum(c, null);
			if (n == 2)
				return albumAction(c, s1);
			break;
		case "photo":
			if (n == 1 && m.equals("POST"))
				return upload(c);
			if (n == 2)
				return photoAction(c, s1);
			if (s1.equals("album") && m.equals("GET") && (n == 3 || n == 4 && "mine".equals(s3)))
				return albumPhotos(c, s2, n == 4);
			break;
		case "read":
			if (m.equals("POST")) {
				User u = c.need();
				Photo p = photo(c.p("photo"));
				if (!p.reads.contains(u._id))
					p.reads.add(u._id);
				note("read " + p._id + " by " + u._id);
				return null;
			}
			break;
		case "face":
			if ("photo".equals(s1) && n == 3 && m.equals("GET")) {
				c.need();
				Photo p = photo(s2);
				return list(page(c, p.faces), uid -> face(p, uid));
			}
			break;
		case "like":
			return like(c);
		case "comment":
			if (n == 1 && m.equals("POST"))
				return comment(c);
			if ("photo".equals(s1) && n == 3 && m.equals("GET")) {
				c.need();
				Photo p = photo(s2);
				List<Comment> l = new ArrayList<>();
				for (Comment x : comments.values())
					if (x.photo.equals(p._id))
						l.add(x);
				l.sort(Comparator.comparingLong(x -> x.created));
				return list(page(c, l), this::comment);
			}
			break;
		case "member":
			if ("banji".equals(s1) && n == 4 && m.equals("GET") && (s3.equals("teacher") || s3.equals("student"))) {
				c.need();
				List<Member> l = new ArrayList<>();
				for (Member x : members.values())
					if (x.banji.equals(s2) && x.role.equals(s3))
						l.add(x);
				return list(page(c, l), this::member);
			}
			break;
		case "affiche":
			if (n == 3 && "banji".equals(s1) && m.equals("GET")) {
				c.need();
				List<Affiche> l = new ArrayList<>();
				for (Affiche x : affiches.values())
					if (x.banji.equals(s2))
						l.add(x);
				l.sort(Comparator.comparingLong((Affiche x) -> x.created).reversed());
				return list(page(c, l), this::affiche);
			}
			if (n == 2 && m.equals("GET")) {
				c.need();
				Affiche a = affiches.get(s1);
				if (a == null)
					throw new Refusal(1, "公告不存在");
				return affiche(a);
			}
			break;
		case "message":
			if (n == 1 && m.equals("GET")) {
				User u = c.need();
				List<Message> l = new ArrayList<>();
				for (Message x : messages.values())
					if (x.user.equals(u._id))
						l.add(x);
				l.sort(Comparator.comparingLong((Message x) -> x.created).reversed());
				return list(page(c, l), x -> message(x, u));
			}
			if (n == 3 && s2.equals("read") && m.equals("POST")) {
				User u = c.need();
				Message x = messages.get(s1);
				if (x == null || !x.user.equals(u._id))
					throw new Refusal(1, "消息不存在");
				if (x.readed == 0)
					x.readed = System.currentTimeMillis();
				return null;
			}
			break;
		case "token":
			if (m.equals("POST")) {
				User u = c.need();
				// The token is only kept on the user and logged; nothing here ever pushes a
				// message to it.
				u.token = c.p("token");
				note("token for " + u._id + ": " + u.token);
				return null;
			}
			break;
		default:
			break;
		}
		throw new Refusal(404, "接口不存在");
	}

	// ---------------------------------------------------------------- users

	private static boolean isUserAction(String s) {
		return s.equals("register") || s.equals("login") || s.equals("logout") || s.equals("forgot") || s.equals("reset")
				|| s.equals("password") || s.equals("background") || s.equals("profile");
	}

	private User byMobile(String mobile) {
		for (User u : users.values())
			if (mobile != null && mobile.equals(u.mobile))
				return u;
		return null;
	}

	private Object userAction(Call c, String action) {
		switch (action) {
		case "register": {
			String mobile = c.p("mobile"), password = c.p("password");
			if (mobile == null || mobile.isEmpty() || password == null || password.isEmpty())
				throw new Refusal(1, "手机号和密码不能为空");
			if (byMobile(mobile) != null)
				throw new Refusal(1, "该手机号已注册");
			User u = new User();
			u._id = newId("u");
			u.mobile = mobile;
			u.password = password;
			u.name = mobile;
			u.created = System.currentTimeMillis();
			users.put(u._id, u);
			note("registered " + mobile + " as " + u._id);
			return ok("注册成功", user(u, true));
		}
		case "login": {
			User u = byMobile(c.p("mobile"));
			if (u == null)
				throw new Refusal(1, "该手机号未注册");
			if (!u.password.equals(c.p("password")))
				throw new Refusal(1, "密码错误");
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, u._id);
			note("login " + u.mobile + " (" + u._id + ") sid " + sid);
			Response r = json(Response.Status.OK, answer(0, "登录成功", user(u, true)));
			r.addHeader("Set-Cookie", "sid=" + sid + "; Path=/");
			return new Answer(r);
		}
		case "logout": {
			if (c.sid != null)
				sessions.remove(c.sid);
			note("logout " + (c.user != null ? c.user._id : "(no session)"));
			Response r = json(Response.Status.OK, answer(0, "退出成功", null));
			r.addHeader("Set-Cookie", "sid=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
			return new Answer(r);
		}
		case "forgot": {
			User u = byMobile(c.p("email"));
			if (u == null)
				throw new Refusal(1, "该账号未注册");
			// The code goes only to the log and console here; nothing is delivered to the
			// account's mobile or email.
			u.code = String.format("%06d", random.nextInt(1000000));
			note("reset code for " + u.mobile + ": " + u.code);
			return ok("验证码已发送", null);
		}
		case "reset": {
			User u = byMobile(c.p("email"));
			if (u == null)
				throw new Refusal(1, "该账号未注册");
			if (u.code == null || !u.code.equals(c.p("code")))
				throw new Refusal(1, "验证码错误");
			u.password = c.p("password");
			u.code = null;
			note("password reset for " + u.mobile);
			return ok("密码重置成功", user(u, true));
		}
		case "password": {
			User u = c.need();
			if (!u.password.equals(c.p("current")))
				throw new Refusal(1, "原密码错误");
			u.password = c.p("password");
			note("password changed for " + u.mobile);
			return ok("密码修改成功", user(u, true));
		}
		case "background": {
			User u = c.need();
			FileRec f = store(c.fileParts.get("background"));
			if (f == null)
				throw new Refusal(1, "请选择图片");
			u.background = f._id;
			note("background of " + u._id + ": " + f._id);
			JsonObject o = new JsonObject();
			o.addProperty("_id", f._id);
			o.add("file", file(f._id));
			o.add("user", user(u, false));
			o.addProperty("created", System.currentTimeMillis());
			return ok("背景修改成功", o);
		}
		default: { // profile
			User u = c.need();
			if (c.p("name") != null)
				u.name = c.p("name");
			FileRec f = store(c.fileParts.get("avatar"));
			if (f != null)
				u.avatar = f._id;
			note("profile of " + u._id + ": " + u.name + (f != null ? ", avatar " + f._id : ""));
			return ok("资料修改成功", user(u, true));
		}
		}
	}

	private Object userInfo(Call c, String id, String what) {
		User me = c.need();
		User u = users.get(id);
		if (u == null)
			throw new Refusal(1, "用户不存在");
		if (what == null)
			return user(u, true);
		if (what.equals("child")) {
			List<User> l = new ArrayList<>();
			for (User x : users.values())
				if (u._id.equals(x.parent))
					l.add(x);
			return list(l, x -> user(x, false));
		}
		if (what.equals("album")) {
			return list(page(c, albumsOf(u._id, me._id)), a -> album(a, true));
		}
		throw new Refusal(404, "接口不存在");
	}

	// ---------------------------------------------------------------- albums

	public boolean belongs(Album a, String uid) {
		if (uid == null)
			return false;
		if (uid.equals(a.user) || a.members.contains(uid))
			return true;
		if (a.banji != null)
			for (Member m : members.values())
				if (a.banji.equals(m.banji) && uid.equals(m.user))
					return true;
		return false;
	}

	/** The albums uid owns or belongs to that asker may see, newest first. */
	private List<Album> albumsOf(String uid, String asker) {
		List<Album> l = new ArrayList<>();
		for (Album a : albums.values())
			if (belongs(a, uid) && (!a.privy || belongs(a, asker)))
				l.add(a);
		l.sort(Comparator.comparingLong((Album a) -> a.created).reversed());
		return l;
	}

	private Album album(String id, User asker) {
		Album a = id == null ? null : albums.get(id);
		if (a == null || a.privy && !belongs(a, asker._id))
			throw new Refusal(1, "相册不存在");
		return a;
	}

	private Object albumAction(Call c, String id) {
		User u = c.need();
		Album a = album(id, u);
		if (c.method.equals("GET"))
			return album(a, true);
		if (!u._id.equals(a.user))
			throw new Refusal(1, "没有权限");
		if (c.method.equals("POST"))
			return saveAlbum(c, a);
		if (c.method.equals("DELETE")) {
			albums.remove(a._id);
			List<String> gone = new ArrayList<>();
			for (Photo p : photos.values())
				if (p.album.equals(a._id))
					gone.add(p._id);
			photos.keySet().removeAll(gone);
			comments.values().removeIf(x -> gone.contains(x.photo));
			note("album " + a._id + " deleted by " + u._id);
			return ok("删除成功", null);
		}
		throw new Refusal(404, "接口不存在");
	}

	private Object saveAlbum(Call c, Album a) {
		User u = c.need();
		boolean create = a == null;
		if (create) {
			if (c.p("name") == null || c.p("name").isEmpty())
				throw new Refusal(1, "相册名称不能为空");
			a = new Album();
			a._id = newId("a");
			a.user = u._id;
			a.created = System.currentTimeMillis();
		}
		if (c.p("name") != null)
			a.name = c.p("name");
		if (c.p("text") != null)
			a.text = c.p("text");
		if (c.p("privy") != null)
			a.privy = Boolean.parseBoolean(c.p("privy"));
		if (c.p("members") != null) {
			a.members.clear();
			for (String id : c.p("members").split(","))
				if (users.containsKey(id.trim()) && !a.members.contains(id.trim()))
					a.members.add(id.trim());
		}
		FileRec f = store(c.fileParts.get("cover"));
		if (f != null)
			a.cover = f._id;
		albums.put(a._id, a);
		note((create ? "album created " : "album edited ") + a._id + " \"" + a.name + "\" by " + u._id);
		return ok(create ? "创建成功" : "修改成功", album(a, true));
	}

	// ---------------------------------------------------------------- photos

	private Photo photo(String id) {
		Photo p = id == null ? null : photos.get(id);
		if (p == null)
			throw new Refusal(1, "照片不存在");
		return p;
	}

	private Object upload(Call c) {
		User u = c.need();
		Album a = album(c.p("album"), u);
		if (!belongs(a, u._id))
			throw new Refusal(1, "你不是该相册的成员");
		FileRec f = store(c.fileParts.get("file"));
		if (f == null)
			throw new Refusal(1, "请选择照片");
		Photo p = new Photo();
		p._id = newId("p");
		p.album = a._id;
		p.user = u._id;
		p.file = f._id;
		p.name = c.p("name");
		p.text = c.p("text");
		p.created = System.currentTimeMillis();
		p.date = c.p("date") == null || c.p("date").isEmpty() ? p.created : Long.parseLong(c.p("date"));
		setFaces(p, c.all("faces"));
		photos.put(p._id, p);
		note("photo " + p._id + " uploaded to " + a._id + " by " + u._id + " faces " + p.faces);
		return ok("上传成功", photo(p, u));
	}

	private void setFaces(Photo p, List<String> ids) {
		p.faces.clear();
		for (String id : ids)
			if (users.containsKey(id) && !p.faces.contains(id))
				p.faces.add(id);
	}

	private Object photoAction(Call c, String id) {
		User u = c.need();
		Photo p = photo(id);
		if (c.method.equals("GET"))
			return photo(p, u);
		if (c.method.equals("POST")) {
			if (!u._id.equals(p.user))
				throw new Refusal(1, "没有权限");
			if (c.p("name") != null)
				p.name = c.p("name");
			if (c.p("text") != null)
				p.text = c.p("text");
			FileRec f = store(c.fileParts.get("file"));
			if (f != null)
				p.file = f._id;
			setFaces(p, c.all("faces"));
			note("photo " + p._id + " edited by " + u._id + " faces " + p.faces);
			return ok("修改成功", photo(p, u));
		}
		if (c.method.equals("DELETE")) {
			Album a = albums.get(p.album);
			if (!u._id.equals(p.user) && (a == null || !u._id.equals(a.user)))
				throw new Refusal(1, "没有权限");
			photos.remove(p._id);
			comments.values().removeIf(x -> x.photo.equals(p._id));
			note("photo " + p._id + " deleted by " + u._id);
			return ok("删除成功", null);
		}
		throw new Refusal(404, "接口不存在");
	}

	/** The photos of an album, newest first; mine: those the asker took or in which the asker or a child is seen. */
	private Object albumPhotos(Call c, String albumId, boolean mine) {
		User u = c.need();
		Album a = album(albumId, u);
		List<Photo> l = new ArrayList<>();
		for (Photo p : photos.values())
			if (p.album.equals(a._id) && (!mine || isMine(p, u)))
				l.add(p);
		l.sort(Comparator.comparingLong((Photo p) -> p.created).reversed());
		return list(page(c, l), p -> photo(p, u));
	}

	private boolean isMine(Photo p, User u) {
		if (p.user.equals(u._id) || p.faces.contains(u._id))
			return true;
		for (String id : p.faces)
			if (users.containsKey(id) && u._id.equals(users.get(id).parent))
				return true;
		return false;
	}

	private Object like(Call c) {
		User u = c.need();
		Photo p = photo(c.p("photo"));
		if (c.method.equals("POST")) {
			if (p.likes.contains(u._id))
				throw new Refusal(1, "你已经赞过了");
			p.likes.add(u._id);
			note("like " + p._id + " by " + u._id);
			return ok("点赞成功", null);
		}
		if (c.method.equals("DELETE")) {
			if (!p.likes.remove(u._id))
				throw new Refusal(1, "你还没有赞过");
			note("unlike " + p._id + " by " + u._id);
			return ok("已取消赞", null);
		}
		throw new Refusal(404, "接口不存在");
	}

	private Object comment(Call c) {
		User u = c.need();
		Photo p = photo(c.p("photo"));
		String content = c.p("content");
		if (content == null || content.trim().isEmpty())
			throw new Refusal(1, "评论内容不能为空");
		Comment x = new Comment();
		x._id = newId("c");
		x.photo = p._id;
		x.user = u._id;
		x.comment = c.p("comment");
		x.content = content;
		x.created = System.currentTimeMillis();
		comments.put(x._id, x);
		note("comment " + x._id + " on " + p._id + " by " + u._id + ": " + content);
		if (!p.user.equals(u._id)) {
			Message m = new Message();
			m._id = newId("g");
			m.user = p.user;
			m.type = "comment";
			m.title = u.name + " 评论了你的照片：" + content;
			m.icon = u.avatar;
			m.created = x.created;
			m.relate.photo = p._id;
			m.relate.album = p.album;
			Album a = albums.get(p.album);
			if (a != null)
				m.relate.banji = a.banji;
			messages.put(m._id, m);
			note("message " + m._id + " for " + m.user + ": " + m.title);
		}
		return ok("评论成功", comment(x));
	}

	// ---------------------------------------------------------------- image files

	private FileRec store(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return null;
		FileRec f = new FileRec();
		f._id = newId("f");
		f.bytes = bytes;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) {
				f.width = img.getWidth();
				f.height = img.getHeight();
			}
		} catch (IOException e) {
			// not an image we can measure: its size stays 0
		}
		files.put(f._id, f);
		return f;
	}

	private Response storage(String id) {
		FileRec f = id == null ? null : files.get(id);
		if (f == null)
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		byte[] b = f.bytes;
		String type = "image/jpeg";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
			type = "image/png";
		else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			type = "image/gif";
		return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(b), b.length);
	}

	/** A PNG of the given size: the color with a lighter disc in the middle. */
	private static synchronized byte[] draw(int w, int h, String color) {
		String key = w + "x" + h + color;
		if (!drawn.containsKey(key)) {
			int rgb = Integer.parseInt(color.replace("#", ""), 16);
			int light = ((rgb >> 1) & 0x7f7f7f) + 0x808080;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int r = Math.min(w, h) / 3;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int dx = x - w / 2, dy = y - h / 2;
					img.setRGB(x, y, dx * dx + dy * dy < r * r ? light : rgb);
				}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			drawn.put(key, out.toByteArray());
		}
		return drawn.get(key);
	}

	// ---------------------------------------------------------------- JSON of the app's models

	interface ToJson<T> {
		JsonElement of(T t);
	}

	private <T> List<T> page(Call c, List<T> l) {
		int offset = c.p("offset") == null ? 0 : Integer.parseInt(c.p("offset"));
		int limit = c.p("limit") == null ? l.size() : Integer.parseInt(c.p("limit"));
		int from = Math.min(Math.max(offset, 0), l.size());
		return l.subList(from, Math.min(l.size(), from + Math.max(limit, 0)));
	}

	private <T> JsonArray list(List<T> l, ToJson<T> f) {
		JsonArray a = new JsonArray();
		for (T t : l)
			a.add(f.of(t));
		return a;
	}

	private String newId(String prefix) {
		return prefix + (++seq);
	}

	private JsonObject file(String id) {
		FileRec f = id == null ? null : files.get(id);
		if (f == null)
			return null;
		JsonObject o = new JsonObject();
		o.addProperty("_id", f._id);
		o.addProperty("width", f.width);
		o.addProperty("height", f.height);
		return o;
	}

	private JsonObject count(int photos, int likes, int comments) {
		JsonObject o = new JsonObject();
		o.addProperty("photos", photos);
		o.addProperty("likes", likes);
		o.addProperty("comments", comments);
		return o;
	}

	private int commentsOn(Photo p) {
		int n = 0;
		for (Comment c : comments.values())
			if (c.photo.equals(p._id))
				n++;
		return n;
	}

	/** UserInfo; count: the photos the user took, the likes and comments they got, children, albums. */
	private JsonObject user(User u, boolean withCount) {
		if (u == null)
			return null;
		JsonObject o = new JsonObject();
		o.addProperty("_id", u._id);
		o.addProperty("name", u.name);
		o.add("avatar", file(u.avatar));
		o.add("background", file(u.background));
		if (withCount) {
			int n = 0, likes = 0, comments = 0, childs = 0;
			for (Photo p : photos.values())
				if (p.user.equals(u._id)) {
					n++;
					likes += p.likes.size();
					comments += commentsOn(p);
				}
			for (User x : users.values())
				if (u._id.equals(x.parent))
					childs++;
			JsonObject count = count(n, likes, comments);
			count.addProperty("childs", childs);
			count.addProperty("albums", albumsOf(u._id, u._id).size());
			o.add("count", count);
		}
		return o;
	}

	/** AlbumData; user for a personal album, banji for a class album. */
	private JsonObject album(Album a, boolean withCount) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", a._id);
		o.addProperty("name", a.name);
		o.addProperty("text", a.text);
		o.addProperty("privy", a.privy);
		o.add("cover", file(a.cover));
		if (a.user != null)
			o.add("user", user(users.get(a.user), false));
		if (a.banji != null) {
			JsonObject b = new JsonObject();
			b.addProperty("_id", a.banji);
			o.add("banji", b);
		}
		if (withCount) {
			int n = 0, likes = 0, comments = 0, teachers = 0, students = 0, all = 0;
			for (Photo p : photos.values())
				if (p.album.equals(a._id)) {
					n++;
					likes += p.likes.size();
					comments += commentsOn(p);
				}
			if (a.banji != null)
				for (Member m : members.values())
					if (a.banji.equals(m.banji)) {
						all++;
						if (m.role.equals("teacher"))
							teachers++;
						else if (m.role.equals("student"))
							students++;
					}
			JsonObject count = count(n, likes, comments);
			count.addProperty("members", a.banji != null ? all : 1 + a.members.size());
			count.addProperty("childs", students);
			count.addProperty("teachers", teachers);
			count.addProperty("students", students);
			o.add("count", count);
		}
		return o;
	}

	/** PhotoData as asker sees it: like and read tell whether asker liked or has seen it. */
	private JsonObject photo(Photo p, User asker) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", p._id);
		o.add("file", file(p.file));
		o.addProperty("text", p.text);
		o.addProperty("date", p.date);
		o.addProperty("created", p.created);
		o.addProperty("like", p.likes.contains(asker._id));
		o.addProperty("read", p.reads.contains(asker._id));
		o.add("user", user(users.get(p.user), false));
		Album a = albums.get(p.album);
		if (a != null)
			o.add("album", album(a, false));
		JsonObject count = count(0, p.likes.size(), commentsOn(p));
		count.remove("photos");
		count.addProperty("faces", p.faces.size());
		count.addProperty("reads", p.reads.size());
		o.add("count", count);
		return o;
	}

	/** FaceMemberData: a user seen in a photo, with the class member behind it if there is one. */
	private JsonObject face(Photo p, String uid) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", p._id + "-" + uid);
		Album a = albums.get(p.album);
		for (Member m : members.values())
			if (a != null && m.banji.equals(a.banji) && uid.equals(m.user))
				o.add("member", member(m));
		o.add("user", user(users.get(uid), false));
		o.addProperty("created", p.created);
		o.addProperty("updated", p.created);
		return o;
	}

	private JsonObject member(Member m) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", m._id);
		o.addProperty("name", m.name);
		o.add("avatar", file(m.avatar));
		o.add("user", user(m.user == null ? null : users.get(m.user), false));
		return o;
	}

	private JsonObject comment(Comment c) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", c._id);
		o.add("user", user(users.get(c.user), false));
		o.addProperty("content", c.content);
		o.addProperty("created", c.created);
		return o;
	}

	private JsonObject affiche(Affiche a) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", a._id);
		o.addProperty("title", a.title);
		o.addProperty("content", a.content);
		o.addProperty("created", a.created);
		return o;
	}

	/** MessageInfo; readed is 0 while unread, else when it was read. */
	private JsonObject message(Message m, User asker) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", m._id);
		o.addProperty("type", m.type);
		o.addProperty("title", m.title);
		o.add("icon", file(m.icon));
		o.addProperty("readed", m.readed);
		o.addProperty("created", m.created);
		if (m.relate.photo != null && photos.containsKey(m.relate.photo))
			o.add("photo", photo(photos.get(m.relate.photo), asker));
		o.add("relate", gson.toJsonTree(m.relate));
		return o;
	}
}
