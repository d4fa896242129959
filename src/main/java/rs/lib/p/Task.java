package rs.lib.p;

import java.util.ArrayList;
import java.util.List;

/** start() runs doStart(), which calls finish() when the work is done. */
public abstract class Task {
    public FinishCallback onFinishCallback;
    protected volatile boolean myIsCancelled;
    private boolean myIsFinished;
    private final List<FinishCallback> myWatchers = new ArrayList<FinishCallback>();

    public void start() {
        doStart();
    }

    protected abstract void doStart();

    public void cancel() {
        myIsCancelled = true;
    }

    public void finish() {
        List<FinishCallback> watchers;
        synchronized (this) {
            myIsFinished = true;
            watchers = new ArrayList<FinishCallback>(myWatchers);
        }
        TaskEvent event = new RsTaskEvent(this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        for (FinishCallback watcher : watchers) watcher.onFinish(event);
    }

    /** The watcher is called on finish, or at once when the task has finished already. */
    public void addFinishCallback(FinishCallback watcher) {
        synchronized (this) {
            if (!myIsFinished) {
                myWatchers.add(watcher);
                return;
            }
        }
        watcher.onFinish(new RsTaskEvent(this));
    }

    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }
}
