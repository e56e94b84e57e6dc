/*
 * Drives CLMainApplication between foreground and background and checks the work tied to each
 * change. A connectivity broadcast, and later a return to the foreground, each run an armed
 * version check against a local MetaServer and open VersionCheckActivity with the server's hard
 * message. Going to the background ends the watchdog thread, closes the session, broadcasts
 * APP_DID_ENTER_BACKGROUND and starts CleanupService once, which deletes uploaded clips played
 * more than two weeks ago. When the main looper does not run, the watchdog reports a hang to
 * Crashlytics, Flurry and Mixpanel. Foreground means a current activity set through
 * setCurrentActivity; background means clearing it and trimming with TRIM_MEMORY_UI_HIDDEN.
 */
package co.prisator.marcopolo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.prisator.cleo.CLMainApplication;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.net.NetworkMonitor;
import co.prisator.marcopolo.backend.services.CleanupService;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.activities.VersionCheckActivity;
import co.prisator.stubs.server.MetaServer;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J29 connectivity receiver, J31 foreground/background, hang reporting and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleJobsTest {
    @Rule
    public final Fresh fresh = new Fresh();

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, held as a long so that now - 15 *
     * DAY is computed in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void connectivityChangeAndForegroundRunAnArmedVersionCheck() throws Exception {
        MetaServer server = MetaServer.start(0);
        CLMainApplication app = Fresh.app();
        try {
            // The stored version list supplies the hard message that the upgrade screen must show.
            server.put("CLEO_ANDROID_VERSIONS", "[{\"softMessage\": \"s\", \"hardMessage\": \"Update now\", \"supportedVersions\": [\"0.9\"], \"currentVersions\": [\"0.9\"]}]");
            app._apiURL = "http://127.0.0.1:" + server.getPort() + "/";
            app.initialize();
            Activity activity = Robolectric.setupActivity(Activity.class);
            app.setCurrentActivity(activity);
            // Sum of both jitter counters before the broadcast; one connectivity change must raise
            // it by exactly one.
            int changes = NetworkMonitor.getInstance().getWifiJitter() + NetworkMonitor.getInstance().getWMobileJitter();

            // The check is armed before each trigger; the broadcast that follows is what should
            // run it.
            app.setVersionCheckNeeded(true);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers the queued broadcast to the connectivity receiver.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(changes + 1, NetworkMonitor.getInstance().getWifiJitter() + NetworkMonitor.getInstance().getWMobileJitter());
            // The connectivity change must not start any service, only the upgrade activity.
            assertNull(shadowOf(app).getNextStartedService());
            assertUpgradeStarted(activity);

            // Clearing the activity and trimming puts the app in the background, so setting a new
            // activity afterwards is a return to the foreground, the second trigger.
            app.setCurrentActivity(null);
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            app.setVersionCheckNeeded(true);
            activity = Robolectric.setupActivity(Activity.class);
            app.setCurrentActivity(activity);
            assertUpgradeStarted(activity);
        } finally {
            // Trimming again in finally sends the app to the background, which ends the watchdog
            // the foreground started.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            server.stop();
        }
    }

    @Test
    public void backgroundStopsTheWatchdogAndCleanupDeletesClipsPlayedOverTwoWeeksAgo() throws Exception {
        CLMainApplication app = Fresh.app();
        app.initialize();
        long now = System.currentTimeMillis();
        // old was played 15 days ago and uploaded, recent 13 days ago, and uploading 15 days ago
        // but created as not uploaded; only old should lose its clip.
        Video old = watched(app, now - 15 * DAY, true), recent = watched(app, now - 13 * DAY, true), uploading = watched(app, now - 15 * DAY, false);
        final List<String> bus = new ArrayList<>();
        ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bus.add(intent.getAction());
            }
        }, "APP_DID_ENTER_BACKGROUND");

        // Setting a current activity starts the watchdog thread, which the test reads from
        // MainApplication's private _watchdog field.
        app.setCurrentActivity(Robolectric.setupActivity(Activity.class));
        Thread watchdog = (Thread) Fresh.get(app, MainApplication.class, "_watchdog");
        assertTrue(watchdog.isAlive());
        app.setCurrentActivity(null);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Joining with a one-second limit means a watchdog that never ends fails the next
        // assertion instead of hanging the test.
        watchdog.join(1000);
        assertFalse(watchdog.isAlive());
        assertEquals("SESSION_CLOSED", Preferences.getInstance().getString("LAST_OPEN_SESSION"));
        // The background broadcast is queued on the main looper and arrives only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[APP_DID_ENTER_BACKGROUND]", bus.toString());
        Intent cleanup = shadowOf(app).getNextStartedService();
        assertEquals(CleanupService.class.getName(), cleanup.getComponent().getClassName());
        // A second background trim while already in the background must not start another cleanup.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(shadowOf(app).getNextStartedService());

        // The test polls up to 100 times at 50 ms, five seconds in all, for the service to stop
        // itself before it checks the files.
        ServiceController<CleanupService> service = Robolectric.buildService(CleanupService.class, cleanup).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertFalse(clip(app, old).exists());
        // The old video's stored state goes back to READY and it is no longer ready for download,
        // while recent keeps COMPLETE.
        assertEquals(Video.VideoDownloadState.READY, Video.get(old.getID()).getVideoDownloadState());
        assertFalse(old.isReadyForVideoDownload());
        assertTrue(clip(app, recent).exists());
        assertTrue(clip(app, uploading).exists());
        assertEquals(Video.VideoDownloadState.COMPLETE, recent.getVideoDownloadState());
    }

    @Test
    public void aHangInTheForegroundIsLoggedAndCountedAsACrash() throws Exception {
        CLMainApplication app = Fresh.app();
        app._mixpanelToken = "mixpanel-hang";
        app.initialize();
        int events = FlurryAgent.events.size(), exceptions = Crashlytics.exceptions.size(), logs = Crashlytics.logs.size();
        app.setCurrentActivity(Robolectric.setupActivity(Activity.class));
        Thread watchdog = (Thread) Fresh.get(app, MainApplication.class, "_watchdog");
        // the main looper does not run while this thread waits: the watchdog's tick stays queued
        watchdog.join(12000);
        // The hang checks are made only after the app is back in the background, which ends the
        // watchdog.
        app.setCurrentActivity(null);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        String anr = null;
        for (Throwable t : Crashlytics.exceptions.subList(exceptions, Crashlytics.exceptions.size())) {
            // Keeps the message of the last new exception whose top stack frame lies in this test
            // class.
            anr = t.getStackTrace()[0].getClassName().equals(getClass().getName()) ? t.getMessage() : anr;
        }
        assertEquals("Application Not Responding", anr);
        assertTrue(Crashlytics.logs.subList(logs, Crashlytics.logs.size()).contains("MainApplication - ANR - Application Not Responding - Activity: Activity"));
        // The first Flurry event recorded after the earlier count must be the crash report, with
        // ANR=true as its only parameter.
        FlurryAgent.Event crash = FlurryAgent.events.get(events);
        assertEquals("CRASH DETECTED", crash.name);
        assertEquals("{ANR=true}", crash.params.toString());
        // The first event Mixpanel tracked under this test's own token must be the same crash
        // report, with ANR as the string true.
        JSONObject tracked = MixpanelAPI.getInstance(app, "mixpanel-hang").tracked.get(0);
        assertEquals("CRASH DETECTED", tracked.getString("event"));
        assertEquals("true", tracked.getJSONObject("properties").getString("ANR"));
    }

    /**
     * Polls up to 100 times at 50 ms, five seconds in all, because the upgrade screen opens only
     * after the version check has been answered; if nothing starts, upgrade stays null and the
     * getComponent call throws.
     */
    private static void assertUpgradeStarted(Activity activity) throws InterruptedException {
        Intent upgrade = null;
        for (int i = 0; i < 100 && upgrade == null; i++) {
            Thread.sleep(50);
            upgrade = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(VersionCheckActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("Update now", upgrade.getStringExtra("HARD_UPGRADE_MESSAGE"));
    }

    /**
     * Creates and saves a viewed video played at playedAt and ready for download, with uploaded
     * passed to createEmpty, then writes an empty clip file for it.
     */
    private static Video watched(CLMainApplication app, long playedAt, boolean uploaded) throws Exception {
        Video video = Video.createEmpty(uploaded);
        video.setViewed(true);
        video.setLocalViewedAt(playedAt);
        video.setUserPlayStartAt(playedAt);
        video.setReadyForVideoDownload(true);
        video.update();
        assertTrue(clip(app, video).createNewFile());
        return video;
    }

    /**
     * The clip is the video's key plus .mp4 in the files directory, the path the cleanup
     * assertions check.
     */
    private static File clip(CLMainApplication app, Video video) {
        return new File(app.getFilesDir(), video.getKey() + ".mp4");
    }
}
