package rs.lib.p;

/** An event about a task. */
public abstract class g extends rs.lib.g.Event {
    private final e_2 myTask;

    public g(e_2 task) {
        myTask = task;
    }

    public e_2 a() {
        return myTask;
    }
}
