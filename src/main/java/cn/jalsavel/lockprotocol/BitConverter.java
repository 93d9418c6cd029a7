/*
 * Converts between byte arrays and hex text, and reads and writes unsigned big-endian 16- and
 * 32-bit numbers; LockFrame, KLVList and the log classes use these to lay out and read fields.
 */
package cn.jalsavel.lockprotocol;

/**
 * Bytes to and from hex text and big-endian numbers.
 */
public class BitConverter {
    /** Hex with a comma between bytes, for example 0A,0B. */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, ",");
    }

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                sb.append(separator);
            // Masking with 0xFF stops a negative byte from printing as eight hex digits; 0xAB
            // comes out as AB.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex without separators to bytes; "" gives an empty array. */
    public static byte[] fromHexString(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("十六进制字符串长度错误：" + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a non-hex character, which the check below rejects; A-F
            // and a-f are both accepted.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("非十六进制字符串：" + hex);
            // Example: "A5" gives high 10 and low 5, so 0xA5.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static int toUInt16(byte[] bytes, int offset) {
        // Each byte is masked before the shift so a negative byte adds no sign bits; 0x01,0x2C
        // gives 300.
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    static long toUInt32(byte[] bytes, int offset) {
        // The cast to long before the shift keeps values of 2^31 and above positive; FF,FF,FF,FF
        // gives 4294967295.
        return (long) toUInt16(bytes, offset) << 16 | toUInt16(bytes, offset + 2);
    }

    static byte[] fromUInt32(long value) {
        // Only the low 32 bits of value are kept, highest byte first.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
