package rs.lib.g;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners may come and go from any thread, even during a dispatch. */
public class Signal {
    private final List<EventListener> myListeners = new CopyOnWriteArrayList<EventListener>();

    public void add(EventListener listener) {
        myListeners.add(listener);
    }

    public void remove(EventListener listener) {
        myListeners.remove(listener);
    }

    public void dispatch(Event event) {
        for (EventListener listener : myListeners) listener.onEvent(event);
    }
}
