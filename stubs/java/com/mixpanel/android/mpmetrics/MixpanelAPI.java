/*
 * Stand-in for the analytics service Mixpanel (com.mixpanel.android.mpmetrics.MixpanelAPI).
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

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    public final String token;
    private final People people = new People();
    /** Identity used for events (identify). */
    public volatile String distinctId;
    public final JSONObject superProperties = new JSONObject();
    /** Each tracked event: {"event": name, "properties": super properties + given ones + distinct_id}. */
    public final List<JSONObject> tracked = new CopyOnWriteArrayList<>();
    public volatile int flushes;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        if (context == null || token == null) {
            return null;
        }
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public People getPeople() {
        return people;
    }

    public void identify(String id) {
        distinctId = id;
    }

    public synchronized void flush() {
        flushes++;
    }

    public synchronized void track(String event, JSONObject props) {
        JSONObject properties = new JSONObject();
        merge(superProperties, properties, false);
        merge(props, properties, false);
        JSONObject record = new JSONObject();
        try {
            // Without identify no distinct_id is added, unlike Mixpanel, which generates an
            // anonymous distinct id and also adds its own automatic properties, such as the time
            // and device details, to every event.
            if (distinctId != null) {
                properties.put("distinct_id", distinctId);
            }
            record.put("event", event);
            record.put("properties", properties);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        tracked.add(record);
    }

    public synchronized void registerSuperProperties(JSONObject props) {
        merge(props, superProperties, false);
    }

    public synchronized void registerSuperPropertiesOnce(JSONObject props) {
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

    /** The people profile. */
    public static class People {
        public final JSONObject properties = new JSONObject();
        public volatile String distinctId;

        /** Survey display: no surveys are ever fetched, so there is nothing to show. */
        public void showSurveyIfAvailable(Activity activity) {
        }

        public synchronized void set(JSONObject props) {
            merge(props, properties, false);
        }

        public synchronized void setOnce(JSONObject props) {
            merge(props, properties, true);
        }

        public void identify(String id) {
            distinctId = id;
        }
    }
}
