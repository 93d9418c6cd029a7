package cn.jalsavel.lockprotocol;

import java.nio.charset.StandardCharsets;

/**
 * Type 1 the gateway's device name, type 2 its ROM version text (empty on old ROMs).
 */
public class LockCommGetGwDeviceNameResponse extends LockCommResponse {
    public static final short CMD_ID = 0x30;

    public String getDeviceNameText() {
        return readText(1);
    }

    public String getRomVerText() {
        return readText(2);
    }

    private String readText(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        // A missing field reads as "" rather than null, so old ROMs without type 2 still work.
        return klv == null ? "" : new String(klv.getValue(), StandardCharsets.UTF_8);
    }

    @Override
    public String getCmdName() {
        return "getGwDeviceNameResp";
    }
}
