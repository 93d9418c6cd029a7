package com.jalsavel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.taskmanage.keymanage.KeyManageActivity;
import com.jalsavel.business.taskmanage.other.OtherActivity;
import com.jalsavel.business.taskmanage.pwdmanage.PwdManageActivity;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei.FafangZuofeiActivity;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei.ZhijieZuofeiActivity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Key, password and other lock management of room 2001 ("101", its lock D4:36:39:00:00:02), as the task screen opens them. */
public class LockManageTest extends AppTestBase {
	private static final String MAC = "D4:36:39:00:00:02";
	private LockStandIn lock;
	/**
	 * Every test shares this task screen. open taps room 101's buttons on it, so it must already
	 * be showing the property.
	 */
	private TaskJalsavelActivity task;

	@Before
	public void openTaskScreenAsAdmin() throws Exception {
		lock = LockStandIn.install(MAC, "ZK:1202");
		pms.lock("D4:36:39:00:00:01").put("logidx", 7); // 1号楼's own log index (its gate lock's) is not room 101's
		// Signs in with the admin account and opens the 1号楼 property; each later call to open
		// relies on this screen.
		task = openProperty(signIn("admin", "admin123"), "1号楼");
	}

	/** The screen that room 101's management button on the task screen opens. */
	private <T extends Activity> T open(int button, Class<T> type) {
		// tap finds the row labelled 101 and clicks the given button inside it. startNext then
		// returns the activity the task screen started, typed as the caller expects.
		tap(task, button, "101");
		return Host.startNext(task, type);
	}

	/** Waits until the screen's list draws a row showing the text; returns that row as its adapter draws it. */
	private static View row(Activity screen, int listId, String text) {
		ListView list = screen.findViewById(listId);
		// Rows arrive asynchronously, so the lookup waits until position finds the text before
		// asking the adapter. getView with a null convert view builds a new row, whose child views
		// can then be clicked or read.
		Host.waitFor(() -> position(list, text) >= 0);
		return list.getAdapter().getView(position(list, text), null, list);
	}

	/** The SMS composer the screen opened: its body, to the number. */
	private static String sms(Activity a, String phone) {
		// The composer starts only after background work returns, so the test waits for a started
		// intent before taking it. Taking it with getNextStartedActivity leaves nothing behind for
		// a later assertNull.
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// ACTION_SENDTO with an smsto: URI opens a prefilled message rather than sending one. The
		// address must match exactly, so an empty phone expects plain "smsto:".
		assertEquals("smsto:" + phone, sms.getDataString());
		return sms.getStringExtra("sms_body");
	}

	private List<JSONObject> tasks(String opType) {
		return pms.tasks().stream().filter(t -> t.optString("opType").equals(opType) && t.optString("number").equals("2001"))
				.collect(Collectors.toList());
	}

	private JSONObject last(String opType) {
		List<JSONObject> list = tasks(opType);
		// The newest match is taken to be the last one in list order. With no match, list.get(-1)
		// throws and the test fails there.
		return list.get(list.size() - 1);
	}

	// ---------------------------------------------------------------- keys

	@Test
	public void sendKeyToStaff() throws Exception {
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		pickStaff(a, R.id.zhipaiEt, "张三");
		type(a, R.id.useNumber, "3");
		a.findViewById(R.id.btnFsKey).performClick();
		waitForToast("发送成功");
		JSONObject key = last("OPEN");
		assertEquals("102", key.getString("userId"));
		assertEquals(3, key.getInt("usenum"));
		// After a successful send the staff field falls back to its hint, so a second send needs a
		// new pick.
		assertEquals("请选择指派人员", text(a, R.id.zhipaiEt));
	}

	@Test
	public void keySendAnsweredWithNonsenseCanBeSentAgain() throws Exception {
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		pickStaff(a, R.id.zhipaiEt, "张三");
		pms.answerNext("YGetBleKey", "oops");
		a.findViewById(R.id.btnFsKey).performClick();
		waitForToast("任务生成失败");
		a.findViewById(R.id.btnFsKey).performClick();
		waitForToast("发送成功");
	}

	@Test
	public void sendKeyToOutsidePersonBySms() throws Exception {
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		// Switches the recipient to an outside person, who is reached by phone instead of through
		// an assigned staff member.
		a.findViewById(R.id.waibuPeople).performClick();
		type(a, R.id.usePeopleWaibuEt, "赵六");
		type(a, R.id.phoneEt, "13912345678");
		a.findViewById(R.id.btnFsKey).performClick();
		String sms = sms(a, "13912345678");
		JSONObject key = last("OPEN");
		assertEquals("赵六", key.getString("usedman"));
		// The extraction code in the message must be the one the server stored on the new OPEN
		// task.
		assertTrue(sms.contains("提取码为" + key.getString("gainCode")));
	}

	@Test
	public void requiredFieldsShowTheirMessagesAndSendNothing() throws Exception {
		// Task count before any click. The final assertion compares against it to show that no
		// request reached the server.
		int before = pms.tasks().size();
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		a.findViewById(R.id.btnFsKey).performClick();
		assertEquals("请选择指派人员", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.waibuPeople).performClick();
		a.findViewById(R.id.btnFsKey).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		// Ten digits, while the numbers these tests accept have eleven. It passes the empty check
		// and fails the format check.
		type(a, R.id.phoneEt, "2391234567");
		a.findViewById(R.id.btnFsKey).performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		PwdManageActivity p = open(R.id.btnPwdImg, PwdManageActivity.class);
		p.findViewById(R.id.btnTbmmrw).performClick();
		type(p, R.id.usePeopleEt, "孙五");
		p.findViewById(R.id.fasongTongbumima).performClick();
		assertEquals("请选择指派人员", ShadowToast.getTextOfLatestToast());
		// Validation failures answer at once. The sleep gives any request that had been started
		// time to land, and idleFor(0) runs whatever its callback posted to the main looper before
		// the count.
		Thread.sleep(500); // time for a request, were one sent
		Host.idleFor(0);
		assertEquals(before, pms.tasks().size());
		// No SMS composer was started either, because the phone number never passed validation.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void keySendRecords() {
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		a.findViewById(R.id.tabFsjl).performClick();
		assertNotNull(row(a, R.id.fasongjiluList, "提取码 ：86427531"));
	}

	@Test
	public void keyRecordsWithAnUnreadableReadFlagAreListed() throws Exception {
		// Seeded record 3008 gets an isRead value that is not a flag. Both the sent list and the
		// delete list must still show the row and mark its user's state as unknown.
		pms.task("3008").put("isRead", "x");
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		a.findViewById(R.id.tabFsjl).performClick();
		assertEquals("使用人员 ：赵六(未知状态)", text(row(a, R.id.fasongjiluList, "提取码 ：86427531"), R.id.keyUser));
		a.findViewById(R.id.tabDelkey).performClick();
		assertEquals("使用人员 ：赵六(未知状态)", text(row(a, R.id.zuofeiListView, "提取码 ：86427531"), R.id.keyUserDel));
	}

	@Test
	public void deleteKey() throws Exception {
		KeyManageActivity a = open(R.id.btnKeyImg, KeyManageActivity.class);
		a.findViewById(R.id.tabDelkey).performClick();
		row(a, R.id.zuofeiListView, "提取码 ：86427531").findViewById(R.id.btnDelKey).performClick();
		a.findViewById(R.id.delBtn).performClick();
		waitForToast("删除成功");
		// Deleting marks the server's record as delete instead of removing it. The row then drops
		// out of the list once the list reloads.
		assertEquals("delete", pms.task("3008").getString("status"));
		Host.waitFor(() -> position(a.findViewById(R.id.zuofeiListView), "提取码 ：86427531") < 0);
	}

	// ---------------------------------------------------------------- passwords

	@Test
	public void oneTimePasswordBySms() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		type(a, R.id.userNameYcxmm, "钱八");
		type(a, R.id.phoneYcxmm, "13912345678");
		a.findViewById(R.id.fasongYicixingmima).performClick();
		String sms = sms(a, "13912345678");
		JSONObject pwd = last("OPWD");
		assertEquals("钱八", pwd.getString("usedman"));
		// The message must open with the password the server stored on the newest OPWD task.
		assertTrue(sms.startsWith("您的一次性密码为" + pwd.getString("password")));
	}

	@Test
	public void passwordWithActivationCodeBySms() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.btnMmjhm).performClick();
		type(a, R.id.userNameMmjhm, "钱八");
		type(a, R.id.phoneMmjhm, "13912345678");
		a.findViewById(R.id.fasongMimajihuoma).performClick();
		String sms = sms(a, "13912345678");
		JSONObject pwd = last("ACTC");
		// Activation code and password in the message both come from the newest ACTC task, in that
		// order.
		assertTrue(sms.startsWith("您的激活码为" + pwd.getString("activateCode") + "，密码为" + pwd.getString("password")));
	}

	@Test
	public void issuedCodesAndKeyRecordsStayOutOfTheLog() throws Exception {
		PwdManageActivity p = open(R.id.btnPwdImg, PwdManageActivity.class);
		p.findViewById(R.id.btnMmjhm).performClick();
		type(p, R.id.phoneMmjhm, "13912345678");
		p.findViewById(R.id.fasongMimajihuoma).performClick();
		sms(p, "13912345678");
		KeyManageActivity k = open(R.id.btnKeyImg, KeyManageActivity.class);
		k.findViewById(R.id.tabDelkey).performClick();
		row(k, R.id.zuofeiListView, "提取码 ：86427531");
		// The code is read from the newest ACTC task after the message is composed. Every log line
		// written so far, including those of the key screen listing records, is checked for it and
		// for the seeded extraction code.
		String activateCode = last("ACTC").getString("activateCode");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.tag + ": " + item.msg, item.msg.contains(activateCode) || item.msg.contains("86427531"));
		}
	}

	/** Fills in and sends the set-at-the-lock-now form; returns its loading dialog's text. */
	private static TextView setPasswordAtLock(PwdManageActivity a) {
		// Switches to the set-now tab before filling it in. The dialog is taken right after the
		// click, because the lock exchange updates its text afterwards.
		a.findViewById(R.id.btnSzmm).performClick();
		type(a, R.id.userNameSzmm, "钱八");
		type(a, R.id.phoneSzmm, "13912345678");
		a.findViewById(R.id.btnShezhimima).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.loadingTv);
	}

	@Test
	public void setPasswordAtTheLockNow() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		setPasswordAtLock(a);
		String sms = sms(a, "13912345678");
		JSONObject pwd = last("SPWD");
		assertEquals("effect", pwd.getString("status"));
		assertTrue(lock.passwords.contains(pwd.getString("password")));
		assertTrue(sms.startsWith("您的密码为" + pwd.getString("password")));
	}

	@Test
	public void passwordTheLockRefusesIsNotReportedSet() throws Exception {
		// The lock clock runs 7,200,000 ms (two hours) behind, so the lock refuses the command as
		// out of date. The server task stays init, the lock holds no password and no message is
		// composed.
		lock.setClock(new Date(System.currentTimeMillis() - 7200000));
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		TextView message = setPasswordAtLock(a);
		Host.waitFor(() -> message.getText().toString().equals("命令不在有效期内"));
		assertEquals("init", last("SPWD").getString("status"));
		assertTrue(lock.passwords.isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void passwordSyncTask() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.btnTbmmrw).performClick();
		pickStaff(a, R.id.zhipaiEt, "张三");
		type(a, R.id.usePeopleEt, "孙五");
		type(a, R.id.pwdSetEt, "112233");
		a.findViewById(R.id.fasongTongbumima).performClick();
		waitForToast("发送成功");
		JSONObject toStaff = last("SPWD");
		assertEquals("102", toStaff.getString("userId"));
		assertEquals("112233", toStaff.getString("password"));
		// The second send goes through the gateway. Only the user is typed in again, and the new
		// SPWD task must carry gwState init.
		a.findViewById(R.id.gateWayRadio).performClick();
		type(a, R.id.usePeopleEt, "孙五");
		// Clears the earlier success toast; otherwise waitForToast would match it at once.
		ShadowToast.reset();
		a.findViewById(R.id.fasongTongbumima).performClick();
		waitForToast("发送成功");
		assertEquals("init", last("SPWD").getString("gwState"));
	}

	@Test
	public void passwordRecordsResendBySms() throws Exception {
		// Seeded record 3003 is marked effect so that its row offers a resend. It holds no phone,
		// so the composer below is expected to have an empty number.
		pms.task("3003").put("status", "effect");
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabFsjl).performClick();
		row(a, R.id.fasongjiluList, "密码 : 246810").findViewById(R.id.btnSendMsg).performClick();
		assertTrue(sms(a, "").startsWith("您的密码为246810"));
	}

	@Test
	public void recordDetailsShowOnlyTheirOwnTaskTimes() throws Exception {
		// Record 3014 gets blank times. If the detail view kept 3003's start time after switching
		// rows, the second check would see it.
		pms.task("3014").put("taskStartTime", "").put("taskEndTime", "");
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabFsjl).performClick();
		row(a, R.id.fasongjiluList, "密码 : 246810").findViewById(R.id.btnXiangqing).performClick();
		String start = "任务生效时间：" + pms.task("3003").getString("taskStartTime");
		assertTrue(texts(a).contains(start));
		row(a, R.id.fasongjiluList, "密码 : 314159").findViewById(R.id.btnXiangqing).performClick();
		assertFalse(texts(a).contains(start));
	}

	@Test
	public void voidPasswordPlain() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabZfmm).performClick();
		row(a, R.id.zuofeiList, "密码 : 246810").findViewById(R.id.btnZf).performClick();
		a.findViewById(R.id.delBtn).performClick();
		waitForToast("作废成功");
		assertEquals("invalid", pms.task("3003").getString("status"));
	}

	@Test
	public void voidPasswordByTask() throws Exception {
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabZfmm).performClick();
		// Voiding by task opens a form that assigns a staff member. The resulting DPWD task points
		// back to record 3009 through refTaskId, and the form finishes with result code 111.
		row(a, R.id.zuofeiList, "密码 : 135790").findViewById(R.id.btnRtrzf).performClick();
		FafangZuofeiActivity f = Host.startNext(a, FafangZuofeiActivity.class);
		pickStaff(f, R.id.zhipaiEt, "李四");
		f.findViewById(R.id.btnFafangZuofei).performClick();
		Host.waitFor(f::isFinishing);
		JSONObject task = last("DPWD");
		assertEquals("103", task.getString("userId"));
		assertEquals("3009", task.getString("refTaskId"));
		assertEquals(111, shadowOf(f).getResultCode());
	}

	@Test
	public void voidPasswordAtTheLockNow() throws Exception {
		// The password is put on the lock first, so that its removal at the lock can be seen.
		lock.passwords.add("135790");
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabZfmm).performClick();
		row(a, R.id.zuofeiList, "密码 : 135790").findViewById(R.id.btnZjzf).performClick();
		ZhijieZuofeiActivity z = Host.startNext(a, ZhijieZuofeiActivity.class);
		z.findViewById(R.id.btnZuofei).performClick();
		Host.waitFor(z::isFinishing);
		assertEquals("invalid", pms.task("3009").getString("status"));
		assertFalse(lock.passwords.contains("135790"));
	}

	@Test
	public void voidAtTheLockCanBeTriedAgainAfterARefusalOrWhileOffline() throws Exception {
		lock.passwords.add("135790");
		PwdManageActivity a = open(R.id.btnPwdImg, PwdManageActivity.class);
		a.findViewById(R.id.tabZfmm).performClick();
		row(a, R.id.zuofeiList, "密码 : 135790").findViewById(R.id.btnZjzf).performClick();
		ZhijieZuofeiActivity z = Host.startNext(a, ZhijieZuofeiActivity.class);
		// The first void at the lock gets a 500 reply with a message, which the screen must show
		// as a toast.
		pms.answerNext("YDelPwdTask", "{\"status\":500,\"message\":\"作废被拒\"}");
		z.findViewById(R.id.btnZuofei).performClick();
		waitForToast("作废被拒");
		online(z, false);
		z.findViewById(R.id.btnZuofei).performClick();
		// Offline, the click is refused at once with the network toast and the spinner is not left
		// running. Back online, the third try clears the password from the lock.
		assertEquals("不能访问网络了，请确保网络通畅", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, z.findViewById(R.id.zuofeiAnima).getVisibility());
		online(z, true);
		z.findViewById(R.id.btnZuofei).performClick();
		Host.waitFor(z::isFinishing);
		assertFalse(lock.passwords.contains("135790"));
	}

	// ---------------------------------------------------------------- other

	@Test
	public void setLockTime() throws Exception {
		// Clock two hours behind again. Afterwards the lock must be within 60,000 ms (one minute)
		// of real time.
		lock.setClock(new Date(System.currentTimeMillis() - 7200000));
		OtherActivity a = open(R.id.btnOtherImg, OtherActivity.class);
		a.findViewById(R.id.shoushiImg).performClick();
		// Setting the time creates a TIME task. The wait ends once the newest one reports effect.
		Host.waitFor(() -> !tasks("TIME").isEmpty() && last("TIME").optString("status").equals("effect"));
		assertTrue(Math.abs(lock.clock().getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void readAndUploadLogs() throws Exception {
		// Three records on the lock. The wait ends once the server holds exactly as many logs as
		// the lock does.
		for (int i = 0; i < 3; i++) lock.log.add(new byte[]{25, 1, 2, 3, 4, 5, 3, 0});
		OtherActivity a = open(R.id.btnOtherImg, OtherActivity.class);
		a.findViewById(R.id.taskImg).performClick();
		Host.waitFor(() -> pms.lock(MAC).has("logs") && pms.lock(MAC).optJSONArray("logs").length() == lock.log.size());
	}

	@Test
	public void logUploadOfflineStopsTheSpinner() {
		OtherActivity a = open(R.id.btnOtherImg, OtherActivity.class);
		// Offline, the spinner shows on the click and must then hide again on its own when the
		// upload cannot proceed.
		online(a, false);
		View spinner = a.findViewById(R.id.btnLogUpload).findViewById(R.id.taskAnima);
		a.findViewById(R.id.taskImg).performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		Host.waitFor(() -> spinner.getVisibility() == View.GONE);
	}

	@Test
	public void unbindLock() throws Exception {
		OtherActivity a = open(R.id.btnOtherImg, OtherActivity.class);
		a.findViewById(R.id.btnUnbind).performClick();
		a.findViewById(R.id.delBtn).performClick();
		Host.waitFor(a::isFinishing);
		// Unbinding clears unit 2001's mac on the server, and the screen finishes with result code
		// 100.
		assertEquals("", pms.unit("2001").getString("mac"));
		assertEquals(100, shadowOf(a).getResultCode());
	}
}
