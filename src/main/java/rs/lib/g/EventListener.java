package rs.lib.g;

/** An event listener. */
public interface EventListener<T> {
    void onEvent(T event);
}
