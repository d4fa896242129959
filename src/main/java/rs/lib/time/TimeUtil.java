package rs.lib.time;

import java.time.Instant;

/** Times are in ms; a local time is the GMT time shifted by the time zone. */
public final class TimeUtil {
    private static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long toLocal(long gmt, float timeZone) {
        return gmt + (long)(timeZone * HOUR);
    }

    public static long localNow(float timeZone) {
        return toLocal(now(), timeZone);
    }

    /** Whole days from t2's day to t1's day. */
    public static long daysAfter(long t1, long t2) {
        return Math.floorDiv(t1, DAY) - Math.floorDiv(t2, DAY);
    }

    /** Whole hours since the epoch. */
    public static long hours(long time) {
        return Math.floorDiv(time, HOUR);
    }

    public static int hourOfDay(long time) {
        return (int)(Math.floorMod(time, DAY) / HOUR);
    }

    public static String format(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    public static boolean isMissing(long time) {
        return time == 0;
    }
}
