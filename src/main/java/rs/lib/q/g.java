package rs.lib.q;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Thread controller: one daemon thread that runs the posted runnables in order. */
public final class g extends Thread {
    private final BlockingQueue<Runnable> myQueue = new LinkedBlockingQueue<Runnable>();

    public g(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    public void a(Runnable runnable) {
        myQueue.add(runnable);
    }

    /** The controller of the current thread, or null. */
    public static g b() {
        Thread thread = Thread.currentThread();
        return thread instanceof g ? (g)thread : null;
    }

    public void run() {
        while (true) {
            try {
                myQueue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                rs.lib.b_2.b(e);
            }
        }
    }
}
