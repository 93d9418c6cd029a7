package com.jalsavel.business.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in: the Bluetooth LE side of this system's devices (locks and gateways), played through
 * Robolectric's Bluetooth shadows, written apart from the app's cn.jalsavel.lockprotocol.
 * The device is seen in the LE scans the app starts with BluetoothAdapter.startLeScan (every
 * 100 ms, on the main looper: tests idle it), with its name and a scan record of AD structures
 * (flags, the complete name, and manufacturer data with company id 0x5A4B when the device has
 * some). A GATT connection to its MAC finds the service 0000fff0-...; the app writes frames to
 * the characteristic fff2 and gets the answers as notifications of fff1, in pieces of at most
 * 20 bytes. A frame: 0xAA, command id (2 bytes), session token (4), length n of the fields (2),
 * the fields (each type 1 byte, length 2 bytes, value), XOR of all bytes before; big-endian.
 * The device works on a thread of its own, as a real one answers on its own time.
 */
public abstract class BleDeviceStandIn {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, BleDeviceStandIn> devices = new LinkedHashMap<>();
    private static Application installedIn;
    private static Thread advertiser;
    private static boolean advertisingPosted;

    public final String mac;
    protected final ScheduledExecutorService chip = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean answering = true;

    protected BleDeviceStandIn(String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::connected);
        synchronized (devices) {
            if (installedIn != RuntimeEnvironment.getApplication()) {
                devices.values().forEach(d -> d.chip.shutdownNow());
                devices.clear();
                installedIn = RuntimeEnvironment.getApplication();
                advertisingPosted = false;
            }
            BleDeviceStandIn old = devices.put(mac, this);
            if (old != null)
                old.chip.shutdownNow();
            if (advertiser == null) {
                advertiser = new Thread(BleDeviceStandIn::advertise, "device stand-in adverts");
                advertiser.setDaemon(true);
                advertiser.start();
            }
        }
    }

    /** False makes the device go silent: not seen, no new connection, no answer; true wakes it. */
    public void setAnswering(boolean on) {
        answering = on;
    }

    /** The name it advertises now. */
    protected abstract String name();

    /** Its manufacturer data after the company id, or null. */
    protected byte[] advertData() {
        return null;
    }

    /** Whether it is up (advertising and taking connections). */
    protected boolean awake() {
        return true;
    }

    /** The fields of the answer to a command, or null for no answer; runs on the device's thread. */
    protected abstract Fields answer(Session session, int cmdId, byte[] token, Fields in);

    /** Ends every GATT connection from the device's side. */
    protected void dropConnections() {
        for (Session s : sessions)
            shadowOf(s.gatt).notifyDisconnection(mac);
    }

    private boolean up() {
        return answering && awake();
    }

    private static void advertise() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (devices) {
                if (devices.isEmpty() || advertisingPosted)
                    continue;
                advertisingPosted = true;
            }
            new Handler(Looper.getMainLooper()).post(BleDeviceStandIn::advertiseOnce);
        }
    }

    private static void advertiseOnce() {
        List<BleDeviceStandIn> list;
        synchronized (devices) {
            advertisingPosted = false;
            if (installedIn != RuntimeEnvironment.getApplication())
                return;
            list = new ArrayList<>(devices.values());
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (BleDeviceStandIn d : list) {
            if (!d.up())
                continue;
            BluetoothDevice device = adapter.getRemoteDevice(d.mac);
            shadowOf(device).setName(d.name());
            byte[] record = d.scanRecord();
            for (BluetoothAdapter.LeScanCallback scan : scans)
                scan.onLeScan(device, -60, record);
        }
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = name().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        byte[] data = advertData();
        if (data != null) {
            out.writeBytes(new byte[]{(byte) (data.length + 3), (byte) 0xFF, 0x4B, 0x5A});
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Session s = new Session(gatt, shadow.getGattCallback());
        shadow.setGattCallback(s);
        shadow.addDiscoverableService(s.service);
        shadow.allowCharacteristicNotification(s.notify);
        chip.schedule(() -> {
            if (up()) {
                sessions.add(s);
                shadow.notifyConnection(mac);
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static byte xor(byte[] b, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++)
            x ^= b[i];
        return x;
    }

    /** A command's or an answer's fields by type. */
    protected static final class Fields {
        private final Map<Integer, byte[]> values = new LinkedHashMap<>();

        Fields with(int type, byte[] value) {
            values.put(type, value);
            return this;
        }

        Fields with(int type, int oneByte) {
            return with(type, new byte[]{(byte) oneByte});
        }

        Fields with(int type, String text) {
            return with(type, text.getBytes(StandardCharsets.UTF_8));
        }

        byte[] get(int type) {
            return values.get(type);
        }

        String text(int type) {
            byte[] v = get(type);
            return v == null ? "" : new String(v, StandardCharsets.UTF_8);
        }
    }

    /** One GATT connection: passes the shadow's callbacks on to the app and takes its writes. */
    protected final class Session extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /** The session token last handed out; each serves one command. */
        byte[] token;

        Session(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                sessions.remove(this);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] piece = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            chip.execute(() -> receive(piece));
        }

        private void receive(byte[] piece) {
            received.writeBytes(piece);
            byte[] b = received.toByteArray();
            if (b.length < 9 || b.length < 10 + u16(b, 7))
                return;
            received.reset();
            int n = 10 + u16(b, 7);
            if (b[0] != (byte) 0xAA || xor(b, n - 1) != b[n - 1] || !answering)
                return;
            Fields in = new Fields();
            for (int i = 9; i + 3 <= n - 1 && i + 3 + u16(b, i + 1) <= n - 1; i += 3 + u16(b, i + 1))
                in.with(b[i] & 0xFF, Arrays.copyOfRange(b, i + 3, i + 3 + u16(b, i + 1)));
            Fields out = answer(this, u16(b, 1), Arrays.copyOfRange(b, 3, 7), in);
            if (out != null)
                send(frame(b[1], b[2], out));
        }

        private byte[] frame(byte idHigh, byte idLow, Fields out) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            out.values.forEach((type, v) -> {
                body.writeBytes(new byte[]{(byte) (int) type, (byte) (v.length >> 8), (byte) v.length});
                body.writeBytes(v);
            });
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.writeBytes(new byte[]{(byte) 0xAA, idHigh, idLow, 0, 0, 0, 0, (byte) (body.size() >> 8), (byte) body.size()});
            f.writeBytes(body.toByteArray());
            byte[] frame = Arrays.copyOf(f.toByteArray(), f.size() + 1);
            frame[frame.length - 1] = xor(frame, frame.length - 1);
            return frame;
        }

        private void send(byte[] frame) {
            for (int i = 0; i < frame.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                notify.setValue(piece);
                app.onCharacteristicChanged(gatt, notify, piece);
            }
        }
    }
}
