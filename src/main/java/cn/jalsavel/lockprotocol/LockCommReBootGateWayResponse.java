/*
 * Reads the gateway reboot reply, command 0x35, whose result code is the first byte of KLV entry
 * 1; that entry must be present.
 */
package cn.jalsavel.lockprotocol;

public class LockCommReBootGateWayResponse extends LockCommResponse {
    public static final short CMD_ID = 0x35;

    public LockCommReBootGateWayResponse() {

    }

    private byte[] readKlvBytes(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        return klv.getValue();
    }

    public byte getResultCode() {
        return readKlvBytes(1)[0];
    }

    @Override
    public String getCmdName() {
        return "rebootGateWay";
    }
}
