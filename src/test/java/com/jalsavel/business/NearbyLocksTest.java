package com.jalsavel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;

import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.fujinmensuo.device.DeviceListActivity;
import com.jalsavel.business.fujinmensuo.lockinfo.LockInfoActivity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.service.ScanService;
import com.jalsavel.business.stubs.GatewayStandIn;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.stubs.WifiAccessPoints;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Nearby locks: the scan list, lock info with its log upload, and the background scan. */
public class NearbyLocksTest extends AppTestBase {
	/**
	 * Both locks and a gateway advertise; the list must show only the locks.
	 */
	private static final String GATE = "D4:36:39:00:00:01", ROOM = "D4:36:39:00:00:02";
	private LockStandIn gateLock, roomLock;

	@Before
	public void installDevices() {
		gateLock = LockStandIn.install(GATE, "ZK:1201");
		roomLock = LockStandIn.install(ROOM, "ZK:1202");
		GatewayStandIn.install("D4:36:39:00:10:01", "ZKBGW1", "GW V1.0", new WifiAccessPoints());
	}

	/** Signs in and opens the nearby locks from the main screen's drawer. */
	private DeviceListActivity openNearbyLocks() {
		PropertyJalsavelActivity main = signIn("admin", "admin123");
		main.findViewById(R.id.btnNearbyLock).performClick();
		return Host.startNext(main, DeviceListActivity.class);
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView);
	}

	/** Row (after the header) of the lock with this MAC, or -1. */
	@SuppressWarnings("unchecked")
	private static int lockPosition(ListView list, String mac) {
		// Starts at 1 because position 0 is the pull-to-refresh header.
		for (int i = 1; i < list.getCount(); i++)
			if (((Map<String, Object>) list.getItemAtPosition(i)).get("deviceMac").equals(mac)) return i;
		return -1;
	}

	/** Taps the lock in the nearby list (answering or gone silent by then) and opens its info. */
	private LockInfoActivity openLockInfo(LockStandIn lock, boolean answering) {
		DeviceListActivity devices = openNearbyLocks();
		ListView list = list(devices);
		// The lock is silenced only after its row appears, so the row is there but the connection
		// later times out.
		Host.waitFor(() -> lockPosition(list, lock.mac) > 0);
		lock.setAnswering(answering);
		int row = lockPosition(list, lock.mac);
		// getChildAt counts from the first visible row, so this relies on nothing being scrolled
		// off.
		list.performItemClick(list.getChildAt(row), row, row);
		LockInfoActivity info = Host.startNext(devices, LockInfoActivity.class);
		assertEquals(lock.mac, info.getIntent().getStringExtra("deviceMac"));
		return info;
	}

	/**
	 * Sorted, so the comparison ignores the order in which records were read or uploaded.
	 */
	private static List<String> hex(List<byte[]> records) {
		List<String> out = new ArrayList<>();
		for (byte[] r : records) out.add(BitConverter.toHexString(r, ""));
		Collections.sort(out);
		return out;
	}

	private List<String> serverLogs() {
		JSONArray logs = pms.lock(ROOM).optJSONArray("logs");
		List<String> out = new ArrayList<>();
		// A lock with no uploaded logs gives an empty list.
		for (int i = 0; logs != null && i < logs.length(); i++) out.add(logs.optString(i));
		Collections.sort(out);
		return out;
	}

	@Test
	public void scanListsNearbyLocks() {
		DeviceListActivity devices = openNearbyLocks();
		ListView list = list(devices);
		Host.waitFor(() -> lockPosition(list, GATE) > 0 && lockPosition(list, ROOM) > 0);
		// A further second in which any late advert, such as the gateway's, would have appeared.
		Host.idleFor(1000);
		// Three rows: the header plus the two locks.
		assertEquals("two locks, not the gateway", 3, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0); // the pull header opens nothing
		assertNull(shadowOf(devices).getNextStartedActivity());

		// the first scan ends after 10 s; a refresh scans again and a lock gone quiet drops out
		Host.idleFor(10000);
		// Silenced before the refresh, so this lock's row must drop out of the new scan.
		gateLock.setAnswering(false);
		pullToRefresh(list);
		Host.waitFor(() -> lockPosition(list, GATE) < 0 && lockPosition(list, ROOM) > 0);
	}

	@Test
	public void lockInfoShowsReadingsAndUploadsLogs() throws Exception {
		roomLock.version = "ZK-L1 V3.0.2";
		roomLock.powerLevel = 550;
		roomLock.passwords.add("123456");
		for (int i = 0; i < 7; i++) roomLock.log.add(new byte[]{24, 1, 1, 8, 0, (byte) i, 3, 0});
		// One hour behind. The info screen shows -3600 s (within 2 s) and sets the lock's clock to
		// now.
		roomLock.setClock(new Date(System.currentTimeMillis() - 3600000));

		LockInfoActivity info = openLockInfo(roomLock, true);
		TextView loading = ShadowDialog.getLatestDialog().findViewById(R.id.loadingTv);
		Host.waitFor(() -> "日志上传成功".equals(loading.getText().toString()));
		assertEquals("固件版本 : ZK-L1 V3.0.2", text(info, R.id.versionTv));
		assertEquals("电量 : 50%", text(info, R.id.powerTv));
		assertEquals("密码数量 : 1", text(info, R.id.pwdCountTv));
		// Keeps only digits and the minus sign, e.g. "-3600" from the label.
		long diff = Long.parseLong(text(info, R.id.timeDiffTv).replaceAll("[^-0-9]", ""));
		assertTrue("time difference " + diff, Math.abs(diff + 3600) <= 2);
		assertTrue(Math.abs(roomLock.clock().getTime() - System.currentTimeMillis()) < 2000);

		// leaving uploads only what is not yet uploaded: the server keeps the seven logs and the
		// record of setting the time once, and its index moves past them
		info.findViewById(R.id.backBtn).performClick();
		Host.close(info);
		// 1.5 s of wall time for the upload that leaving starts in the background.
		long settled = System.currentTimeMillis() + 1500;
		Host.waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(hex(roomLock.log), serverLogs());
		// Seven lock records plus the time-setting record: 7 + 1 = 8.
		assertEquals(8, pms.lock(ROOM).getLong("logidx"));
	}

	@Test
	public void lockInfoTimesOutWhenLockIsSilent() {
		openLockInfo(roomLock, false);
		TextView loading = ShadowDialog.getLatestDialog().findViewById(R.id.loadingTv);
		Host.waitFor(() -> "蓝牙连接超时".equals(loading.getText().toString()));
	}

	/** A log index the app cannot read ends the read on screen: the dialog closes after the upload. */
	@Test
	public void unreadableLogIndexEndsTheRead() {
		// The near-lock answer carries "x" as logidx, which is not a number.
		pms.answerNext("YQueryNearLock", "{\"status\":200,\"message\":\"\",\"data\":{\"lockList\":[{\"errCode\":0,\"logidx\":\"x\"}]}}");
		openLockInfo(roomLock, true);
		Dialog loading = ShadowDialog.getLatestDialog();
		Host.waitFor(100, () -> !loading.isShowing());
	}

	@Test
	public void scanServiceStoresSignals() {
		startApp(LoginActivity.class);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so it is built and started by hand.
		Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
		SharedPreferences strength = RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.StrengthFile, 0);
		// Both MACs must be stored in StrengthFile with the value -60.
		Host.waitFor(() -> strength.getInt(GATE, 0) == -60 && strength.getInt(ROOM, 0) == -60);
	}

	@Test
	public void logReadOfflineIsKeptAndResumedAfterIt() throws Exception {
		for (int i = 0; i < 3; i++) roomLock.log.add(new byte[]{24, 1, 1, 8, 0, (byte) i, 3, 0});
		signIn("admin", "admin123");
		Context app = RuntimeEnvironment.getApplication();
		online(app, false);
		// Offline, the logs read go into LocalLogs in LogFile, and the server's logidx stays 0.
		new ZkLogGet(ROOM, app, null).getLockLogs(0, null);
		Host.waitFor(() -> !app.getSharedPreferences(MyEntity.LogFile, 0).getString("LocalLogs", "[]").equals("[]")); // kept
		assertEquals(0, pms.lock(ROOM).getLong("logidx"));

		// back online the next read goes on after the logs kept, and both are uploaded
		online(app, true);
		new ZkLogGet(ROOM, app, null).getLockLogs(0, null);
		// At least as many, because the kept logs and the new ones go up together.
		Host.waitFor(() -> serverLogs().size() >= roomLock.log.size());
		assertEquals(hex(roomLock.log), serverLogs());
		// The session token must not appear in messages under the tags the log read and upload
		// use.
		String token = app.getSharedPreferences(MyEntity.UserFile, 0).getString("token", "");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) // what the log read and upload write to the log
			if (List.of("huichuan-datalist", "logMsg", "日志", "hhhhhh", "LogFile-jsonArray").contains(item.tag)) assertFalse(item.msg, item.msg.contains(token));
	}

	@Test
	public void logUploadThatFailsIsKeptAndTheOthersGoUp() throws Exception {
		gateLock.log.add(new byte[]{24, 1, 1, 8, 0, 0, 3, 0});
		roomLock.log.add(new byte[]{24, 1, 1, 8, 0, 1, 3, 0});
		signIn("admin", "admin123");
		Context app = RuntimeEnvironment.getApplication();
		online(app, false);
		new ZkLogGet(GATE, app, null).getLockLogs(0, null); // kept, to go up with the next read
		// A non-empty LocalLogs means the gate lock's logs were kept.
		Host.waitFor(() -> !stored(app).equals("[]"));
		online(app, true);
		pms.answerNext("YUpLogs", "{\"status\":500,\"message\":\"服务器忙\"}"); // the first of the two uploads fails
		new ZkLogGet(ROOM, app, null).getLockLogs(0, null);
		// one upload has gone up and the other's logs are kept
		Host.waitFor(() -> stored(app).split("\"mac\"").length == 2 && pms.lock(GATE).has("logs") != pms.lock(ROOM).has("logs"));
	}

	private static String stored(Context app) {
		return app.getSharedPreferences(MyEntity.LogFile, 0).getString("LocalLogs", "[]");
	}
}
