package rs.lib.g;

/** An event listener. */
public interface d_2<T> {
    void onEvent(T event);
}
