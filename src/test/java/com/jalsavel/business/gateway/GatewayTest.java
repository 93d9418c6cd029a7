package com.jalsavel.business.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalsavel.business.AppTestBase;
import com.jalsavel.business.R;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.stubs.GatewayStandIn;
import com.jalsavel.business.stubs.Host;
import com.jalsavel.business.stubs.WifiAccessPoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Gateway: search, Wi-Fi set-up, configuration test and the result screen, from the main screen's drawer. */
public class GatewayTest extends AppTestBase {
	private static final String GW = "D4:36:39:00:10:01";
	/**
	 * Rows as lockRows builds them: name, area, then state. An offline lock shows no signal
	 * strength.
	 */
	private static final List<String> GW_LOCKS = Arrays.asList("D4:36:39:00:00:01 1号楼 在线(-55db)",
			"D4:36:39:00:00:02 101 在线(-71db)", "D4:36:39:00:00:03 2号楼 离线");
	private SearchGwActivity search;
	private GatewayStandIn gateway;

	@Before
	public void openGatewaySearch() {
		WifiAccessPoints wifi = new WifiAccessPoints().add("office", "pass1234").add("home", "12345678");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(wifi.scanResults());
		gateway = GatewayStandIn.install(GW, GW, "GW V1.0", wifi);
		PropertyJalsavelActivity main = signIn("admin", "admin123");
		main.findViewById(R.id.btnSearchGw).performClick();
		search = Host.startNext(main, SearchGwActivity.class);
	}

	/** The configuration screen the search opens. */
	private GwConfigActivity found() {
		return Host.startNext(search, GwConfigActivity.class);
	}

	/** Picks the network from the phone's Wi-Fi list, types the password, submits and gives the result dialog. */
	private static AlertDialog setUp(GwConfigActivity gw, String ssid, String password) {
		gw.findViewById(R.id.accountEt).performClick();
		ListView wifiList = (ListView) gw.findViewById(R.id.wifiList);
		int at = position(wifiList, ssid);
		wifiList.performItemClick(null, at, at);
		type(gw, R.id.pwdEt, password);
		gw.findViewById(R.id.configBtn).performClick();
		Host.waitFor(80, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The rows a lock list shows, each "lock area state" (trailing spaces dropped). */
	private static List<String> lockRows(ListView list) {
		// The list is wrapped in a header adapter. Waiting for the wrapped LockAdapter skips any
		// earlier adapter set before the locks arrive.
		Host.waitFor(80, () -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof LockAdapter);
		ListAdapter locks = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < locks.getCount(); i++) {
			// Passing a null convertView builds a fresh row for each index instead of reusing one.
			View row = locks.getView(i, null, list);
			rows.add((text(row, R.id.lockName) + " " + text(row, R.id.lockAddress) + " " + text(row, R.id.lockStatus)).trim());
		}
		return rows;
	}

	@Test
	public void searchFindsTheGateway() {
		assertEquals(GW, found().getIntent().getStringExtra("macAddress"));
	}

	@Test
	public void setUpWithAWrongPasswordFails() {
		AlertDialog result = setUp(found(), "office", "pass0000");
		assertEquals("联网失败", shadowOf(result).getTitle().toString());
	}

	/** Set up with the right password, the test tab and then the result screen list the gateway's locks. */
	@Test
	public void setUpSucceedsAndListsTheGatewaysLocks() {
		GwConfigActivity gw = found();
		AlertDialog done = setUp(gw, "home", "12345678");
		assertEquals("配置成功", shadowOf(done).getTitle().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(GW_LOCKS, lockRows((ListView) gw.findViewById(R.id.listView)));
		gw.findViewById(R.id.backBtn).performClick();
		search.findViewById(R.id.displayTv).performClick();
		ChakanPeizhiJieguoActivity result = Host.startNext(search, ChakanPeizhiJieguoActivity.class);
		assertEquals(GW_LOCKS, lockRows((ListView) result.findViewById(R.id.listView)));
	}

	/** Submits the network and password typed in. */
	private static void submit(GwConfigActivity gw, String ssid, String password) {
		type(gw, R.id.accountEt, ssid);
		type(gw, R.id.pwdEt, password);
		gw.findViewById(R.id.configBtn).performClick();
	}

	/** A second attempt that hears nothing from the gateway after its reboot does not show the first attempt's result. */
	@Test
	public void retryThatHearsNothingShowsNoOldResult() {
		GwConfigActivity gw = found();
		AlertDialog first = setUp(gw, "office", "pass0000");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a result, the configure button ignores taps for a while.
		Host.idleFor(3000); // the button takes taps again
		submit(gw, "home", "12345678");
		Host.waitFor(100, () -> text(gw, R.id.processText).equals("正在重启网关"));
		// From here the gateway stays silent, like one that never comes back after rebooting.
		gateway.setAnswering(false);
		Host.waitFor(1000, () -> "配置失败".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is still the first attempt's, so the silent retry ended in a toast and
		// no new dialog.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Leaving during set-up stops its state scan, and its timeout shows nothing later. */
	@Test
	public void leavingDuringSetUpStopsItsScanAndTimeout() {
		GwConfigActivity gw = found();
		submit(gw, "office", "pass0000");
		Host.waitFor(100, () -> text(gw, R.id.processText).equals("正在查询网关连接状态"));
		gw.findViewById(R.id.backBtn).performClick();
		Host.close(gw);
		// Long enough for the set-up's timeout to have passed if it were still pending.
		Host.idleFor(41000);
		// No BLE scan callback may stay registered after the screen is closed.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resultNeedsAGatewaySetUpFirst() {
		search.findViewById(R.id.displayTv).performClick();
		// The result screen refuses to open until a gateway has been set up.
		assertEquals("请先配置网关", ShadowToast.getTextOfLatestToast());
	}
}
