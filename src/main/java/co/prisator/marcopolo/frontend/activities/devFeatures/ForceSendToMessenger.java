/*
 * Developer menu entry on the home screen that toggles the flow manager's force-send-to-messenger
 * mode. Invoking it reads the mode and writes back its opposite. The menu item is always enabled
 * and checkable, and it is checked exactly when the mode is on.
 */
package co.prisator.marcopolo.frontend.activities.devFeatures;

import android.app.Activity;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceSendToMessenger implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(ForceSendToMessenger.class);


    public ForceSendToMessenger() {
    }

    @Override
    public Class<? extends Activity> forActivity() {
        return HomeActivity.class;
    }

    @Override
    public String getName() {
        return "Force Send to Messenger";
    }

    @Override
    public void invoke(final Activity activity) {
        // The activity argument is not used. The state lives only in the flow manager, so this
        // class holds nothing between calls.
        boolean bCurrentMode = MainApplication.getInstance().getFlow().forceSendToMessenger();
        MainApplication.getInstance().getFlow().setForceSendToMessenger(!bCurrentMode);
    }

    @Override
    public boolean isMenuItemEnabled() {
        return true;
    }

    @Override
    public boolean isMenuItemCheckable() {
        return true;
    }

    @Override
    public boolean isMenuItemChecked() {
        return MainApplication.getInstance().getFlow().forceSendToMessenger();
    }
}
