package com.jalsavel.business.stubs;

import com.jalsavel.business.stubs.PmsServer.Fail;
import com.jalsavel.business.stubs.PmsServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in PMS ops for accounts and property tasks: sign-in and sign-out, the property lists with
 * their gate, rooms, locks, meters and the signed-in user's open tasks, staff list, and task
 * reports (YTaskSuc), which carry out on the server what the task did at the lock.
 */
final class AccountOps {
	private final PmsServer s;

	AccountOps(PmsServer s) {
		this.s = s;
	}

	JSONObject YLogin(Req r) throws JSONException {
		if (!r.p("code").equals(s.seed.getJSONObject("company").getString("code"))) throw new Fail(400, "公司编码错误");
		for (JSONObject u : s.users) {
			if (u.getString("username").equals(r.p("username")) && u.getString("password").equals(r.p("passwd"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				s.tokens.put(token, u.getString("userId"));
				r.message = "登录成功";
				return new JSONObject().put("userId", u.getString("userId")).put("realName", u.getString("realName"))
						.put("code", r.p("code")).put("token", token).put("isShowPms", 1)
						.put("privilegeList", u.getJSONArray("privileges"));
			}
		}
		throw new Fail(400, "用户名或密码错误");
	}

	/** The app clears its token before telling the server, so the user's tokens are dropped by userId. */
	Object YLogout(Req r) {
		s.tokens.remove(r.p("token"));
		r.message = "注销成功";
		return null;
	}

	JSONObject YTaskListV2(Req r) throws JSONException {
		JSONObject me = s.user(r);
		JSONArray list = new JSONArray();
		for (JSONObject p : s.properties) list.put(unitOut(p, me));
		return new JSONObject().put("list", list).put("total", list.length());
	}

	JSONObject YGetLodgeunitInfo(Req r) throws JSONException {
		JSONObject me = s.user(r);
		JSONObject unit = s.unitOf(r.p("lodgeunitId"));
		if (unit.has("roomId")) throw new Fail(400, "房产不存在");
		return unitOut(unit, me);
	}

	JSONObject YGetCompanyUserList(Req r) throws JSONException {
		s.user(r);
		JSONArray list = new JSONArray();
		for (JSONObject u : s.users) list.put(new JSONObject().put("userId", u.getString("userId")).put("nickName", u.getString("realName")));
		return new JSONObject().put("userList", list);
	}

	/**
	 * A task's result. A failure (opInfo ret other than "200") only keeps its message as errMsg. A success marks
	 * the task done ("effect"), so it leaves the lists, and applies what it did: a password set
	 * takes effect, a voided one becomes invalid, a clear or reset voids the lock's passwords, a
	 * deleted key becomes invalid, a bind binds the "mac" sent; an open spends one of its uses.
	 */
	Object YTaskSuc(Req r) throws JSONException {
		s.user(r);
		JSONObject t = PmsServer.need(s.task(r.p("taskId")), "任务不存在");
		r.message = "回传成功";
		JSONArray info = new JSONArray(r.p("opInfo").isEmpty() ? "[]" : r.p("opInfo"));
		if (info.length() > 0 && !"200".equals(info.getJSONObject(0).optString("ret"))) {
			t.put("errMsg", info.getJSONObject(0).optString("message"));
			return null;
		}
		JSONObject unit = s.unitOf(t.getString("number"));
		switch (t.getString("opType")) {
			case "OPEN":
				if (t.getInt("usenum") == 0) return null;
				t.put("usenum", t.getInt("usenum") - 1);
				if (t.getInt("usenum") > 0) return null;
				break;
			case "DPWD":
			case "DKEY":
				if (s.task(t.optString("refTaskId")) != null) s.task(t.getString("refTaskId")).put("status", "invalid");
				break;
			case "EPWD":
			case "RSET":
				for (JSONObject p : s.tasks) {
					if (p.getString("number").equals(t.getString("number")) && p.getString("opType").equals("SPWD")
							&& p.getString("status").matches("effect|canceling")) p.put("status", "invalid");
				}
				break;
			case "BIND":
				s.lockOps.bind(unit, PmsServer.need(s.mac(r.p("mac")), "MAC地址格式错误"));
				break;
			default:
		}
		t.put("status", "effect");
		return null;
	}

	/** A property (with its rooms) or a room as the lists show it, with the user's open tasks. */
	private JSONObject unitOut(JSONObject unit, JSONObject me) throws JSONException {
		JSONObject o = PmsServer.copy(unit);
		JSONObject lock = s.locks.get(unit.getString("mac"));
		for (String f : PmsServer.LOCK_FIELDS) o.put(f, lock != null ? lock.get(f) : f.equals("logidx") ? (Object) 0 : "");
		String id = PmsServer.unitId(unit);
		o.put("lemeters", s.meterOps.lemeters(id));
		JSONArray tasks = new JSONArray();
		for (JSONObject t : s.tasks) {
			if (t.getString("number").equals(id) && t.getString("userId").equals(me.getString("userId"))
					&& t.getString("status").equals("init")) tasks.put(taskOut(t));
		}
		o.put("tasks", unit.has("tasks") ? unit.get("tasks") : tasks); // a unit's own value: the server's null
		if (!unit.has("roomId")) {
			o.put("isAdmin", me.optBoolean("admin") ? 1 : 0);
			JSONArray rooms = new JSONArray();
			for (int i = 0; i < unit.getJSONArray("rooms").length(); i++) rooms.put(unitOut(unit.getJSONArray("rooms").getJSONObject(i), me));
			o.put("rooms", rooms);
		}
		return o;
	}

	/** A task as a task list shows it: its window, its lock command, and uses or password. */
	private JSONObject taskOut(JSONObject t) throws JSONException {
		JSONObject o = new JSONObject().put("taskId", t.getString("taskId")).put("opType", t.getString("opType"))
				.put("sheetId", t.getString("sheetId")).put("startTime", t.getString("taskStartTime"))
				.put("endTime", t.getString("taskEndTime")).put("cmd", s.taskCmd(t));
		if (t.getString("opType").equals("OPEN") && t.getInt("usenum") > 0) o.put("useNum", String.valueOf(t.getInt("usenum")));
		if (t.getString("opType").equals("SPWD")) o.put("pwd", t.getString("password"));
		return o;
	}
}
