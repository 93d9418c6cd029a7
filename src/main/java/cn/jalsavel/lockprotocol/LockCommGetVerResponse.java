/*
 * Reads the lock's firmware version answer, which LockFrame.decode creates for id 0x10, taking
 * type 1 as UTF-8 text.
 */
package cn.jalsavel.lockprotocol;

import java.nio.charset.StandardCharsets;

/**
 * Type 1 holds the lock's firmware version as text.
 */
public class LockCommGetVerResponse extends LockCommResponse {
    public static final short CMD_ID = 0x10;

    public String getRomVerText() {
        return new String(this.mKLVList.get(1).getValue(), StandardCharsets.UTF_8);
    }

    @Override
    public String getCmdName() {
        return "getVerResp";
    }
}
