package cn.jalsavel.lockprotocol;

/**
 * Asks a gateway for its device name and ROM version; no fields, no token.
 */
public class LockCommGetGwDeviceName extends LockCommBase {
    @Override
    public short getCmdId() {
        // 0x30 matches LockCommGetGwDeviceNameResponse.CMD_ID, the class the decoder builds for
        // the answer.
        return (short) 0x30;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getGwDeviceName";
    }
}
