package rs.lib;

public final class Log {
    /** Debug mode: the client clock is trusted. */
    public static boolean isDebug;
    /** Errors that are only logged are thrown where the code says so. */
    public static boolean throwErrors;

    public static void debug(String message) {
        System.out.println(message);
    }

    public static void error(String message) {
        System.err.println(message);
    }

    public static void info(String message) {
        System.out.println(message);
    }

    public static void error(Throwable e) {
        e.printStackTrace();
    }
}
