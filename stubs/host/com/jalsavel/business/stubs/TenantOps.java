package com.jalsavel.business.stubs;

import com.jalsavel.business.stubs.PmsServer.Fail;
import com.jalsavel.business.stubs.PmsServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in PMS ops for tenants (no sign-in): the captcha image, extracting a key task by its gain
 * code, refreshing its key, and which of a tenant's tasks are still valid. The captcha is kept per
 * session cookie (PHPSESSID), set by the image answer when the request brings none.
 */
final class TenantOps {
	/** Digits 0-9 as 3x5 pixel masks, row by row. */
	private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

	private final PmsServer s;

	TenantOps(PmsServer s) {
		this.s = s;
	}

	/** GET: a random 4-digit code drawn into a small PNG (by hand, no fonts needed). */
	byte[] YGetImg(Req r) throws IOException {
		String session = session(r);
		if (session == null) {
			session = UUID.randomUUID().toString().replace("-", "");
			r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
		}
		String code = s.digits(4);
		s.captchas.put(session, code);
		s.lastCaptcha = code;
		BufferedImage image = new BufferedImage(68, 28, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 68; x++) for (int y = 0; y < 28; y++) image.setRGB(x, y, 0xFFFFFF);
		for (int i = 0; i < 4; i++) {
			String glyph = GLYPHS[code.charAt(i) - '0'];
			for (int p = 0; p < 15; p++) {
				if (glyph.charAt(p) != '1') continue;
				for (int dx = 0; dx < 4; dx++) for (int dy = 0; dy < 4; dy++) image.setRGB(4 + i * 16 + p % 3 * 4 + dx, 4 + p / 3 * 4 + dy, 0x1F3A93);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String session(Req r) {
		List<String> cookies = r.ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					if (cookie.trim().startsWith("PHPSESSID=")) return cookie.trim().substring("PHPSESSID=".length());
				}
			}
		}
		return null;
	}

	/**
	 * Without taskId: the task of the gain code, once the captcha typed matches the one drawn for
	 * this session (else 401). With taskId: that task again with a fresh key.
	 */
	JSONObject YGetTaskByCode(Req r) throws JSONException {
		JSONObject t;
		if (!r.p("taskId").isEmpty()) {
			t = s.task(r.p("taskId"));
			if (t == null || !t.getString("gainCode").equals(r.p("gainCode"))) throw new Fail(400, "任务不存在");
		} else {
			String code = s.captchas.get(session(r));
			if (code == null || !code.equals(r.p("verification"))) throw new Fail(401, "验证码错误");
			t = PmsServer.need(r.p("gainCode").isEmpty() ? null : s.lockOps.findByGainCode(r.p("gainCode")), "提取码无效");
		}
		if (!valid(t)) throw new Fail(400, "任务已失效");
		t.put("isRead", 1);
		// The phones the key went to: a DKEY task bars them at the lock (PmsServer.taskCmd).
		String ids = t.getString("deviceIds"), phone = r.p("deviceId").toUpperCase();
		if (!phone.isEmpty() && !("," + ids + ",").contains("," + phone + ",")) t.put("deviceIds", ids.isEmpty() ? phone : ids + "," + phone);
		r.message = "提取成功";
		return tenantTask(t);
	}

	/** Of the ids in taskIdList (comma-separated), those the server still holds valid. */
	JSONArray YGetValidTaskList(Req r) throws JSONException {
		JSONArray ids = new JSONArray();
		for (String id : r.p("taskIdList").split(",")) {
			JSONObject t = s.task(id);
			if (t != null && valid(t)) ids.put(id);
		}
		return ids;
	}

	/** An outside person's key: not deleted or voided, not over (uses are counted by the lock). */
	private static boolean valid(JSONObject t) throws JSONException {
		return t.getString("opType").equals("OPEN") && !t.getString("gainCode").isEmpty() && t.getString("status").matches("init|effect")
				&& t.getString("endTime").compareTo(PmsServer.now()) > 0;
	}

	/** The task as the tenant screens keep it, with a key lasting a day at most. */
	private JSONObject tenantTask(JSONObject t) throws JSONException {
		JSONObject unit = s.unitOf(t.getString("number"));
		JSONObject property = unit.has("roomId") ? s.unitOf(unit.getString("propertyId")) : unit;
		String mac = s.lockOf(unit).getString("mac");
		String dayOn = PmsServer.later(1440);
		String keyEnd = t.getString("endTime").compareTo(dayOn) < 0 ? t.getString("endTime") : dayOn;
		return new JSONObject().put("taskId", t.getString("taskId")).put("opType", "OPEN").put("sheetId", t.getString("sheetId"))
				.put("keyid", t.getString("sheetId")).put("number", property.getString("propertyId"))
				.put("numberName", property.getString("propertyNumber")).put("address", property.getString("propertyAddress"))
				.put("roomId", unit.optString("roomId")).put("roomName", unit.optString("roomNumber")).put("mac", mac)
				.put("startTime", t.getString("startTime")).put("endTime", t.getString("endTime"))
				.put("keyStartTime", t.getString("startTime")).put("keyEndTime", keyEnd).put("usenum", t.getInt("usenum"))
				.put("usedman", t.getString("usedman")).put("userId", t.getString("userId")).put("userName", t.getString("userName"))
				.put("gainCode", t.getString("gainCode"))
				.put("key", s.cmd("OPEN", mac, t.getString("startTime"), keyEnd, String.valueOf(t.getInt("usenum"))));
	}
}
