package rs.lib.p;

/** Finishes on the thread controller it was made on, once the task has finished. */
public final class ThreadSwitchTask extends Task {
    public ThreadSwitchTask(Task task, String name) {
        final rs.lib.q.ThreadController controller = rs.lib.q.ThreadController.current();
        task.addFinishCallback(new FinishCallback() {
            public void onFinish(TaskEvent event) {
                controller.post(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    protected void doStart() {
    }
}
