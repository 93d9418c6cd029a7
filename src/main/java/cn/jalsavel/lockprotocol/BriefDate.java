package cn.jalsavel.lockprotocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A time to the second, in local time. Its text is yyyy-MM-dd HH:mm:ss (fixed width, so texts
 * sort as the times do; the server writes task times the same way); the lock gets it as 6 bytes:
 * year less 2000, month, day, hour, minute, second.
 */
public class BriefDate {
    private final long millis;

    private BriefDate(long millis) {
        // floorMod drops the milliseconds before 1970 as well: -1500 ms becomes -2000, not -1000.
        this.millis = millis - Math.floorMod(millis, 1000L);
    }

    public static BriefDate fromNature(Date date) {
        return new BriefDate(date.getTime());
    }

    Date toNature() {
        return new Date(millis);
    }

    byte[] toBytes() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // The year goes in one byte less 2000. Calendar.MONTH counts from 0, hence the + 1.
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    static BriefDate fromBytes(byte[] b) {
        Calendar c = Calendar.getInstance();
        // Clearing first leaves no milliseconds from the current time in the result.
        c.clear();
        c.set(2000 + (b[0] & 0xFF), b[1] - 1, b[2], b[3], b[4], b[5]);
        return new BriefDate(c.getTimeInMillis());
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toNature());
    }
}
