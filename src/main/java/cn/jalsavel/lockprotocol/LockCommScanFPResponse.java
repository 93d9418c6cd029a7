/*
 * Reads the fingerprint scan reply, command 0x13: getIsReady returns the first byte of KLV entry
 * 1, or -1 when that entry is missing.
 */
package cn.jalsavel.lockprotocol;

public class LockCommScanFPResponse extends LockCommResponse {
    public static final short CMD_ID = 0x13;

    public LockCommScanFPResponse() {

    }

    public int getIsReady() {
        KLV klv = super.getKLVList().get(1);
        if (klv == null)
            return -1;
        else
            return (int) klv.getValue()[0];
    }

    @Override
    public String getCmdName() {
        return "scanFPResp";
    }

}
