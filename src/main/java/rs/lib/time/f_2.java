package rs.lib.time;

import java.time.Instant;

/** Time helpers; times are in ms, a local time is the GMT time shifted by the time zone. */
public final class f_2 {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    public static long a() {
        return System.currentTimeMillis();
    }

    public static long a(long gmt, float timeZone) {
        return gmt + (long)(timeZone * HOUR);
    }

    public static long a(float timeZone) {
        return a(a(), timeZone);
    }

    /** Whole days from t2's day to t1's day. */
    public static long a(long t1, long t2) {
        return Math.floorDiv(t1, DAY) - Math.floorDiv(t2, DAY);
    }

    /** Whole hours since the epoch. */
    public static long g(long time) {
        return Math.floorDiv(time, HOUR);
    }

    /** Hour of the day. */
    public static int m(long time) {
        return (int)(Math.floorMod(time, DAY) / HOUR);
    }

    public static String r(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    /** True for a missing time. */
    public static boolean w(long time) {
        return time == 0;
    }
}
