package cn.jalsavel.lockprotocol;

public class LockCommSyncTime extends LockCommBase {
    /**
     * With no fields the lock only reports its clock.
     */
    public LockCommSyncTime() {
    }

    /**
     * Sets the lock's clock: type 1 the time (BriefDate's 6 bytes), type 2 the server's command.
     */
    public LockCommSyncTime(BriefDate time, byte[] cmdCipher) {
        // The time goes before the command, since fields are sent in the order they are added.
        this.mKLVList.add((byte) 1, time.toBytes());
        this.mKLVList.add((byte) 2, cmdCipher);
    }

    @Override
    public short getCmdId() {
        return (short) 0x05;
    }

    @Override
    public boolean needSessionToken() {
        // Both forms need a session token, even the one that only reads the clock.
        return true;
    }

    @Override
    public String getCmdName() {
        return "syncTime";
    }
}
