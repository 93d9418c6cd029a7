/*
 * Describes the gateway reboot request, command 0x35, which adds no KLV entries and needs no
 * session token; LockCommReBootGateWayResponse reads its reply.
 */
package cn.jalsavel.lockprotocol;

public class LockCommReBootGateway extends LockCommBase {
    public LockCommReBootGateway() {

    }

    @Override
    public short getCmdId() {
        return (short) 0x35;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "rebootGateway";
    }
}
