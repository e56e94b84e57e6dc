/*
 * Tests sharing, exporting and saving a recorded clip through the real home screen under
 * Robolectric. phone() prepares each test's device: cleared analytics events, a fresh database,
 * recorded media inserts and fake installed apps. Each test then launches the app, records a clip,
 * taps a button through click or export, and checks the outgoing intent, the media-store insert,
 * the scanner broadcast, the logged event and the written file. The static helpers phone, launch,
 * record, movie, picture and assertEvent are also used by the Resend tests. The watermark checks
 * read back the parameters written into the output file and prefix them with the watermark
 * bitmap's own size.
 */
package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.jobs.Fresh;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.activities.devFeatures.AddsWatermarkToExportFeature;
import co.prisator.marcopolo.frontend.activities.devFeatures.ForceSendToMessenger;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;
import co.prisator.stubs.server.MetaServer;

import com.facebook.messenger.sdk.MessengerUtils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J10–J15: share, export and save a recording from the preview screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Package names of the two export targets, taken from the app so that the fake installs match
     * the packages it asks for.
     */
    static final String INSTAGRAM = MainApplication.PACKAGE_INSTAGRAM, FACEBOOK = MainApplication.PACKAGE_FACEBOOK;
    /**
     * Stays null until a test launches the app, and tearDown skips cleanup in that case.
     */
    ActivityController<CLHomeActivity> _controller;
    CLHomeActivity _home;
    /**
     * The recording made by reply, used by the reply tests to build their expected file URIs.
     */
    Video _video;

    @Before
    public void setUp() throws Exception {
        phone();
    }

    @After
    public void tearDown() {
        // A test that fails before launching leaves no screen to close.
        if (_controller != null) {
            _controller.pause().stop().destroy();
            // the player's last callbacks arrive while this test's database is still there
            Recording.settle();
        }
    }

    /** The phone: Messenger and the Play Store installed, nothing logged yet. */
    static void phone() throws Exception {
        // The events list is static, so it is cleared to keep earlier tests' events from
        // satisfying assertEvent.
        FlurryAgent.events.clear();
        // Robolectric keeps static fields from test to test: this test's application gets its own database and preferences
        Fresh.rebind();
        // a phone's MediaProvider takes an app's _data path on insert; Robolectric's fake one refuses it: record inserts instead
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so the installs decide which starts can succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Messenger takes a SEND of any type; the store app takes VIEW links with the market
        // scheme, which are opened when an export app is missing.
        install(MessengerUtils.PACKAGE_NAME, Intent.ACTION_SEND, "*/*", null);
        install("com.android.vending", Intent.ACTION_VIEW, null, "market");
    }

    @Test
    public void j10SendVideoToMessenger() throws Exception {
        Video video = preview(false);
        File clip = movie(video, "");

        click(R.id.messenger_send_button);

        Intent share = shadowOf(_home).getNextStartedActivityForResult().intent;
        assertShare(share, MessengerUtils.PACKAGE_NAME, "video/mp4", clip);
        // A sent video is inserted into the video media table and broadcast to the media scanner.
        assertInserted(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        assertScanned(clip);
        assertEvent("VIDEO SEND", "Reply", "false", "Gif", "false");
        assertFalse(_home.isFinishing());
        // A RESULT_OK from Messenger brings the home screen back to the filter picker.
        shadowOf(_home).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals("PICK_FILTER", _home.getCurrentConfigName());
    }

    @Test
    public void j11ReplyIntoMessengerThread() throws Exception {
        Intent result = reply(false);
        assertEquals(Uri.fromFile(movie(_video, "")), result.getData());
        assertEquals("video/mp4", result.getType());
    }

    @Test
    public void gifReplyReturnsTheGif() throws Exception {
        Intent result = reply(true);
        assertEquals(Uri.fromFile(picture(_video, "")), result.getData());
        assertEquals("image/gif", result.getType());
        assertInserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture(_video, ""));
    }

    /** Messenger opens the app for a thread; a recording is sent back: returns the result Messenger gets from the splash activity. */
    Intent reply(boolean gif) throws Exception {
        // Builds the launch a thread reply uses: a pick action in the thread category, with a
        // thread token and the reply flag.
        Intent launch = new Intent(Intent.ACTION_PICK).setClass(RuntimeEnvironment.getApplication(), CLSplashActivity.class)
                .addCategory(MessengerUtils.CATEGORY_THREAD).putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-1")
                .putExtra(MessengerUtils.EXTRA_IS_REPLY, true);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, launch);
        // launch follows the splash to the home screen that the splash started for a result.
        _home = (_controller = launch(splash)).get();
        // The intent the splash used to start home; passing home's result back needs this same
        // intent.
        Intent toHome = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        // The reply launch sets the app-wide reply flag.
        assertTrue(MainApplication.getInstance().isFbmReply());
        _video = record(_home, gif);

        click(R.id.messenger_reply_button);

        // Replying finishes the home screen rather than staying in the app.
        assertTrue(_home.isFinishing());
        assertEvent("VIDEO SEND", "Reply", "true", "Gif", String.valueOf(gif));
        // Once home's result is delivered, the splash finishes with RESULT_OK and returns the
        // thread token in its result.
        shadowOf(splash.get()).receiveResult(toHome, shadowOf(_home).getResultCode(), shadowOf(_home).getResultIntent());
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        Intent result = shadowOf(splash.get()).getResultIntent();
        assertEquals("thread-1", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN));
        return result;
    }

    @Test
    public void j12SendGifToMessenger() throws Exception {
        Video video = preview(true);
        File gif = picture(video, "");
        // By the time PLAYBACK_GIF shows, the GIF file already has bytes.
        assertTrue(gif.length() > 0);

        click(R.id.messenger_send_button);

        assertShare(shadowOf(_home).getNextStartedActivityForResult().intent, MessengerUtils.PACKAGE_NAME, "image/gif", gif);
        assertInserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif);
        assertEvent("VIDEO SEND", "Gif", "true");
    }

    @Test
    public void j12SendGifToPickedApp() throws Exception {
        // Installs a second app that takes GIF shares, which the chooser list then offers.
        install("com.whatsapp", Intent.ACTION_SEND, "image/gif", null);
        _home = start();
        // This dev feature is invoked before recording, and the send then goes through the generic
        // button.
        new ForceSendToMessenger().invoke(_home);
        Video video = record(_home, true);

        click(R.id.fragment_record_and_send_generic);
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_app_chooser_list);
        // Picks the chooser's first entry, expected here to be the app installed above.
        apps.performItemClick(null, 0, 0);

        Intent share = shadowOf(_home).getNextStartedActivity();
        assertShare(share, "com.whatsapp", "image/gif", picture(video, ""));
        // The share also carries a text body under the sms_body extra.
        assertEquals("Video for you", share.getStringExtra("sms_body"));
        assertEvent("VIDEO SEND", "Gif", "true");
    }

    @Test
    public void j13ExportToInstagramWatermarked() throws Exception {
        install(INSTAGRAM, Intent.ACTION_SEND, "video/mp4", null);
        Video video = preview(false);

        // Opens the export panel, taps the target and waits for the export's work to end.
        export(R.id.activity_home_export_instagram);

        // Export writes a plain _exported copy and a _watermarked file, and the share points at
        // the watermarked one.
        File watermarked = movie(video, "_watermarked");
        assertShare(shadowOf(_home).getNextStartedActivity(), INSTAGRAM, "video/mp4", watermarked);
        assertTrue(movie(video, "_exported").isFile());
        // half size, 30 px in from the right and the bottom of the square middle of the 480x864 portrait frame
        assertEquals(watermarkSize() + "48,12,402,630", watermark(watermarked));
        assertInserted(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, watermarked);
        assertEvent("VIDEO SHARE", "App", "Instagram");
    }

    @Test
    public void j14ExportToFacebookWatermarked() throws Exception {
        install(FACEBOOK, Intent.ACTION_SEND, "video/mp4", null);
        Video video = preview(false);

        export(R.id.activity_home_export_fb);

        File watermarked = movie(video, "_watermarked");
        assertShare(shadowOf(_home).getNextStartedActivity(), FACEBOOK, "video/mp4", watermarked);
        // Same watermark size and insets as the other video export, but with -1 for both position
        // values.
        assertEquals(watermarkSize() + "48,12,-1,-1", watermark(watermarked));
        assertEvent("VIDEO SHARE", "App", "Facebook");
    }

    @Test
    public void exportWithoutWatermarkSharesThePlainCopy() throws Exception {
        install(FACEBOOK, Intent.ACTION_SEND, "video/mp4", null);
        _home = start();
        // With this dev feature invoked before recording, the export shares the plain copy.
        new AddsWatermarkToExportFeature().invoke(_home);
        Video video = record(_home, false);

        export(R.id.activity_home_export_fb);

        File exported = movie(video, "_exported");
        assertShare(shadowOf(_home).getNextStartedActivity(), FACEBOOK, "video/mp4", exported);
        // The shared copy has exactly the recording's bytes, and no watermarked file is written.
        assertArrayEquals(movie(video, ""), exported);
        assertFalse(movie(video, "_watermarked").exists());
    }

    @Test
    public void exportToMissingAppOpensItsStorePage() throws Exception {
        // No export app is installed in this test, so tapping export opens the store page instead.
        preview(false);

        export(R.id.activity_home_export_instagram);

        Intent store = shadowOf(_home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the missing app's package, and no share event is logged.
        assertEquals(Uri.parse("market://details?id=" + INSTAGRAM), store.getData());
        assertNull(event("VIDEO SHARE"));
    }

    @Test
    public void j15SaveVideoToGallery() throws Exception {
        Video video = preview(false);

        // Download saves the clip without starting any app.
        export(R.id.activity_home_export_download);

        File saved = movie(video, "_exported");
        assertEquals(watermarkSize() + "48,12,-1,-1", watermark(saved));
        assertScanned(saved);
        assertEquals(_home.getString(R.string.exported_video), ShadowToast.getTextOfLatestToast());
        assertEvent("VIDEO SAVE", "Gif", "false");
        // hasExported is set once this preview has been saved.
        assertTrue(_home.getRecordAndSendControls().hasExported());
    }

    @Test
    public void j15SaveGifToGallery() throws Exception {
        Video video = preview(true);

        export(R.id.activity_home_export_download);

        File saved = picture(video, "_exported");
        // The GIF gets the same watermark image with smaller insets than the videos.
        assertEquals(watermarkSize() + "32,8,165,270", watermark(saved));
        assertScanned(saved);
        // A GIF save's toast names the Pictures directory on a second line.
        assertEquals(_home.getString(R.string.files_exported) + "\n" + Environment.DIRECTORY_PICTURES, ShadowToast.getTextOfLatestToast());
        assertEvent("VIDEO SAVE", "Gif", "true");
    }

    /** Starts the app and records a clip to the preview screen. */
    Video preview(boolean gif) throws Exception {
        _home = start();
        return record(_home, gif);
    }

    /** Starts the app as the launcher does. */
    CLHomeActivity start() throws Exception {
        _controller = launch(Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()));
        return _controller.get();
    }

    /** Starts the app through the splash activity (not the first run) and returns the home screen once the camera shows. */
    @SuppressWarnings("unchecked")
    static ActivityController<CLHomeActivity> launch(ActivityController<? extends Activity> splash) throws Exception {
        // Device setup and the stub server come before the splash so that the app's first work
        // finds them.
        TestDevice.setUp();
        try {
            // The server may still be running from an earlier test; the IOException from a second
            // start is ignored.
            MetaServer.start();
        } catch (IOException e) {
            // served already
        }
        // Marks the welcome video as played so that the launch skips the first-run path.
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        splash.setup();
        ActivityController<? extends Activity> home = splash;
        // The loop ends once follow returns a controller other than the splash, or after 100
        // rounds of 50 ms.
        for (long t = 0; t < 5000 && home == splash; t += 50) {
            Recording.idle(50);
            home = StartApp.follow(splash);
        }
        // The loading view is looked up once and then polled until it is no longer shown.
        View loading = home.get().findViewById(R.id.home_activity_loading_camera);
        Recording.waitFor(() -> !loading.isShown(), 5000);
        // Unchecked cast: the activity reached by following the splash is taken to be the home
        // screen.
        return (ActivityController<CLHomeActivity>) home;
    }

    /** Records a 2 s clip (video or GIF) from the filter picker or record screen, as Recording's steps do; returns its video. */
    static Video record(CLHomeActivity home, boolean gif) {
        // A filter only needs picking when the screen is on the filter picker.
        if (home._uiManager.isInMode(UIConfiguration.PICK_FILTER)) {
            Recording.pickFilter(home, 1);
        }
        // The GIF switch is toggled only when the mode differs, so repeated recordings keep the
        // wanted mode.
        if (gif != home.isGifMode()) {
            Recording.tap(home.findViewById(R.id.activity_cl_home_gif_switch));
        }
        Recording.holdAndRelease(home, 2000);
        String config = gif ? "PLAYBACK_GIF" : "PLAYBACK";
        // Both modes wait up to 10 s for their preview config, and the test fails if it never
        // comes.
        assertTrue(Recording.waitFor(() -> config.equals(home.getCurrentConfigName()), 10000));
        // The preview's message holds the recorded video, which is queried from the database.
        return Recording.message(home).getVideo(ModelGet.QUERY);
    }

    void click(int id) {
        // A button the user could not see fails the test instead of being clicked.
        assertTrue(_home.findViewById(id).isShown());
        _home.findViewById(id).performClick();
        // Gives the click's main-looper work 100 ms to run.
        Recording.idle(100);
    }

    /** Opens the export panel and taps the button; waits for the export's work to end. */
    void export(int id) {
        click(R.id.fragment_record_and_send_export);
        click(id);
        // Waits up to 8 s for a share or save event, or for a started activity such as the store
        // page.
        Recording.waitFor(() -> event("VIDEO SHARE") != null || event("VIDEO SAVE") != null || shadowOf(_home).peekNextStartedActivity() != null, 8000);
    }

    /** Another app on the phone, with an activity that takes the given intents. */
    static void install(String pkg, String action, String type, String scheme) throws Exception {
        // Registers the package plus an activity named pkg.Main whose filter holds the action, the
        // default category and, when given, the MIME type and the scheme.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // An implicit startActivity only matches filters that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    static File movie(Video video, String suffix) {
        // Expected MP4 of a recording in the public Movies folder; for example, key abc with
        // suffix _exported gives abc_exported.mp4.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getKey() + suffix + ".mp4");
    }

    static File picture(Video video, String suffix) {
        // Expected GIF of a recording in the public Pictures folder, named the same way from the
        // key and suffix.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), video.getKey() + suffix + ".gif");
    }

    static void assertShare(Intent share, String pkg, String type, File file) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(pkg, share.getPackage());
        assertEquals(type, share.getType());
        // The file goes out as a file URI in EXTRA_STREAM and must not be empty.
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(file.length() > 0);
    }

    void assertInserted(Uri table, File file) {
        // Finds an insert into the given media table whose _data value is the file's path; such
        // inserts are recorded because phone() registered no provider.
        assertTrue(shadowOf(_home.getContentResolver()).getInsertStatements().stream().anyMatch(s -> s.getUri().equals(table)
                && file.getPath().equals(((ContentValues) s.getContentValues()).getAsString("_data"))));
    }

    static void assertScanned(File file) {
        // Searches the application's sent broadcasts for a media-scanner request carrying the
        // file's URI.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())));
    }

    /** The latest logged event of that name, null if none. */
    static FlurryAgent.Event event(String name) {
        // reduce keeps the last match, so when several events share a name the newest is returned.
        return FlurryAgent.events.stream().filter(e -> e.name.equals(name)).reduce((a, b) -> b).orElse(null);
    }

    /** An event of that name was logged, with those params (name, value pairs). */
    static void assertEvent(String name, String... params) {
        FlurryAgent.Event event = event(name);
        assertNotNull(name, event);
        // params alternate name and value; for ("Gif", "true") the event's Gif param must equal
        // "true", and the name serves as the failure message.
        for (int i = 0; i < params.length; i += 2) {
            assertEquals(params[i], params[i + 1], event.params.get(params[i]));
        }
    }

    static void assertArrayEquals(File expected, File actual) throws Exception {
        // Compares the two files' whole contents byte for byte.
        org.junit.Assert.assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** The watermark the converter was asked for ("WxH insetX,insetY,x,y"), read from the file it wrote. */
    static String watermark(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary content reads without decoding errors.
        String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        int at = data.indexOf("watermark");
        assertTrue(file + " has no watermark", at >= 0);
        // Skips the 9 letters of "watermark", drops any leading non-digits and cuts at the first
        // char other than a digit, minus, x, comma or space; for example, ": 64x32 48,12,-1,-1\n…"
        // becomes "64x32 48,12,-1,-1".
        return data.substring(at + 9).replaceFirst("^[^0-9]*", "").replaceFirst("(?s)[^-0-9x, ].*", "");
    }

    static String watermarkSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled off gives the resource's pixel size without density scaling.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.cl_watermark, options);
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " ";
    }
}
