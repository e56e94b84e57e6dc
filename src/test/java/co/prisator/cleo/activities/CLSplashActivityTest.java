/*
 * Robolectric tests of how the app gets from its launcher activity to CLHomeActivity, on a first
 * run and on a later run. Each test starts a stub MetaServer on a free port, points the
 * application's API URL at it, and registers the test device. It then drives the looper with
 * runUntilStarted, which uses StartApp.follow to start whatever the splash activity started. The
 * WELCOME_VIDEO_PLAYED preference decides the path: unset, a get-started button waits for a tap;
 * set, the splash goes on by itself.
 */
package co.prisator.cleo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.jobs.Fresh;
import co.prisator.stubs.server.MetaServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CLSplashActivityTest {
    @Rule
    public Fresh fresh = new Fresh();
    private MetaServer _server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        _server = MetaServer.start(0);
        MainApplication.getInstance()._apiURL = "http://127.0.0.1:" + _server.getPort() + "/";
        TestDevice.setUp();
    }

    @After
    public void tearDown() {
        // setUp may fail before the server is assigned.
        if (_server != null) {
            _server.stop();
        }
    }

    @Test
    public void firstRunGoesThroughWelcomeToHome() throws Exception {
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        View getStarted = splash.get().findViewById(R.id.cl_activity_welcome_get_started);
        assertNotNull(getStarted);
        // Before the tap, nothing is started within 1 s, so the button is what moves the app on.
        assertEquals(splash, runUntilStarted(splash, 1000));
        getStarted.performClick();
        // The preference is already set right after the tap, before any new activity starts.
        assertTrue(Preferences.getInstance().getBoolean("WELCOME_VIDEO_PLAYED"));
        Activity home = runUntilStarted(splash, 10000).get();
        assertEquals(CLHomeActivity.class, home.getClass());
        assertEquals("PICK_FILTER", ((CLHomeActivity) home).getCurrentConfigName());
        // Only the first-run path shows welcome_progress on the home screen; the later-run test
        // checks it is absent.
        assertNotNull(home.findViewById(R.id.welcome_progress));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void secondTapBeforeSetupEndsStillWaitsForIt() throws Exception {
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        View getStarted = splash.get().findViewById(R.id.cl_activity_welcome_get_started);
        getStarted.performClick();
        getStarted.performClick();
        // peekNextStartedActivity leaves the intent queued, so runUntilStarted can still follow
        // it.
        assertNull(Shadows.shadowOf(splash.get()).peekNextStartedActivity());
        assertEquals(CLHomeActivity.class, runUntilStarted(splash, 10000).get().getClass());
    }

    @Test
    public void laterRunGoesThroughSplashToHome() throws Exception {
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        assertNull(splash.get().findViewById(R.id.cl_activity_welcome_get_started));
        Activity home = runUntilStarted(splash, 10000).get();
        assertEquals(CLHomeActivity.class, home.getClass());
        assertNull(home.findViewById(R.id.welcome_progress));
    }

    /** Runs the main looper in step with real time until the activity starts another, at most for the given ms. */
    private static ActivityController<? extends Activity> runUntilStarted(ActivityController<? extends Activity> current, long ms) throws Exception {
        // Each pass sleeps 50 ms of real time and advances the looper by 50 ms, so delayed posts
        // fire at about real pace.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ActivityController<? extends Activity> next = StartApp.follow(current);
            if (next != current) {
                return next;
            }
        }
        // On timeout, the same controller comes back, which callers compare against to see that
        // nothing started.
        return current;
    }
}
