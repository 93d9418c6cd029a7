/*
 * Describes the PIN-info query, command 0x07, sent without a session token;
 * LockCommGetPinInfoResponse reads its reply.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPINInfo extends LockCommBase {
    @Override
    public short getCmdId() {
        return (short) 0x07;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getPinInfo";
    }
}
