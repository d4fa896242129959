package rs.lib.p;

/** ThreadSwitchTask: finishes on the thread controller it was made on, once the task has finished. */
public final class ThreadSwitchTask extends Task {
    public ThreadSwitchTask(Task task, String name) {
        final rs.lib.q.g controller = rs.lib.q.g.b();
        task.addFinishCallback(new FinishCallback() {
            public void onFinish(TaskEvent event) {
                controller.a(new Runnable() {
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
