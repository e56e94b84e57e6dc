/*
 * Holds the settings of one app flow: mutable developer toggles with getters and setters, abstract
 * capability queries for each product flow, and its home activity. It also runs the developer
 * feature menu. getFeatures lists the features only in debug or nightly builds. Each feature's
 * menu id is 500 plus its array index, and that id is how clicks and state refreshes are mapped
 * back to a feature. Activities add items on create, refresh their state on prepare and pass
 * clicks to handleFeatureMenuItem.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.frontend.activities.devFeatures.AddsWatermarkToExportFeature;
import co.prisator.marcopolo.frontend.activities.devFeatures.FilterOverrideFeature;
import co.prisator.marcopolo.frontend.activities.devFeatures.ForceSendToMessenger;
import co.prisator.marcopolo.frontend.activities.devFeatures.ForceSoftwareEncoderFeature;
import co.prisator.marcopolo.frontend.activities.devFeatures.RecorderTypeFeature;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlowManager {
    private static final Logger Log = LoggerFactory.getLogger(FlowManager.class);

    /**
     * Defaults apply until a developer feature or other caller changes them through the setters.
     */
    private RecorderType _recorderType = RecorderType.DEFAULT;
    private boolean _preferStreamingPlayback = false;
    private boolean _forceSoftwareEncoder = false;
    private boolean _postNewVideoOnClose = false;
    private boolean _popArtFilterOverride = false;
    private boolean _videoKik = true;
    private boolean _forceSendToMessenger = false;
    private boolean _addsWatermarkToExport = true;

    public boolean forceStreamingPlayback() {
        return _preferStreamingPlayback;
    }

    public boolean forceSoftwareEncoder() {
        return _forceSoftwareEncoder;
    }

    public boolean postNewVideoOnClose() {
        return _postNewVideoOnClose;
    }

    public boolean popArtFilterOverride() {
        return _popArtFilterOverride;
    }

    public boolean isVideoKik() {
        return _videoKik;
    }

    public boolean forceSendToMessenger() {
        return _forceSendToMessenger;
    }

    public boolean addsWatermarkToExport() {
        return _addsWatermarkToExport;
    }

    public RecorderType recorderType() {
        return _recorderType;
    }

    public void setForceStreamingPlayback(boolean shouldPreferStreaming) {
        _preferStreamingPlayback = shouldPreferStreaming;
    }

    public void setForceSoftwareEncoder(boolean usePlayer) {
        _forceSoftwareEncoder = usePlayer;
    }

    public void setPopArtFilterOverride(boolean popArtFilterOverride) {
        _popArtFilterOverride = popArtFilterOverride;
    }

    public void setForceSendToMessenger(boolean forceSendToMessenger) {
        _forceSendToMessenger = forceSendToMessenger;
    }

    public void setAddsWatermarkToExport(boolean addsWatermarkToExport) {
        _addsWatermarkToExport = addsWatermarkToExport;
    }

    public void setRecorderType(RecorderType recorderType) {
        _recorderType = recorderType;
    }

    public abstract Messenger getDefaultSendToMessenger();
    public abstract CameraPreviewRenderer.Filter getDefaultVideoFilter();
    public abstract UIConfiguration getHomeUIConfiguration();
    public abstract boolean loopPlayback();
    public abstract boolean receivesPush();
    public abstract boolean shouldSync();
    public abstract boolean supportsAudioEffects();
    public abstract boolean supportsFlash();
    public abstract boolean supportsDoodle();
    public abstract boolean supportsCaptions();
    public abstract boolean supportsMasks();
    public abstract boolean supportsVideoFilters();
    public abstract boolean supportsVideoWithMasks();
    public abstract boolean shouldShowWalkthrough();
    public abstract boolean isCleo();
    public abstract boolean isFliplip();

    public abstract Class<? extends FragmentActivity> getHomeActivity();

    public enum RecorderType {
        SURFACE, CALLBACK, DEFAULT
    }

    public Feature[] getFeatures() {
        // A new array and new feature objects are built on every call, so any state kept inside a
        // Feature instance is lost between lookups. In other builds the array is empty, so no
        // items are added and no id resolves.
        return (ModelLibrary.getInstance().isDebugBuild() || ModelLibrary.getInstance().isNightlyBuild()) ? new Feature[] {
                new ForceSendToMessenger(),
                new AddsWatermarkToExportFeature(),
                new ForceSoftwareEncoderFeature(),
                new FilterOverrideFeature(),
                new RecorderTypeFeature()
        } : new Feature[] {};
    }

    private Feature findFeatureById(int id) {
        // Ids map back to array positions: with five features, ids 500 to 504 are valid, and 502
        // gives index 2, ForceSoftwareEncoderFeature. Ids outside that range, such as the app's
        // own menu ids, return null.
        if (id >= 500 && id < (500 + getFeatures().length)) {
            return getFeatures()[id - 500];
        } else {
            return null;
        }
    }

    public boolean handleFeatureMenuItem(MenuItem item, Activity activity) {
        Feature feature = findFeatureById(item.getItemId());
        if (feature != null) {
            feature.invoke(activity);
            return true;
        }
        // False tells the caller the item is not a feature, so it falls back to normal handling.
        return false;
    }

    public void addFeatureMenuItems(Menu menu, Class<? extends Activity> forActivity) {
        int i = 500;
        for (Feature feature : getFeatures()) {
            // The counter advances even for features that are skipped, which keeps each id equal
            // to 500 plus the feature's array index.
            addFeatureMenuItem(feature, menu, forActivity, i++);
        }
    }

    protected void addFeatureMenuItem(Feature feature, Menu menu, Class<? extends Activity> activity, int id) {
        // Matches when the feature's class is the activity's class or a superclass of it; a
        // feature for BaseActionBarActivity therefore appears on every subclass.
        if (feature.forActivity().isAssignableFrom(activity)) {
            Log.trace("adding feature " + feature.getName() + " to " + feature.forActivity().getSimpleName() + " as id " + id);
            // The id is also the sort order, so feature items keep the array's order.
            // SHOW_AS_ACTION_NEVER keeps them in the overflow menu.
            MenuItem item = menu.add(0, id, id, feature.getName());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    public void updateFeatureMenuItems(Menu menu) {
        // Every menu item is checked, but only items whose ids resolve to a feature are changed.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Feature feature = findFeatureById(menuItem.getItemId());
            if (feature != null) {
                menuItem.setCheckable(feature.isMenuItemCheckable());
                menuItem.setChecked(feature.isMenuItemChecked());
                menuItem.setEnabled(feature.isMenuItemEnabled());
            }
        }
    }

    /**
     * One developer toggle shown in the overflow menu. forActivity limits which screens show it,
     * the three isMenuItem methods set its check and enabled state on each prepare, and invoke
     * runs when it is tapped.
     */
    public interface Feature {
        String getName();
        Class<? extends Activity> forActivity();
        void invoke(Activity activity);
        boolean isMenuItemCheckable();
        boolean isMenuItemChecked();
        boolean isMenuItemEnabled();
    }
}
