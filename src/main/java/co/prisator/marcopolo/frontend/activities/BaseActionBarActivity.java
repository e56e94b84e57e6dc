/*
 * Base for action-bar activities, tying each screen's lifecycle to app-wide state held by
 * MainApplication and the current FlowManager. onCreate loads native libraries and initializes the
 * app for every screen except the splash screen. onResume and onPause record the current activity,
 * log app-open analytics and register or unregister the top-activity notification. Options-menu
 * callbacks pass through the flow, so debug feature items are added, refreshed and handled in one
 * place.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import co.prisator.hbmx.Hbmx;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.frontend.notifications.TopActivityNotification;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

public class BaseActionBarActivity extends AppCompatActivity {
    /**
     * Set in onDestroy, so work that finishes later can call isActivityDestroyed before touching
     * the UI.
     */
    private boolean _destroyed = false;
    private TopActivityNotification _notification;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The splash screen is left out of native library loading and app initialization; every
        // other subclass does both on creation.
        if (!(this instanceof SplashActivity)) {
            Hbmx.loadNativeLibraries();
            MainApplication.getInstance().initialize();
        }

        // The notification exists only when isVideoKik() is true. onResume and onPause check the
        // same flag before using it.
        if (getFlow().isVideoKik()) {
            _notification = new TopActivityNotification(this);
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        BaseActionBarActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logging runs before this activity is recorded as current; whether that order matters
        // depends on how MainApplication derives isInBackground.
        logAppOpenImpl();

        MainApplication.getInstance().setCurrentActivity(this);

        if (getFlow().isVideoKik()) {
            _notification.register();
        }
    }

    @Override
    protected void onPause() {
        if (getFlow().isVideoKik()) {
            _notification.unregister();
        }

        // Cleared on every pause, so a screen that has left the foreground is not reported as
        // current.
        MainApplication.getInstance().setCurrentActivity(null);
        
        if (getFlow().postNewVideoOnClose()) {
            // When the flow flag is set, leaving any screen broadcasts a new-video intent. The
            // intent is filled with fixed sample push fields plus the build flavor, and is posted
            // to the UI thread.
            ActivityUtils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Broadcast a sample new-video push
                        Intent intent = new Intent("co.prisator.NEW_VIDEO");
                        intent.putExtra("uid", "0HwsHg75T7iaPkRvvYrN0A");
                        intent.putExtra("mts", 1414192617);
                        intent.putExtra("phone", "+15555550100");
                        intent.putExtra("alert", "from Jane Doe");
                        intent.putExtra("android.support.content.wakelockid", 1);
                        intent.putExtra("from", "YOUR_GCM_SENDER_ID");
                        intent.putExtra("type", "nm");
                        intent.putExtra("cid", "XiXuPBi-SlmyKOysTYNeZg");
                        intent.putExtra("i", "0Tovr");
                        intent.putExtra("collapse_key", "do_not_collapse");
                        intent.putExtra("sound", "nv.wav");
                        intent.putExtra("vidurl", "https://media.example/2014/hbzimyj3s8kef9vyfquldg_kvtlaxlwth-cdalgg8vlsq.mp4");
                        intent.putExtra("mid", "JTc9bAe7TZq11WAb6aNGQQ");
                        intent.putExtra("badge", "337");
                        intent.putExtra("vid", "hBZimyJ3S8KEF9vyfquLdg");
                        intent.putExtra("cts", "1414192617");
                        intent.putExtra("APP_FLAVOR", ModelLibrary.getInstance().getBuildFlavor());
                                                BaseActionBarActivity.this.sendBroadcast(intent);
                    }
                }
            );
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The activity class is passed so the flow adds only the features meant for this kind of
        // screen.
        getFlow().addFeatureMenuItems(menu, getClass());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getFlow().updateFeatureMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The flow gets the first chance at each item; items it does not recognize go to the
        // default handling.
        if (!getFlow().handleFeatureMenuItem(item, this)) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    public FlowManager getFlow() {
        return MainApplication.getInstance().getFlow();
    }

    public boolean isActivityDestroyed() {
        return _destroyed;
    }

    public void hideActionBar() {
        // Android requires window features to be requested before content is set, so subclasses
        // must call this before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void logAppOpenImpl() {
        // Events are logged only when the app is initialized and reports that it is in the
        // background, so moving between screens inside the app does not count as an open.
        if (MainApplication.getInstance().isInitialized() && MainApplication.getInstance().isInBackground()) {
            Analytics.appOpen();

            if (MainApplication.getInstance().isFbmReply()) {
                FlurryAnalytics.appOpenFromReply();
            } else {
                FlurryAnalytics.appOpen();
            }
        }
    }
}
