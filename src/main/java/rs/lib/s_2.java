package rs.lib;

public final class s_2 {
    private static final s_2 ourInstance = new s_2();
    /** The main thread controller. */
    public final rs.lib.q.g d = new rs.lib.q.g("main");

    public static s_2 b() {
        return ourInstance;
    }
}
