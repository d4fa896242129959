/*
 * An event that carries a type string and its source, such as Timer's "tick".
 */
package rs.lib.g;

public class TypedEvent extends Event {
    public final String type;
    public final Object target;

    public TypedEvent(String type, Object target) {
        this.type = type;
        this.target = target;
    }
}
