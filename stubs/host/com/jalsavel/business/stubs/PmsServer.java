package com.jalsavel.business.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PMS server the app talks to: form POSTs (and one GET) to index.php, each naming
 * its {@code op}. It listens for HTTPS on 127.0.0.1:443 (stubs/hosts points the app's server names
 * here; its certificate for those names is stubs/host/pms-tls.p12, which the tests' JVM trusts) and
 * answers from the seed data stubs/host/pms-seed.json, held in memory and changed by the ops.
 * Every answer is JSON {status, message, data}; status 410 means an unknown or expired token.
 * The ops live by area in AccountOps, LockOps, MeterOps, TenantOps and GatewayOps: each op is the
 * method of that name taking a {@link Req}. Times are "yyyy-MM-dd HH:mm:ss". Lock MACs are kept as
 * "AA:BB:CC:DD:EE:FF"; requests may give that form or the app's server form (12 hex digits,
 * byte order reversed). Tests get the live data objects through the accessors at the end.
 */
public final class PmsServer {
	private static HttpServer running;
	static final String[] LOCK_FIELDS = {"logidx", "ltype", "status", "bleKeyNum", "battery", "rssi", "pwdNum", "firmwarever"};

	final HttpServer http;
	final LockOps lockOps = new LockOps(this);
	final MeterOps meterOps = new MeterOps(this);
	private final Object[] ops = {new AccountOps(this), lockOps, meterOps, new TenantOps(this), new GatewayOps(this)};

	final JSONObject seed;
	final List<JSONObject> users = new ArrayList<>(), properties = new ArrayList<>(), gateways = new ArrayList<>(), tasks = new ArrayList<>();
	final Map<String, JSONObject> units = new HashMap<>(), locks = new LinkedHashMap<>(), meters = new LinkedHashMap<>();
	final Map<String, String> tokens = new HashMap<>(), captchas = new HashMap<>();
	final Set<String> sheets = new HashSet<>();
	private final Map<String, String> nextReplies = new HashMap<>();
	private final Set<String> silenced = new HashSet<>();
	final Random random = new Random();
	String lastCaptcha;
	private int nextId = 5000;

	/** Starts a server with fresh state from the seed, stopping the one still running. */
	public static synchronized PmsServer start() {
		stop();
		try {
			PmsServer server = new PmsServer();
			server.http.start();
			running = server.http;
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed data", e);
		}
	}

	/** Stops the running server (call it in @After: a test class may load this class afresh). */
	public static synchronized void stop() {
		if (running != null) running.stop(0);
		running = null;
	}

	private PmsServer() throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/pms-seed.json")), StandardCharsets.UTF_8));
		users.addAll(list(seed.getJSONArray("users")));
		for (JSONObject l : list(seed.getJSONArray("locks"))) locks.put(l.getString("mac"), l);
		for (JSONObject p : list(seed.getJSONArray("properties"))) {
			properties.add(p);
			units.put(p.getString("propertyId"), p);
			for (JSONObject r : list(p.getJSONArray("rooms"))) {
				r.put("propertyId", p.getString("propertyId"));
				units.put(r.getString("roomId"), r);
			}
		}
		gateways.addAll(list(seed.getJSONArray("gateways")));
		for (JSONObject m : list(seed.getJSONArray("meters"))) meters.put(m.getString("emcode"), m);
		for (JSONObject t : list(seed.getJSONArray("tasks"))) {
			JSONObject task = newTask(t.getString("opType"), t.getString("number"), userById(t.optString("userId")),
					userById(t.optString("createUserId", "101")), time(t.getString("taskStartTime")), time(t.getString("taskEndTime")));
			task.put("sheetId", "S" + t.getString("taskId"));
			for (Iterator<String> k = t.keys(); k.hasNext(); ) {
				String key = k.next();
				if (!key.endsWith("Time")) task.put(key, t.get(key));
			}
			if (t.has("startTime")) task.put("startTime", time(t.getString("startTime")));
			if (t.has("endTime")) task.put("endTime", time(t.getString("endTime")));
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("pms.example"), 443), 0); // 127.0.0.1 by stubs/hosts
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		http = https;
		http.createContext("/", this::handle);
	}

	/** The server's side of TLS, with the key and certificate of stubs/host/pms-tls.p12. */
	private static SSLContext tls() throws IOException {
		try (FileInputStream in = new FileInputStream("stubs/host/pms-tls.p12")) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, "standin".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "standin".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	/** One request: its form and query fields, the exchange (headers, cookies) and the message. */
	static final class Req {
		final Map<String, String> params = new HashMap<>();
		final HttpExchange ex;
		String message = "成功";

		Req(HttpExchange ex) {
			this.ex = ex;
		}

		/** The field's value, "" when absent. */
		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}
	}

	/** An op's refusal: answered as {status, message}. */
	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		form(r, ex.getRequestURI().getRawQuery());
		form(r, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Object out;
		synchronized (this) {
			if (silenced.contains(r.p("op"))) {
				ex.close(); // no answer: the app sees a network error
				return;
			}
			out = nextReplies.containsKey(r.p("op")) ? nextReplies.remove(r.p("op")) : dispatch(r);
		}
		byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void form(Req r, String text) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) r.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private Object dispatch(Req r) {
		String op = r.p("op");
		try {
			for (Object area : ops) {
				for (Method m : area.getClass().getDeclaredMethods()) {
					if (m.getName().equals(op) && Character.isUpperCase(op.charAt(0)) && m.getParameterCount() == 1) {
						Object data = m.invoke(area, r);
						return data instanceof byte[] ? data : answer(200, r.message, data);
					}
				}
			}
			System.err.println("PMS stand-in: unknown op " + op);
			return answer(400, "未知的操作" + op, null);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Fail) return answer(((Fail) e.getCause()).status, e.getCause().getMessage(), null);
			e.getCause().printStackTrace();
			return answer(500, "服务器内部错误: " + e.getCause(), null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject answer(int status, String message, Object data) {
		try {
			return new JSONObject().put("status", status).put("message", message).putOpt("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- shared helpers for the ops

	static <T> T need(T value, String message) {
		if (value == null) throw new Fail(400, message);
		return value;
	}

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
		return out;
	}

	/** The signed-in user of the request's token; 410 when the token is unknown or expired. */
	JSONObject user(Req r) throws JSONException {
		String userId = tokens.get(r.p("token"));
		if (userId == null) throw new Fail(410, "登录已过期，请重新登录");
		return userById(userId);
	}

	JSONObject userById(String userId) {
		for (JSONObject u : users) if (u.optString("userId").equals(userId)) return u;
		return null;
	}

	/** A property (gate) or room by its id. */
	JSONObject unitOf(String id) {
		return need(units.get(id), "房产不存在");
	}

	/** The lock bound to a property or room. */
	JSONObject lockOf(JSONObject unit) {
		return need(locks.get(unit.optString("mac")), "该房产未绑定门锁");
	}

	/** The unit a lock MAC is bound to, or null. */
	JSONObject unitOfMac(String mac) {
		for (JSONObject u : units.values()) if (u.optString("mac").equals(mac)) return u;
		return null;
	}

	/** The unit's display name: the property number, or the room number. */
	static String unitName(JSONObject unit) throws JSONException {
		return unit.has("roomNumber") ? unit.getString("roomNumber") : unit.getString("propertyNumber");
	}

	/**
	 * A MAC in the stand-in's form "AA:BB:CC:DD:EE:FF", or null when it is not 12 hex digits.
	 * Given without separators it is the app's server form (bytes reversed), unless only the
	 * unreversed reading names a lock or gateway the server knows.
	 */
	String mac(String text) throws JSONException {
		String hex = text.replaceAll("[:\\-]", "").toUpperCase();
		if (!hex.matches("[0-9A-F]{12}")) return null;
		StringBuilder plain = new StringBuilder(), reversed = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			plain.append(i == 0 ? "" : ":").append(hex, i, i + 2);
			reversed.append(i == 0 ? "" : ":").append(hex, 10 - i, 12 - i);
		}
		if (text.length() > 12) return plain.toString();
		Set<String> known = new HashSet<>(locks.keySet());
		for (JSONObject g : gateways) known.add(g.getString("mac"));
		return known.contains(plain.toString()) && !known.contains(reversed.toString()) ? plain.toString() : reversed.toString();
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(random.nextInt(10));
		return s.toString();
	}

	/**
	 * A new send record / task (the two are one thing here) with every field the record lists
	 * read: for the assignee (null for an outside person or the gateway), made by the creator, to
	 * be carried out between start and end (also the validity it grants until set otherwise).
	 */
	JSONObject newTask(String opType, String number, JSONObject assignee, JSONObject creator, String start, String end)
			throws JSONException {
		String id = newId();
		JSONObject t = new JSONObject().put("taskId", id).put("sheetId", "S" + id).put("opType", opType).put("number", number)
				.put("userId", assignee == null ? "" : assignee.getString("userId"))
				.put("userName", assignee == null ? "" : assignee.getString("realName"))
				.put("createName", creator == null ? "" : creator.getString("realName")).put("status", "init").put("isRead", 0)
				.put("usenum", 0).put("createTime", now()).put("taskStartTime", start).put("taskEndTime", end)
				.put("startTime", start).put("endTime", end);
		for (String k : new String[]{"gainCode", "usedman", "phone", "password", "activateCode", "gwState", "errCode", "errMsg", "deviceIds"}) t.put(k, "");
		tasks.add(t);
		return t;
	}

	/** The lock command for a task, as the lock stand-in expects it (see LockCipher). */
	String taskCmd(JSONObject t) throws JSONException {
		JSONObject unit = unitOf(t.getString("number"));
		String mac = unit.optString("mac"), from = t.getString("taskStartTime"), to = t.getString("taskEndTime");
		switch (t.getString("opType")) {
			case "OPEN": return cmd("OPEN", mac, t.getString("startTime"), t.getString("endTime"), String.valueOf(t.getInt("usenum")));
			case "TIME": return cmd("TIME", mac, from, to, "");
			case "SPWD": return cmd("ADDPWD", mac, from, to, t.getString("password"));
			case "DPWD": return cmd("DELPWD", mac, from, to, t.getString("password"));
			case "EPWD": return cmd("CLEARPWD", mac, from, to, "");
			case "DKEY": return cmd("DELKEY", mac, from, to, need(task(t.optString("refTaskId")), "钥匙不存在").getString("deviceIds"));
			default: return "";
		}
	}

	String cmd(String op, String mac, String from, String to, String arg) {
		return LockCipher.command(op, mac.isEmpty() ? "00:00:00:00:00:00" : mac, time(from, false), time(to, true), arg);
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	static String unitId(JSONObject unit) throws JSONException {
		return unit.has("roomId") ? unit.getString("roomId") : unit.getString("propertyId");
	}

	// ---------------------------------------------------------------- times

	private static final String[] FORMS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	static String fmt(Date d) {
		return new SimpleDateFormat(FORMS[0]).format(d);
	}

	static String now() {
		return fmt(new Date());
	}

	/** Now plus the minutes: the end of a window for a command carried out at once. */
	static String later(int minutes) {
		return fmt(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	/** A time the app or the seed gives, as "yyyy-MM-dd HH:mm:ss"; the seed may write "+7d", "-2h". */
	static String time(String text) {
		return fmt(time(text, false));
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or an offset from now ("+7d",
	 * "-30m"). As an end, a time given to the minute or day lasts to the end of that minute or day.
	 */
	static Date time(String text, boolean end) {
		String s = text.trim();
		if (s.matches("[+-]\\d+[dhm]")) {
			long unit = s.endsWith("d") ? 86400000L : s.endsWith("h") ? 3600000L : 60000L;
			return new Date(System.currentTimeMillis() + Long.parseLong(s.substring(0, s.length() - 1).replace("+", "")) * unit);
		}
		for (int i = 0; i < FORMS.length; i++) {
			if (s.length() != FORMS[i].length()) continue;
			try {
				Date d = new SimpleDateFormat(FORMS[i]).parse(s);
				return end && i > 0 ? new Date(d.getTime() + (i == 1 ? 59000L : 86399000L)) : d;
			} catch (ParseException ignored) {
			}
		}
		throw new Fail(400, "时间格式错误: " + text);
	}

	// ---------------------------------------------------------------- accessors for tests

	/** The live record/task, or null. */
	/** The next request for op is answered with body as it is (a bad reply). */
	public synchronized void answerNext(String op, String body) {
		nextReplies.put(op, body);
	}

	/** While on, requests for op get no answer (the app sees a network error). */
	public synchronized void silence(String op, boolean on) {
		if (on) silenced.add(op);
		else silenced.remove(op);
	}

	public synchronized JSONObject task(String taskId) {
		for (JSONObject t : tasks) if (t.optString("taskId").equals(taskId)) return t;
		return null;
	}

	/** All records/tasks, seeded and made since, in order of creation. */
	public synchronized List<JSONObject> tasks() {
		return new ArrayList<>(tasks);
	}

	/** The live property or room (its "mac" is the bound lock, "" when none), or null. */
	public synchronized JSONObject unit(String id) {
		return units.get(id);
	}

	/** The live lock ("logidx", "logs" uploaded, "battery", ...), by "AA:BB:CC:DD:EE:FF", or null. */
	public synchronized JSONObject lock(String mac) {
		return locks.get(mac.toUpperCase());
	}

	/** The live meter ("luId", "relay", "enableKwh", "outages", "log", ...), or null. */
	public synchronized JSONObject meter(String emCode) {
		return meters.get(emCode);
	}

	/** Whether the user holds a token (signed in and not signed out). */
	public synchronized boolean signedIn(String userId) {
		return tokens.containsValue(userId);
	}

	/** Expires every token, so the next request with one answers 410. */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	/** The code drawn into the last captcha image. */
	public synchronized String captcha() {
		return lastCaptcha;
	}

}
