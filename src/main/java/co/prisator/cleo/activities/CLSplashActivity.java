/*
 * Shows either the first-run welcome screen or the plain splash screen, while a background task
 * loads native libraries and sets up the app. Two events must both happen before the home activity
 * opens: the background task finishing, and, on the welcome screen, the user tapping the
 * get-started button. continueWhenReady joins them through _readyToContinue. Push broadcast
 * receivers are registered in onResume and removed in onPause. Push-related extras on the launch
 * intent are checked and then removed so they are handled only once.
 */
package co.prisator.cleo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.prisator.cleo.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.Experiment;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.activities.SplashActivity;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.BaseRegistrationReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.PushSwitch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLSplashActivity extends SplashActivity
{
    private static final Logger Log;
    /**
     * Built in the constructor. On a register broadcast it passes the intent to checkMessage.
     */
    BroadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver mReceiver;
    /**
     * Records whether the welcome screen was shown, so startHomeActivity can pass that to the home
     * activity.
     */
    private boolean _showingWelcome;
    /**
     * The first of the two readiness events sets this flag. The second one sees it set and opens
     * the home activity.
     */
    private boolean _readyToContinue;
    
    public CLSplashActivity() {
        this.mBroadcastReceiver = new BaseRegistrationReceiver() {
            @Override
            public void onRegisterActionReceive(final Context context, final Intent intent) {
                CLSplashActivity.this.checkMessage(intent);
            }
        };
        this.mReceiver = new BasePushMessageReceiver() {
            @Override
            protected void onMessageReceive(final Intent intent) {
                CLSplashActivity.this.showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
            }
        };
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // If the base class ends creation early, nothing below runs, including the background
        // setup.
        if (shortCircuitOnCreate()) {
            return;
        }
        hideActionBar();
        this.registerReceivers();
        PushSwitch.on = true;
        final PushManager pushClient = PushManager.getInstance(this);
        // Any exception from this call is ignored, so setup continues either way.
        try {
            pushClient.onStartup(this);
        }
        catch (Exception ex) {}
        pushClient.registerForPushNotifications();
        this.checkMessage(this.getIntent());
        // The welcome screen is shown until its button has been tapped once, because that tap
        // stores the preference.
        if (!Preferences.getInstance().getBoolean("WELCOME_VIDEO_PLAYED")) {
            this.setContentView(R.layout.cl_activity_welcome);
            this._showingWelcome = true;
            final View getStarted = this.findViewById(R.id.cl_activity_welcome_get_started);
            final float welcomeHeight = this.getResources().getDimension(R.dimen.welcome_button_height);
            // The button starts at a y offset equal to its own height. After 100 ms, when the root
            // has been measured, it animates over 750 ms to the root height minus the button
            // height. For example, with a 1920 px root and a 150 px button, it moves from y=150 to
            // y=1770, so its bottom edge meets the root's bottom edge.
            getStarted.setY(welcomeHeight);
            // slide the button up from below once the layout has been measured
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final View root = CLSplashActivity.this.findViewById(R.id.cl_activity_welcome_root);
                    getStarted.animate().setDuration(750L).setInterpolator(new AccelerateDecelerateInterpolator()).y(root.getMeasuredHeight() - welcomeHeight).start();
                }
            }, 100L);
            getStarted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The disabled-looking color is the only feedback. The listener is removed, so
                    // only the first tap counts as the user's readiness event.
                    getStarted.setOnClickListener(null);
                    getStarted.setBackgroundColor(CLSplashActivity.this.getResources().getColor(R.color.welcome_bg_disabled));
                    Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
                    CLSplashActivity.this.continueWhenReady();
                }
            });
        }
        else {
            this.setContentView(R.layout.cl_activity_splash);
            // Without a welcome screen, no tap is awaited, so the background task finishing is
            // enough to continue.
            this._readyToContinue = true;
        }
        new SimpleAsyncTask() {
            @Override
            public void doInBackground() {
                try {
                    // The background work begins with a 200 ms delay. Any exception from the sleep
                    // is ignored.
                    Thread.sleep(200L);
                }
                catch (Throwable t) {}
                // The shared C++ runtime is loaded ahead of hbmx_android, because the second
                // library links against it, and older Android loaders do not resolve that
                // dependency on their own.
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("hbmx_android");
                // Native libraries are loaded before the application is initialized.
                MainApplication.getInstance().initialize();
                CLSplashActivity.this.logAppOpenImpl();
                final Intent intent = CLSplashActivity.this.getIntent();
                MainApplication.getInstance().updateFbmReply(intent);
                // The push setup runs on the main thread, in turn with onPause and onNewIntent,
                // which use the same receivers and intent.
                CLSplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CLSplashActivity.this.initPushwoosh();
                    }
                });
                MainApplication.getInstance().getMasks();
                // Cameras are set up only if that has not happened already, so a relaunch reuses
                // the existing setup.
                if (!CameraManager.getInstance().isInitted()) {
                    CameraManager.getInstance().initCameras();
                }
            }
            
            @Override
            public void onPostExecute(final Void result) {
                // Nothing is started if the activity was destroyed while the task ran.
                if (!CLSplashActivity.this.isActivityDestroyed()) {
                    CLSplashActivity.this.continueWhenReady();
                }
            }
        }.execute();
    }
    
    /**
     * Runs on the main thread for the background task. It registers the receivers again, unless
     * onPause has removed them, and rechecks the current intent, the same steps onCreate already
     * took.
     */
    final void initPushwoosh() {
        if (MainApplication.getInstance().getCurrentActivity() == this) {
            this.registerReceivers();
        }
        final PushManager pushClient = PushManager.getInstance(this);
        try {
            pushClient.onStartup(this);
        }
        catch (Exception ex) {}
        pushClient.registerForPushNotifications();
        this.checkMessage(this.getIntent());
    }
    
    final void continueWhenReady() {
        // The first call only sets the flag. The second starts the home activity with no
        // transition animation. On the plain splash screen the flag starts out true, so the
        // background task's single call is enough.
        if (this._readyToContinue) {
            this.startHomeActivity();
            this.overridePendingTransition(0, 0);
        }
        this._readyToContinue = true;
    }
    
    @Override
    protected void startHomeActivity(final String action) {
        CLSplashActivity.Log.debug("initialize - starting home activity");
        Experiment.initializeExperiment();
        final Intent intent = new Intent(this, this.getFlow().getHomeActivity());
        intent.putExtra("RESUME_FROM_SPLASH", true);
        // The home activity is told whether it follows the welcome screen, and receives the given
        // action string as its intent action.
        intent.putExtra("RESUME_FROM_WELCOME", this._showingWelcome);
        intent.setAction(action);
        this.finishSplash(intent);
    }
    
    public void registerReceivers() {
        // Both actions and the permission are built from the package name, so they match only this
        // app's broadcasts.
        final String action = this.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE";
        final IntentFilter intentFilter = new IntentFilter(action);
        // Messages are received only from senders that hold the package's C2D_MESSAGE permission.
        this.registerReceiver(this.mReceiver, intentFilter, this.getPackageName() + ".permission.C2D_MESSAGE", null);
        this.registerReceiver(this.mBroadcastReceiver, new IntentFilter(this.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }
    
    public void unregisterReceivers() {
        // Each unregister is guarded on its own, so a receiver that is not registered does not
        // stop the other from being removed.
        try {
            this.unregisterReceiver(this.mReceiver);
        }
        catch (Exception ex) {}
        try {
            this.unregisterReceiver(this.mBroadcastReceiver);
        }
        catch (Exception ex) {}
    }
    
    public void onResume() {
        super.onResume();
        // Receivers are active only between onResume and onPause, since onPause unregisters them.
        this.registerReceivers();
    }
    
    public void onPause() {
        super.onPause();
        this.unregisterReceivers();
    }
    
    final void checkMessage(final Intent intent) {
        // A null intent is ignored, and the extras are not reset in that case.
        if (intent == null) {
            return;
        }
        // At most one event extra is acted on, checked in this fixed priority order.
        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            this.showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
        }
        else if (intent.hasExtra("REGISTER_EVENT")) {
            this.showMessage("register");
        }
        else if (intent.hasExtra("UNREGISTER_EVENT")) {
            this.showMessage("unregister");
        }
        else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
            this.showMessage("register error");
        }
        else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            this.showMessage("unregister error");
        }
        // The reset works on the activity's own intent, not the argument. Callers must call
        // setIntent first when the two differ, as onNewIntent does.
        this.resetIntentValues();
    }
    
    private void resetIntentValues() {
        final Intent intent = this.getIntent();
        // Only the first extra found, in the same order as checkMessage, is removed. An intent
        // carrying two event extras keeps the second one for the next check.
        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            intent.removeExtra("PUSH_RECEIVE_EVENT");
        }
        else if (intent.hasExtra("REGISTER_EVENT")) {
            intent.removeExtra("REGISTER_EVENT");
        }
        else if (intent.hasExtra("UNREGISTER_EVENT")) {
            intent.removeExtra("UNREGISTER_EVENT");
        }
        else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
            intent.removeExtra("REGISTER_ERROR_EVENT");
        }
        else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            intent.removeExtra("UNREGISTER_ERROR_EVENT");
        }
        this.setIntent(intent);
    }
    
    final void showMessage(final String message) {
    }
    
    static {
        // The class logger is created once and used for the debug line in startHomeActivity.
        Log = LoggerFactory.getLogger(CLSplashActivity.class);
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The intent is stored before checking, so resetIntentValues removes extras from the
        // intent that was just checked.
        this.setIntent(intent);
        this.checkMessage(intent);
    }
}
