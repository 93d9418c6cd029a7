/*
 * Builds the open command, 0x03, which needs a session token. KLV entry 1 carries the ID padded to
 * 16 bytes and entry 2 carries the password as given.
 */
package cn.jalsavel.lockprotocol;

public class LockCommOpen extends LockCommBase {
    public LockCommOpen(byte[] id, byte[] pwd) {
        if (id.length > 16)
            throw new IllegalArgumentException("CommOpen中ID长度不能大于16bytes：" + id.length);

        // A shorter ID is zero-filled on the right, so a 4-byte ID becomes those 4 bytes followed
        // by 12 zeros.
        byte[] buff = new byte[16];
        System.arraycopy(id, 0, buff, 0, id.length);
        this.mKLVList.add((byte) 1, buff);
        this.mKLVList.add((byte) 2, pwd);
    }

    public LockCommOpen(byte[] pwd) {
        this(new byte[16], pwd);
    }

    @Override
    public short getCmdId() {
        return (short) 0x03;
    }

    @Override
    public boolean needSessionToken() {
        return true;
    }

    @Override
    public String getCmdName() {
        return "open";
    }
}
