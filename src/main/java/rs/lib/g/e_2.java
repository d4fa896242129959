package rs.lib.g;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Event dispatcher; listeners may come and go from any thread, even during a dispatch. */
public class e_2 {
    private final List<d_2> myListeners = new CopyOnWriteArrayList<d_2>();

    public void a(d_2 listener) {
        myListeners.add(listener);
    }

    public void c(d_2 listener) {
        myListeners.remove(listener);
    }

    public void a(b_2 event) {
        for (d_2 listener : myListeners) listener.onEvent(event);
    }
}
