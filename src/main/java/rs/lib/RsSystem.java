/*
 * Holds one process-wide instance whose mainThread is a daemon ThreadController, started when this
 * class loads.
 */
package rs.lib;

public final class RsSystem {
    private static final RsSystem ourInstance = new RsSystem();
    public final rs.lib.q.ThreadController mainThread = new rs.lib.q.ThreadController("main");

    public static RsSystem geti() {
        return ourInstance;
    }
}
