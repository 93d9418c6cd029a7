package cn.jalsavel.lockprotocol;

/**
 * A command could not be carried out over BLE (no link, a bad frame, no lock service).
 */
public class LockException extends RuntimeException {
    /**
     * Unchecked, so send() and the connector's steps throw it without declaring it.
     */
    public LockException(String message) {
        super(message);
    }
}
