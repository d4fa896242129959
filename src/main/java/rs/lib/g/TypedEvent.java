package rs.lib.g;

/** An event with a type and a target. */
public class TypedEvent extends Event {
    public final String type;
    public final Object target;

    public TypedEvent(String type, Object target) {
        this.type = type;
        this.target = target;
    }
}
