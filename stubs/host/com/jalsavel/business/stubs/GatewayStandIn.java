package com.jalsavel.business.stubs;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a gateway of this system (the device isn't rebuilt): it plays the gateway's side of
 * the app's BLE protocol (see BleDeviceStandIn). In set-up mode it advertises the name ZKBGW1,
 * otherwise ZKBGW0. GetGwDeviceName (0x30) answers type 1 the device name and type 2 the
 * ROM text; SetProfileForWifi (0x31) stores the SSID (type 1) and password (type 2) and answers
 * type 1: 0, or 1 for an empty SSID; RebootGateway (0x35) answers type 1: 0, then drops its
 * connections and reboots: unseen for a moment, then on the Wi-Fi when the stored SSID and
 * password match one of its access points. It advertises its net state as the manufacturer data
 * of its scan record: 0 no Wi-Fi set, 1 could not join, 3 joined and reached the server. Having
 * joined, it leaves set-up mode.
 */
public class GatewayStandIn extends BleDeviceStandIn {
    public final String deviceName;
    public final String romText;
    private final WifiAccessPoints accessPoints;
    public volatile String ssid = "";
    public volatile String password = "";
    public volatile boolean setupMode = true;
    private volatile int netState;
    private volatile boolean rebooting;

    private GatewayStandIn(String mac, String deviceName, String romText, WifiAccessPoints accessPoints) {
        super(mac);
        this.deviceName = deviceName;
        this.romText = romText;
        this.accessPoints = accessPoints;
    }

    /**
     * A gateway in set-up mode with this MAC, device name (its MAC as AA:BB:CC:DD:EE:FF, which the app
     * turns into the server's form) and ROM text ("" for an old ROM).
     */
    public static GatewayStandIn install(String mac, String deviceName, String romText, WifiAccessPoints accessPoints) {
        return new GatewayStandIn(mac, deviceName, romText, accessPoints);
    }

    @Override
    protected String name() {
        return setupMode ? "ZKBGW1" : "ZKBGW0";
    }

    @Override
    protected byte[] advertData() {
        return new byte[]{(byte) netState};
    }

    @Override
    protected boolean awake() {
        return !rebooting;
    }

    @Override
    protected Fields answer(Session session, int cmdId, byte[] token, Fields in) {
        switch (cmdId) {
            case 0x30:
                return new Fields().with(1, deviceName).with(2, romText);
            case 0x31:
                ssid = in.text(1);
                password = in.text(2);
                return new Fields().with(1, ssid.isEmpty() ? 1 : 0);
            case 0x35:
                rebooting = true;
                chip.schedule(this::reboot, 200, TimeUnit.MILLISECONDS);
                return new Fields().with(1, 0);
            default:
                return null;
        }
    }

    private void reboot() {
        dropConnections();
        chip.schedule(() -> {
            boolean joined = accessPoints.accepts(ssid, password);
            netState = ssid.isEmpty() ? 0 : joined ? 3 : 1;
            setupMode = !joined;
            rebooting = false;
        }, 500, TimeUnit.MILLISECONDS);
    }
}
