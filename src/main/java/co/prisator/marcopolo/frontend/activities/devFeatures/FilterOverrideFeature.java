/*
 * Developer menu entry on the home screen that toggles the flow manager's pop art filter override
 * flag. Each invoke reads the current value and stores its negation. The menu item is always
 * enabled and checkable, and shows the flag as the flow manager currently holds it.
 */
package co.prisator.marcopolo.frontend.activities.devFeatures;

import android.app.Activity;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterOverrideFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(ForceStreamingPlaybackFeature.class);


    public FilterOverrideFeature() {
    }

    @Override
    public Class<? extends Activity> forActivity() {
        return HomeActivity.class;
    }

    @Override
    public String getName() {
        return "Override Pop Art Filter";
    }

    @Override
    public void invoke(final Activity activity) {
        boolean bCurrentAllowsPopArt = MainApplication.getInstance().getFlow().popArtFilterOverride();
        MainApplication.getInstance().getFlow().setPopArtFilterOverride(!bCurrentAllowsPopArt);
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
        // Queried from the flow manager on every call, so the check state follows changes to the
        // flag made by any caller.
        return MainApplication.getInstance().getFlow().popArtFilterOverride();
    }
}
