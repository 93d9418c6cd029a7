package com.jalsavel.business.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.stubs.QrCamera;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.taskmanage.sendbind.SendBindTaskActivity;
import com.jalsavel.business.taskmanage.sendbind.record.BindRecordActivity;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding a lock from the task screen of property 1001, whose room 102 (2002) has no lock yet. */
public class BindLockTest extends AppTestBase {
	static final String MAC = "D4:36:39:00:00:09";
	ActivityController<TaskJalsavelActivity> taskScreen;

	private TaskJalsavelActivity openTaskScreen(String user, String password) {
		signIn(user, password);
		taskScreen = Robolectric.buildActivity(TaskJalsavelActivity.class, new Intent().putExtra("propertyId", "1001")).setup();
		TaskJalsavelActivity task = taskScreen.get();
		Host.waitFor(() -> task.findViewById(R.id.propertyAddress) != null);
		return task;
	}

	/** The bind screen reached by a task screen button and the camera held to a QR code of text. */
	private static BindActivity scanFrom(TaskJalsavelActivity task, int button, String text) throws Exception {
		shown(task.getWindow().getDecorView(), button).performClick();
		CaptureActivity capture = Host.startNext(task, CaptureActivity.class);
		QrCamera.show(capture, text);
		return Host.startNext(capture, BindActivity.class);
	}

	/** The view with this id that is on screen (each task item holds every button, most hidden). */
	private static View shown(View root, int id) {
		return find(root, v -> v.getId() == id && v.isShown());
	}

	private static View find(View view, Predicate<View> p) {
		if (p.test(view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), p);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text on screen, or null. */
	private static View text(View root, String text) {
		return find(root, v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** Back on the task screen, which reloads the property from the server. */
	private View returnToTaskScreen(TaskJalsavelActivity task) {
		taskScreen.pause().resume();
		return task.getWindow().getDecorView();
	}

	@Test
	public void scanPickAndBindNow() throws Exception {
		LockStandIn.install(MAC, "ZK:0009");
		TaskJalsavelActivity task = openTaskScreen("admin", "admin123");
		BindActivity bind = scanFrom(task, R.id.bindZhijieImg, MAC);
		assertEquals(MAC, bind.macSearchEt.getText().toString());
		bind.macSearchEt.setText("");
		ListView list = bind.findViewById(R.id.bleDeviceListview);
		Host.waitFor(() -> list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		assertEquals(MAC, bind.macSearchEt.getText().toString());
		bind.findViewById(R.id.bindBtn).performClick();
		Host.waitFor(() -> MAC.equals(pms.unit("2002").optString("mac")));
		Host.waitFor(() -> bind.bindTv.getText().toString().equals("绑定成功"));
		View screen = returnToTaskScreen(task);
		Host.waitFor(() -> text(screen, "锁MAC：" + MAC) != null);
		assertNull(shown(screen, R.id.bindZhijieImg));
	}

	@Test
	public void bindTaskItemEndsBoundAndDone() throws Exception {
		LockStandIn.install(MAC, "ZK:0009");
		TaskJalsavelActivity task = openTaskScreen("zhangsan", "123456");
		BindActivity bind = scanFrom(task, R.id.bindImg, MAC);
		bind.findViewById(R.id.bindBtn).performClick();
		Host.waitFor(() -> "effect".equals(pms.task("3007").optString("status")));
		assertEquals(MAC, pms.unit("2002").optString("mac"));
		View screen = returnToTaskScreen(task);
		Host.waitFor(() -> text(screen, "101") != null && text(screen, "102") == null); // room 102 has no task left
	}

	@Test
	public void badMacShowsMessageAndBindsNothing() throws Exception {
		TaskJalsavelActivity task = openTaskScreen("admin", "admin123");
		BindActivity bind = scanFrom(task, R.id.bindZhijieImg, "D4:36:39:00:00");
		bind.findViewById(R.id.bindBtn).performClick();
		assertEquals(View.VISIBLE, bind.errTv.getVisibility());
		assertEquals("MAC地址格式错误", bind.errTv.getText().toString());
		// a lock bound to room 101 already: the server's refusal is shown
		bind.macSearchEt.setText("D4:36:39:00:00:02");
		bind.findViewById(R.id.bindBtn).performClick();
		Host.waitFor(() -> bind.bindTv.getText().toString().equals("绑定失败"));
		assertEquals("该锁已绑定到101", ShadowToast.getTextOfLatestToast());
		assertEquals("", pms.unit("2002").optString("mac"));
	}

	@Test
	public void bindTaskAppearsInRecords() throws Exception {
		TaskJalsavelActivity task = openTaskScreen("admin", "admin123");
		task.findViewById(R.id.bindSendImg).performClick();
		SendBindTaskActivity send = Host.startNext(task, SendBindTaskActivity.class);
		Host.waitFor(() -> send.getSharedPreferences(MyEntity.PeopleFile, 0).contains("101")); // the staff list is in
		send.findViewById(R.id.btnSelPeople).performClick();
		Dialog people = ShadowDialog.getLatestDialog();
		((ListView) people.findViewById(R.id.lv_list)).performItemClick(null, 2, 2); // 李四
		people.findViewById(R.id.confirmBtn).performClick();
		send.findViewById(R.id.btnFafang).performClick();
		Host.waitFor(send::isFinishing);
		task.findViewById(R.id.bindSendImg).performClick();
		SendBindTaskActivity again = Host.startNext(task, SendBindTaskActivity.class);
		again.findViewById(R.id.btnRight).performClick();
		ListView list = Host.startNext(again, BindRecordActivity.class).findViewById(R.id.recordListView);
		Host.waitFor(() -> list.getCount() > 2); // the pull header, then the newest record first
		assertEquals("李四", ((Map<?, ?>) list.getItemAtPosition(1)).get("userName"));
	}
}
