package cn.jalsavel.lockprotocol;

public class LockCommSyncPwd extends LockCommBase {
    /**
     * Type 1 carries the server's password command (add, delete or clear passwords).
     */
    public LockCommSyncPwd(byte[] cmdCipher) {
        this.mKLVList.add((byte) 1, cmdCipher);
    }

    @Override
    public short getCmdId() {
        // 0x08 matches LockCommSyncPwdResponse.CMD_ID.
        return (short) 0x08;
    }

    @Override
    public boolean needSessionToken() {
        // The connector fetches a session token before sending this.
        return true;
    }

    @Override
    public String getCmdName() {
        return "syncPwd";
    }
}
