package cn.jalsavel.lockprotocol;

/**
 * Asks for the lock's log records from an index on: type 1 the first index (4 bytes), type 2 how
 * many records (the lock answers at most BATCH at a time).
 */
public class LockCommGetLogList extends LockCommBase {
    private static final int BATCH = 5;

    public interface IResultCallback {
        /** Gets each batch; returning true stops the reading. */
        boolean getLogs(LockCommGetLogResponse logs);
    }

    LockCommGetLogList(long fromIdx, int count) {
        this.mKLVList.add((byte) 1, BitConverter.fromUInt32(fromIdx));
        // count is sent in one byte; getLogFromOldest asks for at most BATCH.
        this.mKLVList.add((byte) 2, (byte) count);
    }

    /**
     * Reads the log oldest first from index fromIdx, batch by batch, until wantCount records have
     * come, the lock has no more or the callback asks to stop. The callback gets every batch, the
     * first one even when it is empty.
     */
    public static void getLogFromOldest(BleLockConnector connector, long fromIdx, int wantCount,
                                        IResultCallback callback) {
        long idx = fromIdx;
        int got = 0;
        // A wantCount of 0 or less sends nothing and never calls the callback.
        while (got < wantCount) {
            LockCommGetLogResponse logs = (LockCommGetLogResponse) connector.send(
                    new LockCommGetLogList(idx, Math.min(BATCH, wantCount - got)));
            got += logs.logCount();
            // An empty batch also stops the reading, since it has no last index to go on from.
            if (callback.getLogs(logs) || logs.hasMoreLog() == 0 || logs.logCount() == 0)
                return;
            // The next batch starts just after this batch's last index.
            idx = logs.getLogIndexMax() + 1;
        }
    }

    @Override
    public short getCmdId() {
        return (short) 0x0A;
    }

    @Override
    public boolean needSessionToken() {
        return false;
    }

    @Override
    public String getCmdName() {
        return "getLogList";
    }
}
