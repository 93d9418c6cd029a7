package cn.jalsavel.lockprotocol;

/**
 * The frame that carries a command to a device and its answer back:
 * 0xAA, command id (2 bytes), session token (4 bytes, zeros when none), length n of the fields
 * (2 bytes), the fields (KLVList), then the XOR of all bytes before it. Numbers are big-endian.
 * The answer has the command's id.
 */
final class LockFrame {
    static final byte START = (byte) 0xAA;
    /**
     * Start byte, 2 bytes of id, 4 of token and 2 of length make 9.
     */
    private static final int HEAD = 9;

    private LockFrame() {
    }

    static byte[] encode(short cmdId, byte[] token, KLVList fields) {
        byte[] body = fields.toBytes();
        // One more byte for the checksum, so a frame with no fields is 10 bytes long.
        byte[] frame = new byte[HEAD + body.length + 1];
        frame[0] = START;
        frame[1] = (byte) (cmdId >> 8);
        frame[2] = (byte) cmdId;
        // token must hold at least 4 bytes; only the first 4 are sent.
        System.arraycopy(token, 0, frame, 3, 4);
        // The fields must total at most 65535 bytes to fit the length.
        frame[7] = (byte) (body.length >> 8);
        frame[8] = (byte) body.length;
        System.arraycopy(body, 0, frame, HEAD, body.length);
        // The XOR runs over every byte before the checksum. Example: AA 00 05 and six zero bytes
        // give AF.
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    /** The length of the frame that b starts with, or -1 while b does not hold all of it yet. */
    static int length(byte[] b) {
        if (b.length < HEAD)
            return -1;
        // Example: length bytes 00 06 give 9 + 6 + 1 = 16 bytes.
        int n = HEAD + BitConverter.toUInt16(b, 7) + 1;
        // Bytes after the frame are allowed; only the first n count.
        return b.length < n ? -1 : n;
    }

    /** Makes the answer class for the frame's command id and fills in its fields. */
    static LockCommResponse decode(byte[] b) {
        int n = length(b);
        // The start byte, completeness and checksum are all checked before any field is read.
        if (b[0] != START || n < 0 || xor(b, n - 1) != b[n - 1])
            throw new LockException("数据帧校验失败");
        // Read unsigned and cast back to short, so the id compares equal to the short CMD_ID
        // constants.
        short cmdId = (short) BitConverter.toUInt16(b, 1);
        LockCommResponse response = newResponse(cmdId);
        // The id comes from the frame, so the plain LockCommResponse fallback still reports the
        // command it answers.
        response.setCmdId(cmdId);
        // The fields lie between the header and the checksum byte.
        response.getKLVList().read(b, HEAD, n - 1);
        return response;
    }

    private static byte xor(byte[] b, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++)
            x ^= b[i];
        return x;
    }

    private static LockCommResponse newResponse(short cmdId) {
        // Any id not listed below still decodes, into a plain LockCommResponse.
        switch (cmdId) {
            case LockCommOpenResponse.CMD_ID:
                return new LockCommOpenResponse();
            case LockCommGetStatusResponse.CMD_ID:
                return new LockCommGetStatusResponse();
            case LockCommSyncTimeResponse.CMD_ID:
                return new LockCommSyncTimeResponse();
            case LockCommSyncPINsResponse.CMD_ID:
                return new LockCommSyncPINsResponse();
            case LockCommGetPinInfoResponse.CMD_ID:
                return new LockCommGetPinInfoResponse();
            case LockCommSyncPwdResponse.CMD_ID:
                return new LockCommSyncPwdResponse();
            case LockCommGetPwdInfoResponse.CMD_ID:
                return new LockCommGetPwdInfoResponse();
            case LockCommGetLogResponse.CMD_ID:
                return new LockCommGetLogResponse();
            case LockCommExchangeKeyResponse.CMD_ID:
                return new LockCommExchangeKeyResponse();
            case LockCommGetPowerResponse.CMD_ID:
                return new LockCommGetPowerResponse();
            case LockCommGetVerResponse.CMD_ID:
                return new LockCommGetVerResponse();
            case LockCommScanFPResponse.CMD_ID:
                return new LockCommScanFPResponse();
            case LockCommGetGwDeviceNameResponse.CMD_ID:
                return new LockCommGetGwDeviceNameResponse();
            case LockCommSetProfileForWifiResponse.CMD_ID:
                return new LockCommSetProfileForWifiResponse();
            case LockCommSetProfileForIotResponse.CMD_ID:
                return new LockCommSetProfileForIotResponse();
            case LockCommReBootGateWayResponse.CMD_ID:
                return new LockCommReBootGateWayResponse();
            default:
                return new LockCommResponse();
        }
    }
}
