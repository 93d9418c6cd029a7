package cn.jalsavel.lockprotocol;

/**
 * The device did not connect or did not answer in time.
 */
public class LockTimeoutException extends LockException {
    /**
     * The message goes to LockException as given; only this type marks a timeout.
     */
    public LockTimeoutException(String message) {
        super(message);
    }
}
