package com.jalsavel.business.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for a Wi-Fi electric meter in AP mode (set-up): its access point, named from the PMS
 * server's AP name and the meter's serial, with the server's AP password, shows up in the phone's
 * Wi-Fi scans, and the meter listens on 127.0.0.1:31201 (the app's "ammeterIp" setting points
 * there). It talks only to a phone joined to its access point with that password, in write frames
 * (68 address 68 14 L data CS 16, data +33, address the serial's BCD, lowest byte first):
 * 04A00101 stores the Wi-Fi name and password given, 04A00102 joins that network if the access
 * points around accept them. Each write is answered 94 (done) or D4 (refused).
 */
public final class MeterStandIn {
	private static final int SET_WIFI = 0x04A00101, TAKE_EFFECT = 0x04A00102;

	private final String ssid, apPwd;
	private final byte[] address = new byte[6];
	private final WifiAccessPoints around;
	private final ShadowWifiManager phone;
	private final ServerSocket server;
	private final Thread serving;
	private volatile String wifiName, wifiPwd;
	private volatile boolean online;

	/** Powers up meter serial in AP mode among the access points around (the home Wi-Fi). */
	public MeterStandIn(PmsServer pms, String serial, WifiAccessPoints around) throws JSONException {
		ssid = pms.seed.getString("apName") + serial;
		apPwd = pms.seed.getString("apPwd");
		String digits = "000000000000" + serial;
		for (int i = 0; i < 6; i++) address[i] = (byte) Integer.parseInt(digits.substring(digits.length() - 2 * i - 2, digits.length() - 2 * i), 16);
		this.around = around;
		phone = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
		List<ScanResult> air = new ArrayList<>(around.scanResults());
		air.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:01:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412));
		phone.setScanResults(air);
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 31201));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		serving = daemon(this::serve);
	}

	/** The Wi-Fi name the meter holds, null before set-up. */
	public String wifiName() {
		return wifiName;
	}

	public String wifiPwd() {
		return wifiPwd;
	}

	/** Whether the meter has joined the Wi-Fi it holds. */
	public boolean online() {
		return online;
	}

	/** Powers the meter off; its port is free again on return. */
	public void stop() {
		try {
			server.close();
			serving.join(); // the port is let go once the accept under way has ended
		} catch (IOException | InterruptedException ignored) {
		}
	}

	/** Takes each connection in its own thread (the app leaves its sockets open). */
	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				daemon(() -> talk(s));
			} catch (IOException ignored) {
			}
		}
	}

	private static Thread daemon(Runnable work) {
		Thread t = new Thread(work, "meter stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void talk(Socket s) {
		try (s) {
			if (!phoneJoined()) return; // the phone is not on this access point: unreachable
			InputStream in = s.getInputStream();
			for (byte[] f; (f = readFrame(in)) != null; ) s.getOutputStream().write(answer(f));
		} catch (IOException ignored) {
		}
	}

	private boolean phoneJoined() {
		Pair<Integer, Boolean> last = phone.getLastEnabledNetwork();
		WifiConfiguration c = last == null ? null : phone.getWifiConfiguration(last.first);
		return c != null && ("\"" + ssid + "\"").equals(c.SSID) && ("\"" + apPwd + "\"").equals(c.preSharedKey);
	}

	/** One frame (FE bytes before it skipped), or null at the end of the stream. */
	private static byte[] readFrame(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) == 0xFE) {
		}
		if (b < 0) return null;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(b);
		byte[] head = in.readNBytes(9);
		f.write(head);
		if (head.length < 9) return null;
		f.write(in.readNBytes((head[8] & 0xFF) + 2));
		return f.toByteArray();
	}

	/** Carries out a write frame and makes the reply: 94 when done, D4 when refused. */
	private synchronized byte[] answer(byte[] f) {
		boolean done = false;
		int len = f.length > 9 ? f[9] & 0xFF : -1;
		if (f.length == 12 + len && f[0] == 0x68 && f[7] == 0x68 && f[8] == 0x14 && len >= 4
				&& f[10 + len] == sum(f, 10 + len) && f[11 + len] == 0x16 && addressed(f)) {
			byte[] d = new byte[len];
			for (int i = 0; i < len; i++) d[i] = (byte) (f[10 + i] - 0x33);
			int id = (d[0] & 0xFF) | (d[1] & 0xFF) << 8 | (d[2] & 0xFF) << 16 | (d[3] & 0xFF) << 24;
			int n = len > 4 ? d[4] & 0xFF : len;
			if (id == SET_WIFI && 6 + n <= len && len == 6 + n + (d[5 + n] & 0xFF)) {
				wifiName = new String(d, 5, n, StandardCharsets.UTF_8);
				wifiPwd = new String(d, 6 + n, len - 6 - n, StandardCharsets.UTF_8);
				online = false;
				done = true;
			} else if (id == TAKE_EFFECT && len == 4 && wifiName != null) {
				online = around.accepts(wifiName, wifiPwd);
				done = online;
			}
		}
		byte[] r = new byte[done ? 12 : 13];
		r[0] = 0x68;
		System.arraycopy(address, 0, r, 1, 6);
		r[7] = 0x68;
		r[8] = (byte) (done ? 0x94 : 0xD4);
		r[9] = (byte) (done ? 0 : 1);
		if (!done) r[10] = 0x33 + 0x04; // error: wrong data (+33)
		r[r.length - 2] = sum(r, r.length - 2);
		r[r.length - 1] = 0x16;
		return r;
	}

	private boolean addressed(byte[] f) {
		for (int i = 0; i < 6; i++) if (f[1 + i] != address[i]) return false;
		return true;
	}

	private static byte sum(byte[] f, int end) {
		int s = 0;
		for (int i = 0; i < end; i++) s += f[i];
		return (byte) s;
	}
}
