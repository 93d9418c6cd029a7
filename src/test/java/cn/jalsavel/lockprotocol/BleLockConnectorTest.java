package cn.jalsavel.lockprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse.WifiStatusEnum;
import com.jalsavel.business.stubs.GatewayStandIn;
import com.jalsavel.business.stubs.HostRunner;
import com.jalsavel.business.stubs.LockCipher;
import com.jalsavel.business.stubs.LockStandIn;
import com.jalsavel.business.stubs.WifiAccessPoints;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class BleLockConnectorTest {
    private static final String MAC = "C8:FD:19:4A:10:01";
    private static final String GW = "C8:FD:19:4A:20:01";
    /**
     * A 16-byte phone id given as hex, sent with each open.
     */
    private static final byte[] PHONE = BitConverter.fromHexString("0123456789ABCDEF0123456789ABCDEF");
    private final Context context = RuntimeEnvironment.getApplication();
    private LockStandIn lock;
    private BleLockConnector connector;

    @Before
    public void setUp() {
        lock = LockStandIn.install(MAC, "ZK:1203");
        connector = BleLockConnector.create(context, MAC);
    }

    @After
    public void tearDown() {
        connector.disconnect();
    }

    /** A server command for this lock, valid for the hour around now, as the app hands it on. */
    private static byte[] command(String op, String arg) {
        long now = System.currentTimeMillis();
        String cmd = LockCipher.command(op, MAC, new Date(now - 3600000), new Date(now + 3600000), arg);
        // Drops the first 48 characters of the command and Base64-decodes the rest.
        return Base64.getDecoder().decode(cmd.substring(48));
    }

    @Test
    public void opensWithSessionToken() {
        LockCommOpenResponse r = (LockCommOpenResponse) connector.send(new LockCommOpen(PHONE, command("OPEN", "3")));
        assertEquals(0, r.getResultCode());
        assertEquals(2, r.getRemainOpenNum());
        assertEquals(1, lock.log.size());
    }

    @Test
    public void readsVersionPowerAndPasswordCount() {
        lock.version = "ZK-L1 V3.0.2";
        lock.powerLevel = 550;
        lock.passwords.addAll(List.of("123456", "654321"));
        assertEquals("ZK-L1 V3.0.2", ((LockCommGetVerResponse) connector.send(new LockCommGetVer())).getRomVerText());
        assertEquals(50, ((LockCommGetPowerResponse) connector.send(new LockCommGetPower())).getPower());
        assertEquals(2, ((LockCommGetPwdInfoResponse) connector.send(new LockCommGetPwdInfo())).getCurrentAlreadyPwdCount());
    }

    @Test
    public void setsTheTime() {
        // Puts the lock's clock two hours (7,200,000 ms) behind the phone.
        lock.setClock(new Date(System.currentTimeMillis() - 7200000));
        Date now = new Date();
        LockCommSyncTimeResponse r = (LockCommSyncTimeResponse) connector.send(
                new LockCommSyncTime(BriefDate.fromNature(now), command("TIME", "")));
        assertEquals(0, r.getResultCode());
        // The reported difference is expected at -7200 seconds, give or take 2.
        assertEquals(-7200, r.getDifferenceToLocal(), 2);
        // After the sync, the lock's clock should be within 2 seconds of the phone's time.
        assertEquals(now.getTime(), lock.clock().getTime(), 2000);
    }

    @Test
    public void readsLogsInBatchesFromAnIndex() {
        // One command is reused for all eight opens.
        byte[] open = command("OPEN", "");
        for (int i = 0; i < 8; i++)
            connector.send(new LockCommOpen(PHONE, open));
        List<Integer> batches = new ArrayList<>();
        List<Long> indexes = new ArrayList<>();
        LockCommGetLogList.getLogFromOldest(connector, 1, 100, logs -> {
            batches.add(logs.logCount());
            for (LockCommGetLogResponse.LogRecord record : logs.getLogRecord()) {
                indexes.add(record.getIdx());
                assertEquals(0x03, record.getLogBytes()[6]);
            }
            return false;
        });
        // Eight opens were made, yet the test expects indexes 1 to 7 only, arriving in a batch of
        // 5 and then a batch of 2.
        assertEquals(List.of(5, 2), batches);
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L), indexes);
    }

    @Test
    public void syncsAPassword() {
        LockCommSyncPwdResponse r = (LockCommSyncPwdResponse) connector.send(new LockCommSyncPwd(command("ADDPWD", "135790")));
        assertEquals(0, r.getResultCode());
        assertEquals(List.of("135790"), lock.passwords);
        // The returned cipher, read as UTF-8, starts with the operation and this lock's MAC,
        // separated by "|".
        assertTrue(new String(r.getCmdCipher(), StandardCharsets.UTF_8).startsWith("ADDPWD|" + MAC + "|"));
    }

    @Test
    public void lockThatStopsAnsweringTimesOut() {
        // A first answered command means the timeout below is hit on a working connection, not
        // while connecting.
        connector.send(new LockCommGetVer());
        lock.setAnswering(false);
        assertThrows(LockTimeoutException.class, () -> connector.send(new LockCommGetPower()));
    }

    @Test
    public void gatewayJoinsWifiWithTheRightPassword() throws InterruptedException {
        assertEquals(WifiStatusEnum.SERVER_CONNECT_SUCC, configureGateway("pass1234"));
    }

    @Test
    public void gatewayFailsToJoinWithAWrongPassword() throws InterruptedException {
        assertEquals(WifiStatusEnum.WIFI_CONNECT_FAIL, configureGateway("pass0000"));
    }

    /** Sets the gateway's Wi-Fi profile, reboots it and gives the net state it then advertises. */
    private WifiStatusEnum configureGateway(String password) throws InterruptedException {
        // The gateway's device name and MAC are both GW, and its only access point is "Office"
        // with password "pass1234".
        GatewayStandIn.install(GW, GW, "GW-ROM 1.3", new WifiAccessPoints().add("Office", "pass1234"));
        GateWayConnector gateway = GateWayConnector.create(context, GW);
        LockCommGetGwDeviceNameResponse name = (LockCommGetGwDeviceNameResponse) gateway.send(new LockCommGetGwDeviceName());
        assertEquals(GW, name.getDeviceNameText());
        assertEquals("GW-ROM 1.3", name.getRomVerText());
        assertEquals(0, ((LockCommSetProfileForWifiResponse) gateway.send(
                new LockCommSetProfileForWifi("Office", password, (byte) 0))).getResultCode());
        assertEquals(0, ((LockCommReBootGateWayResponse) gateway.send(new LockCommReBootGateway())).getResultCode());

        // An AtomicReference carries the state out of the scan callback, since a lambda can only
        // capture effectively final locals.
        AtomicReference<WifiStatusEnum> state = new AtomicReference<>();
        BluetoothAdapter.LeScanCallback scan = (device, rssi, record) -> {
            WifiStatusEnum s = BLEAdGwData.parse(device.getAddress(), record).getNetState();
            // Only advertisements from GW are kept, and only those with a state other than
            // WIFI_NOT_SET.
            if (device.getAddress().equals(GW) && s != WifiStatusEnum.WIFI_NOT_SET)
                state.set(s);
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startLeScan(scan);
        // Polls at most 100 times, idling the main looper and sleeping 50 ms each time, so about
        // five seconds in all.
        for (int i = 0; i < 100 && state.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        adapter.stopLeScan(scan);
        // After the reboot, the gateway's connection is expected to have dropped.
        assertTrue(!gateway.isConnected());
        return state.get();
    }
}
