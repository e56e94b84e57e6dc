/*
 * Robolectric tests of the back key on CLHomeActivity screens reached through the Recording
 * helper, and of leaving a home screen opened as a reply. The reply test sends the splash activity
 * an ACTION_PICK intent that carries a platform category, a thread token and a reply flag. It
 * waits for the splash to start the home activity for a result, builds that activity from the
 * forwarded intent, presses back, and hands the canceled result to the splash.
 */
package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.stubs.server.MetaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J19: the back key from each screen of the home activity, and leaving a Messenger reply. */
@RunWith(RobolectricTestRunner.class)
public class BackJobsTest {
    @After
    public void tearDown() {
        // Runs after every test, failed ones too.
        Recording.close();
    }

    @Test
    public void backFromPreviewGoesHome() {
        CLHomeActivity home = Recording.recordVideo();
        assertEquals("PLAYBACK", home.getCurrentConfigName());
        // Back from the video playback screen goes to the filter picker, not the record screen.
        home.onBackPressed();
        assertEquals("PICK_FILTER", home.getCurrentConfigName());
    }

    @Test
    public void backFromGifPlayerGoesToRecordScreen() {
        CLHomeActivity home = Recording.recordGif();
        assertEquals("PLAYBACK_GIF", home.getCurrentConfigName());
        // Back from the GIF player goes to the record screen.
        home.onBackPressed();
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
    }

    @Test
    public void backInMessengerReplyClearsItAndReturnsToMessenger() throws Exception {
        MetaServer server = MetaServer.start(0);
        MainApplication.getInstance()._apiURL = "http://127.0.0.1:" + server.getPort() + "/";
        TestDevice.setUp();
        // With this preference set, the splash skips the welcome screen, so it can act on the
        // intent by itself.
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        // The category and extras make up the reply request that the isFbmReply assertion below
        // expects the splash to recognise.
        Intent reply = new Intent(Intent.ACTION_PICK).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), CLSplashActivity.class))
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("com.facebook.orca.extra.THREAD_TOKEN", "thread-1").putExtra("com.facebook.orca.extra.IS_REPLY", true);
        ActivityController<CLSplashActivity> splash = Robolectric.buildActivity(CLSplashActivity.class, reply).setup();
        ShadowActivity.IntentForResult forResult = null;
        // Polls up to 5000 ms of looper time in 50 ms steps, which is at most 100 passes.
        for (int t = 0; t < 5000 && forResult == null; t += 50) {
            Recording.idle(50);
            forResult = shadowOf(splash.get()).getNextStartedActivityForResult();
        }
        assertNotNull(forResult);
        assertTrue(MainApplication.getInstance().isFbmReply());
        // Building the home activity from the forwarded intent gives it the extras the splash
        // passed on.
        CLHomeActivity home = Robolectric.buildActivity(CLHomeActivity.class, forResult.intent).setup().get();
        assertEquals("PICK_FILTER", home.getCurrentConfigName());
        home.onBackPressed();
        // Back on the filter picker clears the reply state and finishes the home activity, rather
        // than changing screen.
        assertFalse(MainApplication.getInstance().isFbmReply());
        assertTrue(home.isFinishing());
        // Delivers the home activity's canceled result to the splash, as the system would after
        // home finishes.
        shadowOf(splash.get()).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash.get()).getResultCode());
        server.stop();
    }
}
