package cn.jalsavel.lockprotocol;

/**
 * Type 1 the result code, type 2 the lock's receipt for the server.
 */
public class LockCommSyncPINsResponse extends LockCommResponse {
    public static final short CMD_ID = 0x06;

    public byte getResultCode() {
        // Type 1 must be present; only its first byte is read.
        return this.mKLVList.get(1).getValue()[0];
    }

    public byte[] getCmdCipher() {
        KLV klv = this.mKLVList.get(2);
        // An empty array when the lock sends no receipt, never null.
        return klv == null ? new byte[0] : klv.getValue();
    }

    @Override
    public String getCmdName() {
        return "syncPINsResp";
    }
}
