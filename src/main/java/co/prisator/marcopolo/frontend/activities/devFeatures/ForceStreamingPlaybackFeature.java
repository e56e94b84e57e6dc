/*
 * Developer menu entry on the home screen that toggles the flow manager's force-streaming-playback
 * flag. Each invoke reads the flag and writes its negation, so the entry works as an on/off
 * switch. The menu item is always enabled and checkable.
 */
package co.prisator.marcopolo.frontend.activities.devFeatures;

import android.app.Activity;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceStreamingPlaybackFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(ForceStreamingPlaybackFeature.class);


    public ForceStreamingPlaybackFeature() {
    }

    @Override
    public Class<? extends Activity> forActivity() {
        return HomeActivity.class;
    }

    @Override
    public String getName() {
        return "Force Streaming Playback";
    }

    @Override
    public void invoke(final Activity activity) {
        boolean bCurrentForce = MainApplication.getInstance().getFlow().forceStreamingPlayback();
        MainApplication.getInstance().getFlow().setForceStreamingPlayback(!bCurrentForce);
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
        // The checked state comes from the flow manager on every query, which keeps the menu mark
        // in step with the toggle in invoke.
        return MainApplication.getInstance().getFlow().forceStreamingPlayback();
    }
}
