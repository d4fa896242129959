package rs.lib.util;

import java.util.Timer;
import java.util.TimerTask;

/** Timer: ticks every delay ms, repeatCount times (0: no end), dispatching c on each tick. */
public final class k {
    private static final Timer ourTimer = new Timer("k", true);
    public final rs.lib.g.Signal c = new rs.lib.g.Signal();
    private long myDelay;
    private int myRepeatCount;
    private TimerTask myTask;

    public k(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void a(long delay) {
        myDelay = delay;
    }

    public void a(int repeatCount) {
        myRepeatCount = repeatCount;
    }

    public synchronized void a() {
        b();
        final int repeatCount = myRepeatCount;
        myTask = new TimerTask() {
            private int myTickCount;

            public void run() {
                if (repeatCount != 0 && ++myTickCount >= repeatCount) cancel();
                try {
                    c.dispatch(new rs.lib.g.TypedEvent("tick", k.this));
                } catch (RuntimeException e) {
                    rs.lib.Log.error(e);
                }
            }
        };
        ourTimer.schedule(myTask, myDelay, myDelay);
    }

    public synchronized void b() {
        if (myTask != null) myTask.cancel();
        myTask = null;
    }
}
