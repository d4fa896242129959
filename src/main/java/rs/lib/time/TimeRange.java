/*
 * A mutable pair of start and end times, both public fields.
 */
package rs.lib.time;

public final class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
