/*
 * The constructor starts the thread, so a controller is live as soon as it exists. post() only
 * enqueues on an unbounded queue, and run() takes the runnables one by one and runs them in
 * posting order. A RuntimeException from a runnable is logged and the loop goes on. An interrupt
 * while waiting ends the thread.
 */
package rs.lib.q;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** One daemon thread that runs the posted runnables in order. */
public final class ThreadController extends Thread {
    private final BlockingQueue<Runnable> myQueue = new LinkedBlockingQueue<Runnable>();

    public ThreadController(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    public void post(Runnable runnable) {
        myQueue.add(runnable);
    }

    /** Null on other threads. */
    public static ThreadController current() {
        Thread thread = Thread.currentThread();
        return thread instanceof ThreadController ? (ThreadController)thread : null;
    }

    public void run() {
        while (true) {
            try {
                myQueue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                rs.lib.Log.error(e);
            }
        }
    }
}
