/* Stand-in for the analytics service Flurry (com.flurry.android.FlurryAgent): records init and events in memory, sends nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
    public static volatile boolean logEnabled;
    /** Api key given to init, null before. */
    public static volatile String apiKey;
    /** Logged events in order. */
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;
        public volatile boolean ended;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? new HashMap<String, String>() : new HashMap<>(params);
            this.timed = timed;
        }
    }

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        // The flag is only stored; this stub writes nothing to the log, unlike Flurry.
        logEnabled = enabled;
    }

    public static void init(Context context, String key) {
        // The context is ignored here, so no Flurry session is started, unlike Flurry's own init.
        apiKey = key;
    }

    public static void logEvent(String name) {
        logEvent(name, null, false);
    }

    public static void logEvent(String name, Map<String, String> params) {
        logEvent(name, params, false);
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        events.add(new Event(name, params, timed));
    }

    /** Ends the latest open timed event of that name. */
    public static void endTimedEvent(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Event event = events.get(i);
            if (event.timed && !event.ended && event.name.equals(name)) {
                event.ended = true;
                return;
            }
        }
    }
}
