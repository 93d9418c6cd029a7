/*
 * Wraps the server's key command as the only field of command 0x06; the connector gets a session
 * token before sending it, and LockFrame decodes the answer as LockCommSyncPINsResponse.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSyncPINs extends LockCommBase {
    /**
     * Type 1 carries the server's key command (delete keys).
     */
    public LockCommSyncPINs(byte[] cmdCipher) {
        this.mKLVList.add((byte) 1, cmdCipher);
    }

    @Override
    public short getCmdId() {
        return (short) 0x06;
    }

    @Override
    public boolean needSessionToken() {
        return true;
    }

    @Override
    public String getCmdName() {
        return "syncPINs";
    }
}
