/*
 * Runs one app open against a local MetaServer and checks what reaches the analytics and logging
 * libraries. Opening and pausing CLHomeActivity, then trimming memory as the UI hides, must yield
 * one APP OPEN in Flurry, FIRST OPEN then APP OPEN in Mixpanel, an open count of 1, and activate
 * then deactivate in the Facebook logger. It must also ship a log line that carries the session
 * and device IDs. The shared static lists are measured before the run, so only entries added by
 * this run are checked.
 */
package co.prisator.marcopolo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import co.prisator.cleo.CLMainApplication;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.stubs.server.MetaServer;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.logentries.logback.LogentriesAppender;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J32 analytics and log shipping: the app's events reach the service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    @Rule
    public final Fresh fresh = new Fresh();

    @Test
    public void appOpenReachesTheServicesAndLogLinesCarryTheIds() throws Exception {
        MetaServer server = MetaServer.start(0);
        CLMainApplication app = Fresh.app();
        try {
            // The API URL and Mixpanel token are set before any activity starts, so the requests
            // and tracking made during the open use them.
            app._apiURL = "http://127.0.0.1:" + server.getPort() + "/";
            app._mixpanelToken = "mixpanel-j32";
            TestDevice.setUp();
            // These lists are static and keep entries from earlier tests, so their current sizes
            // mark where this test's entries begin.
            int flurry = FlurryAgent.events.size(), facebook = AppEventsLogger.calls.size(), lines = LogentriesAppender.lines.size(), crash = Crashlytics.logs.size();
            ActivityController<CLHomeActivity> home = Robolectric.buildActivity(CLHomeActivity.class).setup();
            home.pause();
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

            List<String> flurryEvents = new ArrayList<>();
            for (FlurryAgent.Event event : FlurryAgent.events.subList(flurry, FlurryAgent.events.size())) {
                flurryEvents.add(event.name);
            }
            assertEquals("[APP OPEN]", flurryEvents.toString());
            List<String> mixpanelEvents = new ArrayList<>();
            for (JSONObject event : MixpanelAPI.getInstance(app, "mixpanel-j32").tracked) {
                mixpanelEvents.add(event.getString("event"));
            }
            assertEquals("[FIRST OPEN, APP OPEN]", mixpanelEvents.toString());
            assertEquals(1, Preferences.getInstance().getInteger("APP_OPEN_COUNT"));
            assertEquals("[activateApp, deactivateApp]", AppEventsLogger.calls.subList(facebook, AppEventsLogger.calls.size()).toString());

            // A shipped line must end with the session ID and device ID in this form, followed by
            // a newline.
            String ids = " sid=" + ModelLibrary.getInstance().getSessionID() + " did=" + Preferences.getInstance().getString("DEVICE_ID") + "\n";
            String shipped = null;
            for (String line : LogentriesAppender.lines.subList(lines, LogentriesAppender.lines.size())) {
                // Keeps the last new line that mentions the Flurry APP OPEN event; if there is
                // none, shipped stays null and the startsWith call throws.
                shipped = line.contains("Track event APP OPEN in flurry") ? line : shipped;
            }
            assertTrue(shipped, shipped.startsWith("cleo-log-token ") && shipped.endsWith(ids));
            assertTrue(Crashlytics.logs.subList(crash, Crashlytics.logs.size()).contains("FlurryAnalytics - Track event APP OPEN in flurry"));
        } finally {
            server.stop();
        }
    }
}
