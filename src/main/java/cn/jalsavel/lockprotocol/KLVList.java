package cn.jalsavel.lockprotocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a command in their order; text values are UTF-8.
 */
public class KLVList {
    private final List<KLV> items = new ArrayList<KLV>();

    public void add(byte key, byte[] value) {
        items.add(new KLV(key, value));
    }

    public void add(byte key, byte value) {
        add(key, new byte[]{value});
    }

    public void add(byte key, String value) {
        add(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /** The first field of this type, or null when there is none. */
    public KLV get(int key) {
        for (KLV klv : items) {
            // The cast makes get(0xF0) match a stored (byte) 0xF0, which is negative.
            if (klv.key == (byte) key)
                return klv;
        }
        return null;
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (KLV klv : items) {
            byte[] value = klv.getValue();
            out.write(klv.key);
            // Two big-endian length bytes; write(int) keeps only the low 8 bits, so a value must
            // be at most 65535 bytes.
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** Adds the fields found in b from off up to end. */
    void read(byte[] b, int off, int end) {
        while (off < end) {
            // Type and length need three bytes before any value. Example: 01 00 02 AB CD is type 1
            // with value AB CD.
            if (off + 3 > end)
                throw new LockException("数据格式错误");
            int len = BitConverter.toUInt16(b, off + 1);
            // A length that runs past end is a malformed frame.
            if (off + 3 + len > end)
                throw new LockException("数据格式错误");
            byte[] value = new byte[len];
            System.arraycopy(b, off + 3, value, 0, len);
            add(b[off], value);
            off += 3 + len;
        }
    }
}
