/*
 * Describes the password-info query, command 0x09, sent without a session token;
 * LockCommGetPwdInfoResponse reads its reply.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPwdInfo extends LockCommBase {
    @Override
    public short getCmdId() {
        return (short) 0x09;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getPwdInfo";
    }
}
