package rs.lib.time;

/** A time range in ms: a is the start, b the end. */
public final class c_2 {
    public long a;
    public long b;

    public c_2(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
