/*
 * Runs one command at a time against a device over GATT and blocks the caller until the answer
 * frame arrives. The caller's thread and the GATT callback thread share the fields below under
 * lock. connect and exchange set a deadline and wait in pause. The callbacks set flags, store the
 * decoded answer or an error, and call notifyAll. send connects before it calls exchange, since
 * exchange writes through the gatt and writeChar that connect sets up.
 */
package cn.jalsavel.lockprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to one device by its MAC over BLE. The first command connects, finds the service
 * 0000fff0-..., turns on the notifications of its characteristic fff1 and then writes each
 * command as a LockFrame to the characteristic fff2 in pieces of at most 20 bytes; the answer
 * comes back in notifications. A command that needs a session token is preceded by
 * LockCommSessionToken, whose answer's type 1 is the token the command's frame carries.
 */
public class BleLockConnector {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Frames longer than this are split; a 45-byte frame goes out as 20, 20 and 5 bytes.
     */
    private static final int PIECE = 20;
    /**
     * Both timeouts are in milliseconds and bound a whole step rather than each wait: connect uses
     * one deadline for the link, the discovery and the descriptor write.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long ANSWER_TIMEOUT = 5000;

    public enum ConnectionStateEnum {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    public interface IResultCallback {
        void onConnectionState(String address, ConnectionStateEnum state, Exception e);

        void onExecutionResult(String address, Exception e, LockCommResponse result);
    }

    /** Scans to run before connecting; the app sets none (-2), and the connector connects at once. */
    public int CompatibleBleScanTimes = 0;

    private final Context context;
    private final String address;
    private final Object lock = new Object();
    private final BluetoothGattCallback gattCallback = new GattCallback();
    private IResultCallback resultCallback;
    private ExecutorService poster;
    private ConnectionStateEnum state = ConnectionStateEnum.DISCONNECTED;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * Set by the GATT callbacks and cleared before each run of waits; written serves both the
     * descriptor write in connect and every piece written in exchange.
     */
    private boolean linked, discovered, written;
    private long deadline;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * The command id exchange is waiting for; notifications with another id are decoded but not
     * taken as the answer.
     */
    private short expected;
    private LockCommResponse answer;
    /**
     * A decode error from a notification, which exchange rethrows on the waiting thread.
     */
    private LockException broken;

    BleLockConnector(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    /** Makes the connector; it connects when the first command is sent. */
    public static BleLockConnector create(Context context, String mac) {
        return new BleLockConnector(context, mac);
    }

    public void setResultCallback(IResultCallback callback) {
        this.resultCallback = callback;
    }

    /** Sends the command on a worker thread; the answer or the error goes to the result callback. */
    public void post(final LockCommBase cmd) {
        // The executor is made once under lock, and because it has one thread, posted commands run
        // in the order they were posted.
        synchronized (lock) {
            if (poster == null)
                poster = Executors.newSingleThreadExecutor();
        }
        poster.execute(new Runnable() {
            @Override
            public void run() {
                LockCommResponse response = null;
                Exception error = null;
                try {
                    response = send(cmd);
                } catch (Exception e) {
                    error = e;
                }
                // The callback runs on the worker thread with exactly one of error and response
                // non-null.
                if (resultCallback != null)
                    resultCallback.onExecutionResult(address, error, response);
            }
        });
    }

    /** Sends the command and waits for the device's answer. */
    public LockCommResponse send(LockCommBase cmd) {
        // Holding lock for the whole call keeps a second command from mixing its frames in;
        // lock.wait in pause releases it so the GATT callbacks can get in.
        synchronized (lock) {
            connect();
            // A command without a token carries four zero bytes in that place of the frame.
            byte[] token = new byte[4];
            if (cmd.needSessionToken())
                token = exchange(new LockCommSessionToken(), token).getKLVList().get(1).getValue();
            return exchange(cmd, token);
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return state == ConnectionStateEnum.CONNECTED;
        }
    }

    public void disconnect() {
        BluetoothGatt old;
        synchronized (lock) {
            // gatt is cleared inside the lock so a thread waiting in pause wakes on notifyAll and
            // throws; the link is closed after the lock is released.
            old = gatt;
            gatt = null;
            setState(ConnectionStateEnum.DISCONNECTED, null);
            lock.notifyAll();
        }
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private void connect() {
        // An existing connection is reused; any other state starts a new connection.
        if (state == ConnectionStateEnum.CONNECTED)
            return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        setState(ConnectionStateEnum.CONNECTING, null);
        // Flags left from an earlier connection must be cleared, or the waits below would pass at
        // once.
        linked = discovered = written = false;
        deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, gattCallback);
        try {
            while (!linked)
                pause("连接设备超时");
            // Service discovery starts only once the link is up; each wait sits in a loop because
            // notifyAll also wakes it for other callbacks.
            if (!gatt.discoverServices())
                throw new LockException("设备服务发现失败");
            while (!discovered)
                pause("连接设备超时");
            BluetoothGattService service = gatt.getService(SERVICE);
            if (service == null)
                throw new LockException("未找到设备服务");
            writeChar = service.getCharacteristic(WRITE);
            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY);
            // setCharacteristicNotification only turns on delivery on the phone; the device starts
            // sending once the config descriptor below is written.
            if (writeChar == null || notifyChar == null || !gatt.setCharacteristicNotification(notifyChar, true))
                throw new LockException("设备通知开启失败");
            BluetoothGattDescriptor config = notifyChar.getDescriptor(CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(config))
                throw new LockException("设备通知开启失败");
            // onDescriptorWrite sets written; only after that is the connection reported as
            // CONNECTED.
            while (!written)
                pause("连接设备超时");
            setState(ConnectionStateEnum.CONNECTED, null);
        } catch (LockException e) {
            BluetoothGatt failed = gatt;
            gatt = null;
            if (failed != null)
                failed.close();
            setState(ConnectionStateEnum.DISCONNECTED, e);
            throw e;
        }
    }

    private LockCommResponse exchange(LockCommBase cmd, byte[] token) {
        byte[] frame = LockFrame.encode(cmd.getCmdId(), token, cmd.getKLVList());
        // expected, answer, broken and the buffer are set before the first write so that a fast
        // reply is neither missed nor mixed with an older one.
        expected = cmd.getCmdId();
        answer = null;
        broken = null;
        received.reset();
        // One deadline covers writing every piece and receiving the answer.
        deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
        for (int i = 0; i < frame.length; i += PIECE) {
            // Each piece waits for onCharacteristicWrite before the next one is set, because
            // setValue replaces the characteristic's single value.
            written = false;
            writeChar.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PIECE)));
            // gatt is null once the link has dropped, and that is reported here as a send failure.
            if (gatt == null || !gatt.writeCharacteristic(writeChar))
                throw new LockException("数据发送失败");
            while (!written)
                pause("设备应答超时");
        }
        while (answer == null) {
            // broken is checked on every wake, so a bad frame ends the command at once instead of
            // waiting out the deadline.
            if (broken != null)
                throw broken;
            pause("设备应答超时");
        }
        return answer;
    }

    /** Waits for the next callback; the link must still be there and the deadline not past. */
    private void pause(String timeoutMessage) {
        if (gatt == null)
            throw new LockException("设备连接已断开");
        // Waits at most until the shared deadline; callers loop and come back until their flag is
        // set, with less time left each time.
        long left = deadline - System.currentTimeMillis();
        if (left <= 0)
            throw new LockTimeoutException(timeoutMessage);
        try {
            lock.wait(left);
        } catch (InterruptedException e) {
            throw new LockException("通讯被中断");
        }
    }

    private void setState(ConnectionStateEnum newState, Exception e) {
        // Listeners hear only real changes, so repeated DISCONNECTED calls stay silent; every
        // caller holds lock while the callback runs.
        if (state == newState)
            return;
        state = newState;
        if (resultCallback != null)
            resultCallback.onConnectionState(address, newState, e);
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (lock) {
                // Events from a GATT object that has already been replaced or cleared are ignored,
                // so a late event from an old link cannot change the current one.
                if (g != gatt)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    linked = true;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clearing gatt makes any waiting pause throw after the notifyAll below.
                    gatt = null;
                    g.close();
                    setState(ConnectionStateEnum.DISCONNECTED, null);
                }
                lock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (lock) {
                discovered = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (lock) {
                written = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (lock) {
                written = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            synchronized (lock) {
                byte[] piece = characteristic.getValue();
                // A piece that arrives when no frame is in progress is dropped unless it begins
                // with the start byte.
                if (received.size() == 0 && piece.length > 0 && piece[0] != LockFrame.START)
                    return;
                received.write(piece, 0, piece.length);
                byte[] b = received.toByteArray();
                // Pieces keep building up until the header is in and the full length it gives has
                // arrived.
                if (LockFrame.length(b) < 0)
                    return;
                // The buffer is emptied before decoding, so the next frame starts fresh even if
                // this one fails; any bytes in it past this frame's length are dropped as well.
                received.reset();
                try {
                    LockCommResponse response = LockFrame.decode(b);
                    // An answer to another command is dropped, but the waiter is still woken and
                    // goes back to waiting.
                    if (response.getCmdId() == expected)
                        answer = response;
                } catch (LockException e) {
                    broken = e;
                }
                lock.notifyAll();
            }
        }
    }
}
