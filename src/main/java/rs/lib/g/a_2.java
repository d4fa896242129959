package rs.lib.g;

/** An event with a type and a target. */
public class a_2 extends b_2 {
    public final String type;
    public final Object target;

    public a_2(String type, Object target) {
        this.type = type;
        this.target = target;
    }
}
