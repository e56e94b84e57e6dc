/*
 * Robolectric tests that drive the home activity through the recording flow and check the screen
 * state, the database rows, the files written and the camera settings that each step leaves
 * behind. Each test opens the activity with a Recording helper (startHome, recordVideo or
 * recordGif), and tearDown closes Recording after every test. The private helpers at the bottom
 * build touch gestures, find the recorded MP4 by its video key, open it for reading, and check
 * through /proc whether the process still holds it open for writing. Several tests read private
 * fields by name through ReflectionHelpers, so renaming those fields breaks these tests.
 */
package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.prisator.cleo.R;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.hbmx.ApiIntf;
import co.prisator.hbmx.DecodeType;
import co.prisator.hbmx.Mp4ReaderIntf;
import co.prisator.hbmx.VideoFrame;
import co.prisator.hbmx.VideoFrameType;
import co.prisator.hbmx.VideoSettings;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.video.VideoRecorder;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.views.PlaybackTimerView;
import co.prisator.marcopolo.jobs.Fresh;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    @Rule
    public Fresh fresh = new Fresh();

    /**
     * Runs after every test, including one that failed, so whatever Recording set up is closed
     * before the next test starts.
     */
    @After
    public void tearDown() {
        Recording.close();
    }

    @Test
    public void j2CameraOverlayHidesOnFirstFrame() {
        CLHomeActivity home = Recording.startHome();
        // The loading overlay must already be gone once startHome returns, and the flow must still
        // be at its first step, PICK_FILTER.
        assertEquals(View.GONE, home.findViewById(R.id.home_activity_loading_camera).getVisibility());
        assertEquals("PICK_FILTER", home.getCurrentConfigName());
    }

    @Test
    public void j3PickedFilterIsRecorded() {
        CLHomeActivity home = Recording.startHome();
        // Index 3 is expected to give the zombie filter, so reordering the filters changes which
        // name the next assertion has to hold.
        Recording.pickFilter(home, 3);
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
        assertEquals(home.getString(R.string.camera_preview_filter_zombie), home.getRecorder().getVideoFilterName());
    }

    @Test
    public void j3FilterDrawsItsNewGraphAfterPauseAndResume() {
        CLHomeActivity home = Recording.startHome();
        CameraPreviewRenderer renderer = home.getRecorder().getPreviewRenderer();
        // Keeps the graph array from before the pause, so the wait below can compare references
        // and require that a new array was built.
        Object before = ReflectionHelpers.getField(renderer, "_offscreenEffectsFilters");
        Recording.pauseAndResume();
        assertTrue(Recording.waitFor(() -> {
            Object[] graphs = ReflectionHelpers.getField(renderer, "_offscreenEffectsFilters");
            // Identity comparison, not equals: a rebuilt array with the same contents still
            // passes, but the old array does not. The current filter must also be one of the new
            // graphs.
            return graphs != null && graphs != before
                    && Arrays.asList(graphs).contains(ReflectionHelpers.getField(renderer, "_offscreenEffectFilter"));
        }, 3000));
    }

    @Test
    public void j4SwipeFlipAndFlash() {
        CLHomeActivity home = Recording.startHome();
        Recording.pickFilter(home, 3);
        // A leftward swipe (x from 300 to 20) moves from zombie to toon, and the opposite swipe on
        // the next call moves back to zombie.
        swipe(home, 300, 20);
        assertEquals(home.getString(R.string.camera_preview_filter_toon), home.getRecorder().getVideoFilterName());
        swipe(home, 20, 300);
        assertEquals(home.getString(R.string.camera_preview_filter_zombie), home.getRecorder().getVideoFilterName());
        // The front camera is expected to be open first; the double tap then flips to the back
        // camera, where the flash button must be shown.
        assertTrue(Recording.waitFor(() -> CameraManager.getInstance().isFrontCameraOpen(), 3000));
        View flash = home.findViewById(R.id.fragment_recorder_controls_flash_button);
        doubleTap(home);
        assertTrue(Recording.waitFor(() -> CameraManager.getInstance().isBackCameraOpen() && flash.isShown(), 3000));
        Recording.tap(flash);
        // One tap on the flash button must put the open camera into torch mode, read straight from
        // its parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        Recording.tap(home.findViewById(R.id.fragment_recorder_controls_flip_button));
        // Flipping back to the front camera must keep the flash button shown.
        assertTrue(Recording.waitFor(() -> CameraManager.getInstance().isFrontCameraOpen() && flash.isShown(), 3000));
    }

    @Test
    public void cameraBelowTheProfileRateRecordsAtItsTopRate() {
        // Camera ids 0 and 1 are both set up before the activity opens, so whichever camera it
        // picks reports the low range.
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            // Camera.Parameters gives fps ranges scaled by 1000, so "5000,10000" is 5 to 10 fps,
            // and the expected video rate is that top value of 10.
            parameters.set("preview-fps-range", "5000,10000");
            camera.setParameters(parameters);
            camera.release();
        }
        Recording.startHome();
        assertEquals(10, CameraManager.getInstance().getVideoFPS());
    }

    @Test
    public void j5GifSwitchSquaresTheRecorder() {
        CLHomeActivity home = Recording.startHome();
        Recording.pickFilter(home, 1);
        ToggleButton record = home.getConversationRecordButton();
        assertEquals(home.getString(R.string.cl_talk), record.getText().toString());
        View gifSwitch = home.findViewById(R.id.activity_cl_home_gif_switch);
        int[] at = new int[2];
        gifSwitch.getLocationInWindow(at);
        // The switch's left edge in the window plus its width must not pass the decor view's
        // width, so the whole switch lies on screen.
        assertTrue(gifSwitch.isShown() && at[0] + gifSwitch.getWidth() <= home.getWindow().getDecorView().getWidth());
        Recording.tap(gifSwitch);
        // Gives the main looper 400 ms to run what the tap posted before the label and the layout
        // are checked.
        Recording.idle(400);
        assertEquals(home.getString(R.string.cl_gif), record.getText().toString());
        // In GIF mode the top black bar has a height, and after switching back it must be 0 again.
        int bar = home.findViewById(R.id.activity_home_black_bar_top).getHeight();
        assertTrue(bar > 0);
        assertTrue(home.isGifMode());
        Recording.tap(home.findViewById(R.id.activity_cl_home_gif_switch));
        Recording.idle(400);
        assertEquals(home.getString(R.string.cl_talk), record.getText().toString());
        assertEquals(0, home.findViewById(R.id.activity_home_black_bar_top).getHeight());
    }

    @Test
    public void j6HoldRecordsVideoRowsFileAndThumbnail() {
        // recordVideo leaves the activity after a finished recording, so the message, the video
        // row, the file and the duration can all be checked.
        CLHomeActivity home = Recording.recordVideo();
        Message message = Recording.message(home);
        Video video = message.getVideo(ModelGet.QUERY);
        assertNotNull(Message.get(message.getID()));
        assertNotNull(Video.get(video.getID()));
        assertTrue(movie(video).length() > 1000);
        // The thumbnail is waited for up to 3 s, which allows it to be written after recordVideo
        // returns.
        assertTrue(Recording.waitFor(() -> new File(video.getThumbPath()).length() > 0, 3000));
        assertTrue(video.getDurationMs() >= 1500);
        // the first frame is a key frame, then each that the encoder made one (an IDR NAL unit), and no other
        Mp4ReaderIntf clip = clip(video);
        // first is true only on the first pass, so the check below forces the first frame to be a
        // sync frame and lets later frames be either kind.
        for (boolean first = true; !clip.isEof(); first = false) {
            VideoFrame frame = clip.getFrame(DecodeType.NONE);
            boolean key = frame.getType() == VideoFrameType.SYNC;
            // Byte 4 is the first byte after a 4-byte length prefix. Its low five bits give the
            // H.264 NAL type, and type 5 is an IDR slice; for example, 0x65 & 0x1f = 5.
            assertEquals(key, (frame.getPlane0()[4] & 0x1f) == 5);
            assertTrue(key || !first);
        }
    }

    @Test
    public void j6TapAsksToHoldAndTapWhileRecordingStops() {
        CLHomeActivity home = Recording.startHome();
        Recording.pickFilter(home, 1);
        ToggleButton button = home.getConversationRecordButton();
        Recording.tap(button);
        // A plain tap must not start a recording: the button stays unchecked, the step stays
        // RECORD_AND_SEND, and the prompt to hold appears.
        assertFalse(button.isChecked());
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_home_onboarding_prompt_above_record).getVisibility());

        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(Recording.waitFor(() -> "RECORDING".equals(home.getCurrentConfigName()), 3000));
        // The gesture ends with a cancel, not an up. The test still expects a later tap, after 1.5
        // s of recording, to be what stops it and leads to PLAYBACK.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 5, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        Recording.idle(1500);
        button.setEnabled(true);
        Recording.tap(button);
        assertTrue(Recording.waitFor(() -> "PLAYBACK".equals(home.getCurrentConfigName()), 5000));
    }

    @Test
    public void j6RecordingStopsItselfAfter30Seconds() {
        CLHomeActivity home = Recording.startHome();
        Recording.pickFilter(home, 1);
        long down = SystemClock.uptimeMillis();
        ToggleButton button = home.getConversationRecordButton();
        // The press is never released, so only the recorder's own limit can end it. The 34 s wait
        // leaves room beyond 30 s.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(Recording.waitFor(() -> "PLAYBACK".equals(home.getCurrentConfigName()), 34000));
        long ms = Recording.message(home).getVideo(ModelGet.QUERY).getDurationMs();
        // The duration must lie within 29 to 33 s. The message puts the measured value in the
        // failure text.
        assertTrue("" + ms, ms >= 29000 && ms <= 33000);
    }

    @Test
    public void j6RecordingWithAVoiceEffectEndsItsFileWhenItStops() throws Exception {
        // The voice filter is set through a static call before the activity starts and is put back
        // to NORMAL in finally, so later tests do not record with the robot effect.
        VideoRecorder.setVoiceFilter(VoiceFilterProfile.ROBOT_EFFECT);
        try {
            CLHomeActivity home = Recording.startHome();
            Recording.pickFilter(home, 1);
            long down = SystemClock.uptimeMillis();
            ToggleButton button = home.getConversationRecordButton();
            button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertTrue(Recording.waitFor(() -> "RECORDING".equals(home.getCurrentConfigName()), 3000));
            // The recorder is read from its private field while recording, before the release, so
            // the same object can be asked about its voice effect afterwards.
            VideoRecorder recorder = ReflectionHelpers.getField(home.getRecorder(), "_videoRecorder");
            Recording.idle(1500);
            // The up event uses the current time, so the press lasts about the 1.5 s idled above.
            button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            assertTrue(Recording.waitFor(() -> "PLAYBACK".equals(home.getCurrentConfigName()), 5000));
            File movie = movie(Recording.message(home).getVideo(ModelGet.QUERY));
            // both tracks are written and the file finished once stopped
            assertFalse(openForWriting(movie));
            assertTrue(recorder.didUseVoiceEffect());
            // the file's close-write event (which Robolectric's FileObserver doesn't send) ends its watch
            FileObserver observer = ReflectionHelpers.getStaticField(VideoRecorder.class, "_cacheDirectoryObserver");
            // The test sends the event to the static observer by hand, using the file name only,
            // which is the key the watcher map is checked for below.
            observer.onEvent(FileObserver.CLOSE_WRITE, movie.getName());
            Map<String, ?> watchers = ReflectionHelpers.getStaticField(VideoRecorder.class, "_cacheDirectoryWatchers");
            assertFalse(watchers.containsKey(movie.getName()));
        } finally {
            VideoRecorder.setVoiceFilter(VoiceFilterProfile.NORMAL);
        }
    }

    @Test
    public void j6FailedRecordingDropsItsTinyClip() {
        CLHomeActivity home = Recording.startHome();
        Recording.pickFilter(home, 1);
        // Every audio read from now on fails with ERROR_INVALID_OPERATION, so the held recording
        // cannot capture any sound.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Recording.holdAndRelease(home, 1000);
        // The wait ends only when both an alert has appeared and no video row is left.
        assertTrue(Recording.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Video.getAll().isEmpty(), 3000));
        assertTrue(Message.getAllVideoMessages().isEmpty());
        // The alert must show the record-error text, and the step must fall back to
        // RECORD_AND_SEND so the user can try again.
        assertEquals(home.getString(R.string.activity_video_recorder_notification_record_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
    }

    @Test
    public void lowStorageAsksBeforeRecording() {
        // This registers 4096 total, 2048 free and 2048 available blocks for the files dir.
        // Robolectric's shadow uses 4096-byte blocks, so that is 8 MiB, the 8.0 in the expected
        // warning.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 4096, 2048, 2048);
        CLHomeActivity home = Recording.startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.activity_video_recorder_space_warning, 8.0), message(dialog));
        // While the warning is open the flow stays at PICK_FILTER; only confirming with the
        // positive button moves it on.
        assertEquals("PICK_FILTER", home.getCurrentConfigName());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Recording.idle(100);
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j7RecordingPlaysToTheEndAndReplays() {
        CLHomeActivity home = Recording.recordVideo();
        Video video = Recording.message(home).getVideo(ModelGet.QUERY);
        String videoId = video.getID();
        // Playback of the new recording must start by itself within 2 s of recordVideo returning.
        assertTrue(Recording.waitFor(() -> videoId.equals(home.getPlayer().getPlayingVideoID()), 2000));
        long start = SystemClock.uptimeMillis();
        View replay = home.findViewById(R.id.activity_home_replay);
        // the hold lasts longer than 3 s when the main thread draws slowly (NATIVE graphics): the play takes as long
        assertTrue(Recording.waitFor(() -> replay.getVisibility() == View.VISIBLE, video.getDurationMs() + 4000));
        // The replay button may only appear after at least 1.5 s of play, matching the duration of
        // at least 1500 ms checked in j6HoldRecordsVideoRowsFileAndThumbnail.
        assertTrue(SystemClock.uptimeMillis() - start >= 1500);
        assertFalse(home.getPlayer().isPlaying());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Recording.tap(replay);
        // Tapping replay must hide the button at once and play the same video id again.
        assertEquals(View.GONE, replay.getVisibility());
        assertEquals(videoId, home.getPlayer().getPlayingVideoID());
    }

    @Test
    public void j7TimerShowsTheTimeLeftInAHalfHourZone() {
        CLHomeActivity home = Recording.startHome();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed before the view is built and is restored in finally, so
        // other tests keep the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            PlaybackTimerView timer = new PlaybackTimerView(home, null, home._uiManager, home.getFlow());
            // 6000 minus 1000 ms leaves 5000 ms, shown as -0:05. The expected text has no
            // 30-minute shift, so the time left must be formatted as a length, not as a clock time
            // in the default zone.
            timer.update(1000, 6000);
            assertEquals("-0:05", ((TextView) timer.findViewById(R.id.view_playback_scrubber_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void j8GifModeMakesAnAnimatedGif() throws Exception {
        CLHomeActivity home = Recording.recordGif();
        Video video = Recording.message(home).getVideo(ModelGet.QUERY);
        // The GIF is expected in the public Pictures directory, named by the video key, next to
        // the MP4 in Movies.
        File gif = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), video.getKey() + ".gif");
        VideoSettings picture = clip(video).selectVideoTrack();
        // The GIF must be square, with its side equal to the shorter side of the recorded video
        // track; for example, 640x480 would give 480.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        javax.imageio.ImageReader frames = ImageIO.getImageReadersByFormatName("gif").next();
        frames.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(side, frames.getWidth(0));
        assertEquals(side, frames.getHeight(0));
        // Passing true lets the reader scan the whole stream to count frames; more than one frame
        // means the GIF is animated.
        assertTrue(frames.getNumImages(true) > 1);
        ImageView player = (ImageView) home.findViewById(R.id.activity_home_gif_player);
        assertTrue(player.isShown() && player.getWidth() > 0 && player.getHeight() > 0);
        assertTrue(((GifDrawable) player.getDrawable()).isRunning());
    }

    @Test
    public void j9RetakeDeletesTheRecording() {
        CLHomeActivity home = Recording.recordVideo();
        Message message = Recording.message(home);
        Video video = message.getVideo(ModelGet.QUERY);
        // Retake must go back to RECORD_AND_SEND and remove the message row, the video row, the
        // movie file and the thumbnail.
        Recording.tap(home.findViewById(R.id.fragment_record_and_send_retake));
        assertEquals("RECORD_AND_SEND", home.getCurrentConfigName());
        assertNull(Message.get(message.getID()));
        assertNull(Video.get(video.getID()));
        assertFalse(movie(video).exists());
        assertFalse(new File(video.getThumbPath()).exists());
    }

    private static String message(AlertDialog dialog) {
        // Reads the text from the dialog's own content view instead of the AlertDialog message,
        // which is where these dialogs put their text.
        return ((TextView) dialog.findViewById(R.id.dialog_content_message)).getText().toString();
    }

    private static File movie(Video video) {
        // The path depends only on the video key, so it can be checked even after the video row is
        // deleted, as in j9RetakeDeletesTheRecording.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getKey() + ".mp4");
    }

    /** Whether this process holds the file open for writing. */
    private static boolean openForWriting(File file) throws IOException {
        // The /proc/self/fd links point to resolved paths, so the file's path is resolved too
        // before the links are compared.
        Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
                    for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo", fd.getName()))) {
                        // The fdinfo flags are octal, and the low two bits are the access mode: 0
                        // is read-only, 1 is write-only, 2 is read-write. For example, 0100001 & 3
                        // = 1, so the file counts as open for writing.
                        if (line.startsWith("flags:") && (Integer.parseInt(line.substring(6).trim(), 8) & 3) != 0) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        // Returns false when no descriptor for the file has write access.
        return false;
    }

    /** The recording's written file, opened, with its video track selected. */
    private static Mp4ReaderIntf clip(Video video) {
        Mp4ReaderIntf clip = ApiIntf.mp4ReaderFromFile(movie(video).getPath());
        // open returns null on success, so a non-null value fails the test with the reader's
        // error.
        assertNull(clip.open());
        clip.selectVideoTrack();
        return clip;
    }

    /** The flash mode the phone's open camera was set to. */
    private static String flashMode() {
        // Reads the manager's private camera field and asks that camera for its current flash
        // mode.
        return ((Camera) ReflectionHelpers.getField(CameraManager.getInstance(), "_camera")).getParameters().getFlashMode();
    }

    private static void swipe(CLHomeActivity home, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, one move halfway, and up, all at y 500 and 20 ms apart, so the 40 ms gesture
        // counts as a quick horizontal fling.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 500, 0));
        // The 100 ms idle lets what the gesture posted run before the caller checks the filter.
        Recording.idle(100);
    }

    private static void doubleTap(CLHomeActivity home) {
        long t = SystemClock.uptimeMillis();
        // Two taps at the same spot, each 30 ms long and 100 ms apart, which is within the usual
        // double-tap timeout.
        for (long at : new long[] {t, t + 100}) {
            home.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 300, 500, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 300, 500, 0));
        }
        Recording.idle(100);
    }
}
