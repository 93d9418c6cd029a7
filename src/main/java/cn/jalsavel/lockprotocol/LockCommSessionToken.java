/*
 * Describes the session-token request, command 0x01, which adds no KLV entries and is itself sent
 * without a session token.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSessionToken extends LockCommBase {
    public LockCommSessionToken() {
    }

    @Override
    public short getCmdId() {
        return (short) 0x01;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "sessionToken";
    }
}
