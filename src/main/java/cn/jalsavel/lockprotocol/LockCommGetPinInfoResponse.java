/*
 * Reads the PIN-info reply, command 0x07: storage capacity, PIN length, stored PIN count and bound
 * door count, each taken from the first byte of KLV entries 1 to 4.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPinInfoResponse extends LockCommResponse {
    public static final short CMD_ID = 0x07;

    public int getReservedStoragePinCount() {
        return readKlvByte(1);
    }

    public int getPerPinLength() {
        return readKlvByte(2);
    }

    public int getCurrentAlreadyPinCount() {
        return readKlvByte(3);
    }

    public int getBoundedDoorCount() {
        return readKlvByte(4);
    }

    /**
     * Expects the entry to be present; the byte is sign-extended, so values above 127 come back
     * negative.
     */
    private int readKlvByte(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        return (int) klv.getValue()[0];
    }

    @Override
    public String getCmdName() {
        return "getPinInfoResp";
    }

}
