/*
 * Robolectric tests of CLHomeActivity's rating prompt, error dialogs, menu actions, mail composing
 * and back key. setUp gives every test a fresh home activity built through setup: a stub
 * MetaServer on a free port with the API URL pointed at it, Fresh.rebind, the test device, and
 * plenty of free space on the files directory. Tests read screen state through _uiManager or the
 * configuration name, dialogs through ShadowAlertDialog's latest dialog, and started intents
 * through the shadow activity's queue. started consumes that queue one intent at a time. The
 * helpers at the end drive touches, dialog buttons and a fake mail app.
 */
package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import co.prisator.cleo.R;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.jobs.Fresh;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.activities.WebViewActivity;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;
import co.prisator.stubs.server.MetaServer;


import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** J16, J17, J19–J25: the home screen's prompts, error dialogs, back key and menu, through the program's classes. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private MetaServer _server;
    private ActivityController<CLHomeActivity> _controller;
    private CLHomeActivity _home;

    @Before
    public void setUp() throws Exception {
        _server = MetaServer.start(0);
        MainApplication.getInstance()._apiURL = "http://127.0.0.1:" + _server.getPort() + "/";
        Fresh.rebind();
        TestDevice.setUp();
        // 50000 free blocks of 4096 bytes (about 195 MB) on the files directory; the storage-full
        // test lowers this to 100.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 50000, 50000);
        _controller = Robolectric.buildActivity(CLHomeActivity.class).setup();
        _home = _controller.get();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void ratePromptAfterTenRecordingsOpensStoreForGood() {
        // Nine recordings leave the prompt hidden; the tenth shows it.
        record(9);
        assertEquals(View.GONE, ratingPrompt().getVisibility());
        record(1);
        assertEquals(View.VISIBLE, ratingPrompt().getVisibility());
        assertEquals("Enjoying Cleo? Rate it!", ((TextView) _home.findViewById(R.id.fragment_conversations_list_rating_prompt_button)).getText().toString());
        // A real touch instead of performClick, so an overlay on top of the button would take the
        // tap and fail the test.
        touch(_home.findViewById(R.id.fragment_conversations_list_rating_prompt_button));
        // Tapping opens the store page for the app's own package and hides the prompt; 20 more
        // recordings do not bring it back.
        assertEquals("market://details?id=co.prisator.cleo", started().getDataString());
        assertEquals(View.GONE, ratingPrompt().getVisibility());
        record(20);
        assertEquals(View.GONE, ratingPrompt().getVisibility());
    }

    @Test
    public void ratePromptDismissHidesItAndCounts() {
        record(10);
        // This test treats child 1 of the prompt layout as its dismiss control.
        touch(((ViewGroup) ratingPrompt()).getChildAt(1));
        assertEquals("PICK_FILTER", _home.getCurrentConfigName());
        assertEquals(View.GONE, ratingPrompt().getVisibility());
        // One dismissal counts 1, and the next ten recordings leave the prompt hidden.
        assertEquals(1, Preferences.getInstance().getInteger("RATING_DISMISS_COUNT"));
        record(10);
        assertEquals(View.GONE, ratingPrompt().getVisibility());
    }

    @Test
    public void recordingErrorWithoutSpaceShowsStorageFull() {
        // 100 free blocks, about 400 KB, so the recording error is reported as a lack of space.
        ShadowStatFs.registerStats(_home.getFilesDir(), 100000, 100, 100);
        // The error is raised while on the recording screen; afterwards the screen must be
        // RECORD_AND_SEND.
        _home._uiManager.setConfiguration(UIConfiguration.RECORDING);
        _home.getRecorder().onRecordingError(Video.createEmpty(true), new IOException("write failed"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage full", text(alert, R.id.dialog_content_title));
        assertEquals("There is not enough free space to record.", text(alert, R.id.dialog_content_message));
        // The storage-full dialog hides its negative button and offers only the positive one.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(UIConfiguration.RECORD_AND_SEND, _home._uiManager.getCurrent());
    }

    @Test
    public void recordingErrorReportsProblemByEmail() {
        // Space is still ample from setUp, so the generic recording-error dialog appears.
        _home._uiManager.setConfiguration(UIConfiguration.RECORDING);
        Video video = Video.createEmpty(true);
        _home.getRecorder().onRecordingError(video, new IOException("encoder failed"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording error", text(alert, R.id.dialog_content_title));
        assertEquals("The video could not be recorded.", text(alert, R.id.dialog_content_message));
        assertEquals(UIConfiguration.RECORD_AND_SEND, _home._uiManager.getCurrent());
        assertEquals("REPORT A PROBLEM", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        Intent mail = started();
        assertEquals("Cleo support: unable to record", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with empty lines above a '---' block. It must name the app, the video id
        // with a diagnostic link built from it, the reason, and the video's local path.
        assertTrue(body, body.startsWith("\n\n\n---\napp: co.prisator.cleo\n"));
        assertTrue(body, body.contains("\nvideo id: " + video.getID() + "\nvideo diag: http://127.0.0.1:8089/diag/video?video_id=" + video.getID()
                + "\n\nreason: The video could not be recorded.\nfilePath: " + video.getLocalPath() + "\n"));
    }

    @Test
    public void playbackErrorShowsDialogAndReportsIt() {
        // Picking a filter leads to the record screen.
        Recording.pickFilter(_home, 1);
        assertEquals(UIConfiguration.RECORD_AND_SEND, _home._uiManager.getCurrent());
        // A message whose video is empty, which this test expects cannot be played back.
        Message message = Message.create(null, ModelLibrary.getInstance().getUser(), null, Video.createEmpty(true));
        _home._uiManager.setConfiguration(UIConfiguration.RECORDING);
        _home.onRecorderStoppedRecording(message, true, 2000, false);
        // The dialog appears asynchronously, so the test waits up to 3000 ms for it.
        Recording.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Playback error", text(alert, R.id.dialog_content_title));
        assertEquals("This video could not be played.", text(alert, R.id.dialog_content_message));
        assertEquals(UIConfiguration.RECORD_AND_SEND, _home._uiManager.getCurrent());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        Intent mail = started();
        assertEquals("This video could not be played.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nvideo id: " + message.getVideoID() + "\n"));
    }

    @Test
    public void helpComposesSupportEmail() throws Exception {
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_help_action);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support intent is pinned to one mail package instead of going to any mail app.
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cleo support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("\n\n\n---\napp: co.prisator.cleo\nversion: 1.0\n"));
        assertTrue(body, body.contains("\nmodel: robolectric\n") && body.contains("\nAPI: 35\n") && body.contains("\nsession log: http://127.0.0.1:8089/logs?app=cleo&r=d&s=log&log_q="));
        // (?s) lets '.' match newlines, so the whole body is replaced by the captured ipAddress
        // value. Without that line, the body comes back unchanged and fails both checks below.
        String ip = body.replaceAll("(?s).*\nipAddress: ([^\n]*)\n.*", "$1");
        // A numeric address must belong to a local network interface; otherwise the value must be
        // exactly "<Unknown>".
        assertTrue(ip, ip.matches("[0-9.]+") ? NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null : ip.equals("<Unknown>"));
    }

    @Test
    public void suggestComposesFeatureEmail() {
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_suggest_action);
        Intent mail = started();
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cleo suggestion", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The suggestion body is five spaces.
        assertEquals("     ", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void composerTakesGmailThenAnyMailAppThenAlerts() {
        // With checkActivities on, a start that no installed activity resolves throws
        // ActivityNotFoundException. The composer must therefore check before starting, or fall
        // back to the alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installMailApp("com.google.android.gm");
        installMailApp("org.example.mail");
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_suggest_action);
        assertEquals("com.google.android.gm", started().getPackage());
        uninstallMailApp("com.google.android.gm");
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_suggest_action);
        Intent any = started();
        // Without the preferred package, the intent has no package and a message/rfc822 type, so
        // any mail app can take it.
        assertNull(any.getPackage());
        assertEquals("message/rfc822", any.getType());
        uninstallMailApp("org.example.mail");
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_suggest_action);
        // With no mail app left, nothing is started and an alert is shown instead.
        assertNull(shadowOf(_home).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No app found", text(alert, R.id.dialog_content_title));
        assertEquals("No e-mail app is installed.", text(alert, R.id.dialog_content_message));
    }

    @Test
    public void faqOpensWebPageAndUpReturns() {
        shadowOf(_home).clickMenuItem(R.id.activity_cl_home_faq_action);
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://vendor.example/help/tips.html", shadowOf(page).getLastLoadedUrl());
        // Home-as-up on the web page finishes that activity.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void promotionOpensSisterAppStorePage() {
        shadowOf(_home).clickMenuItem(R.id.activity_fl_home_cleo_promotion);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=co.prisator.fliplip", intent.getDataString());
    }

    @Test
    public void menuFlipSwitchesCamera() {
        CameraManager camera = CameraManager.getInstance();
        // The camera opens asynchronously; the test waits up to 5000 ms for either one.
        Recording.waitFor(() -> camera.isFrontCameraOpen() || camera.isBackCameraOpen(), 5000);
        // Records which camera is open, so the test can check that the flip opens the other one.
        boolean front = camera.isFrontCameraOpen();
        assertTrue(shadowOf(_home).getOptionsMenu().findItem(R.id.activity_cl_flip).isVisible());
        shadowOf(_home).clickMenuItem(R.id.activity_cl_flip);
        Recording.waitFor(() -> camera.isFrontCameraOpen() != front, 5000);
        assertEquals(!front, camera.isFrontCameraOpen());
        _home._uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        // Runs posted work, such as any menu update from the screen change, before the test reads
        // the flip item's visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(_home).getOptionsMenu().findItem(R.id.activity_cl_flip).isVisible());
    }

    @Test
    public void confirmWithATextBoxShowsTitleMessageAndTextBox() {
        EditText textbox = new EditText(_home);
        // The EditText is passed to showConfirm and must be shown in the dialog with the title and
        // message.
        Dialog dialog = DialogBuilder.showConfirm("Name", "Enter a name", "OK", "Cancel", null, null, textbox, true);
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.dialog_content_title)).getText().toString());
        assertEquals("Enter a name", ((TextView) dialog.findViewById(R.id.dialog_content_message)).getText().toString());
        assertTrue(textbox.isShown());
    }

    @Test
    public void backFromRecordScreenReturnsToFilterPickerThenLeaves() {
        // Back on the record screen returns to the filter picker without finishing.
        _home._uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        _home.onBackPressed();
        assertEquals(UIConfiguration.PICK_FILTER, _home._uiManager.getCurrent());
        assertFalse(_home.isFinishing());
        // The second back press comes 1000 ms of looper time after the first, and from the filter
        // picker it finishes the activity.
        Recording.idle(1000);
        _home.onBackPressed();
        assertTrue(_home.isFinishing());
    }

    /**
     * Creates count messages with empty videos, then pauses and resumes the activity, so the home
     * activity's pause and resume run with those messages in place.
     */
    private void record(int count) {
        for (int i = 0; i < count; i++) {
            Message.create(null, ModelLibrary.getInstance().getUser(), null, Video.createEmpty(true));
        }
        _controller.pause().resume();
    }

    private View ratingPrompt() {
        return _home.findViewById(R.id.fragment_conversations_list_rating_prompt);
    }

    /** A finger's tap on the window at the view's place on the screen: whatever is on top there takes it. */
    private void touch(View view) {
        // Idling first lets pending layout run, so the view has a place and size.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view that is hidden or not laid out would take the tap at a meaningless point, so the
        // test fails here instead.
        assertTrue(view.isShown() && view.getWidth() > 0);
        // The center of the view in window coordinates: at (100, 200) with size 80x40, the tap
        // lands at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at one point, sent through the activity, so the window's
        // hit-testing picks which view takes them.
        _home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        _home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles again so click handlers and any work they post run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, and fails the test if there is none.
     */
    private Intent started() {
        Intent intent = shadowOf(_home).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static void click(AlertDialog dialog, int which) {
        // The looper is idled after the click so work the button posts runs before the test goes
        // on.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Installs a package whose Compose activity answers ACTION_SEND with the default category and
     * message/rfc822 data, so mail intents, pinned or not, resolve to it.
     */
    private void installMailApp(String pkg) {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        shadowOf(_home.getPackageManager()).installPackage(app);
        ComponentName compose = new ComponentName(pkg, pkg + ".Compose");
        shadowOf(_home.getPackageManager()).addActivityIfNotPresent(compose);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; it is rethrown unchecked so the helper
            // needs no throws clause.
            throw new AssertionError(e);
        }
        shadowOf(_home.getPackageManager()).addIntentFilterForActivity(compose, filter);
    }

    private void uninstallMailApp(String pkg) {
        // Removes both the filter and the package, so intents that named this app or matched its
        // filter no longer resolve.
        shadowOf(_home.getPackageManager()).clearIntentFilterForActivity(new ComponentName(pkg, pkg + ".Compose"));
        shadowOf(_home.getPackageManager()).removePackage(pkg);
    }
}
