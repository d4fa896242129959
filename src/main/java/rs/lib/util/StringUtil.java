/*
 * equal() treats two nulls as equal, and null as unequal to any string.
 */
package rs.lib.util;

public final class StringUtil {
    /** Null-safe equals. */
    public static boolean equal(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
