/*
 * Describes the status query, command 0x04, which adds no KLV entries and needs no session token.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetStatus extends LockCommBase {
    @Override
    public short getCmdId() {
        return (short) 0x04;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getStatus";
    }
}
