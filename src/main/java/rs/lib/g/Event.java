package rs.lib.g;

/** Base of all events. */
public class Event {
}
