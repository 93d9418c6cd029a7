package com.jalsavel.business.stubs;

import com.jalsavel.business.stubs.PmsServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in PMS ops for gateways: the locks a gateway reaches, with online state and signal. */
final class GatewayOps {
	private final PmsServer s;

	GatewayOps(PmsServer s) {
		this.s = s;
	}

	/** The locks of gateway "gwMac", each with the gate or room it is bound to; unknown: none. */
	JSONObject YQueryGwLockList(Req r) throws JSONException {
		s.user(r);
		String mac = s.mac(r.p("gwMac"));
		JSONArray list = new JSONArray();
		for (JSONObject gateway : s.gateways) {
			if (!gateway.getString("mac").equals(mac)) continue;
			for (JSONObject lock : PmsServer.list(gateway.getJSONArray("locks"))) {
				JSONObject unit = s.unitOfMac(lock.getString("mac"));
				list.put(new JSONObject().put("mac", lock.getString("mac")).put("propertyNumber", unit == null ? "" : PmsServer.unitName(unit))
						.put("status", lock.getInt("status")).put("rssi", lock.getInt("rssi")));
			}
		}
		return new JSONObject().put("lockList", list);
	}
}
