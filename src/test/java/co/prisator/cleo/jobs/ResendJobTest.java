/*
 * Drives the Resend flow under Robolectric, starting each test from a fresh phone and a home
 * screen launched through the splash. Clips are recorded with ShareJobsTest's helpers, then the
 * Resend screen is opened for a result and that result is fed back by hand. openResend and
 * returnToHome must be called in pairs: the first pauses the home screen and builds the Resend
 * activity from the captured request intent; the second asserts that the Resend screen finished,
 * destroys it, hands its result to the home screen and resumes it. The tests check the list order,
 * the first row's thumbnail and duration text, and which files a retake keeps or deletes.
 */
package co.prisator.cleo.jobs;

import static co.prisator.cleo.jobs.ShareJobsTest.movie;
import static co.prisator.cleo.jobs.ShareJobsTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.activities.ResendActivity;

import com.facebook.messenger.sdk.MessengerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J18: resend an earlier recording, picked from the Resend screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResendJobTest {
    /**
     * Created fresh in setUp for every test and destroyed in tearDown.
     */
    private ActivityController<CLHomeActivity> _home;
    /**
     * Replaced on each openResend; returnToHome reads its result before destroying it.
     */
    private ActivityController<ResendActivity> _resend;
    /**
     * The intent the home screen started Resend with; receiveResult needs this same intent to
     * match the pending request.
     */
    private Intent _request;

    @Before
    public void setUp() throws Exception {
        ShareJobsTest.phone();
        // phone() runs before the app starts, so the launch uses the fresh database and the
        // recorded media inserts.
        _home = ShareJobsTest.launch(Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()));
    }

    @After
    public void tearDown() {
        _home.pause().stop().destroy();
        // Lets the players' threads end so that their last callbacks land in this test, not the
        // next.
        Recording.settle();
    }

    @Test
    public void j18ResendGifFromEarlierRecordings() throws Exception {
        openResend();
        ListView list = _resend.get().findViewById(R.id.activity_resend_list);
        // Before any recording the list is empty and the empty-gallery view shows.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, _resend.get().findViewById(R.id.cl_view_empty_gallery).getVisibility());
        // Back finishes the Resend screen, which returnToHome asserts before passing the result
        // on.
        _resend.get().onBackPressed();
        returnToHome();
        Video video = ShareJobsTest.record(_home.get(), false);
        // Back leaves the preview before the second recording is made.
        _home.get().onBackPressed();
        Video gif = ShareJobsTest.record(_home.get(), true);
        _home.get().onBackPressed();

        openResend();
        list = _resend.get().findViewById(R.id.activity_resend_list);
        // Two recordings are listed newest first, so the GIF recorded second sits at position 0.
        assertEquals(2, list.getCount());
        assertEquals(gif.getID(), ((Message) list.getItemAtPosition(0)).getVideoID());
        assertEquals(video.getID(), ((Message) list.getItemAtPosition(1)).getVideoID());
        // Builds the first row directly from the adapter rather than relying on laid-out list
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.adapter_resend_video_thumb)).getDrawable());
        // The duration uses integer division into whole seconds; for example, a 2,400 ms GIF shows
        // "Duration: 2s".
        assertEquals("Duration: " + gif.getDurationMs() / 1000 + "s", ((TextView) row.findViewById(R.id.adapter_resend_video_primary_text)).getText().toString());
        // Clicking the row picks that recording and finishes the Resend screen.
        list.performItemClick(row, 0, 0);
        returnToHome();

        CLHomeActivity home = _home.get();
        assertEquals("PLAYBACK_GIF", home.getCurrentConfigName());
        assertTrue(home.isGifMode());
        // The preview opened from Resend is marked as a resend, and sending it logs a VIDEO RESEND
        // event with Gif set to true.
        assertTrue(home.getRecordAndSendControls().isResend());
        home.findViewById(R.id.messenger_send_button).performClick();
        assertEquals(MessengerUtils.PACKAGE_NAME, shadowOf(home).getNextStartedActivityForResult().intent.getPackage());
        ShareJobsTest.assertEvent("VIDEO RESEND", "Gif", "true");
    }

    @Test
    public void retakeOfResendKeepsItsFiles() throws Exception {
        Video video = ShareJobsTest.record(_home.get(), false);
        _home.get().onBackPressed();
        openResend();
        ((ListView) _resend.get().findViewById(R.id.activity_resend_list)).performItemClick(null, 0, 0);
        returnToHome();
        assertEquals("PLAYBACK", _home.get().getCurrentConfigName());
        assertFalse(_home.get().isGifMode());

        // Retaking a resent clip returns to recording but leaves the earlier clip's movie file and
        // its single message in place.
        _home.get().findViewById(R.id.fragment_record_and_send_retake).performClick();

        assertEquals("RECORD_AND_SEND", _home.get().getCurrentConfigName());
        assertTrue(movie(video, "").isFile());
        assertEquals(1, Message.getAllVideoMessages().size());
        // A fresh take followed by retake removes its movie and picture files, and the message
        // count stays at one.
        Video retaken = ShareJobsTest.record(_home.get(), false);
        _home.get().findViewById(R.id.fragment_record_and_send_retake).performClick();
        assertFalse(movie(retaken, "").exists());
        assertFalse(picture(retaken, "").exists());
        assertEquals(1, Message.getAllVideoMessages().size());
    }

    /** The Resend menu item: the home screen starts the Resend screen for a result. */
    private void openResend() {
        // clickMenuItem returns whether the menu item was handled.
        assertTrue(shadowOf(_home.get()).clickMenuItem(R.id.activity_cl_resend));
        _request = shadowOf(_home.get()).getNextStartedActivityForResult().intent;
        // Pauses the home screen as it would be once the Resend screen covers it.
        _home.pause();
        _resend = Robolectric.buildActivity(ResendActivity.class, _request).setup();
    }

    /** The Resend screen finished: its result goes to the home screen, which resumes. */
    private void returnToHome() {
        assertTrue(_resend.get().isFinishing());
        Activity resend = _resend.pause().stop().destroy().get();
        // Delivers the finished screen's result code and data to the home screen, as the framework
        // would.
        shadowOf(_home.get()).receiveResult(_request, shadowOf(resend).getResultCode(), shadowOf(resend).getResultIntent());
        _home.resume();
        // Gives the main looper time to run the work the result triggered before the next
        // assertions.
        Recording.idle(100);
    }
}
