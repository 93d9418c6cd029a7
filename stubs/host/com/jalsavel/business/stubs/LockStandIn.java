package com.jalsavel.business.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a door lock of this system (the device isn't rebuilt): it plays the lock's side of
 * the app's BLE protocol (see BleDeviceStandIn) and does the work from its own state.
 *
 * What the lock expects inside the server's commands (the server hands them as 48 characters, then
 * Base64; the app drops the 48 and sends the decoded payload): LockCipher's UTF-8 text
 * op|MAC|from|to|arg. The lock takes it only when op is the one the command needs, MAC is this
 * lock's (AA:BB:CC:DD:EE:FF, or without colons, or the server's reversed ffeeddccbbaa) and LockCipher.validFor holds at the lock's clock (for TIME: at
 * the time being set). By command:
 *   Open (0x03): OPEN, arg the number of uses ("" or 0: unlimited); each command's uses count down
 *     in the lock, and the phone's id (the command's type 1, 16 bytes) must not be barred.
 *   SyncTime (0x05): TIME; a command that is empty or all zeros also sets the clock (the staff app
 *     sets it so when it reads the log); with no time it only reports the clock.
 *   SyncPwd (0x08): ADDPWD adds the password in arg, DELPWD deletes it, CLEARPWD removes them all.
 *   SyncPINs (0x06): DELKEY bars the phone ids in arg (hex, comma-separated) from opening.
 *   ExchangeSecurityKey (0x0C): SHAREKEY, arg the key; the exchange type must be the lock's and
 *     the reset button held (resetHeld).
 * Result codes: 0 done, 1 not a command for this lock, 2 outside its validity window, 3 no uses
 * left, 4 key deleted, 5 wrong exchange type, 7 hold the reset button first, 0x0B no valid session
 * token (the five commands above each need a fresh one).
 * A receipt (the answers' getCmdCipher/getLockCmd) is the UTF-8 text op|MAC|yyyyMMddHHmmss, with
 * the lock's clock when done. Each command carried out adds a log record of 8 bytes: the lock's
 * clock as year less 2000, month, day, hour, minute, second, then the command id and 0. Log
 * indexes count from 0; a log request gets at most 5 records.
 */
public class LockStandIn extends BleDeviceStandIn {
    public final String name;
    public volatile String version = "ZK-L1 V2.1.0";
    /** Raw battery level: 430 empty .. 670 full. */
    public volatile int powerLevel = 600;
    /** How it exchanges its security key: 1 a shared key, 2 ECDH. */
    public volatile int keyExType = 2;
    public volatile boolean resetHeld;
    public volatile String sharedKey = "";
    public final List<String> passwords = new CopyOnWriteArrayList<>();
    /** Phone ids (32 hex digits) barred from opening. */
    public final List<String> barredKeys = new CopyOnWriteArrayList<>();
    public final List<byte[]> log = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> usesLeft = new HashMap<>();
    private volatile long clockOffset;

    private LockStandIn(String mac, String name) {
        super(mac);
        this.name = name;
    }

    /** A lock with this MAC (AA:BB:CC:DD:EE:FF) and advertised name (e.g. "ZK:1203"). */
    public static LockStandIn install(String mac, String name) {
        return new LockStandIn(mac, name);
    }

    public Date clock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    public void setClock(Date time) {
        clockOffset = time.getTime() - System.currentTimeMillis();
    }

    @Override
    protected String name() {
        return name;
    }

    @Override
    protected Fields answer(Session session, int cmdId, byte[] token, Fields in) {
        boolean tokenOk = session.token != null && Arrays.equals(session.token, token);
        if (cmdId == 0x03 || cmdId == 0x05 || cmdId == 0x06 || cmdId == 0x08 || cmdId == 0x0C)
            session.token = null;
        switch (cmdId) {
            case 0x01:
                session.token = new byte[4];
                new SecureRandom().nextBytes(session.token);
                return new Fields().with(1, session.token);
            case 0x03:
                return open(tokenOk, in);
            case 0x04:
                return new Fields().with(1, keyExType);
            case 0x05:
                return syncTime(tokenOk, in);
            case 0x06:
            case 0x08:
                return syncList(cmdId, tokenOk, in);
            case 0x09:
                return new Fields().with(1, 100).with(2, 12).with(3, passwords.size());
            case 0x0A:
                return logs(in);
            case 0x0C:
                return exchangeKey(tokenOk, in);
            case 0x0E:
                return new Fields().with(3, new byte[]{(byte) (powerLevel >> 8), (byte) powerLevel});
            case 0x10:
                return new Fields().with(1, version);
            default:
                return null;
        }
    }

    private Fields open(boolean tokenOk, Fields in) {
        byte[] payload = in.get(2);
        LockCipher c = LockCipher.parse(payload);
        int code = tokenOk ? check(c, clock(), "OPEN") : 0x0B;
        if (code == 0 && barredKeys.contains(HexFormat.of().withUpperCase().formatHex(in.get(1))))
            code = 4;
        int uses = code == 0 && c.arg.matches("\\d+") ? Integer.parseInt(c.arg) : 0;
        int left = 0;
        if (uses > 0) {
            String key = new String(payload, StandardCharsets.UTF_8);
            left = usesLeft.getOrDefault(key, uses);
            if (left == 0)
                code = 3;
            else
                usesLeft.put(key, --left);
        }
        if (code == 0)
            done(0x03, "OPEN");
        return new Fields().with(3, code).with(4, left);
    }

    private Fields syncTime(boolean tokenOk, Fields in) {
        Fields out = new Fields().with(2, timeBytes(clock()));
        byte[] t = in.get(1);
        int code = tokenOk ? 0 : 0x0B;
        if (code == 0 && t != null) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(2000 + (t[0] & 0xFF), t[1] - 1, t[2], t[3], t[4], t[5]);
            byte[] cmd = in.get(2);
            if (cmd != null && cmd.length > 0 && !Arrays.equals(cmd, new byte[cmd.length]))
                code = check(LockCipher.parse(cmd), cal.getTime(), "TIME");
            if (code == 0) {
                setClock(cal.getTime());
                out.with(3, done(0x05, "TIME"));
            }
        }
        return out.with(1, code);
    }

    private Fields syncList(int cmdId, boolean tokenOk, Fields in) {
        LockCipher c = LockCipher.parse(in.get(1));
        int code = !tokenOk ? 0x0B
                : cmdId == 0x08 ? check(c, clock(), "ADDPWD", "DELPWD", "CLEARPWD") : check(c, clock(), "DELKEY");
        Fields out = new Fields();
        if (code == 0) {
            if (c.op.equals("CLEARPWD"))
                passwords.clear();
            else if (c.op.equals("DELPWD"))
                passwords.remove(c.arg);
            else if (c.op.equals("ADDPWD")) {
                if (!passwords.contains(c.arg))
                    passwords.add(c.arg);
            } else if (!c.arg.isEmpty())
                for (String k : c.arg.split(","))
                    barredKeys.add((k.toUpperCase() + "0".repeat(32)).substring(0, 32));
            out.with(2, done(cmdId, c.op));
        }
        return out.with(1, code);
    }

    private Fields exchangeKey(boolean tokenOk, Fields in) {
        LockCipher c = LockCipher.parse(in.get(2));
        int code = tokenOk ? check(c, clock(), "SHAREKEY") : 0x0B;
        if (code == 0 && in.get(1)[0] != keyExType)
            code = 5;
        if (code == 0 && !resetHeld)
            code = 7;
        Fields out = new Fields();
        if (code == 0) {
            sharedKey = c.arg;
            resetHeld = false;
            out.with(2, done(0x0C, "SHAREKEY"));
        }
        return out.with(1, code);
    }

    private Fields logs(Fields in) {
        byte[] from = in.get(1);
        long start = (long) u16(from, 0) << 16 | u16(from, 2);
        int size = log.size();
        int first = (int) Math.min(start, size);
        int end = Math.min(size, first + Math.min(5, in.get(2)[0] & 0xFF));
        Fields out = new Fields().with(3, index(size - end));
        if (first < end) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (int i = first; i < end; i++) {
                records.writeBytes(index(i));
                records.write(log.get(i).length);
                records.writeBytes(log.get(i));
            }
            out.with(1, index(first)).with(2, index(end - 1)).with(4, records.toByteArray());
        }
        return out;
    }

    /** 0 when c is a command op of ops for this lock, valid at time at; else the result code. */
    private int check(LockCipher c, Date at, String... ops) {
        if (c == null || !Arrays.asList(ops).contains(c.op))
            return 1;
        List<String> macs = macForms();
        if (macs.stream().anyMatch(m -> c.validFor(m, at)))
            return 0;
        return macs.stream().anyMatch(c.mac::equalsIgnoreCase) ? 2 : 1;
    }

    /** This lock's MAC as the app writes it, without colons, and as the server writes it (ffeeddccbbaa). */
    private List<String> macForms() {
        List<String> bytes = Arrays.asList(mac.split(":"));
        Collections.reverse(bytes);
        return List.of(mac, mac.replace(":", ""), String.join("", bytes));
    }

    /** Logs the command carried out and gives its receipt. */
    private byte[] done(int cmdId, String op) {
        Date now = clock();
        byte[] record = Arrays.copyOf(timeBytes(now), 8);
        record[6] = (byte) cmdId;
        log.add(record);
        return (op + "|" + mac + "|" + new SimpleDateFormat("yyyyMMddHHmmss").format(now))
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] timeBytes(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static byte[] index(long i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }
}
