package com.jalsavel.business.task.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;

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
		// Each test installs its own three locks; the tests read these fields for logs, passwords,
		// clocks and barred keys.
		gate = LockStandIn.install("D4:36:39:00:00:01", "ZK:1201");
		room101 = LockStandIn.install("D4:36:39:00:00:02", "ZK:1202");
		room201 = LockStandIn.install("D4:36:39:00:00:04", "ZK:1204");
	}

	/** A log read that follows a lock command may outlast the test; the next test must not meet it. */
	@After
	public void waitForLogRead() {
		Host.waitFor(() -> MyEntity.isReady);
	}

	/** Signs in and opens the property from the main screen. */
	private void open(String user, String password, String property) {
		screen = openProperty(signIn(user, password), property);
	}

	/** Taps a task item by its label and waits until the server holds the task as done. */
	private void runTask(String label, String taskId) {
		tap(screen, R.id.taskImg, label);
		// Returns only once the server marks the task done, so the asserts that follow see the
		// settled result.
		Host.waitFor(() -> status(taskId).equals("effect"));
	}

	private String status(String taskId) {
		try {
			return pms.task(taskId).getString("status");
		} catch (JSONException e) {
			// Wrapped unchecked so status can be called inside waitFor conditions, which take no
			// checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void listsGateRoomsAndTasks() {
		open("zhangsan", "123456", "1号楼");
		List<String> shown = texts(screen);
		// indexOf gives -1 for a missing label. The subLists below rely on the gate's label coming
		// before room 101 and room 102 after it.
		int gateAt = shown.indexOf("1号楼"), roomAt = shown.indexOf("101");
		assertTrue(shown.toString(), gateAt >= 0 && roomAt > gateAt);
		assertTrue(shown.subList(gateAt, roomAt).contains("剩余次数 : 5次"));
		assertTrue(shown.subList(roomAt, shown.indexOf("102")).containsAll(List.of("授时", "同步密码", "密码 : 246810")));
	}

	@Test
	public void openNowOpensLockAndUploadsLog() throws JSONException {
		open("admin", "admin123", "1号楼");
		tap(screen, R.id.btnOpenImg, null);
		Host.waitFor(() -> pms.lock(gate.mac).has("logs"));
		// The lock's first log entry and the server's copy of that log both come from this same
		// open.
		assertEquals(0x03, gate.log.get(0)[6]);
		assertTrue(pms.lock(gate.mac).getJSONArray("logs").getString(0).endsWith("0300"));
		// The key fetched for the open is kept under the lock's MAC.
		assertTrue(screen.getSharedPreferences(MyEntity.BleKeyFile, 0).contains(gate.mac));
	}

	/** An open the lock refuses is shown as failed, and the link to the lock is closed. */
	@Test
	public void refusedOpenFailsAndClosesItsLink() {
		// With the lock's clock at epoch zero, the command falls outside its validity window and
		// the lock refuses it.
		gate.setClock(new Date(0));
		open("admin", "admin123", "1号楼");
		tap(screen, R.id.btnOpenImg, null);
		Host.waitFor(() -> text(screen, R.id.btnOpenTv).equals("开锁失败"));
		// Every connection made to the lock must be closed, not only the last.
		for (BluetoothGatt link : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(gate.mac)).getBluetoothGatts())
			assertTrue(shadowOf(link).isClosed());
	}

	/** A key the app cannot use ends the open as failed, and the button takes the next tap. */
	@Test
	public void unusableKeyFailsAndNextTapOpens() {
		// Only the next YGetBleKey answer is replaced, so the second tap below gets a usable key.
		pms.answerNext("YGetBleKey", "{\"status\":200,\"message\":\"\",\"data\":{\"key\":\"short\"}}");
		open("admin", "admin123", "1号楼");
		tap(screen, R.id.btnOpenImg, null);
		Host.waitFor(() -> text(screen, R.id.btnOpenTv).equals("开锁失败"));
		// The label must return to 开锁 before the second tap is made.
		Host.waitFor(100, () -> text(screen, R.id.btnOpenTv).equals("开锁"));
		tap(screen, R.id.btnOpenImg, null);
		Host.waitFor(() -> !gate.log.isEmpty());
	}

	@Test
	public void openTaskOpensLockAndSpendsAUse() {
		open("zhangsan", "123456", "1号楼");
		tap(screen, R.id.taskImg, "开锁");
		// The list showed 5 uses before the open, so one open leaves 4.
		Host.waitFor(() -> pms.task("3001").optInt("usenum") == 4);
		assertEquals(0x03, gate.log.get(0)[6]);
		assertTrue(texts(screen).contains("剩余次数 : 4次"));
	}

	@Test
	public void timeTaskSetsLockClock() {
		room101.setClock(new Date(0));
		open("zhangsan", "123456", "1号楼");
		runTask("授时", "3002");
		// The timing task must bring the lock's clock from epoch zero to within one minute of now.
		assertTrue(Math.abs(room101.clock().getTime() - System.currentTimeMillis()) < 60000);
	}

	/** Each password task from the list loaded once adds its own password to those the lock holds. */
	@Test
	public void passwordTasksAddTheirPasswords() {
		// The new passwords must be appended after this one, not replace it.
		room101.passwords.add("135790"); // 3009's, still in effect
		open("zhangsan", "123456", "1号楼");
		runTask("密码 : 314159", "3014");
		runTask("密码 : 246810", "3003");
		// The order also shows that 3014 and 3003 ran in the order tapped.
		assertEquals(List.of("135790", "314159", "246810"), room101.passwords);
	}

	@Test
	public void lockRefusalIsShownAndReportedAsFailure() {
		room101.setClock(new Date(0));
		open("zhangsan", "123456", "1号楼");
		tap(screen, R.id.taskImg, "同步密码");
		// The server keeps the lock's refusal only as errMsg. The task stays "init" and the lock's
		// passwords stay untouched.
		Host.waitFor(() -> pms.task("3003").optString("errMsg").equals("命令不在有效期内"));
		assertEquals("命令不在有效期内", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(screen).contains(screen.getString(R.string.sync_pwd_fail)));
		assertEquals("init", status("3003"));
		assertTrue(room101.passwords.isEmpty());
	}

	@Test
	public void deleteKeyTaskBarsTheKeysPhone() throws JSONException {
		open("admin", "admin123", "1号楼");
		runTask("作废钥匙", "3004");
		// Task 3004 deletes the key given by task 3010. That task becomes invalid, and its
		// deviceIds are what the gate bars.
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
		// After the reset, the lock's key is the one the server now stores.
		assertEquals(pms.lock(room201.mac).getString("sharedKey"), room201.sharedKey);
	}

	/** A reset whose lock gives no status fails on screen, and the tasks take taps again. */
	@Test
	public void resetWithSilentLockFails() {
		// Silent from the start, so the reset's first exchange gets no status.
		room201.setAnswering(false);
		open("admin", "admin123", "2号楼");
		tap(screen, R.id.taskImg, "重置");
		waitForToast("密钥交换方式获取失败");
		// CanClickFlag true again is what lets the task items take taps.
		Host.waitFor(() -> MyEntity.CanClickFlag);
	}

	/** A key exchange the lock does not answer ends the reset: the server is not asked to take the key. */
	@Test
	public void resetStopsWhenKeyExchangeFails() throws JSONException {
		room201.resetHeld = true;
		open("admin", "admin123", "2号楼");
		tap(screen, R.id.taskImg, "重置");
		// The server has issued the new key. Silencing the lock now makes the exchange itself go
		// unanswered.
		Host.waitFor(() -> pms.lock(room201.mac).has("newKey"));
		room201.setAnswering(false);
		Host.waitFor(() -> MyEntity.CanClickFlag);
		// Waits a further 1.5 s so that any late request to take the key would have reached the
		// server before the check.
		long settled = System.currentTimeMillis() + 1500;
		Host.waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals("通讯超时", ShadowToast.getTextOfLatestToast());
		assertTrue(pms.lock(room201.mac).has("newKey"));
	}

	/** The report and the log upload after a task fail on an expired token; a refresh sends to sign-in, and after it a refresh posts both once. */
	@Test
	public void failedReportIsPostedAgainOnRefresh() {
		open("zhangsan", "123456", "1号楼");
		// Tokens expire after sign-in, so the task's report and log upload both fail and are kept
		// locally.
		pms.expireTokens();
		tap(screen, R.id.taskImg, "授时");
		SharedPreferences queue = screen.getSharedPreferences(MyEntity.HuiChuanFile, 0), logs = screen.getSharedPreferences(MyEntity.LogFile, 0);
		// The report for 3002 waits in HuiChuanData, and the lock log in LocalLogs.
		Host.waitFor(() -> queue.getString("HuiChuanData", "").contains("3002") && logs.getString("LocalLogs", "").contains("0500"));
		assertEquals("init", status("3002"));
		pullToRefresh(screen.findViewById(R.id.listView));
		// With the token still expired, the first refresh sends the user to sign-in.
		LoginActivity login = Host.startNext(screen, LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("isTokenOverdue", false));
		submitLogin(login, "zhangsan", "123456");
		// Cleared so that the peek after the next refresh sees only the service that refresh
		// starts.
		shadowOf(screen).clearStartedServices();
		pullToRefresh(screen.findViewById(R.id.listView));
		Host.waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		// Robolectric records a started service without running it, so it is built and run here
		// from its intent.
		Robolectric.buildService(DataUploadService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
		Host.waitFor(() -> status("3002").equals("effect") && pms.lock(room101.mac).has("logs"));
		// The queue is empty once its report has been posted.
		assertEquals("[]", queue.getString("HuiChuanData", "[]"));
	}

	@Test
	public void powerOffSetsMeterRelay() {
		open("admin", "admin123", "1号楼");
		tap(screen, R.id.btnMoreImg, "电表(101电表 - 12345678)");
		screen.findViewById(R.id.btnDuandian).performClick();
		screen.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn).performClick();
		// Power-off must leave the meter's relay at "1" on the server, and the list must show the
		// new state.
		Host.waitFor(() -> "1".equals(pms.meter("12345678").optString("relay")));
		Host.waitFor(() -> texts(screen).contains("在线(断电)"));
	}
}
