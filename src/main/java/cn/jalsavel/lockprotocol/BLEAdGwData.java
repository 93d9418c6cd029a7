package cn.jalsavel.lockprotocol;

import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse.WifiStatusEnum;

/**
 * What a gateway advertises: its network state, in the manufacturer data of the scan record
 * (AD type 0xFF, 2 bytes of company id, then the WifiStatusEnum ordinal).
 */
public class BLEAdGwData {
    private final WifiStatusEnum netState;

    private BLEAdGwData(WifiStatusEnum netState) {
        this.netState = netState;
    }

    public static BLEAdGwData parse(String address, byte[] scanRecord) {
        WifiStatusEnum state = null;
        // Each AD structure is a length byte followed by len bytes, type first; a zero length ends
        // the record.
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += 1 + (scanRecord[i] & 0xFF)) {
            int len = scanRecord[i] & 0xFF;
            // len >= 4 covers the type byte, the two company-id bytes and the state byte at i + 4.
            if (scanRecord[i + 1] == (byte) 0xFF && len >= 4 && i + 4 < scanRecord.length) {
                int code = scanRecord[i + 4];
                // A code outside the enum leaves the state as it was, which is null when nothing
                // matched before.
                if (code >= 0 && code < WifiStatusEnum.values().length)
                    state = WifiStatusEnum.values()[code];
            }
        }
        return new BLEAdGwData(state);
    }

    /** The advertised state, or null when the record has none. */
    public WifiStatusEnum getNetState() {
        return netState;
    }
}
