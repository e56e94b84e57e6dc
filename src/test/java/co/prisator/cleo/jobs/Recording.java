package co.prisator.cleo.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import co.prisator.cleo.R;
import co.prisator.cleo.StartApp;
import co.prisator.cleo.TestDevice;
import co.prisator.cleo.activities.CLHomeActivity;
import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.utils.Preferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What a person does to record a clip, from the app's start to the preview screen (steps shared by the jobs' tests). */
public final class Recording {
    private static ActivityController<? extends Activity> _home;

    private Recording() {
    }

    /** Launches the app as the launcher does (not the first run) and returns the home screen once the camera shows. */
    public static CLHomeActivity startHome() {
        TestDevice.setUp();
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        ActivityController<? extends Activity> current = Robolectric.buildActivity(CLSplashActivity.class, StartApp.launcherIntent()).setup();
        for (long t = 0; t < 5000 && !(current.get() instanceof CLHomeActivity); t += 50) {
            idle(50);
            try {
                current = StartApp.follow(current);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        _home = current;
        CLHomeActivity home = (CLHomeActivity) current.get();
        waitFor(() -> home.findViewById(R.id.home_activity_loading_camera).getVisibility() != View.VISIBLE, 5000);
        return home;
    }

    /** Closes the home screen the last start opened (its camera, GL and player threads stop). */
    public static void close() {
        if (_home != null) {
            _home.pause().stop().destroy();
            _home = null;
            settle();
        }
    }

    /** Pauses and resumes the home screen the last start opened (its preview's GL surface goes and comes back). */
    public static void pauseAndResume() {
        _home.pause().resume();
    }

    /** After a screen closes: idles until its players' threads have ended, so that their last callbacks reach this test, not the next. */
    public static void settle() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "VideoPlayer".equals(t.getName())), 3000);
        idle(100);
    }

    /** Taps the filter picker's cell n (1 = top left) and returns once the record screen shows. */
    public static void pickFilter(CLHomeActivity home, int n) {
        tap(home.findViewById(home.getResources().getIdentifier("view_filter_picker_texture_view_" + n, "id", home.getPackageName())));
        idle(100);
    }

    /** Presses the record button, holds it for the given time, then lifts the finger. */
    public static void holdAndRelease(CLHomeActivity home, long ms) {
        View button = home.getConversationRecordButton();
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, button));
        idle(ms);
        button.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, button));
        idle(50);
    }

    /** Holds record for 3 s with the first filter and returns the home screen playing the video (PLAYBACK). */
    public static CLHomeActivity recordVideo() {
        CLHomeActivity home = startHome();
        pickFilter(home, 1);
        holdAndRelease(home, 3000);
        waitFor(() -> "PLAYBACK".equals(home.getCurrentConfigName()) && home.findViewById(R.id.fragment_record_and_send_retake) != null, 5000);
        return home;
    }

    /** Switches to GIF mode, records 2 s and returns the home screen showing the GIF (PLAYBACK_GIF). */
    public static CLHomeActivity recordGif() {
        CLHomeActivity home = startHome();
        pickFilter(home, 1);
        tap(home.findViewById(R.id.activity_cl_home_gif_switch));
        holdAndRelease(home, 2000);
        waitFor(() -> "PLAYBACK_GIF".equals(home.getCurrentConfigName()), 10000);
        return home;
    }

    /** The message of the recording shown in the preview. */
    public static Message message(CLHomeActivity home) {
        return home.getRecordAndSendControls().getMessage();
    }

    /** A finger tap on the view's centre. */
    public static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, view));
        idle(50);
        view.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view));
        idle(50);
    }

    /** Runs the main looper in step with real time (the camera, GL and encoder threads run on their own). */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles until the condition holds or the time is up; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 20) {
            idle(20);
        }
        return condition.getAsBoolean();
    }

    private static MotionEvent event(long down, long time, int action, View view) {
        return MotionEvent.obtain(down, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
    }
}
