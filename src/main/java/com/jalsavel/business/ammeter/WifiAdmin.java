package com.jalsavel.business.ammeter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The meter screens' Wi-Fi through WifiManager: switch Wi-Fi on, scan for access points (a meter
 * in AP mode shows up as one) and join one, the meter's or afterwards the home network again.
 */
public class WifiAdmin {

	/** 热点加密方式（电表与家庭 wifi 均为 WPA） */
	public enum WifiCipherType {
		WIFICIPHER_WPA
	}

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** 打开wifi；返回wifi是否已打开 */
	public boolean OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		// setWifiEnabled is asynchronous, so this can still be false just after switching Wi-Fi
		// on.
		return mWifiManager.isWifiEnabled();
	}

	/** 开始扫描，结果以 SCAN_RESULTS_AVAILABLE_ACTION 广播通知 */
	public void startScan() {
		mWifiManager.startScan();
	}

	/** 最近一次扫描到的热点 */
	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	/** 手机已保存的该 SSID 的网络，没有时为 null */
	public WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved configurations keep the SSID in double quotes, so the bare name is quoted
				// before comparing.
				if (config.SSID != null && config.SSID.equals("\"" + SSID + "\"")) {
					return config;
				}
			}
		}
		return null;
	}

	/** 保存该 SSID 和密码的网络并连接 */
	public void Connect(String SSID, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiManager expects a text SSID and passphrase wrapped in double quotes.
		config.SSID = "\"" + SSID + "\"";
		config.preSharedKey = "\"" + password + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// addNetwork returns the saved network's id, or -1 when it cannot save it.
		config.networkId = mWifiManager.addNetwork(config);
		Connect(config);
	}

	/** 连接已保存的网络（同时断开其他网络） */
	public void Connect(WifiConfiguration config) {
		// true disables the other saved networks, so the phone stays on this one until the next
		// Connect.
		mWifiManager.enableNetwork(config.networkId, true);
		mWifiManager.reconnect();
	}
}
