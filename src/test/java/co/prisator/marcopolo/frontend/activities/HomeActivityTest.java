package co.prisator.marcopolo.frontend.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.jobs.Fresh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's launch intent, as a notification builds it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final Fresh fresh = new Fresh();

    @Test
    public void launchIntentOpensTheAppsHomeScreen() {
        MainApplication app = MainApplication.getInstance();
        app.initialize();
        Intent intent = HomeActivity.getLaunchIntent(app, "co.prisator.NEW_VIDEO", Conversation.createEmpty(), null, true);
        assertEquals(CLHomeActivity.class.getName(), intent.getComponent().getClassName());
    }
}
