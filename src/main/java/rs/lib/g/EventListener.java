/*
 * Callback that Signal calls with each dispatched event, on the dispatching thread.
 */
package rs.lib.g;

public interface EventListener<T> {
    void onEvent(T event);
}
