/* Stand-in for the crash reporter Crashlytics: records what it is handed in memory, sends nothing. */
package com.crashlytics.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Crashlytics {
    /** setInt values by key, log lines and logged (non-fatal) exceptions, in order. */
    public static final Map<String, Integer> ints = new ConcurrentHashMap<>();
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    private Crashlytics() {
    }

    public static void setInt(String key, int value) {
        ints.put(key, value);
    }

    public static void log(String msg) {
        logs.add(msg);
    }

    public static void logException(Throwable t) {
        exceptions.add(t);
    }
}
