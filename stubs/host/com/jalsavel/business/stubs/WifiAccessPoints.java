package com.jalsavel.business.stubs;

import android.net.wifi.ScanResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Stand-in: the Wi-Fi access points around the phone and the devices, each an SSID with its
 * password. Device stand-ins join one when given its SSID and password; tests hand scanResults()
 * to ShadowWifiManager.setScanResults so the app's Wi-Fi lists show them.
 */
public final class WifiAccessPoints {
    private final Map<String, String> passwords = new LinkedHashMap<>();

    public WifiAccessPoints add(String ssid, String password) {
        passwords.put(ssid, password);
        return this;
    }

    /** Whether a device with this SSID and password gets on the network. */
    public boolean accepts(String ssid, String password) {
        return password != null && password.equals(passwords.get(ssid));
    }

    public List<ScanResult> scanResults() {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : passwords.keySet())
            results.add(ShadowScanResult.newInstance(ssid, String.format("02:00:00:00:00:%02x", results.size() + 1),
                    "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        return results;
    }
}
