package co.prisator.cleo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.stubs.server.MetaServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CLSplashActivityTest {
    private MetaServer _server;

    @Before
    public void setUp() throws Exception {
        _server = MetaServer.start();
        TestDevice.setUp();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void firstRunGoesThroughWelcomeToHome() throws Exception {
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        View getStarted = splash.get().findViewById(R.id.cl_activity_welcome_get_started);
        assertNotNull(getStarted);
        assertEquals(splash, runUntilStarted(splash, 1000));
        getStarted.performClick();
        assertTrue(Preferences.getInstance().getBoolean("WELCOME_VIDEO_PLAYED"));
        Activity home = runUntilStarted(splash, 3000).get();
        assertEquals(CLHomeActivity.class, home.getClass());
        assertEquals("PICK_FILTER", ((CLHomeActivity) home).getCurrentConfigName());
        assertTrue(home.getIntent().getBooleanExtra("RESUME_FROM_WELCOME", false));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void laterRunGoesThroughSplashToHome() throws Exception {
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        assertNull(splash.get().findViewById(R.id.cl_activity_welcome_get_started));
        Activity home = runUntilStarted(splash, 3000).get();
        assertEquals(CLHomeActivity.class, home.getClass());
        assertFalse(home.getIntent().getBooleanExtra("RESUME_FROM_WELCOME", true));
    }

    /** Runs the main looper in step with real time until the activity starts another, at most for the given ms. */
    private static ActivityController<? extends Activity> runUntilStarted(ActivityController<? extends Activity> current, long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            ActivityController<? extends Activity> next = StartApp.follow(current);
            if (next != current) {
                return next;
            }
        }
        return current;
    }
}
