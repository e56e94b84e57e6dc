/*
 * Stand-in for the push service Pushwoosh's manager (com.arellomobile.android.push.PushManager).
 * No network: registering gives the app a push token (kept in shared preferences) and, as on a phone, delivers
 * the register broadcast "<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION" with the token
 * in the "REGISTER_EVENT" extra.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PushManager {
    /** Counts of onStartup and register calls. */
    public static final AtomicInteger startups = new AtomicInteger();
    public static final AtomicInteger registrations = new AtomicInteger();

    private static PushManager instance;
    private final Context context;

    private PushManager(Context context) {
        this.context = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushManager(app);
        }
        return instance;
    }

    public void onStartup(Context context) throws Exception {
        startups.incrementAndGet();
    }

    public void registerForPushNotifications() {
        SharedPreferences prefs = prefs(context);
        String token;
        synchronized (PushManager.class) {
            token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
        }
        registrations.incrementAndGet();
        Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        intent.putExtra("REGISTER_EVENT", token);
        context.sendBroadcast(intent);
    }

    /** The push token, null before the first registration. */
    public static String getPushToken(Context context) {
        return prefs(context).getString("token", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.arellomobile.android.push", Context.MODE_PRIVATE);
    }
}
