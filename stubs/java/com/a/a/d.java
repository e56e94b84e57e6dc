/* Stand-in for the crash reporter (com.a.a.d, obfuscated Crashlytics): records what it is handed in memory, sends nothing. */
package com.a.a;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class d {
    /** setInt values by key, log lines and logged (non-fatal) exceptions, in order. */
    public static final Map<String, Integer> ints = new ConcurrentHashMap<>();
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    private d() {
    }

    public static void a(String key, int value) {
        ints.put(key, value);
    }

    public static void c(String msg) {
        logs.add(msg);
    }

    public static void a(Throwable t) {
        exceptions.add(t);
    }
}
