/*
 * Base event that carries the task it reports on, read through getTask().
 */
package rs.lib.p;

public abstract class TaskEvent extends rs.lib.g.Event {
    private final Task myTask;

    public TaskEvent(Task task) {
        myTask = task;
    }

    public Task getTask() {
        return myTask;
    }
}
