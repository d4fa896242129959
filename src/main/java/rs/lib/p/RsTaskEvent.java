/*
 * The concrete TaskEvent that Task passes to its finish callbacks.
 */
package rs.lib.p;

public final class RsTaskEvent extends TaskEvent {
    public RsTaskEvent(Task task) {
        super(task);
    }
}
