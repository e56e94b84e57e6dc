/*
 * Base for fragment activities with the same lifecycle wiring as the action-bar base, but with
 * fewer conditions. Every screen initializes the app through an overridable hook and always
 * creates, registers and unregisters the top-activity notification. App-open logging checks only
 * the background state, not whether the app is initialized.
 */
package co.prisator.marcopolo.frontend.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.frontend.notifications.TopActivityNotification;

public class BaseActivity extends FragmentActivity {
    private boolean _destroyed = false;
    private TopActivityNotification _notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appInitializeImpl();

        // Created here with no flag check, so onResume and onPause can use it directly.
        _notification = new TopActivityNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logAppOpenImpl();

        MainApplication.getInstance().setCurrentActivity(this);

        _notification.register();
    }

    @Override
    protected void onPause() {
        _notification.unregister();

        MainApplication.getInstance().setCurrentActivity(null);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _destroyed = true;
        super.onDestroy();
    }

    public boolean isActivityDestroyed() {
        return _destroyed;
    }

    /**
     * Protected hook; a subclass can override it to change or skip initialization.
     */
    protected void appInitializeImpl() {
        MainApplication.getInstance().initialize();
    }

    protected void logAppOpenImpl() {
        if (MainApplication.getInstance().isInBackground()) {
            Analytics.appOpen();

            if (MainApplication.getInstance().isFbmReply()) {
                FlurryAnalytics.appOpenFromReply();
            } else {
                FlurryAnalytics.appOpen();
            }
        }
    }
}
