package cn.jalsavel.lockprotocol;

/**
 * Type 1 the status code (7: the reset button must be held first), type 2 the lock's answer for
 * the server.
 */
public class LockCommExchangeKeyResponse extends LockCommResponse {
    public static final short CMD_ID = 0x0C;

    public byte getStatusCode() {
        // Type 1 must be present; its first byte is the code.
        return this.mKLVList.get(1).getValue()[0];
    }

    public byte[] getLockCmd() {
        KLV klv = this.mKLVList.get(2);
        // An absent type 2 gives an empty array, never null.
        return klv == null ? new byte[0] : klv.getValue();
    }

    @Override
    public String getCmdName() {
        return "exchangeKeyResp";
    }
}
