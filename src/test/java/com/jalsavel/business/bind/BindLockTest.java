/*
 * These tests drive lock binding end to end. Each one signs in, opens property "1号楼" and taps a
 * task-screen button, which leads through the QR camera screen to the bind screen. Every step
 * after a tap or click goes through Host.startNext, which returns the next activity, or
 * Host.waitFor, which polls until asynchronous Bluetooth or server work lands. Most tests then
 * check both the screen and the server records read through pms (units by id, tasks by id). Where
 * a lock is used, it is installed before sign-in so it is present when the bind screen lists
 * nearby devices.
 */
package com.jalsavel.business.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.stubs.GatewayStandIn;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.stubs.QrCamera;
import com.jalsavel.business.stubs.WifiAccessPoints;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.taskmanage.sendbind.SendBindTaskActivity;
import com.jalsavel.business.taskmanage.sendbind.record.BindRecordActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Binding a lock from the task screen of property 1001, whose room 102 (2002) has no lock yet. */
public class BindLockTest extends AppTestBase {
	/**
	 * Address of the lock the tests install and bind. It doubles as the QR text, so the bind
	 * screen opens with it already in its search field.
	 */
	static final String MAC = "D4:36:39:00:00:09";

	/** The bind screen reached by a task screen button and the camera held to a QR code of text. */
	private static BindActivity scanFrom(TaskJalsavelActivity task, int button, String text) throws Exception {
		tap(task, button, null);
		// Valid only after the tap, since it returns the activity that the task screen launched.
		CaptureActivity capture = Host.startNext(task, CaptureActivity.class);
		QrCamera.show(capture, text);
		// The camera screen passes the scanned text on to the bind screen it starts.
		return Host.startNext(capture, BindActivity.class);
	}

	@Test
	public void scanPickAndBindNow() throws Exception {
		LockStandIn.install(MAC, "ZK:0009");
		TaskJalsavelActivity task = openProperty(signIn("admin", "admin123"), "1号楼");
		BindActivity bind = scanFrom(task, R.id.bindZhijieImg, MAC);
		assertEquals(MAC, bind.macSearchEt.getText().toString());
		// Clearing the field first means the next check proves that tapping row 0 refilled it, not
		// the scan.
		bind.macSearchEt.setText("");
		ListView list = bind.findViewById(R.id.bleDeviceListview);
		Host.waitFor(() -> list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		assertEquals(MAC, bind.macSearchEt.getText().toString());
		bind.findViewById(R.id.bindBtn).performClick();
		// The server record for unit 2002 (room 102) must carry the address before the screen's
		// result text is checked.
		Host.waitFor(() -> MAC.equals(pms.unit("2002").optString("mac")));
		Host.waitFor(() -> bind.bindTv.getText().toString().equals("绑定成功"));
		Host.resume(task); // back on the task screen, which reloads the property from the server
		Host.waitFor(() -> texts(task).contains("锁MAC：" + MAC));
		// Once the room has a lock, the direct-bind button is no longer shown for it.
		assertNull(shownView(task, R.id.bindZhijieImg, null));
	}

	/** With a gateway advertising too, the scan lists the lock alone, once, with its own address. */
	@Test
	public void scanListsEachLockOnceByItsOwnAddress() throws Exception {
		LockStandIn.install(MAC, "ZK:0009");
		GatewayStandIn.install("D4:36:39:00:10:01", "ZKBGW1", "GW V1.0", new WifiAccessPoints());
		TaskJalsavelActivity task = openProperty(signIn("admin", "admin123"), "1号楼");
		ListView list = scanFrom(task, R.id.bindZhijieImg, MAC).findViewById(R.id.bleDeviceListview);
		Host.waitFor(() -> list.getCount() > 0);
		// Idling a second lets any late or repeated advertisement arrive before the count is
		// taken.
		Host.idleFor(1000);
		assertEquals(1, list.getCount());
		// A colon-form address is 17 characters (six pairs plus five colons), so only the start of
		// the row is compared.
		assertEquals(MAC, list.getItemAtPosition(0).toString().substring(0, 17));
	}

	@Test
	public void bindTaskItemEndsBoundAndDone() throws Exception {
		LockStandIn.install(MAC, "ZK:0009");
		// A non-admin user enters through the task button instead of direct bind; success must
		// also set task 3007 to "effect".
		TaskJalsavelActivity task = openProperty(signIn("zhangsan", "123456"), "1号楼");
		BindActivity bind = scanFrom(task, R.id.bindImg, MAC);
		bind.findViewById(R.id.bindBtn).performClick();
		Host.waitFor(() -> "effect".equals(pms.task("3007").optString("status")));
		assertEquals(MAC, pms.unit("2002").optString("mac"));
		Host.resume(task);
		// Requiring room 101 to still be listed shows the list has reloaded rather than being
		// empty.
		Host.waitFor(() -> texts(task).contains("101") && !texts(task).contains("102")); // room 102 has no task left
	}

	@Test
	public void badMacShowsMessageAndBindsNothing() throws Exception {
		TaskJalsavelActivity task = openProperty(signIn("admin", "admin123"), "1号楼");
		// Only five pairs (14 characters), so the format check rejects it. The error text is
		// asserted without waiting, which shows no server call is involved.
		BindActivity bind = scanFrom(task, R.id.bindZhijieImg, "D4:36:39:00:00");
		bind.findViewById(R.id.bindBtn).performClick();
		assertEquals(View.VISIBLE, bind.errTv.getVisibility());
		assertEquals("MAC地址格式错误", bind.errTv.getText().toString());
		// a lock bound to room 101 already: the server's refusal is shown
		bind.macSearchEt.setText("D4:36:39:00:00:02");
		bind.findViewById(R.id.bindBtn).performClick();
		Host.waitFor(() -> bind.bindTv.getText().toString().equals("绑定失败"));
		assertEquals("该锁已绑定到101", ShadowToast.getTextOfLatestToast());
		// The refused bind leaves unit 2002 without any address.
		assertEquals("", pms.unit("2002").optString("mac"));
	}

	@Test
	public void bindTaskAppearsInRecords() throws Exception {
		TaskJalsavelActivity task = openProperty(signIn("admin", "admin123"), "1号楼");
		// Issues a bind task to a staff member, then reopens the send screen to reach the record
		// list.
		task.findViewById(R.id.bindSendImg).performClick();
		SendBindTaskActivity send = Host.startNext(task, SendBindTaskActivity.class);
		pickStaff(send, R.id.btnSelPeople, "李四");
		send.findViewById(R.id.btnFafang).performClick();
		// The send screen closes only once the task is issued, so it is safe to reopen it after
		// this wait.
		Host.waitFor(send::isFinishing);
		task.findViewById(R.id.bindSendImg).performClick();
		SendBindTaskActivity again = Host.startNext(task, SendBindTaskActivity.class);
		again.findViewById(R.id.btnRight).performClick();
		ListView list = Host.startNext(again, BindRecordActivity.class).findViewById(R.id.recordListView);
		Host.waitFor(() -> list.getCount() > 2); // the pull header, then the newest record first
		assertEquals("李四", ((Map<?, ?>) list.getItemAtPosition(1)).get("userName"));
	}

	@Test
	public void refusedRecordRefreshEndsItsSpinner() {
		TaskJalsavelActivity task = openProperty(signIn("admin", "admin123"), "1号楼");
		task.findViewById(R.id.bindSendImg).performClick();
		SendBindTaskActivity send = Host.startNext(task, SendBindTaskActivity.class);
		send.findViewById(R.id.btnRight).performClick();
		ListView list = Host.startNext(send, BindRecordActivity.class).findViewById(R.id.recordListView);
		Host.waitFor(() -> list.getAdapter() != null); // the first load is in
		// Only the next record query is answered with status 500, so this is set after the first
		// load has succeeded.
		pms.answerNext("YGetSendRecord", "{\"status\":500,\"message\":\"记录查询失败\"}");
		pullToRefresh(list);
		waitForToast("记录查询失败");
		// The failed refresh must still hide the progress view in the list header.
		assertEquals(View.GONE, list.findViewById(R.id.tipsProgress).getVisibility());
	}
}
