package cn.jalsavel.lockprotocol;

/**
 * Type 1 holds how the lock exchanges its security key: 1 a shared key, 2 ECDH.
 */
public class LockCommGetStatusResponse extends LockCommResponse {
    public static final short CMD_ID = 0x04;

    public enum KeyExType {
        SHARED_KEY, ECDH
    }

    public KeyExType getExchangeType() {
        // Any value but 2 counts as a shared key. Type 1 must be present.
        return this.mKLVList.get(1).getValue()[0] == 2 ? KeyExType.ECDH : KeyExType.SHARED_KEY;
    }

    @Override
    public String getCmdName() {
        return "getStatusResp";
    }
}
