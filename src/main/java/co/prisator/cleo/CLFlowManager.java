/*
 * Sets the app's feature and UI choices by returning constant answers to the flow questions the
 * base manager defines. Walkthrough, captions, doodle, masks, sync, push and looping playback are
 * all off. Flash and video filters are on, with pop art as the default filter. Only the home UI
 * varies at runtime: it is chosen by matching the device's manufacturer-model string against a
 * static list.
 */
package co.prisator.cleo;

import android.os.Build;
import android.support.v4.app.FragmentActivity;

import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CLFlowManager extends FlowManager {
    ////
    //// USER FLOW DECISIONS
    ////
    @Override
    public Class<? extends FragmentActivity> getHomeActivity() {
        return CLHomeActivity.class;
    }

    @Override
    public boolean shouldShowWalkthrough() {
        return false;
    }

    @Override
    public boolean supportsCaptions() {
        return false;
    }

    @Override
    public boolean supportsDoodle() {
        return false;
    }

    @Override
    public boolean supportsVideoFilters() {
        return true;
    }

    @Override
    public boolean supportsAudioEffects() {
        return false;
    }

    @Override
    public boolean isCleo() {
        return true;
    }

    @Override
    public boolean isFliplip() {
        return false;
    }

    @Override
    public boolean isVideoKik() {
        return false;
    }

    @Override
    public boolean shouldSync() {
        return false;
    }

    @Override
    public boolean receivesPush() {
        return false;
    }

    @Override
    public boolean loopPlayback() {
        return false;
    }

    @Override
    public boolean supportsFlash() {
        return true;
    }

    @Override
    public boolean supportsMasks() {
        return false;
    }

    @Override
    public boolean supportsVideoWithMasks() {
        return false;
    }

    @Override
    public CameraPreviewRenderer.Filter getDefaultVideoFilter() {
        return CameraPreviewRenderer.Filter.POP_ART;
    }

    ////
    //// UI FLOW DECISIONS
    ////
    @Override
    public UIConfiguration getHomeUIConfiguration() {
        // List.contains uses an exact, case-sensitive equals match. A hit gives RECORD_AND_SEND
        // and a miss gives PICK_FILTER. For example, manufacturer Acme and model X1 give Acme-X1,
        // which must appear verbatim in the list.
        return FILTER_PICKER_BLACKLIST.contains(getDeviceDescription()) ? UIConfiguration.RECORD_AND_SEND : UIConfiguration.PICK_FILTER;
    }

    @Override
    public Messenger getDefaultSendToMessenger() {
        return Messenger.FBM;
    }
    ////
    //// PRIVATE
    ////
    // devices that skip the filter picker on the home screen
    private static final List<String> FILTER_PICKER_BLACKLIST = new ArrayList<>();

    /**
     * Reads the build constants on every call, so nothing is cached.
     */
    private String getDeviceDescription() {
        return buildDeviceDesc(Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Joins the two parts with a single hyphen, with no trimming or case change; a null part
     * becomes the text null.
     */
    private static String buildDeviceDesc(String manufacturer, String model) {
        return manufacturer + "-" + model;
    }
}
