package cn.jalsavel.lockprotocol;

/**
 * One field of a command: its type (key), and its value; on the wire type (1 byte), length
 * (2 bytes, big-endian), value.
 */
public class KLV {
    /**
     * Compared as a signed byte; KLVList.get casts its int key to match.
     */
    final byte key;
    private final byte[] value;

    KLV(byte key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
