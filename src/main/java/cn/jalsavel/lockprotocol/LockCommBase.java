package cn.jalsavel.lockprotocol;

/**
 * What every command and every answer (LockCommResponse) is: a command id and a list of KLV
 * fields. Requests fill mKLVList in their constructors; the decoder fills it for answers.
 */
public abstract class LockCommBase {
    /**
     * Each instance has its own list. Fields go on the wire in the order they are added.
     */
    protected KLVList mKLVList = new KLVList();

    public abstract short getCmdId();

    /** Whether the connector must get a session token from the lock before this command. */
    public abstract boolean needSessionToken();

    public abstract String getCmdName();

    public KLVList getKLVList() {
        return mKLVList;
    }
}
