/*
 * Base type of the events that Signal dispatches to its listeners.
 */
package rs.lib.g;

public class Event {
}
