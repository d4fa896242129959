package rs.lib;

/** The log. */
public final class b_2 {
    /** Debug mode: the client clock is trusted. */
    public static boolean a;
    /** Errors that are only logged are thrown where the code says so. */
    public static boolean c;

    public static void a(String message) {
        System.out.println(message);
    }

    public static void b(String message) {
        System.err.println(message);
    }

    public static void c(String message) {
        System.out.println(message);
    }

    public static void b(Throwable e) {
        e.printStackTrace();
    }
}
