package com.jalsavel.business.stubs;

import com.jalsavel.business.stubs.PmsServer.Fail;
import com.jalsavel.business.stubs.PmsServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * Stand-in PMS ops for lock management: keys (to open now, to staff as tasks, to outside people
 * by gain code), passwords (one-time, with activation code, synced by task or at once, voided),
 * lock time, binding and unbinding, reset (share key, clear passwords), the send records, and the
 * lock logs (next log index, upload). Lock commands are made with LockCipher.
 */
final class LockOps {
	private final PmsServer s;

	LockOps(PmsServer s) {
		this.s = s;
	}

	/**
	 * isNowOpen 1: a key for the signed-in user to open now ({key, endtime}). Otherwise an OPEN
	 * task to a staff member (isInner 1), or to an outside person, who gets a gain code.
	 * openNum 0 means any number of uses.
	 */
	JSONObject YGetBleKey(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		String mac = s.lockOf(unit).getString("mac");
		String start = PmsServer.time(r.p("startDate")), end = PmsServer.fmt(PmsServer.time(r.p("endDate"), true));
		int openNum = r.p("openNum").isEmpty() ? 0 : Integer.parseInt(r.p("openNum"));
		if (r.p("isNowOpen").equals("1")) {
			return new JSONObject().put("key", s.cmd("OPEN", mac, start, end, String.valueOf(openNum))).put("endtime", end);
		}
		JSONObject t;
		if (r.p("isInner").equals("1")) {
			JSONObject assignee = PmsServer.need(s.userById(r.p("assignUserId")), "请选择指派人员");
			t = s.newTask("OPEN", r.p("number"), assignee, me, start, end);
			t.put("usedman", assignee.getString("realName"));
		} else {
			t = s.newTask("OPEN", r.p("number"), null, me, start, end);
			String code;
			do code = s.digits(8); while (findByGainCode(code) != null);
			t.put("gainCode", code).put("usedman", r.p("outerUserName")).put("phone", r.p("phone"));
		}
		t.put("usenum", openNum);
		r.message = "发送成功";
		return new JSONObject().put("taskId", t.getString("taskId")).put("gainCode", t.getString("gainCode"));
	}

	JSONObject findByGainCode(String code) throws JSONException {
		for (JSONObject t : s.tasks) if (t.getString("gainCode").equals(code)) return t;
		return null;
	}

	/** The records of one unit whose opType is one of those listed (comma-separated). */
	JSONObject YGetSendRecord(Req r) throws JSONException {
		s.user(r);
		JSONArray list = new JSONArray();
		for (JSONObject t : s.tasks) {
			if (!t.getString("number").equals(r.p("number")) || !("," + r.p("opType") + ",").contains("," + t.getString("opType") + ",")) continue;
			JSONObject o = PmsServer.copy(t);
			if (t.getString("status").matches("init|effect") && t.getString("endTime").compareTo(PmsServer.now()) < 0) o.put("status", "past");
			o.put("displayStatus", o.getString("status"));
			o.put("displayStatusName", statusName(o.getString("status")));
			list.put(o);
		}
		return new JSONObject().put("taskList", list);
	}

	private static String statusName(String status) {
		switch (status) {
			case "init": return "新建";
			case "effect": return "完成";
			case "canceling": return "作废中";
			case "invalid": return "作废";
			case "past": return "已过期";
			default: return "删除";
		}
	}

	Object YDelBleKey(Req r) throws JSONException {
		s.user(r);
		JSONObject t = PmsServer.need(s.task(r.p("taskId")), "钥匙不存在");
		if (!t.getString("opType").equals("OPEN")) throw new Fail(400, "钥匙不存在");
		t.put("status", "delete");
		r.message = "删除成功";
		return null;
	}

	JSONObject YGetOncePwd(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		s.lockOf(unit);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject t = s.newTask("OPWD", r.p("number"), null, me, today + " 00:00:00", today + " 23:59:59");
		t.put("status", "effect").put("password", s.digits(6)).put("usedman", r.p("outerUserName")).put("phone", r.p("phone"));
		return new JSONObject().put("pwd", t.getString("password")).put("taskId", t.getString("taskId"));
	}

	/** A password valid from today at "hour" to leaveDate, with an activation code valid today. */
	JSONObject YGetActivateCode(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		s.lockOf(unit);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject t = s.newTask("ACTC", r.p("number"), null, me, today + " 00:00:00", today + " 23:59:59");
		t.put("startTime", String.format("%s %02d:00:00", today, Integer.parseInt(r.p("hour"))))
				.put("endTime", PmsServer.fmt(PmsServer.time(r.p("leaveDate"), true)));
		t.put("status", "effect").put("password", s.digits(6)).put("activateCode", s.digits(8))
				.put("usedman", r.p("outerUserName")).put("phone", r.p("phone"));
		return new JSONObject().put("pwd", t.getString("password")).put("activateCode", t.getString("activateCode"))
				.put("taskId", t.getString("taskId"));
	}

	/**
	 * A password set as an SPWD task for a staff member (or the signed-in user, to set it at once)
	 * or queued for the gateway (isGwWay 1); a password is made up when none is given.
	 */
	JSONObject YSyncPwd(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		s.lockOf(unit);
		boolean gateway = r.p("isGwWay").equals("1");
		JSONObject assignee = gateway ? null : PmsServer.need(s.userById(r.p("assignUserId")), "请选择指派人员");
		JSONObject t = s.newTask("SPWD", r.p("number"), assignee, me, PmsServer.time(r.p("taskStartDate")),
				PmsServer.fmt(PmsServer.time(r.p("taskEndDate"), true)));
		t.put("startTime", PmsServer.time(r.p("startDate"))).put("endTime", PmsServer.fmt(PmsServer.time(r.p("endDate"), true)));
		t.put("password", r.p("password").isEmpty() ? s.digits(6) : r.p("password"))
				.put("usedman", r.p("outerUserName")).put("phone", r.p("phone")).put("gwState", gateway ? "init" : "");
		return taskData(t, "syncPwdCmd").put("pwd", t.getString("password"));
	}

	/**
	 * Voids a password record: at once when it was never set (no assignee, not by gateway);
	 * otherwise by a DPWD task to the assignee or the gateway, or carried out now (isNowOpen 1,
	 * answered with the command). The record is "canceling" until the DPWD task reports success.
	 */
	JSONObject YDelPwdTask(Req r) throws JSONException {
		JSONObject me = s.user(r);
		JSONObject target = PmsServer.need(s.task(r.p("taskId")), "密码记录不存在");
		if (!target.getString("opType").matches("SPWD|ACTC|OPWD")) throw new Fail(400, "密码记录不存在");
		boolean now = r.p("isNowOpen").equals("1"), gateway = r.p("isGwWay").equals("1");
		r.message = "作废成功";
		if (!now && !gateway && r.p("assignUserId").isEmpty()) {
			target.put("status", "invalid");
			return null;
		}
		JSONObject assignee = gateway ? null : PmsServer.need(s.userById(r.p("assignUserId")), "请选择指派人员");
		JSONObject t = s.newTask("DPWD", target.getString("number"), assignee, me, PmsServer.now(),
				now ? PmsServer.later(10) : target.getString("endTime"));
		t.put("refTaskId", target.getString("taskId")).put("password", target.getString("password"))
				.put("usedman", target.getString("usedman")).put("gwState", gateway ? "init" : "");
		target.put("status", "canceling");
		return now ? taskData(t, "delPwdCmd") : null;
	}

	/** A TIME task for the signed-in user to carry out now. */
	JSONObject YSetTime(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		s.lockOf(unit);
		return taskData(s.newTask("TIME", r.p("number"), me, me, PmsServer.now(), PmsServer.later(10)), "setTimeCmd");
	}

	/** What the app reports back with YTaskSuc, and the task's lock command under cmdName. */
	private JSONObject taskData(JSONObject t, String cmdName) throws JSONException {
		return new JSONObject().put("taskId", t.getString("taskId")).put("number", t.getString("number"))
				.put("sheetId", t.getString("sheetId")).put("opType", t.getString("opType")).put(cmdName, s.taskCmd(t));
	}

	Object YUnBindMac(Req r) throws JSONException {
		s.user(r);
		JSONObject unit = s.unitOf(r.p("number"));
		s.lockOf(unit);
		unit.put("mac", "");
		r.message = "解绑成功";
		return null;
	}

	/** isNowOpen 1 binds the lock "mac" to the unit now; otherwise a BIND task to a staff member. */
	Object YBindMacTask(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("number"));
		if (r.p("isNowOpen").equals("1")) {
			bind(unit, PmsServer.need(s.mac(r.p("mac")), "MAC地址格式错误"));
			r.message = "绑定成功";
		} else {
			JSONObject assignee = PmsServer.need(s.userById(r.p("assignUserId")), "请选择指派人员");
			s.newTask("BIND", r.p("number"), assignee, me, PmsServer.time(r.p("startDate")), PmsServer.fmt(PmsServer.time(r.p("endDate"), true)));
			r.message = "发送成功";
		}
		return null;
	}

	/** Binds a lock to a gate or room; a lock the server has not seen is registered. */
	void bind(JSONObject unit, String mac) throws JSONException {
		JSONObject other = s.unitOfMac(mac);
		if (other != null && other != unit) throw new Fail(400, "该锁已绑定到" + PmsServer.unitName(other));
		if (!s.locks.containsKey(mac)) {
			s.locks.put(mac, new JSONObject().put("mac", mac).put("logidx", 0).put("ltype", unit.has("roomId") ? "room" : "gate")
					.put("status", "1").put("bleKeyNum", "0").put("battery", "100").put("rssi", "-60").put("pwdNum", "0").put("firmwarever", ""));
		}
		unit.put("mac", mac);
	}

	/** Reset, step one: the share-key command with a new key, kept as the lock's "newKey" until YShareKeyEffect. */
	JSONObject YGetShareKey(Req r) throws JSONException {
		s.user(r);
		String mac = boundMac(r);
		String sheet = "SK" + r.p("taskId"), key = s.digits(16);
		s.sheets.add(sheet);
		s.locks.get(mac).put("newKey", key);
		String cmd = s.cmd("SHAREKEY", mac, PmsServer.now(), PmsServer.later(10), key);
		return new JSONObject().put("sheetId", sheet).put("sharedKey", "[\"" + cmd + "\"]");
	}

	/** The lock's receipt (retInfo, hex of SHAREKEY|MAC|time) makes its new key the "sharedKey". */
	Object YShareKeyEffect(Req r) throws JSONException {
		s.user(r);
		if (!s.sheets.contains(r.p("sheetId"))) throw new Fail(400, "工单不存在");
		String hex = r.p("retInfo").matches("([0-9A-Fa-f]{2})+") ? r.p("retInfo") : "";
		String[] receipt = new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8).split("\\|");
		String mac = receipt[0].equals("SHAREKEY") && receipt.length == 3 ? s.mac(receipt[1]) : null;
		JSONObject lock = mac == null ? null : s.locks.get(mac);
		if (lock == null || !lock.has("newKey")) throw new Fail(400, "密钥未生效");
		lock.put("sharedKey", lock.remove("newKey"));
		return null;
	}

	/** Reset, last step: the command clearing the lock's passwords. */
	JSONObject YClearPwd(Req r) throws JSONException {
		s.user(r);
		String cmd = s.cmd("CLEARPWD", boundMac(r), PmsServer.now(), PmsServer.later(10), "");
		return new JSONObject().put("sheetId", "CP" + r.p("taskId")).put("clearPwdCmd", "[\"" + cmd + "\"]");
	}

	private String boundMac(Req r) throws JSONException {
		String mac = s.mac(r.p("mac"));
		PmsServer.need(mac == null ? null : s.unitOfMac(mac), "该锁未绑定");
		return mac;
	}

	/** The next log index of each lock in "mac" (a JSON array); an unknown lock gets errCode 1. */
	JSONObject YQueryNearLock(Req r) throws JSONException {
		JSONArray macs = new JSONArray(r.p("mac")), list = new JSONArray();
		for (int i = 0; i < macs.length(); i++) {
			String mac = s.mac(macs.getString(i));
			JSONObject lock = mac == null ? null : s.locks.get(mac);
			list.put(new JSONObject().put("mac", macs.getString(i)).put("errCode", lock == null ? 1 : 0)
					.put("errMsg", lock == null ? "该锁未在系统中登记" : "").put("logidx", lock == null ? "" : lock.get("logidx").toString()));
		}
		return new JSONObject().put("lockList", list);
	}

	/**
	 * Keeps the uploaded logs (a JSON array of hex records) under the lock and moves its log index
	 * on by their number; takes the lock's battery, firmware and password count; ends the SLOG
	 * task named by taskId.
	 */
	Object YUpLogs(Req r) throws JSONException {
		s.user(r);
		String mac = s.mac(r.p("mac"));
		JSONObject lock = PmsServer.need(mac == null ? null : s.locks.get(mac), "该锁未在系统中登记");
		JSONArray logs = new JSONArray(r.p("logs").isEmpty() ? "[]" : r.p("logs"));
		if (!lock.has("logs")) lock.put("logs", new JSONArray());
		for (int i = 0; i < logs.length(); i++) lock.getJSONArray("logs").put(logs.getString(i));
		lock.put("logidx", lock.getLong("logidx") + logs.length());
		if (!r.p("quantity").isEmpty()) lock.put("battery", r.p("quantity"));
		if (!r.p("romversion").isEmpty()) lock.put("firmwarever", r.p("romversion"));
		if (!r.p("pwdNum").isEmpty()) lock.put("pwdNum", r.p("pwdNum"));
		JSONObject t = s.task(r.p("taskId"));
		if (t != null && t.getString("opType").equals("SLOG")) t.put("status", "effect");
		r.message = "上传成功";
		return null;
	}
}
