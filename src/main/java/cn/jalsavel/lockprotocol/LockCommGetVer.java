/*
 * Describes the version query, command 0x10, which adds no KLV entries and needs no session token.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetVer extends LockCommBase {
    @Override
    public short getCmdId() {
        return (short) 0x10;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getVer";
    }
}
