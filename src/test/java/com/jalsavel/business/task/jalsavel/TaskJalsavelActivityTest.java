package com.jalsavel.business.task.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.splash.SplashActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The property task screen, reached from the main screen, against the PMS and lock stand-ins. */
public class TaskJalsavelActivityTest extends AppTestBase {
	private LockStandIn gate, room101, room201;
	private TaskJalsavelActivity screen;

	@Before
	public void installLocks() {
		gate = LockStandIn.install("D4:36:39:00:00:01", "ZK:1201");
		room101 = LockStandIn.install("D4:36:39:00:00:02", "ZK:1202");
		room201 = LockStandIn.install("D4:36:39:00:00:04", "ZK:1204");
	}

	/** A log read that follows a lock command may outlast the test; the next test must not meet it. */
	@After
	public void waitForLogRead() {
		Host.waitFor(() -> MyEntity.isReady);
	}

	/** Starts the app (it keeps the phone's id), signs in and opens the property's row on the main screen. */
	private void open(String user, String password, String property) {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity main = Host.startNext(submitLogin(user, password));
		MyListView list = main.findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		int row = 1;
		while (!String.valueOf(list.getAdapter().getItem(row)).contains("propertyNumber=" + property)) row++;
		list.performItemClick(null, row, 0);
		screen = Host.startNext(main, TaskJalsavelActivity.class);
		Host.waitFor(() -> texts().contains(property));
	}

	/** The texts shown on the screen, top to bottom. */
	private List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Taps the first shown view with this id whose item holds a text equal to label (any, when label is null). */
	private void tap(int id, String label) {
		find(screen.getWindow().getDecorView(), id, label).performClick();
	}

	private static View find(View v, int id, String label) {
		if (v.getId() == id && v.isShown()) {
			List<String> near = new ArrayList<>();
			collect((View) v.getParent().getParent(), near);
			if (label == null || near.contains(label)) return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = find(((ViewGroup) v).getChildAt(i), id, label);
				if (hit != null) return hit;
			}
		}
		return null;
	}

	/** Taps a task item by its label and waits until the server holds the task as done. */
	private void runTask(String label, String taskId) {
		tap(R.id.taskImg, label);
		Host.waitFor(() -> status(taskId).equals("effect"));
	}

	private String status(String taskId) {
		try {
			return pms.task(taskId).getString("status");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Pulls the task list down and lets go, as a finger does. */
	private void pullToRefresh() {
		MyListView list = screen.findViewById(R.id.listView);
		long t = SystemClock.uptimeMillis();
		for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], 100, step[1], 0));
	}

	@Test
	public void listsGateRoomsAndTasks() {
		open("zhangsan", "123456", "1号楼");
		List<String> shown = texts();
		int gateAt = shown.indexOf("1号楼"), roomAt = shown.indexOf("101");
		assertTrue(shown.toString(), gateAt >= 0 && roomAt > gateAt);
		assertTrue(shown.subList(gateAt, roomAt).contains("剩余次数 : 5次"));
		assertTrue(shown.subList(roomAt, shown.indexOf("102")).containsAll(List.of("授时", "同步密码", "密码 : 246810")));
	}

	@Test
	public void openNowOpensLockAndUploadsLog() throws JSONException {
		open("admin", "admin123", "1号楼");
		tap(R.id.btnOpenImg, null);
		Host.waitFor(() -> pms.lock(gate.mac).has("logs"));
		assertEquals(0x03, gate.log.get(0)[6]);
		assertTrue(pms.lock(gate.mac).getJSONArray("logs").getString(0).endsWith("0300"));
		assertTrue(screen.getSharedPreferences(MyEntity.BleKeyFile, 0).contains(gate.mac));
	}

	@Test
	public void openTaskOpensLockAndSpendsAUse() {
		open("zhangsan", "123456", "1号楼");
		tap(R.id.taskImg, "开锁");
		Host.waitFor(() -> pms.task("3001").optInt("usenum") == 4);
		assertEquals(0x03, gate.log.get(0)[6]);
		assertTrue(texts().contains("剩余次数 : 4次"));
	}

	@Test
	public void timeTaskSetsLockClock() {
		room101.setClock(new Date(0));
		open("zhangsan", "123456", "1号楼");
		runTask("授时", "3002");
		assertTrue(Math.abs(room101.clock().getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void passwordTaskSetsLockPasswords() {
		open("zhangsan", "123456", "1号楼");
		runTask("同步密码", "3003");
		assertEquals(List.of("135790", "246810"), room101.passwords);
	}

	@Test
	public void lockRefusalIsShownAndReportedAsFailure() {
		room101.setClock(new Date(0));
		open("zhangsan", "123456", "1号楼");
		tap(R.id.taskImg, "同步密码");
		Host.waitFor(() -> pms.task("3003").optString("errMsg").equals("命令不在有效期内"));
		assertEquals("命令不在有效期内", ShadowToast.getTextOfLatestToast());
		assertTrue(texts().contains(screen.getString(R.string.sync_pwd_fail)));
		assertEquals("init", status("3003"));
		assertTrue(room101.passwords.isEmpty());
	}

	@Test
	public void deleteKeyTaskBarsTheKeysPhone() throws JSONException {
		open("admin", "admin123", "1号楼");
		runTask("作废钥匙", "3004");
		assertEquals("invalid", status("3010"));
		assertEquals(List.of(pms.task("3010").getString("deviceIds")), gate.barredKeys);
	}

	@Test
	public void resetTaskChangesKeyAndClearsPasswords() throws JSONException {
		room201.passwords.add("111111");
		room201.resetHeld = true;
		open("admin", "admin123", "2号楼");
		runTask("重置", "3005");
		assertTrue(room201.passwords.isEmpty());
		assertEquals(pms.lock(room201.mac).getString("sharedKey"), room201.sharedKey);
	}

	/** The report and the log upload after a task fail on an expired token; after signing in again a refresh posts both once. */
	@Test
	public void failedReportIsPostedAgainOnRefresh() {
		open("zhangsan", "123456", "1号楼");
		pms.expireTokens();
		tap(R.id.taskImg, "授时");
		SharedPreferences queue = screen.getSharedPreferences(MyEntity.HuiChuanFile, 0), logs = screen.getSharedPreferences(MyEntity.LogFile, 0);
		Host.waitFor(() -> queue.getString("HuiChuanData", "").contains("3002") && logs.getString("LocalLogs", "").contains("0500"));
		assertEquals("init", status("3002"));
		signIn("zhangsan", "123456");
		pullToRefresh();
		Host.waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		Robolectric.buildService(DataUploadService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
		Host.waitFor(() -> status("3002").equals("effect") && pms.lock(room101.mac).has("logs"));
		assertEquals("[]", queue.getString("HuiChuanData", "[]"));
	}

	@Test
	public void powerOffSetsMeterRelay() {
		open("admin", "admin123", "1号楼");
		tap(R.id.btnMoreImg, "电表(101电表 - 12345678)");
		screen.findViewById(R.id.btnDuandian).performClick();
		screen.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn).performClick();
		Host.waitFor(() -> "1".equals(pms.meter("12345678").optString("relay")));
		Host.waitFor(() -> texts().contains("在线(断电)"));
	}

	@Test
	public void expiredTokenSendsToSignIn() {
		open("zhangsan", "123456", "1号楼");
		pms.expireTokens();
		pullToRefresh();
		Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		LoginActivity login = Host.startNext(screen, LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("isTokenOverdue", false));
	}
}
