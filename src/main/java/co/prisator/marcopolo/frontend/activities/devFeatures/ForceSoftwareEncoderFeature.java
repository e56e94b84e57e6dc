/*
 * Developer menu entry on the home screen that toggles the flow manager's force-software-encoder
 * flag. Invoke negates the current value in place. The menu item is always enabled and checkable,
 * and its check state comes straight from the same flag.
 */
package co.prisator.marcopolo.frontend.activities.devFeatures;

import android.app.Activity;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceSoftwareEncoderFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(ForceSoftwareEncoderFeature.class);


    public ForceSoftwareEncoderFeature() {
    }

    @Override
    public Class<? extends Activity> forActivity() {
        return HomeActivity.class;
    }

    @Override
    public String getName() {
        return "Force Software Encoder";
    }

    @Override
    public void invoke(final Activity activity) {
        // The read and the write are separate calls on the flow manager, so the new value is the
        // negation of whatever the flag held at the read.
        boolean bCurrentForce = MainApplication.getInstance().getFlow().forceSoftwareEncoder();
        MainApplication.getInstance().getFlow().setForceSoftwareEncoder(!bCurrentForce);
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
        return MainApplication.getInstance().getFlow().forceSoftwareEncoder();
    }
}
