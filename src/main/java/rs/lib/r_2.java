package rs.lib;

/** An error; getMessage() tells what went wrong. */
public final class r_2 extends Exception {
    public r_2(String message) {
        super(message);
    }
}
