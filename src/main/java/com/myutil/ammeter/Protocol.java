package com.myutil.ammeter;

import cn.jalsavel.lockprotocol.BitConverter;

import java.nio.charset.Charset;

/**
 * The commands the app sends to an electric meter over TCP while joined to the meter's access
 * point, as hex text (strToHexBytes gives the bytes written), and the checks of its replies (hex
 * text of the bytes read). Frames follow the DL/T 645-2007 layout:
 *
 *   68 | A0..A5 | 68 | C | L | D0..D(L-1) | CS | 16
 *
 *   A0..A5  meter address: the serial's last 12 digits (left-padded with 0) as BCD, lowest byte
 *           first: "000012345678" gives 78 56 34 12 00 00
 *   C       control code: 14 = write (app to meter); the meter answers 94 (written) or D4
 *           (refused); bit 80 marks a reply, bit 40 a refusal
 *   L       length of the data field
 *   D       data, each byte sent plus 33 (mod 256): a 4-byte data identifier, lowest byte first,
 *           then its value
 *   CS      sum of all bytes from the first 68 to the last data byte, mod 256
 *
 * Data identifiers (as written, highest byte first):
 *   04 A0 01 01  Wi-Fi name and password: name length (1 byte), name (UTF-8), password length
 *                (1 byte), password (UTF-8); the meter stores them
 *   04 A0 01 02  take effect immediately: no value; the meter joins the Wi-Fi it stored
 *
 * A reply may begin with FE wake-up bytes, which are skipped. Hex text is upper case, no spaces.
 */
public class Protocol {
	private static final int WRITE = 0x14;
	private static final int WRITE_REPLY = 0x94;
	/**
	 * These are written highest byte first; frame sends them lowest byte first.
	 */
	private static final int SET_WIFI = 0x04A00101;
	private static final int TAKE_EFFECT = 0x04A00102;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 设置电表要连接的 wifi 名称和密码 */
	public static String SetWifiNamePassword(String serial, String wifiName, String wifiPwd) {
		byte[] name = wifiName.getBytes(UTF8);
		byte[] pwd = wifiPwd.getBytes(UTF8);
		byte[] value = new byte[2 + name.length + pwd.length];
		// The cast keeps the low 8 bits, so a name or password longer than 255 bytes gets a wrong
		// length.
		value[0] = (byte) name.length;
		System.arraycopy(name, 0, value, 1, name.length);
		value[1 + name.length] = (byte) pwd.length;
		System.arraycopy(pwd, 0, value, 2 + name.length, pwd.length);
		return frame(serial, SET_WIFI, value);
	}

	/** 立即生效：电表连接已设置的 wifi */
	public static String SetTakesEffectImmediately(String serial) {
		return frame(serial, TAKE_EFFECT, new byte[0]);
	}

	/** 回复是否为电表确认写入的完整帧 */
	public static boolean CheckReturnCmd(String reply) {
		byte[] f = replyFrame(reply);
		// f[8] is C; only 94 (written) counts.
		return f != null && (f[8] & 0xFF) == WRITE_REPLY;
	}

	/** 回复是否为格式正确、不是拒绝的回复帧 */
	public static boolean CheckCmdFormat(String reply) {
		byte[] f = replyFrame(reply);
		// Accepts any reply frame without the refusal bit.
		return f != null && (f[8] & 0x40) == 0;
	}

	/** 十六进制文本转字节，如 "68A0" 得 {0x68, 0xA0} */
	public static byte[] strToHexBytes(String hex) {
		// On odd length the last character is dropped.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	private static String frame(String serial, int dataId, byte[] value) {
		// Pads then keeps the last 12 digits: "12345678" gives "000012345678", and a longer serial
		// keeps its last 12.
		String digits = "000000000000" + serial;
		byte[] address = strToHexBytes(digits.substring(digits.length() - 12));
		// 16 bytes of framing: 68, 6 address bytes, 68, C, L, 4 identifier bytes, CS and 16.
		byte[] f = new byte[16 + value.length];
		f[0] = 0x68;
		for (int i = 0; i < 6; i++) {
			// address[5] holds the lowest BCD pair, which goes first.
			f[1 + i] = address[5 - i];
		}
		f[7] = 0x68;
		f[8] = WRITE;
		// L counts the identifier plus the value.
		f[9] = (byte) (4 + value.length);
		for (int i = 0; i < 4; i++) {
			// Only the low byte survives the cast: 04A00101 goes out as 34 34 D3 37.
			f[10 + i] = (byte) ((dataId >> (8 * i)) + 0x33);
		}
		for (int i = 0; i < value.length; i++) {
			f[14 + i] = (byte) (value[i] + 0x33);
		}
		// The checksum covers everything before CS.
		f[f.length - 2] = checksum(f, f.length - 2);
		f[f.length - 1] = 0x16;
		return BitConverter.toHexString(f, "");
	}

	/** The reply's frame without FE bytes; null unless it is one whole, well-formed reply frame. */
	private static byte[] replyFrame(String reply) {
		if (reply == null) {
			return null;
		}
		String hex = reply;
		// Drops leading FE pairs, ignoring case.
		while (hex.regionMatches(true, 0, "FE", 0, 2)) {
			hex = hex.substring(2);
		}
		byte[] f = strToHexBytes(hex);
		// 12 bytes is the shortest frame, one with no data.
		if (hex.length() % 2 != 0 || f.length < 12 || f[0] != 0x68 || f[7] != 0x68) {
			return null;
		}
		int len = f[9] & 0xFF;
		// The length must match exactly, so a frame with trailing bytes is rejected.
		if (f.length != 12 + len || f[10 + len] != checksum(f, 10 + len) || f[11 + len] != 0x16) {
			return null;
		}
		return (f[8] & 0x80) != 0 ? f : null;
	}

	private static byte checksum(byte[] f, int end) {
		int sum = 0;
		for (int i = 0; i < end; i++) {
			// Summing signed bytes gives the same low 8 bits as summing them unsigned.
			sum += f[i];
		}
		return (byte) sum;
	}
}
