package rs.lib.p;

/** ThreadSwitchTask: finishes on the thread controller it was made on, once the task has finished. */
public final class h extends e_2 {
    public h(e_2 task, String name) {
        final rs.lib.q.g controller = rs.lib.q.g.b();
        task.a(new a_2() {
            public void onFinish(g event) {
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
