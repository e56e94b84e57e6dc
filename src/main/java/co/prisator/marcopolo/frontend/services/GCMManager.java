/*
 * Registers the device for push messages and sends the resulting token to the server, succeeding
 * at most once per manager. init() guards against re-entry with two volatile flags. It then either
 * runs a Play Services check on the current activity's UI thread before starting the registration
 * task, or starts the task directly when no activity is current. The task reuses a token cached in
 * preferences or requests one with exponential backoff, and caches it only after the server
 * accepts it with code 200.
 */
package co.prisator.marcopolo.frontend.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMManager {
    static final Logger Log = LoggerFactory.getLogger(GCMManager.class);

    /**
     * _gcmInitializing stays true while a task is pending or running and is cleared in the task's
     * finally block. _gcmInitialized turns true only after a successful server save, so failed
     * attempts let a later init() try again. Both are written from the background thread, hence
     * volatile.
     */
    volatile boolean _gcmInitializing = false;
    volatile boolean _gcmInitialized = false;
    final Context _context;
    final String _id;

    public GCMManager(Context context, String id) {
        _context = context;
        _id = id;
    }

    public synchronized void init() {
        // Skipped while a task is pending, after success, or when offline; an offline call does
        // nothing and needs a later init() call.
        if(_gcmInitializing || _gcmInitialized || !NetworkUtils.hasInternetConnection(_context)) {
            return;
        }

        _gcmInitializing = true;
        Log.trace("Initializing GCM");
        final BackgroundTask task = new BackgroundTask("Initialize GCM") {
            @Override
            protected void doInBackground() {

                // check GCM Token and Server GCM Id, mark that we are initializing
                // upon exiting, drop the mark that we are initializing.
                Preferences preferences = Preferences.getInstance();

                // Backoff in milliseconds, doubled after each failed register call. Sleeps run
                // 100, 200, 400 and so on up to 102400 ms; doubling then gives 204800, above the
                // two-minute cap, so the task gives up after 11 failures and about 205 seconds of
                // waiting.
                int backoff = 100;
                String token = preferences.getString("GCM_TOKEN");
                try {
                    while (token == null) {
                        Log.trace("Requesting GCM Token");
                        try {
                            token = GoogleCloudMessaging.getInstance(_context.getApplicationContext()).register(_id);
                        } catch (IOException e) {
                            Log.trace("Failed to register with GCM.  Trying again in " + backoff);
                            try {
                                Thread.sleep(backoff);
                                backoff = backoff << 1;
                                if (backoff > 2 * 60 * 1000) {
                                    Log.trace("Failed to register with GCM.  Trying again the next time we gain connectivity.");
                                    return;
                                }
                            } catch (InterruptedException e2) {
                                // Restores the interrupt flag and abandons the attempt;
                                // _gcmInitializing is still cleared by the finally block.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }

                    Log.trace("GCM Token received");

                    // send the pushid and token for this device to the backend
                    SignedRESTRequest req = new SignedRESTRequest(ModelLibrary.getInstance().getAPIURL() + "me/push/token", RESTRequest.Method.PUT);
                    req.addParam("push_token", token);
                    Bundle result = req.executeSynchronous();

                    if (result == null) {
                        Log.trace("Failed to get a result back while saving GCM id to server");
                        return;
                    } else {
                        if (200 != result.getInt("CODE")) {
                            String error = "Failed to save GCM id to server: " + result.getString("MESSAGE");
                            Log.error(error, new Throwable(error));
                            return;
                        }
                    }

                    // A freshly registered token that the server rejects is never cached, so the
                    // next attempt registers with GCM again.
                    preferences.setString("GCM_TOKEN", token);
                    Log.debug("Device registered for GCM");
                    _gcmInitialized = true;
                } finally {
                    _gcmInitializing = false;
                }
            }
        };

        Activity activity = MainApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPlayServices(task);
                }
            });
        }
        else {
            task.execute();
        }
    }

    /**
     * Invoked through runOnUiThread, since it may show a toast or dialog. A non-zero result shows
     * the Play Services error dialog when the error is user-recoverable, or a toast otherwise; the
     * registration task is executed in either case.
     */
    final void checkPlayServices(BackgroundTask task) {
        ActivityUtils.isMainThread();
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(_context, "This device is does not support google push notifications.",
                        Toast.LENGTH_LONG).show();
            }
        }

        Log.debug("Google play version = " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        task.execute();
    }

    /**
     * Does nothing when there is no current activity to host the dialog.
     */
    private void showErrorDialog(int code) {
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, activity);
            errorDialog.show();
        }
    }
}
