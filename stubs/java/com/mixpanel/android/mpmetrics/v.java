/*
 * Stand-in for the analytics service Mixpanel (com.mixpanel.android.mpmetrics.v, obfuscated MixpanelAPI).
 * One instance per token (none for a null token); tracked events, super properties and the people profile
 * are kept in memory; flush sends nothing, it only counts.
 */
package com.mixpanel.android.mpmetrics;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class v {
    private static final Map<String, v> instances = new HashMap<>();

    public final String token;
    /** People profile (getPeople()). */
    public final People a = new People();
    /** Identity used for events. */
    public final Identity b = new Identity();
    public final JSONObject superProperties = new JSONObject();
    /** Each tracked event: {"event": name, "properties": super properties + given ones + distinct_id}. */
    public final List<JSONObject> tracked = new CopyOnWriteArrayList<>();
    public volatile int flushes;

    private v(String token) {
        this.token = token;
    }

    public static synchronized v a(Context context, String token) {
        if (context == null || token == null) {
            return null;
        }
        v instance = instances.get(token);
        if (instance == null) {
            instance = new v(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void a() {
        flushes++;
    }

    public synchronized void a(String event, JSONObject props) {
        JSONObject properties = new JSONObject();
        merge(superProperties, properties, false);
        merge(props, properties, false);
        JSONObject record = new JSONObject();
        try {
            if (b.distinctId != null) {
                properties.put("distinct_id", b.distinctId);
            }
            record.put("event", event);
            record.put("properties", properties);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        tracked.add(record);
    }

    public synchronized void a(JSONObject props) {
        merge(props, superProperties, false);
    }

    public synchronized void b(JSONObject props) {
        merge(props, superProperties, true);
    }

    static void merge(JSONObject from, JSONObject to, boolean once) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!once || !to.has(key)) {
                    to.put(key, from.get(key));
                }
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static class People {
        public final JSONObject properties = new JSONObject();
        public volatile String distinctId;

        /** Survey display: no surveys are ever fetched, so there is nothing to show. */
        public void a(Activity activity) {
        }

        public synchronized void a(JSONObject props) {
            merge(props, properties, false);
        }

        public synchronized void b(JSONObject props) {
            merge(props, properties, true);
        }

        public void a(String id) {
            distinctId = id;
        }
    }

    public static class Identity {
        public volatile String distinctId;

        public void a(String id) {
            distinctId = id;
        }
    }
}
