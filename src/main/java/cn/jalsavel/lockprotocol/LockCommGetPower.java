/*
 * Describes the battery query, command 0x0E, sent without a session token;
 * LockCommGetPowerResponse interprets the reply.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPower extends LockCommBase {
    @Override
    public short getCmdId() {
        return (short) 0x0E;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getPower";
    }
}
