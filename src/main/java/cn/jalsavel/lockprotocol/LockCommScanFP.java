/*
 * Describes the fingerprint scan request, command 0x13, which sends KLV entry 1 holding the single
 * byte 1 and needs no session token.
 */
package cn.jalsavel.lockprotocol;

public class LockCommScanFP extends LockCommBase {
    public LockCommScanFP() {
        this.mKLVList.add((byte) 1, (byte) 1);
    }

    @Override
    public short getCmdId() {
        return (short) 0x13;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "scanFP";
    }
}
