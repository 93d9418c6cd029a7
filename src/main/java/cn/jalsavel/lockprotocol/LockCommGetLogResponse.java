package cn.jalsavel.lockprotocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Type 1 the first and type 2 the last index of the batch (4 bytes each, absent when the batch is
 * empty), type 3 how many records the lock holds after the batch (4 bytes), type 4 the records,
 * each its index (4 bytes), length (1 byte) and bytes.
 */
public class LockCommGetLogResponse extends LockCommResponse {
    public static final short CMD_ID = 0x0A;

    public static class LogRecord {
        private final long idx;
        private final byte[] logBytes;

        LogRecord(long idx, byte[] logBytes) {
            this.idx = idx;
            this.logBytes = logBytes;
        }

        public long getIdx() {
            return idx;
        }

        public byte[] getLogBytes() {
            return logBytes;
        }
    }

    public long getLogIndexMin() {
        return readIndex(1);
    }

    public long getLogIndexMax() {
        return readIndex(2);
    }

    /** How many records come after this batch. */
    public int hasMoreLog() {
        // The 4-byte count is read as an int; 0 means the lock holds no more.
        return (int) readIndex(3);
    }

    public int logCount() {
        // The records are parsed again on each call.
        return getLogRecord().size();
    }

    public List<LogRecord> getLogRecord() {
        List<LogRecord> records = new ArrayList<LogRecord>();
        KLV klv = this.mKLVList.get(4);
        byte[] b = klv == null ? new byte[0] : klv.getValue();
        // Each record needs 5 header bytes, 4 of index and 1 of length. Example: 00 00 00 07 02 11
        // 22 is record 7 with the bytes 11 22.
        for (int i = 0; i + 5 <= b.length; ) {
            // The length is unsigned, 0 to 255.
            byte[] bytes = new byte[b[i + 4] & 0xFF];
            System.arraycopy(b, i + 5, bytes, 0, bytes.length);
            records.add(new LogRecord(BitConverter.toUInt32(b, i), bytes));
            i += 5 + bytes.length;
        }
        return records;
    }

    private long readIndex(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        // -1 marks an absent field, for example types 1 and 2 of an empty batch.
        return klv == null ? -1 : BitConverter.toUInt32(klv.getValue(), 0);
    }

    @Override
    public String getCmdName() {
        return "getLogResp";
    }
}
