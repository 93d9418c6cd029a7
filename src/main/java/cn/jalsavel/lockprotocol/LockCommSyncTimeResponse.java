package cn.jalsavel.lockprotocol;

import java.util.Date;

/**
 * Type 1 the result code, type 2 the lock's clock when the command came (BriefDate's 6 bytes),
 * type 3 the lock's receipt for the server.
 */
public class LockCommSyncTimeResponse extends LockCommResponse {
    public static final short CMD_ID = 0x05;
    /**
     * Taken when the decoder makes the answer, close to when the frame arrived.
     */
    private final long receivedAt = System.currentTimeMillis();

    public byte getResultCode() {
        return this.mKLVList.get(1).getValue()[0];
    }

    public BriefDate getLockBriefTime() {
        return BriefDate.fromBytes(this.mKLVList.get(2).getValue());
    }

    public Date getLockTime() {
        return getLockBriefTime().toNature();
    }

    /** The lock's clock less the phone's, in seconds. */
    public long getDifferenceToLocal() {
        // Integer division truncates toward zero: -1500 ms gives -1, and 1500 gives 1.
        return (getLockTime().getTime() - receivedAt) / 1000;
    }

    public byte[] getCmdCipher() {
        KLV klv = this.mKLVList.get(3);
        return klv == null ? new byte[0] : klv.getValue();
    }

    @Override
    public String getCmdName() {
        return "syncTimeResp";
    }
}
