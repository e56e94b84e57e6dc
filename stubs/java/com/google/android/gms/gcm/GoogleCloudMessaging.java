/*
 * Stand-in for the push service GCM (com.google.android.gms.gcm.GoogleCloudMessaging). No network:
 * register gives one lasting registration id per app and sender ids (kept in shared preferences) and records the
 * sender ids; like on a phone it fails with IOException("SERVICE_NOT_AVAILABLE") when there is no connection.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleCloudMessaging {
    /** Sender ids of each successful register call, comma-joined. */
    public static final List<String> registrations = new CopyOnWriteArrayList<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String senders = String.join(",", senderIds);
        String id;
        synchronized (GoogleCloudMessaging.class) {
            android.content.SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
            id = prefs.getString(senders, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(senders, id).commit();
            }
        }
        registrations.add(senders);
        return id;
    }
}
