package rs.lib.p;

import java.util.ArrayList;
import java.util.List;

/** A task: start() runs doStart(), which calls finish() when the work is done. */
public abstract class e_2 {
    public a_2 onFinishCallback;
    protected volatile boolean myIsCancelled;
    private boolean myIsFinished;
    private final List<a_2> myWatchers = new ArrayList<a_2>();

    public void start() {
        doStart();
    }

    protected abstract void doStart();

    public void cancel() {
        myIsCancelled = true;
    }

    public void finish() {
        List<a_2> watchers;
        synchronized (this) {
            myIsFinished = true;
            watchers = new ArrayList<a_2>(myWatchers);
        }
        g event = new d_2(this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        for (a_2 watcher : watchers) watcher.onFinish(event);
    }

    /** The watcher is called on finish, or at once when the task has finished already. */
    public void a(a_2 watcher) {
        synchronized (this) {
            if (!myIsFinished) {
                myWatchers.add(watcher);
                return;
            }
        }
        watcher.onFinish(new d_2(this));
    }

    public interface a_2 {
        void onFinish(g event);
    }
}
