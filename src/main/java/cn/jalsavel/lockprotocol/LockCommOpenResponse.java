/*
 * Reads the open reply, command 0x03: a result code from KLV entry 3 and a remaining-open count
 * from entry 4, each the first byte of its entry.
 */
package cn.jalsavel.lockprotocol;

public class LockCommOpenResponse extends LockCommResponse {
    public static final short CMD_ID = 0x03;

    public LockCommOpenResponse() {

    }

    public byte getResultCode() {
        return readKlvByte(3);
    }
    public byte getRemainOpenNum() {
        return readKlvByte(4);
    }


    private byte readKlvByte(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        return klv.getValue()[0];
    }

    @Override
    public String getCmdName() {
        return "openResp";
    }

}
