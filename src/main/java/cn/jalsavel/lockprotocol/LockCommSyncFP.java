/*
 * Builds the fingerprint sync command, 0x14, which needs a session token and carries the given
 * fingerprint ID bytes in KLV entry 1.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSyncFP extends LockCommBase {
    public LockCommSyncFP(byte[] tmpFPID) {
        this.mKLVList.add((byte) 1, tmpFPID);
    }

    @Override
    public short getCmdId() {
        return (short) 0x14;
    }

    @Override
    public boolean needSessionToken() {
        return true;
    }

    @Override
    public String getCmdName() {
        return "syncFP";
    }
}
