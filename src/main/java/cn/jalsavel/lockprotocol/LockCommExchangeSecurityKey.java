package cn.jalsavel.lockprotocol;

public class LockCommExchangeSecurityKey extends LockCommBase {
    /**
     * Type 1 the exchange type (1 shared key, 2 ECDH), type 2 the server's key command.
     */
    public LockCommExchangeSecurityKey(byte exchangeType, byte[] keyCipher) {
        this.mKLVList.add((byte) 1, exchangeType);
        this.mKLVList.add((byte) 2, keyCipher);
    }

    @Override
    public short getCmdId() {
        // Same id as LockCommExchangeKeyResponse.CMD_ID, so the decoder builds that class for the
        // answer.
        return (short) 0x0C;
    }

    @Override
    public boolean needSessionToken() {
        // The connector fetches a session token first.
        return true;
    }

    @Override
    public String getCmdName() {
        return "exchangeSecurityKey";
    }
}
