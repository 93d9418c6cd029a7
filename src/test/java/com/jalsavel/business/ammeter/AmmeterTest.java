package com.jalsavel.business.ammeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.MeterStandIn;
import com.jalsavel.business.stubs.QrCamera;
import com.jalsavel.business.stubs.WifiAccessPoints;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.view.xlistview.XListView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The meter jobs, against the PMS stand-in (meter 12345678 of room 101) and a meter stand-in in AP mode. */
public class AmmeterTest extends AppTestBase {
	private static final String METER = "12345678", NEW_METER = "12345680";
	private MeterStandIn meter;
	private PropertyJalsavelActivity main;

	@Before
	public void meterInApMode() throws Exception {
		main = signIn("admin", "admin123");
		// commit writes synchronously, so the address is stored before any screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(MyEntity.UserFile, 0).edit().putString("ammeterIp", "127.0.0.1").commit();
		meter = new MeterStandIn(pms, NEW_METER, new WifiAccessPoints().add("home", "12345678"));
	}

	@After
	public void stopMeter() {
		meter.stop();
	}

	@Test
	public void bindScannedMeterToUnit() throws Exception {
		TaskJalsavelActivity task = openProperty(main, "1号楼");
		// Opens room 102's add menu. The meter gets bound to that room, whose unit the server
		// records as 2002.
		tap(task, R.id.btnAdd, "102");
		task.findViewById(R.id.btnAddAmmeter).performClick();
		CaptureActivity capture = Host.startNext(task, CaptureActivity.class);
		QrCamera.show(capture, NEW_METER);
		AmmeterAddActivity add = Host.startNext(capture, AmmeterAddActivity.class);
		Host.waitFor(() -> add.ammeterList != null);
		assertEquals(Arrays.asList(NEW_METER), add.ammeterList);
		// Position 1 is the row of the meter found. The spinner's third entry is the type that the
		// server then records as submeter.
		add.ammeterListView.performItemClick(null, 1, 1);
		((Spinner) add.findViewById(R.id.field_item_spinner_content)).setSelection(2);
		add.findViewById(R.id.btnAmmeterAdd).performClick();
		AmmeterAddSuccActivity succ = Host.startNext(add, AmmeterAddSuccActivity.class);
		JSONObject bound = pms.meter(NEW_METER);
		// Unit, name and type are joined so that one assertion shows all three on failure.
		assertEquals("2002 分表 submeter", bound.get("luId") + " " + bound.get("emname") + " " + bound.get("emtype"));
		succ.findViewById(R.id.btnRight).performClick();
		assertEquals(TaskJalsavelActivity.class.getName(), shadowOf(succ).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFindsMeterInApMode() {
		assertEquals(NEW_METER, text(searchMeter(), R.id.serialEdit));
	}

	@Test
	public void searchCanBeRetriedAfterItFails() {
		main.findViewById(R.id.btnSearchAmmeter).performClick();
		AmmeterSearchActivity search = Host.startNext(main, AmmeterSearchActivity.class);
		// Offline, with no access point name saved yet, the search must fail with the network
		// message.
		online(search, false); // no AP name saved yet
		searchFails(search, "网络异常，请确保网络通畅");
		online(search, true);
		// Next the server refuses the AP name request. After both failures a third search must
		// still open the Wi-Fi set-up screen.
		pms.answerNext("GetEmeterApName", "{\"status\":500,\"message\":\"服务器繁忙\"}");
		searchFails(search, "服务器繁忙");
		search.searchBtn.performClick();
		assertEquals(NEW_METER, text(Host.startNext(search, AmmeterWifiSetActivity.class), R.id.serialEdit));
	}

	@Test
	public void searchAmongShortNetworkNameShowsFailure() throws Exception {
		meter.stop();
		// The only access point is YTL1, while the server names YTL. The search must not accept
		// the longer name, so it ends with the toast asking for the meter to be put back in AP
		// mode.
		meter = new MeterStandIn(pms, NEW_METER, new WifiAccessPoints().add("YTL1", "12345678"));
		pms.answerNext("GetEmeterApName", "{\"status\":200,\"message\":\"\",\"data\":[{\"apName\":\"YTL\",\"apPwd\":\"12345678\"}]}");
		main.findViewById(R.id.btnSearchAmmeter).performClick();
		Host.startNext(main, AmmeterSearchActivity.class).searchBtn.performClick();
		waitForToast("请给电表上电后长按蓝色按钮，待液晶屏显示AP-on后重新设置");
	}

	@Test
	public void wifiSetupLeavesMeterOnHomeWifi() {
		AmmeterWifiSetActivity wifiSet = searchMeter();
		type(wifiSet, R.id.wifiAccountEdit, "home");
		type(wifiSet, R.id.wifiPwdEdit, "12345678");
		wifiSet.findViewById(R.id.configBtn).performClick();
		Host.waitFor(1000, wifiSet::isFinishing);
		assertEquals("home 12345678 true", meter.wifiName() + " " + meter.wifiPwd() + " " + meter.online());
	}

	@Test
	public void wifiSetupRefusedByMeterShowsFailure() throws Exception {
		AmmeterWifiSetActivity wifiSet = searchMeter();
		type(wifiSet, R.id.wifiAccountEdit, "home");
		type(wifiSet, R.id.wifiPwdEdit, "wrong-pwd");
		wifiSet.findViewById(R.id.configBtn).performClick();
		Host.waitFor(1000, () -> text(wifiSet, R.id.configTv).equals("设置失败"));
		// A wrong password leaves the meter offline, and the screen shows the failure toast.
		assertEquals("配置失败，请重试 false", ShadowToast.getTextOfLatestToast() + " " + meter.online());
		int toasts = ShadowToast.shownToastCount();
		// A hundred one-second idle steps, each with a short real sleep, carry both the looper
		// clock and background threads past the 40 s timeout. No further toast may appear.
		for (int i = 0; i < 100; i++) { // the set-up's 40 s timeout passes: no attempt starts again
			Host.idleFor(1000);
			Thread.sleep(20);
		}
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void wifiSetupUsesSerialTypedIn() throws Exception {
		// The first access point belongs to another serial. Only the serial typed into the field
		// can steer the set-up to NEW_METER.
		meter.stop(); // another meter's access point comes first in the scan
		meter = new MeterStandIn(pms, NEW_METER, new WifiAccessPoints().add("YTL_EM0012345679", "12345678").add("home", "12345678"));
		AmmeterWifiSetActivity wifiSet = searchMeter();
		type(wifiSet, R.id.serialEdit, NEW_METER);
		type(wifiSet, R.id.wifiAccountEdit, "home");
		type(wifiSet, R.id.wifiPwdEdit, "12345678");
		wifiSet.findViewById(R.id.configBtn).performClick();
		Host.waitFor(1000, wifiSet::isFinishing);
		assertEquals("home true", meter.wifiName() + " " + meter.online());
	}

	@Test
	public void wifiSetupGivesUpOnMeterThatNeverAnswers() throws Exception {
		AmmeterWifiSetActivity wifiSet = searchMeter();
		meter.stop();
		// The socket is bound but never accepts. The OS still completes connections into its
		// backlog, so the app connects and then waits on a read that gets no reply.
		try (ServerSocket silent = new ServerSocket()) { // takes connections (its backlog) and never answers
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress("127.0.0.1", 31201));
			type(wifiSet, R.id.wifiAccountEdit, "home");
			type(wifiSet, R.id.wifiPwdEdit, "12345678");
			wifiSet.findViewById(R.id.configBtn).performClick();
			Host.waitFor(1000, () -> text(wifiSet, R.id.configTv).equals("设置失败"));
			// Passes once no thread is inside a readMsg method of the set-up screen or of its
			// inner classes, which the startsWith match also covers.
			Host.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
					.anyMatch(f -> f.getClassName().startsWith(AmmeterWifiSetActivity.class.getName()) && f.getMethodName().contains("readMsg"))));
		}
	}

	@Test
	public void renameAndTypeChange() throws Exception {
		AmmeterInfoActivity info = open(R.id.btnAmmeterInfo, AmmeterInfoActivity.class);
		Host.waitFor(() -> text(info, R.id.ammeterNameTv).equals("101电表"));
		info.findViewById(R.id.ammeterNameRel).performClick();
		type(info, R.id.nameEdit, "101室电表");
		info.findViewById(R.id.btnConfirm).performClick();
		Host.waitFor(() -> text(info, R.id.ammeterNameTv).equals("101室电表"));
		info.findViewById(R.id.typeChangeRel).performClick();
		info.findViewById(R.id.btnTotal).performClick();
		Host.waitFor(() -> pms.meter(METER).optString("emtype").equals("summeter"));
		assertEquals("101室电表 总表", pms.meter(METER).getString("emname") + " " + text(info, R.id.ammterType));
	}

	@Test
	public void renameFailureIsShown() {
		AmmeterInfoActivity info = open(R.id.btnAmmeterInfo, AmmeterInfoActivity.class);
		Host.waitFor(() -> text(info, R.id.ammeterNameTv).equals("101电表"));
		pms.silence("YUpdateEmInfo", true);
		info.findViewById(R.id.ammeterNameRel).performClick();
		type(info, R.id.nameEdit, "101室电表");
		info.findViewById(R.id.btnConfirm).performClick();
		Host.waitFor(500, () -> !info.loadingDialog.isShowing());
		assertEquals("修改失败 101电表", text(info.loadingDialog.getWindow().getDecorView(), R.id.loadingTv) + " " + text(info, R.id.ammeterNameTv));
	}

	@Test
	public void rechargeRaisesBalance() throws Exception {
		AmmeterChongzhiActivity recharge = openRecharge();
		recharge(recharge, "0.3", "50");
		// Price 0.3 and amount 50 give 50 / 0.3 = 166.67, shown as the whole 166. The server
		// balance then goes from 35.2 to 35.2 + 166 = 201.2.
		assertEquals("166", text(recharge, R.id.czdlEdit)); // the kWh the screen shows is the kWh credited
		Host.waitFor(() -> text(recharge, R.id.chongzhiTv).equals("充值成功"));
		assertEquals(201.2, pms.meter(METER).getDouble("enableKwh"), 0.001);
	}

	@Test
	public void rechargeFormChecksPrice() throws Exception {
		AmmeterChongzhiActivity recharge = openRecharge();
		// An empty price is refused first, then 0.1 as below the 0.2 minimum. Neither request may
		// reach the server, so the balance stays 35.2.
		recharge(recharge, "", "50");
		assertEquals("请填写用电单价", ShadowToast.getTextOfLatestToast());
		recharge(recharge, "0.1", "50");
		assertEquals("用电单价最小值为0.2元/度", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500); // time for a request, were one sent
		Host.idleFor(0);
		assertEquals(35.2, pms.meter(METER).getDouble("enableKwh"), 0.001);
	}

	@Test
	public void rechargeFormRefusesKwhNotWhole() throws Exception {
		AmmeterChongzhiActivity recharge = openRecharge();
		type(recharge, R.id.yddjEdit, "0.5");
		type(recharge, R.id.jineEdit, "50");
		// A typed kWh of 12.5 replaces the computed figure and is refused because it is not whole.
		type(recharge, R.id.czdlEdit, "12.5");
		recharge.findViewById(R.id.chongzhiBtn).performClick();
		assertEquals("充值电量须为整数", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timedPowerOffCreatedListedEditedCancelled() throws Exception {
		AmmeterTimingListActivity list = open(R.id.btnAmmeterTiming, AmmeterTimingListActivity.class);
		list.findViewById(R.id.timingTaskAddBtn).performClick();
		// The task is set one year ahead, and the edit moves it two years ahead. Each time, the
		// row's first 16 characters (the time to the minute) must match what the picker showed.
		String time = saveTiming(list, Host.startNext(list, AmmeterTimingSetActivity.class), 1);
		Map<String, String> task = rows(list).mList.get(0);
		assertEquals(time + " 待执行", task.get("taskTime").substring(0, 16) + " " + task.get("taskStatus"));
		rows(list).getView(0, null, list.timingListView).findViewById(R.id.taskModify).performClick();
		String edited = saveTiming(list, Host.startNext(list, AmmeterTimingSetActivity.class), 2);
		assertEquals(edited, rows(list).mList.get(0).get("taskTime").substring(0, 16));
		rows(list).getView(0, null, list.timingListView).findViewById(R.id.taskCancel).performClick();
		// Confirms the cancel dialog. The list keeps the task with a cancelled status, and the
		// server still holds exactly one outage.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> rows(list).mList.size() == 1 && rows(list).mList.get(0).get("taskStatus").equals("取消"));
		assertEquals(1, pms.meter(METER).getJSONArray("outages").length());
	}

	@Test
	public void timingRowReusedForDoneTaskOffersNoAction() throws Exception {
		// T1 is pending in the future and T0 is cancelled in the past; the steps below rely on the
		// list showing T1 first.
		pms.meter(METER).put("outages", new JSONArray().put(new JSONObject().put("id", "T0").put("status", "cancel").put("taskstime", "2020-01-01 08:00:00"))
				.put(new JSONObject().put("id", "T1").put("status", "init").put("taskstime", "2099-01-01 08:00:00")));
		AmmeterTimingListActivity list = open(R.id.btnAmmeterTiming, AmmeterTimingListActivity.class);
		Host.waitFor(() -> rows(list).getCount() == 2);
		View row = rows(list).getView(0, null, list.timingListView); // T1, pending
		// Rebinding the same view to the cancelled task must drop the pending task's actions.
		// Neither button may then start a screen or open a dialog.
		rows(list).getView(1, row, list.timingListView); // the same view now shows T0, cancelled
		row.findViewById(R.id.taskModify).performClick();
		row.findViewById(R.id.taskCancel).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void timingSetAndUsageScreensStopTheirQueuesWhenClosed() throws Exception {
		TaskJalsavelActivity task = meterMenu();
		// Volley threads alive before the screen opens. After it closes, every remaining one must
		// be among these.
		Set<Thread> before = volleyThreads();
		task.findViewById(R.id.btnAmmeterUsed).performClick();
		AmmeterUsedActivity used = Host.startNext(task, AmmeterUsedActivity.class);
		pick(used, R.id.startTime, 0, 0);
		pick(used, R.id.endTime, 0, 0);
		used.findViewById(R.id.btnQuery).performClick();
		Host.waitFor(() -> text(used, R.id.queryTv).equals("查询成功"));
		Host.close(used);
		Host.waitFor(() -> before.containsAll(volleyThreads()));

		AmmeterTimingListActivity list = open(R.id.btnAmmeterTiming, AmmeterTimingListActivity.class);
		list.findViewById(R.id.timingTaskAddBtn).performClick();
		AmmeterTimingSetActivity set = Host.startNext(list, AmmeterTimingSetActivity.class);
		Set<Thread> beforeSet = volleyThreads();
		saveTiming(list, set, 1);
		Host.close(set);
		Host.waitFor(() -> beforeSet.containsAll(volleyThreads()));
	}

	@Test
	public void timingListLoadsMore() throws Exception {
		JSONArray outages = new JSONArray();
		// 25 outages. The first page shows 20; scrolling to the last row and reporting an idle
		// scroll state loads the other 5, and the 25th row must be T0.
		for (int i = 0; i < 25; i++) outages.put(new JSONObject().put("id", "T" + i).put("status", "cancel").put("taskstime", "2020-01-01 08:00:00"));
		pms.meter(METER).put("outages", outages);
		AmmeterTimingListActivity list = open(R.id.btnAmmeterTiming, AmmeterTimingListActivity.class);
		XListView view = list.timingListView;
		Host.waitFor(() -> rows(list).getCount() == 20);
		view.setSelection(view.getCount() - 1);
		Host.idleFor(0);
		view.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.waitFor(() -> rows(list).getCount() == 25);
		assertEquals("T0", rows(list).mList.get(24).get("taskNum"));
	}

	@Test
	public void usageAndInstantReadingsShowMeterFigures() throws Exception {
		AmmeterUsedActivity used = open(R.id.btnAmmeterUsed, AmmeterUsedActivity.class);
		pick(used, R.id.startTime, 0, 0);
		pick(used, R.id.endTime, 0, 0);
		// Both pickers confirm their current values unchanged (delta 0), and the start time is
		// parsed back to the minute.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text(used, R.id.startTime)).getTime();
		used.findViewById(R.id.btnQuery).performClick();
		Host.waitFor(() -> text(used, R.id.queryTv).equals("查询成功"));
		double kwh = 0.264 * (System.currentTimeMillis() - start) / 3600000;
		assertEquals(kwh, Double.parseDouble(text(used, R.id.totalPowerUsed)), 0.02);
		used.findViewById(R.id.shunshiRel).performClick();
		AmmeterInstantActivity instant = Host.startNext(used, AmmeterInstantActivity.class);
		Host.waitFor(() -> text(instant, R.id.ssglTv).equals("264w"));
		assertEquals("120.5度 35.2度 通电 220.1V 1.2A", text(instant, R.id.totalPowerUsed) + " " + text(instant, R.id.powerRemaind) + " "
				+ text(instant, R.id.powerStatus) + " " + text(instant, R.id.dianyaTv) + " " + text(instant, R.id.dianliuTv));
	}

	@Test
	public void logListsOperationsDone() throws Exception {
		AmmeterInfoActivity info = open(R.id.btnAmmeterInfo, AmmeterInfoActivity.class);
		Host.waitFor(() -> text(info, R.id.ammeterNameTv).equals("101电表"));
		info.findViewById(R.id.typeChangeRel).performClick();
		info.findViewById(R.id.btnTotal).performClick();
		Host.waitFor(() -> pms.meter(METER).optString("emtype").equals("summeter"));
		AmmeterOperateListActivity log = open(R.id.btnCaozuojilu, AmmeterOperateListActivity.class);
		// The list only has a HeaderViewListAdapter once its header is in place, and the cast
		// below needs it.
		Host.waitFor(() -> log.operateListView.getAdapter() instanceof HeaderViewListAdapter);
		AmmeterOperateAdapter rows = (AmmeterOperateAdapter) ((HeaderViewListAdapter) log.operateListView.getAdapter()).getWrappedAdapter();
		assertEquals("操作类型 修改信息", rows.mList.get(0).get("operateKey") + " " + rows.mList.get(0).get("operateValue"));
		assertEquals("王经理", rows.mList.get(2).get("operateValue"));
	}

	/** The main screen's drawer → meter search → search; returns the Wi-Fi set-up screen it opens. */
	private AmmeterWifiSetActivity searchMeter() {
		main.findViewById(R.id.btnSearchAmmeter).performClick();
		AmmeterSearchActivity search = Host.startNext(main, AmmeterSearchActivity.class);
		search.findViewById(R.id.searchBtn).performClick();
		return Host.startNext(search, AmmeterWifiSetActivity.class);
	}

	/** Picks a time ahead on the set screen, saves it and returns to the list as the host would. */
	private String saveTiming(AmmeterTimingListActivity list, AmmeterTimingSetActivity set, int years) {
		// Turns the year wheel, so the task time lies that many years ahead.
		pick(set, R.id.timeDpv, 0, years);
		set.findViewById(R.id.btnSaveImg).performClick();
		Host.waitFor(500, set::isFinishing);
		// Host.resume brings the list to the front again as the host would, and the wait that
		// follows needs its rows loaded.
		Host.resume(list);
		Host.waitFor(() -> rows(list).getCount() > 0);
		// Read after saving: the field shows the picked time to the minute, which callers compare
		// with the row's time.
		return text(set, R.id.timeDpv);
	}

	/** Opens the picker of a time field, turns one wheel (0 = year) by delta and confirms. */
	private static void pick(Activity screen, int field, int wheel, int delta) {
		screen.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// wheel indexes the array: 0 picks the year picker and 1 the month picker.
		NumberPicker picker = dialog.findViewById(new int[]{R.id.yearPicker, R.id.monthPicker}[wheel]);
		int old = picker.getValue();
		picker.setValue(old + delta);
		// NumberPicker.setValue does not notify its listener, so the change is reported by hand,
		// as a user's scroll would report it.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, old + delta);
		dialog.findViewById(R.id.pickerOk).performClick();
	}

	private static AmmeterTimingAdapter rows(AmmeterTimingListActivity list) {
		// The header wraps the list's adapter; the wrapped adapter holds the rows in mList.
		return (AmmeterTimingAdapter) ((HeaderViewListAdapter) list.timingListView.getAdapter()).getWrappedAdapter();
	}

	private AmmeterChongzhiActivity openRecharge() {
		AmmeterChongzhiActivity recharge = open(R.id.btnChongzhi, AmmeterChongzhiActivity.class);
		// Waits until the loaded balance of 35 is shown, so the form starts from the server's
		// data.
		Host.waitFor(() -> text(recharge, R.id.rechargeBeforTv).equals("剩余电量：35度"));
		return recharge;
	}

	private static void recharge(AmmeterChongzhiActivity screen, String price, String money) {
		type(screen, R.id.yddjEdit, price);
		type(screen, R.id.jineEdit, money);
		screen.findViewById(R.id.chongzhiBtn).performClick();
	}

	/** The task screen of 1号楼 and the screen that an item of the menu of meter 12345678 (room 101) opens. */
	private <T extends Activity> T open(int menuItem, Class<T> type) {
		TaskJalsavelActivity task = meterMenu();
		task.findViewById(menuItem).performClick();
		return Host.startNext(task, type);
	}

	/** The task screen of 1号楼 with the menu of meter 12345678 (room 101) open. */
	private TaskJalsavelActivity meterMenu() {
		TaskJalsavelActivity task = openProperty(main, "1号楼");
		// tap opens the menu on the row labelled with the meter's name and serial.
		tap(task, R.id.btnMoreImg, "电表(101电表 - " + METER + ")");
		return task;
	}

	/** The threads of the request queues running. */
	private static Set<Thread> volleyThreads() {
		// Matched by package name, because Volley's request queues run their dispatchers on
		// threads of Volley's own classes.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).collect(Collectors.toSet());
	}

	/** Searches; the search fails with the message, and the search button takes a tap again. */
	private static void searchFails(AmmeterSearchActivity search, String message) {
		search.searchBtn.performClick();
		waitForToast(message);
		// The search button must have its click listener again within 500 before the next search
		// is tried.
		Host.waitFor(500, search.searchBtn::hasOnClickListeners);
	}
}
