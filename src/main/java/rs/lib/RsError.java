/*
 * A checked exception with a message, used to record weather load failures.
 */
package rs.lib;

public final class RsError extends Exception {
    public RsError(String message) {
        super(message);
    }
}
