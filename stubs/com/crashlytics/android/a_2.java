// Stand-in for the crash-report SDK, which no registry here serves: it keeps the keys and prints a
// reported throwable with them to stderr instead of sending a report.
package com.crashlytics.android;

import java.util.Map;
import java.util.TreeMap;

public final class a_2 {
    private static final Map<String, String> ourKeys = new TreeMap<String, String>();

    public static synchronized void a(String key, String value) {
        ourKeys.put(key, value);
    }

    public static void a(String key, long value) {
        a(key, String.valueOf(value));
    }

    public static synchronized void a(Throwable e) {
        System.err.println("crash report: " + e + " " + ourKeys);
    }
}
