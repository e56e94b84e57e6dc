/* Stand-in for the Facebook app-events service (com.facebook.AppEventsLogger): records app activations in memory, sends nothing. */
package com.facebook;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** "activateApp" / "deactivateApp" calls in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void activateApp(Context context) {
        calls.add("activateApp");
    }

    public static void deactivateApp(Context context) {
        calls.add("deactivateApp");
    }
}
