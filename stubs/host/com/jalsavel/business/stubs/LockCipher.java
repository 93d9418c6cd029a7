package com.jalsavel.business.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

/**
 * Stand-in: the lock commands that the PMS stand-in issues and the lock stand-in carries out.
 * The server's form is 48 characters (hex of a digest of the payload), then the payload in
 * Base64; the app drops the 48 and hands the decoded payload to the lock. The payload is UTF-8
 * text {@code op|MAC|from|to|arg}: the operation (OPEN, TIME, ADDPWD, DELPWD, CLEARPWD, DELKEY, SHAREKEY),
 * the lock's MAC, the validity window as yyyyMMddHHmmss, and the operation's argument (for ADDPWD
 * and DELPWD the one password added or deleted; for OPEN the number of uses,
 * "" or 0 for no limit; for DELKEY the phone ids to bar, hex, comma-separated; for SHAREKEY the
 * key). LockStandIn says which lock command carries which operation.
 */
public final class LockCipher {
	public final String op, mac, arg;
	public final Date from, to;

	private LockCipher(String op, String mac, Date from, Date to, String arg) {
		this.op = op; this.mac = mac; this.from = from; this.to = to; this.arg = arg;
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyyMMddHHmmss");
	}

	private static byte[] payload(String op, String mac, Date from, Date to, String arg) {
		return (op + "|" + mac.toUpperCase() + "|" + format().format(from) + "|" + format().format(to)
				+ "|" + (arg == null ? "" : arg)).getBytes(StandardCharsets.UTF_8);
	}

	/** The command as the server hands it: 48 hex characters, then Base64 of the payload. */
	public static String command(String op, String mac, Date from, Date to, String arg) {
		byte[] payload = payload(op, mac, from, to, arg);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
			return HexFormat.of().formatHex(digest, 0, 24) + Base64.getEncoder().encodeToString(payload);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a payload the lock received; null when it is not one of these commands. */
	public static LockCipher parse(byte[] payload) {
		String[] parts = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
		if (parts.length != 5) return null;
		try {
			return new LockCipher(parts[0], parts[1], format().parse(parts[2]), format().parse(parts[3]), parts[4]);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Whether this command is for the lock with this MAC at the lock's time. */
	public boolean validFor(String lockMac, Date lockTime) {
		return mac.equalsIgnoreCase(lockMac) && !lockTime.before(from) && !lockTime.after(to);
	}
}
