/*
 * All instances share one daemon java.util.Timer thread, so a slow listener delays the ticks of
 * every Timer. start() cancels any earlier task and schedules a new one that first runs one delay
 * after the call. The delay and repeat count are read inside start(), so setDelay and
 * setRepeatCount take effect only at the next start().
 */
package rs.lib.util;

import java.util.TimerTask;

/** Ticks every delay ms, repeatCount times (0: no end), dispatching onTick on each tick. */
public final class Timer {
    private static final java.util.Timer ourTimer = new java.util.Timer("Timer", true);
    public final rs.lib.g.Signal onTick = new rs.lib.g.Signal();
    private long myDelay;
    private int myRepeatCount;
    private TimerTask myTask;

    public Timer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void setDelay(long delay) {
        myDelay = delay;
    }

    public void setRepeatCount(int repeatCount) {
        myRepeatCount = repeatCount;
    }

    public synchronized void start() {
        stop();
        final int repeatCount = myRepeatCount;
        myTask = new TimerTask() {
            private int myTickCount;

            public void run() {
                // The count is checked before the dispatch, so the last run still ticks. For
                // example, with repeatCount 3 the third run cancels the task and then dispatches,
                // giving three ticks in all.
                if (repeatCount != 0 && ++myTickCount >= repeatCount) cancel();
                try {
                    onTick.dispatch(new rs.lib.g.TypedEvent("tick", Timer.this));
                } catch (RuntimeException e) {
                    rs.lib.Log.error(e);
                }
            }
        };
        ourTimer.schedule(myTask, myDelay, myDelay);
    }

    public synchronized void stop() {
        if (myTask != null) myTask.cancel();
        myTask = null;
    }
}
