/*
 * Tests, under Robolectric, the push flow driven by the splash screen and the unread-video status
 * bar notifications. The first test starts a MetaServer, points the app's API URL at it and
 * launches CLSplashActivity. It waits for the splash to start its next activity, then checks the
 * push registrations counted by the PushManager stub. It also checks that the splash removes each
 * push extra from its intent, and that its push receiver is registered while resumed and gone
 * after pause. The second test stores unread messages and checks how many notifications
 * StatusBarNotification posts and which activity they open.
 */
package co.prisator.marcopolo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.prisator.cleo.CLMainApplication;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.notifications.StatusBarNotification;
import co.prisator.stubs.server.MetaServer;

import com.arellomobile.android.push.PushManager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J30 push registration from the splash, the push broadcasts it receives, and the unread videos' notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    @Rule
    public final Fresh fresh = new Fresh();

    @Test
    public void splashRegistersForPushAndChecksItsBroadcasts() throws Exception {
        // The server is started with port 0 and its actual port read back into _apiURL, so the
        // app's requests reach it.
        MetaServer server = MetaServer.start(0);
        try {
            CLMainApplication app = Fresh.app();
            app._apiURL = "http://127.0.0.1:" + server.getPort() + "/";
            TestDevice.setUp();
            Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
            // The stub's counter is static and keeps counting across tests, so it is compared
            // against this baseline rather than zero.
            int registrations = PushManager.registrations.get();
            ActivityController<CLSplashActivity> splash = Robolectric.buildActivity(CLSplashActivity.class,
                    StartApp.launcherIntent().putExtra("PUSH_RECEIVE_EVENT", "{}")).setup();
            // The splash must remove the PUSH_RECEIVE_EVENT extra while being set up.
            assertFalse(splash.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
            // Each round sleeps 50 ms of real time for background work and advances the main
            // looper by 50 ms, up to 200 rounds, about 10 seconds, until the splash starts its
            // next activity.
            for (int i = 0; i < 200 && shadowOf(splash.get()).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertTrue(PushManager.registrations.get() >= registrations + 2);
            // The stub saves a token in its shared preferences on the first registration, so a
            // token shows registration ran.
            assertNotNull(PushManager.getPushToken(app));

            String pkg = app.getPackageName();
            // The splash's intent is replaced with one holding UNREGISTER_EVENT, which the
            // splash's register receiver must clear when the broadcast below arrives.
            splash.get().setIntent(new Intent().putExtra("UNREGISTER_EVENT", "x"));
            app.sendBroadcast(new Intent(pkg + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION").putExtra("REGISTER_EVENT", "token"));
            // Delivers the queued broadcast on the main looper before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(splash.get().getIntent().hasExtra("UNREGISTER_EVENT"));
            // newIntent passes REGISTER_ERROR_EVENT to the splash, which must drop it.
            splash.newIntent(new Intent().putExtra("REGISTER_ERROR_EVENT", "z"));
            assertFalse(splash.get().getIntent().hasExtra("REGISTER_ERROR_EVENT"));

            Intent push = new Intent(pkg + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", "{\"title\": \"hi\"}");
            // While the splash is resumed a receiver for the push action must be registered; after
            // pause none is left.
            assertTrue(shadowOf(app).hasReceiverForIntent(push));
            app.sendBroadcast(push, pkg + ".permission.C2D_MESSAGE");
            shadowOf(Looper.getMainLooper()).idle();
            splash.pause();
            assertFalse(shadowOf(app).hasReceiverForIntent(push));
        } finally {
            // Stopped in finally so a failed assertion still frees the server.
            server.stop();
        }
    }

    @Test
    public void unreadVideoNotificationsShowForASenderNotLoadedAndOpenTheHomeScreen() throws Exception {
        CLMainApplication app = Fresh.app();
        app.initialize();
        User sender = User.getOrCreateByPhone("+15550100");
        Conversation conversation = Conversation.createEmpty();
        for (int i = 0; i < 2; i++) {
            Message message = Message.create(conversation, sender, null, Video.createEmpty(true));
            message.setViewed(false);
            message.update();
        }
        // Deleting the sender's user row leaves two unread messages whose sender can no longer be
        // loaded; one notification is still expected.
        CommonDaoManager.getInstance().getUserDao().deleteById(sender.getID());
        StatusBarNotification.updateAggregateNewVideoNotification(app, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // a second sender: the aggregate and the newest sender's notifications open the home screen
        Message other = Message.create(conversation, User.getOrCreateByPhone("+15550101"), null, Video.createEmpty(true));
        other.setViewed(false);
        other.update();
        StatusBarNotification.updateAggregateNewVideoNotification(app, null);
        assertEquals(2, shadowOf(notifications).size());
        // Each posted notification's content intent must target CLHomeActivity.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            assertEquals(CLHomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
