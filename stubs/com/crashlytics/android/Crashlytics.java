// Stand-in for the crash-report SDK, which no registry here serves: it keeps the keys and prints a
// reported throwable with them to stderr instead of sending a report.
package com.crashlytics.android;

import java.util.Map;
import java.util.TreeMap;

public final class Crashlytics {
    private static final Map<String, String> ourKeys = new TreeMap<String, String>();

    public static synchronized void setString(String key, String value) {
        ourKeys.put(key, value);
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static synchronized void logException(Throwable e) {
        System.err.println("crash report: " + e + " " + ourKeys);
    }
}
