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
import android.widget.ListView;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.activities.devFeatures.AddsWatermarkToExportFeature;
import co.prisator.marcopolo.frontend.activities.devFeatures.ForceSendToMessenger;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;
import co.prisator.stubs.server.MetaServer;

import com.facebook.messenger.sdk.MessengerUtils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    static final String INSTAGRAM = MainApplication.PACKAGE_INSTAGRAM, FACEBOOK = MainApplication.PACKAGE_FACEBOOK;
    CLHomeActivity _home;

    @Before
    public void setUp() throws Exception {
        FlurryAgent.events.clear();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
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
        assertInserted(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        assertScanned(clip);
        assertEvent("VIDEO SEND", "Reply", "false", "Gif", "false");
        shadowOf(_home).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals("PICK_FILTER", _home.getCurrentConfigName());
    }

    @Test
    public void j11ReplyIntoMessengerThread() throws Exception {
        TestDevice.setUp();
        try {
            MetaServer.start();
        } catch (IOException e) {
            // served already
        }
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        Intent launch = new Intent(Intent.ACTION_PICK).setClass(RuntimeEnvironment.getApplication(), CLSplashActivity.class)
                .addCategory(MessengerUtils.CATEGORY_THREAD).putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-1")
                .putExtra(MessengerUtils.EXTRA_IS_REPLY, true);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(CLSplashActivity.class, launch).setup();
        assertTrue(Recording.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivityForResult() != null, 5000));
        Intent toHome = shadowOf(splash.get()).peekNextStartedActivityForResult().intent;
        _home = (CLHomeActivity) StartApp.follow(splash).get();
        assertTrue(MainApplication.getInstance().isFbmReply());
        Recording.waitFor(() -> !_home.findViewById(R.id.home_activity_loading_camera).isShown(), 5000);
        File clip = movie(record(false), "");

        click(R.id.messenger_reply_button);

        assertTrue(_home.isFinishing());
        assertEvent("VIDEO SEND", "Reply", "true", "Gif", "false");
        shadowOf(splash.get()).receiveResult(toHome, shadowOf(_home).getResultCode(), shadowOf(_home).getResultIntent());
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        Intent result = shadowOf(splash.get()).getResultIntent();
        assertEquals(Uri.fromFile(clip), result.getData());
        assertEquals("video/mp4", result.getType());
        assertEquals("thread-1", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN));
    }

    @Test
    public void j12SendGifToMessenger() throws Exception {
        Video video = preview(true);
        File gif = picture(video, "");
        assertTrue(gif.length() > 0);

        click(R.id.messenger_send_button);

        assertShare(shadowOf(_home).getNextStartedActivityForResult().intent, MessengerUtils.PACKAGE_NAME, "image/gif", gif);
        assertInserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif);
        assertEvent("VIDEO SEND", "Gif", "true");
    }

    @Test
    public void j12SendGifToPickedApp() throws Exception {
        install("com.whatsapp", Intent.ACTION_SEND, "image/gif", null);
        _home = Recording.startHome();
        new ForceSendToMessenger().invoke(_home);
        Video video = record(true);

        click(R.id.fragment_record_and_send_generic);
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_app_chooser_list);
        apps.performItemClick(null, 0, 0);

        Intent share = shadowOf(_home).getNextStartedActivity();
        assertShare(share, "com.whatsapp", "image/gif", picture(video, ""));
        assertEquals("Video for you", share.getStringExtra("sms_body"));
        assertEvent("VIDEO SEND", "Gif", "true");
    }

    @Test
    public void j13ExportToInstagramWatermarked() throws Exception {
        install(INSTAGRAM, Intent.ACTION_SEND, "video/mp4", null);
        Video video = preview(false);

        export(R.id.activity_home_export_instagram);

        File watermarked = movie(video, "_watermarked");
        assertShare(shadowOf(_home).getNextStartedActivity(), INSTAGRAM, "video/mp4", watermarked);
        assertTrue(movie(video, "_exported").isFile());
        assertTrue(watermark(watermarked).startsWith(watermarkSize()));
        assertFalse(watermark(watermarked).endsWith(",-1,-1"));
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
        assertTrue(watermark(watermarked).endsWith(",-1,-1"));
        assertEvent("VIDEO SHARE", "App", "Facebook");
    }

    @Test
    public void exportWithoutWatermarkSharesThePlainCopy() throws Exception {
        install(FACEBOOK, Intent.ACTION_SEND, "video/mp4", null);
        _home = Recording.startHome();
        new AddsWatermarkToExportFeature().invoke(_home);
        Video video = record(false);

        export(R.id.activity_home_export_fb);

        File exported = movie(video, "_exported");
        assertShare(shadowOf(_home).getNextStartedActivity(), FACEBOOK, "video/mp4", exported);
        assertArrayEquals(movie(video, ""), exported);
        assertFalse(movie(video, "_watermarked").exists());
    }

    @Test
    public void exportToMissingAppOpensItsStorePage() throws Exception {
        preview(false);

        export(R.id.activity_home_export_instagram);

        Intent store = shadowOf(_home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + INSTAGRAM), store.getData());
        assertTrue(FlurryAgent.events.stream().noneMatch(e -> e.name.equals("VIDEO SHARE")));
    }

    @Test
    public void j15SaveVideoToGallery() throws Exception {
        Video video = preview(false);

        export(R.id.activity_home_export_download);

        File saved = movie(video, "_exported");
        assertTrue(watermark(saved).endsWith(",-1,-1"));
        assertScanned(saved);
        assertEquals(_home.getString(R.string.exported_video), ShadowToast.getTextOfLatestToast());
        assertEvent("VIDEO SAVE", "Gif", "false");
        assertTrue(_home.getRecordAndSendControls().hasExported());
    }

    @Test
    public void j15SaveGifToGallery() throws Exception {
        Video video = preview(true);

        export(R.id.activity_home_export_download);

        File saved = picture(video, "_exported");
        assertTrue(watermark(saved).startsWith(watermarkSize()));
        assertScanned(saved);
        assertEquals(_home.getString(R.string.files_exported) + "\n" + Environment.DIRECTORY_PICTURES, ShadowToast.getTextOfLatestToast());
        assertEvent("VIDEO SAVE", "Gif", "true");
    }

    /** Starts the app and records a clip to the preview screen. */
    Video preview(boolean gif) throws Exception {
        _home = Recording.startHome();
        return record(gif);
    }

    /**
     * Records from the filter picker: a hold of the record button; where the camera gives the recorder no frames,
     * the recording is made as VideoRecorderFragment and VideoRecorder make it and handed to the activity.
     */
    Video record(boolean gif) throws Exception {
        Recording.pickFilter(_home, 1);
        if (gif != _home.isGifMode()) {
            _home.findViewById(R.id.activity_cl_home_gif_switch).performClick();
        }
        Recording.holdAndRelease(_home, 2000);
        if (_home._uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
            _home._uiManager.setConfiguration(UIConfiguration.RECORDING);
            Video video = Video.createEmpty(true);
            Message message = Message.create(null, ModelLibrary.getInstance().getUser(), null, video);
            File clip = movie(video, "");
            clip.getParentFile().mkdirs();
            Mp4WriterIntf writer = Hbmx.mp4Writer(clip.getPath(), false, new VideoSettings(640, 480, 2000000, 30, ColorFormat.NONE, Rotation.ROTATE90),
                    new AudioSettings(44100, 64000, 1, true), gif);
            writer.prepareForWriting();
            for (int i = 0; i < 60; i++) {
                writer.processEncodedData(new byte[] {(byte) i, 1}, i * 33333L, VideoTrackType.VIDEO, i % 30 == 0);
            }
            writer.finishWriting();
            video.setDurationMs(2000);
            video.update();
            try (FileOutputStream out = new FileOutputStream(video.getThumbPath())) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            _home.onRecorderStoppedRecording(message, true, 0, false);
        }
        String config = gif ? "PLAYBACK_GIF" : "PLAYBACK";
        assertTrue(Recording.waitFor(() -> config.equals(_home.getCurrentConfigName()), 5000));
        return _home.getRecordAndSendControls().getMessage().getVideo(ModelGet.QUERY);
    }

    void click(int id) {
        assertTrue(_home.findViewById(id).isShown());
        _home.findViewById(id).performClick();
        Recording.idle(100);
    }

    /** Opens the export panel and taps the button; waits for the export's work to end. */
    void export(int id) {
        int events = FlurryAgent.events.size();
        click(R.id.fragment_record_and_send_export);
        click(id);
        Recording.waitFor(() -> FlurryAgent.events.size() > events || shadowOf(_home).peekNextStartedActivity() != null, 5000);
    }

    /** Another app on the phone, with an activity that takes the given intents. */
    static void install(String pkg, String action, String type, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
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
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getKey() + suffix + ".mp4");
    }

    static File picture(Video video, String suffix) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), video.getKey() + suffix + ".gif");
    }

    static void assertShare(Intent share, String pkg, String type, File file) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(pkg, share.getPackage());
        assertEquals(type, share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(file.length() > 0);
    }

    void assertInserted(Uri table, File file) {
        ShadowContentResolver resolver = shadowOf(_home.getContentResolver());
        assertTrue(resolver.getInsertStatements().stream().anyMatch(s -> s.getUri().equals(table)
                && file.getPath().equals(((ContentValues) s.getContentValues()).getAsString("_data"))));
    }

    static void assertScanned(File file) {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())));
    }

    /** The last logged event has that name and those params (name, value pairs). */
    static void assertEvent(String name, String... params) {
        FlurryAgent.Event event = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
        assertEquals(name, event.name);
        for (int i = 0; i < params.length; i += 2) {
            assertEquals(params[i], params[i + 1], event.params.get(params[i]));
        }
    }

    static void assertArrayEquals(File expected, File actual) throws Exception {
        org.junit.Assert.assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** The watermark the converter was asked for ("WxH insetX,insetY,x,y"), read from the file it wrote. */
    static String watermark(File file) throws Exception {
        String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        int at = data.indexOf("watermark");
        assertTrue(file + " has no watermark", at >= 0);
        return data.substring(at + 9).replaceFirst("^[^0-9]*", "").replaceFirst("[^-0-9x, ].*$", "");
    }

    static String watermarkSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.cl_watermark, options);
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " ";
    }
}
