package com.jalsavel.business.stubs;

import com.jalsavel.business.stubs.PmsServer.Fail;
import com.jalsavel.business.stubs.PmsServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in PMS ops for Wi-Fi electric meters: the AP name meters use in set-up mode, binding to a
 * gate or room, name and type, readings, relay (power on/off), energy (recharge by the kWh the app
 * sends, clear), timed power-off tasks (carried out once their time has come), usage over a
 * period (the meter's power over the time passed), and the log of what was done.
 */
final class MeterOps {
	private final PmsServer s;

	MeterOps(PmsServer s) {
		this.s = s;
	}

	/** The meter, after carrying out its power-off tasks that are due. */
	private JSONObject meter(String code) throws JSONException {
		JSONObject m = PmsServer.need(s.meters.get(code), "电表不存在");
		for (JSONObject task : PmsServer.list(outages(m))) {
			if (task.getString("status").equals("init") && task.getString("taskstime").compareTo(PmsServer.now()) <= 0) {
				task.put("status", "success");
				m.put("relay", "1");
				log(m, "定时断电", "系统", "执行定时断电任务" + task.getString("id"));
			}
		}
		return m;
	}

	private static JSONArray outages(JSONObject m) throws JSONException {
		if (!m.has("outages")) m.put("outages", new JSONArray());
		return m.getJSONArray("outages");
	}

	private static void log(JSONObject m, String type, String who, String detail) throws JSONException {
		if (!m.has("log")) m.put("log", new JSONArray());
		m.getJSONArray("log").put(new JSONObject().put("type", type).put("time", PmsServer.now()).put("user", who).put("detail", detail));
	}

	/** The meters of a gate or room as the property lists show them. */
	JSONArray lemeters(String unitId) throws JSONException {
		JSONArray list = new JSONArray();
		for (String code : s.meters.keySet()) {
			JSONObject m = meter(code);
			if (!m.getString("luId").equals(unitId)) continue;
			list.put(new JSONObject().put("emcode", code).put("emname", m.getString("emname")).put("emtype", m.getString("emtype"))
					.put("online", m.getString("online")).put("relay", m.getString("relay")).put("enablekwh", m.get("enableKwh")));
		}
		return list;
	}

	JSONArray GetEmeterApName(Req r) throws JSONException {
		s.user(r);
		return new JSONArray().put(new JSONObject().put("apName", s.seed.getString("apName")).put("apPwd", s.seed.getString("apPwd")));
	}

	/** Binds meter emCode to unit luId; a meter the server has not seen is registered. */
	Object YBindEmeter(Req r) throws JSONException {
		JSONObject me = s.user(r), unit = s.unitOf(r.p("luId"));
		String code = PmsServer.need(r.p("emCode").isEmpty() ? null : r.p("emCode"), "请输入电表编号");
		if (!s.meters.containsKey(code)) {
			s.meters.put(code, new JSONObject().put("emcode", code).put("luId", "").put("online", "1").put("relay", "0").put("totalKwh", 0)
					.put("enableKwh", 0).put("voltage", 220).put("current", 0).put("power", 0));
		}
		JSONObject m = meter(code);
		if (!m.getString("luId").isEmpty() && !m.getString("luId").equals(r.p("luId"))) throw new Fail(400, "该电表已绑定");
		m.put("luId", r.p("luId")).put("emname", r.p("emName")).put("emtype", r.p("emType"));
		log(m, "绑定", me.getString("realName"), "绑定到" + PmsServer.unitName(unit));
		r.message = "绑定成功";
		return null;
	}

	Object YUnBindEmeter(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		m.put("luId", "");
		log(m, "解绑", me.getString("realName"), "解除绑定");
		r.message = "解绑成功";
		return null;
	}

	JSONObject YEmeterInfo(Req r) throws JSONException {
		s.user(r);
		JSONObject m = meter(r.p("emCode"));
		JSONObject o = new JSONObject().put("emCode", r.p("emCode")).put("emName", m.getString("emname")).put("emType", m.getString("emtype"));
		for (String k : new String[]{"totalKwh", "enableKwh", "relay", "voltage", "current", "power", "online"}) o.put(k, m.get(k));
		return o;
	}

	/** Changes the type ("emtype") or the name ("emName"), whichever is sent. */
	Object YUpdateEmInfo(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		if (r.params.containsKey("emtype")) m.put("emtype", r.p("emtype"));
		if (r.params.containsKey("emName")) m.put("emname", r.p("emName"));
		log(m, "修改信息", me.getString("realName"), "名称" + m.getString("emname") + "，类型" + m.getString("emtype"));
		return null;
	}

	Object YUpdateEmName(Req r) throws JSONException {
		return YUpdateEmInfo(r);
	}

	/** Adds the kWh the app sends (kwhnum) to the meter's energy left. */
	JSONObject YEMeterRecharge(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		double price, money, kwh;
		try {
			price = Double.parseDouble(r.p("price"));
			money = Double.parseDouble(r.p("money"));
			kwh = Double.parseDouble(r.p("kwhnum"));
		} catch (NumberFormatException e) {
			throw new Fail(400, "充值金额或电价格式错误");
		}
		if (price <= 0 || money <= 0) throw new Fail(400, "充值金额和电价必须大于0");
		m.put("enableKwh", Math.round((m.getDouble("enableKwh") + kwh) * 100) / 100.0);
		log(m, "充值", me.getString("realName"), "充值" + money + "元，电价" + price + "元/度，" + kwh + "度");
		r.message = "充值成功";
		return new JSONObject().put("kwh", kwh).put("enableKwh", m.get("enableKwh"));
	}

	/** operate "1" cuts the power (relay "1"), "2" restores it (relay "0"). */
	Object YRelayControl(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		boolean cut = r.p("operate").equals("1");
		m.put("relay", cut ? "1" : "0");
		log(m, cut ? "断电" : "通电", me.getString("realName"), cut ? "远程断电" : "远程通电");
		return null;
	}

	Object YEmeterClearEnergy(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		log(m, "清空电量", me.getString("realName"), "清空剩余电量" + m.get("enableKwh") + "度");
		m.put("enableKwh", 0);
		return null;
	}

	/** The meter's timed power-off tasks, newest first, one page (offset, limit) with the total. */
	JSONObject YEmeterTaskList(Req r) throws JSONException {
		s.user(r);
		JSONArray all = outages(meter(r.p("emCode"))), page = new JSONArray();
		int offset = Integer.parseInt(r.p("offset")), limit = Integer.parseInt(r.p("limit"));
		for (int i = all.length() - 1 - offset; i >= 0 && page.length() < limit; i--) page.put(all.getJSONObject(i));
		return new JSONObject().put("list", page).put("total", all.length());
	}

	Object YEmeOutageTaskCancel(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		JSONObject task = PmsServer.need(outage(m, r.p("taskId")), "任务不存在");
		if (!task.getString("status").equals("init")) throw new Fail(400, "该任务不可取消");
		task.put("status", "cancel");
		log(m, "取消定时断电", me.getString("realName"), "取消任务" + task.getString("id"));
		return null;
	}

	/** Sets the time ("yyyy-MM-dd HH:mm") of task taskId, or makes a new task without one. */
	Object YEmeOutageTaskEdit(Req r) throws JSONException {
		JSONObject me = s.user(r), m = meter(r.p("emCode"));
		String time = PmsServer.time(r.p("time"));
		JSONObject task;
		if (r.p("taskId").isEmpty()) {
			task = new JSONObject().put("id", s.newId()).put("status", "init");
			outages(m).put(task);
		} else {
			task = PmsServer.need(outage(m, r.p("taskId")), "任务不存在");
			if (!task.getString("status").equals("init")) throw new Fail(400, "该任务不可修改");
		}
		task.put("taskstime", time);
		log(m, "设置定时断电", me.getString("realName"), "任务" + task.getString("id") + "于" + time + "断电");
		return null;
	}

	private static JSONObject outage(JSONObject m, String id) throws JSONException {
		for (JSONObject task : PmsServer.list(outages(m))) if (task.getString("id").equals(id)) return task;
		return null;
	}

	/** kWh used from startTime to endTime (up to now): the meter's power over the hours passed. */
	JSONObject YEmeterQuery(Req r) throws JSONException {
		s.user(r);
		JSONObject m = meter(r.p("emCode"));
		long start = PmsServer.time(r.p("startTime"), false).getTime(), end = PmsServer.time(r.p("endTime"), true).getTime();
		if (end < start) throw new Fail(400, "结束时间不能早于开始时间");
		double kwh = m.getDouble("power") / 1000 * Math.max(0, Math.min(end, System.currentTimeMillis()) - start) / 3600000.0;
		return new JSONObject().put("count", Math.round(kwh * 100) / 100.0);
	}

	/** The operations done on the meter, newest first, each a group of one-key rows. */
	JSONArray YEmeterOpLog(Req r) throws JSONException {
		s.user(r);
		JSONObject m = meter(r.p("emCode"));
		JSONArray groups = new JSONArray(), log = m.has("log") ? m.getJSONArray("log") : new JSONArray();
		for (int i = log.length() - 1; i >= 0; i--) {
			JSONObject e = log.getJSONObject(i);
			groups.put(new JSONArray().put(new JSONObject().put("操作类型", e.getString("type")))
					.put(new JSONObject().put("操作时间", e.getString("time")))
					.put(new JSONObject().put("操作人员", e.getString("user")))
					.put(new JSONObject().put("操作内容", e.getString("detail"))));
		}
		return groups;
	}
}
