/*
 * Tests the home screen's version check against a local stub server that serves version rules.
 * Each test starts the server on a free port, points the app's API URL at it and opens the home
 * screen directly, with or without the after-splash flag. It then joins the background check
 * thread and inspects which activity the home screen started. The upgrade screen is built from the
 * captured intent to check its dialog: the hard upgrade cannot be dismissed and the soft one can.
 * Connectivity broadcasts trigger the check again, showing that a finished check starts nothing
 * and a failed one runs again.
 */
package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import co.prisator.cleo.R;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.VersionCheckActivity;
import co.prisator.stubs.server.MetaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J26: the home screen's version check against the server stub's rules (server.md §4.1); the app is version 1.0. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * Key under which the stub server serves the version rules.
     */
    private static final String RULES = "CLEO_ANDROID_VERSIONS";
    private MetaServer _server;
    private ActivityController<CLHomeActivity> _home;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which is read back for the API URL.
        _server = MetaServer.start(0);
        // Set before the home screen opens so that its check reaches this server.
        MainApplication.getInstance()._apiURL = "http://127.0.0.1:" + _server.getPort() + "/";
        TestDevice.setUp();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void unsupportedVersionGetsHardUpgradeWithNoWayPast() throws Exception {
        // Version 1.0 is in neither list, so the app is unsupported; the rule also carries its own
        // upgrade URL.
        _server.put(RULES, rules("[\"0.9\"]", "[\"0.9\"]", ", \"upgradeURL\": \"https://upgrade.example/cleo\""));
        Intent check = upgradeStarted(openHome(false));
        assertEquals("Cleo is too old", check.getStringExtra("HARD_UPGRADE_MESSAGE"));
        ActivityController<VersionCheckActivity> screen = Robolectric.buildActivity(VersionCheckActivity.class, check).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", MenuJobsTest.text(alert, R.id.dialog_content_title));
        assertEquals("Cleo is too old", MenuJobsTest.text(alert, R.id.dialog_content_message));
        // The hard upgrade hides the negative button and stays open on back, leaving the update as
        // the only way on.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        MenuJobsTest.click(alert, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the rule's upgrade URL and finishes the screen.
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://upgrade.example/cleo", store.getDataString());
        assertTrue(screen.get().isFinishing());
        screen.pause();
        // Resuming the home screen runs the check again and starts the hard upgrade once more.
        _home.resume();
        assertNotNull(upgradeStarted(_home.get()).getStringExtra("HARD_UPGRADE_MESSAGE"));
    }

    @Test
    public void outdatedVersionGetsDismissableSoftUpgradeOnlyAfterSplash() throws Exception {
        // Version 1.0 is supported but not current, so a soft upgrade is offered; with no upgrade
        // URL given, the store link for the app's package is used.
        _server.put(RULES, rules("[\"1.0\", \"1.1\"]", "[\"1.1\"]", ""));
        // The after-splash flag is set, as the soft upgrade requires.
        Intent check = upgradeStarted(openHome(true));
        assertEquals("Cleo 1.1 is out", check.getStringExtra("SOFT_UPGRADE_MESSAGE"));
        assertEquals("market://details?id=co.prisator.cleo", check.getStringExtra("UPGRADE_URL"));
        ActivityController<VersionCheckActivity> screen = Robolectric.buildActivity(VersionCheckActivity.class, check).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cleo 1.1 is out", MenuJobsTest.text(alert, R.id.dialog_content_message));
        assertEquals("Not now", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        MenuJobsTest.click(alert, DialogInterface.BUTTON_NEGATIVE);
        // Not now starts nothing and ends the screen with RESULT_CANCELED.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.pause();
        _home.resume();
        // Back on the home screen, the dismissed soft upgrade is not offered again.
        awaitCheck();
        assertNull(shadowOf(_home.get()).getNextStartedActivity());
    }

    @Test
    public void currentVersionGetsNothingAndCheckIsDone() throws Exception {
        // No rules have been stored on the server, so the check starts nothing.
        CLHomeActivity home = openHome(true);
        awaitCheck();
        assertNull(shadowOf(home).getNextStartedActivity());
        // Rules that would now demand a hard upgrade are ignored, because the finished check does
        // not run again on a connectivity change.
        _server.put(RULES, rules("[\"0.9\"]", "[\"0.9\"]", ""));
        connectivityChanged();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void failedFetchStaysArmedForNextTrigger() throws Exception {
        // Stopping the server makes the first fetch fail.
        int port = _server.getPort();
        _server.stop();
        CLHomeActivity home = openHome(true);
        awaitCheck();
        assertNull(shadowOf(home).getNextStartedActivity());
        // Restarts on the same port so that the API URL set in setUp still points at it.
        _server = MetaServer.start(port);
        _server.put(RULES, rules("[\"0.9\"]", "[\"0.9\"]", ""));
        // The broadcast reruns the check that failed, which now finds the app unsupported.
        connectivityChanged();
        assertNotNull(upgradeStarted(home).getStringExtra("HARD_UPGRADE_MESSAGE"));
    }

    private static String rules(String supported, String current, String extra) {
        // Builds a one-rule JSON array; extra is pasted before the closing brace, so it must be
        // empty or start with a comma.
        return "[{\"softMessage\": \"Cleo 1.1 is out\", \"hardMessage\": \"Cleo is too old\", \"supportedVersions\": " + supported
                + ", \"currentVersions\": " + current + extra + "}]";
    }

    /** The home screen as the splash starts it (first resume after the splash) or as it comes back later. */
    private CLHomeActivity openHome(boolean afterSplash) {
        // The flag is true when the home screen stands for the start from the splash.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CLHomeActivity.class).putExtra("CHECK_SOFT_UPGRADE", afterSplash);
        _home = Robolectric.buildActivity(CLHomeActivity.class, intent).setup();
        return _home.get();
    }

    private static Intent upgradeStarted(Activity activity) throws InterruptedException {
        awaitCheck();
        // The next started activity must be the upgrade screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(VersionCheckActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void connectivityChanged() throws InterruptedException {
        // Sends the connectivity broadcast used as the check's retrigger, then waits for any check
        // it started.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitCheck();
    }

    /** Waits for the "Version-check" thread the trigger started, if any. */
    private static void awaitCheck() throws InterruptedException {
        // Idles first so that a check posted to the main looper starts its thread before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Version-check".equals(thread.getName())) {
                // Joins each matching thread for up to 10 s; when none exists, only the idles run.
                thread.join(10000);
            }
        }
        // Idles again so that results the thread posted back to the main looper are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
