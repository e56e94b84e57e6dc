/*
 * Runs the app from its launcher activity under Robolectric, keeping the main looper in step with
 * wall-clock time, and records each screen it reaches. A stub MetaServer stands in for the API;
 * when it cannot take the API URL's port, the application's API URL is pointed at the port it got.
 * Each loop pass sleeps, advances the looper by the real time that passed, and follows any
 * activity the current one started. A new screen is shot SETTLE ms after it appears, and listed
 * ids are tapped one at a time once the screen has been shot and things have been quiet.
 * launcherIntent and follow are also used by CLSplashActivityTest.
 */
package co.prisator.cleo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisator.cleo.activities.CLSplashActivity;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.stubs.server.MetaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=10]
 * [-Dstart.taps=id1,id2] [-Dserver.port=0 (a free port)]. Launches the launcher activity, follows started activities in real time, prints each
 * screen and saves it as a PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * STEP is the real-time sleep between loop passes. SETTLE is how long a new screen gets before
     * its shot; half of it is the quiet time needed before a tap.
     */
    private static final long STEP = 50, SETTLE = 1000;
    /**
     * Numbers the PNG files in the order they are shot: 01, 02, and so on.
     */
    private int _shots;

    @Test
    public void start() throws Exception {
        // Run length in ms; the default of 10 seconds gives 10000.
        long end = Long.getLong("start.seconds", 10) * 1000;
        // Splitting an empty property gives one empty string. A property of "a, b" gives "a" and
        // "b".
        String[] taps = System.getProperty("start.taps", "").trim().split("\\s*,\\s*");
        // When no taps are given, tap starts at taps.length (1), so the tap branch never runs.
        int tap = taps[0].isEmpty() ? taps.length : 0;
        Uri api = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_api_url));
        // The port defaults to the one in the configured API URL; -Dserver.port=0 takes any free
        // port.
        MetaServer server = MetaServer.start(Integer.getInteger("server.port", api.getPort()));
        if (server.getPort() != api.getPort()) {
            // Only the authority is rewritten, so the scheme and path of the API URL stay as
            // configured.
            MainApplication.getInstance()._apiURL = api.buildUpon().encodedAuthority(api.getHost() + ":" + server.getPort()).toString();
        }
        try {
            // Device features must be registered before the first activity is built, so its probes
            // find them.
            TestDevice.setUp();
            ActivityController<? extends Activity> current = Robolectric.buildActivity(CLSplashActivity.class, launcherIntent()).setup();
            // The first shot is due SETTLE ms after start. last is the previous wall-clock
            // reading, used to size each looper advance.
            long shotAt = SETTLE, lastEvent = 0, start = System.currentTimeMillis(), last = start;
            for (long now = 0; now < end; ) {
                Thread.sleep(STEP);
                long time = System.currentTimeMillis();
                // Advances the paused main looper by the real time since the last pass, so delayed
                // posts fire about when they would on a phone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - last));
                last = time;
                now = time - start;
                ActivityController<? extends Activity> next = follow(current);
                if (next != current) {
                    current = next;
                    // A new screen pushes the next shot SETTLE ms away and counts as an event,
                    // which delays taps.
                    shotAt = now + SETTLE;
                    lastEvent = now;
                } else if (now >= shotAt) {
                    shot(current.get());
                    // Long.MAX_VALUE marks this screen as already shot; no more shots happen until
                    // a screen change or a tap.
                    shotAt = Long.MAX_VALUE;
                    lastEvent = now;
                } else if (shotAt == Long.MAX_VALUE && tap < taps.length && now - lastEvent >= SETTLE / 2) {
                    View view = findById(current.get(), taps[tap]);
                    if (view != null && view.isShown()) {
                        System.out.println("tap " + taps[tap]);
                        view.performClick();
                        tap++;
                        // The screen after a tap is shot SETTLE ms later.
                        shotAt = now + SETTLE;
                        lastEvent = now;
                    }
                }
            }
            // the screen as it stands at the end of the run
            shot(current.get());
            for (; tap < taps.length; tap++) {
                System.out.println("not tapped (not shown): " + taps[tap]);
            }
        } finally {
            // The server is stopped even when the run throws.
            server.stop();
        }
    }

    /** The intent a phone's launcher sends for the manifest's launcher activity. */
    public static Intent launcherIntent() {
        // makeMainActivity adds ACTION_MAIN and CATEGORY_LAUNCHER; the flags match a launcher
        // start into a new task.
        return Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), CLSplashActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Starts the activity that the current one started, as the system does, and returns its controller. */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> current) throws ClassNotFoundException {
        Activity activity = current.get();
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // followed once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return current;
        }
        // An implicit intent with no component is only logged, and the current activity stays.
        if (intent.getComponent() == null) {
            System.out.println("started outside the app: " + intent);
            return current;
        }
        // The class is loaded through the activity's own class loader, so it comes from the same
        // loader as the app's classes.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true, activity.getClassLoader()).asSubclass(Activity.class);
        System.out.println("start " + cls.getName() + " " + intent.getExtras());
        // The order copies the system's: pause the old activity, create through resume the new
        // one, then stop the old one, and destroy it only if it called finish.
        current.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
        current.stop();
        if (activity.isFinishing()) {
            current.destroy();
        }
        return next;
    }

    static View findById(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which becomes null here and is read as not
        // shown.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private void shot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder(), ids = new StringBuilder();
        collect(root, activity.getResources(), texts, ids);
        System.out.println("screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("  texts:" + texts);
        System.out.println("  ids:" + ids);
        if (activity instanceof HomeActivity) {
            System.out.println("  configuration: " + ((HomeActivity) activity).getCurrentConfigName());
        }
        // A window that is not laid out still has its texts and ids printed, but gets no PNG.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The directory can be changed with start.out; a file name looks like
            // 03-HomeActivity.png.
            File file = new File(System.getProperty("start.out", "target/start"), String.format("%02d-%s.png", ++_shots, activity.getClass().getSimpleName()));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  png: " + file.getAbsolutePath());
        }
    }

    /**
     * Walks the view tree depth-first. A hidden view is skipped together with its whole subtree.
     */
    private static void collect(View view, Resources res, StringBuilder texts, StringBuilder ids) {
        if (!view.isShown()) {
            return;
        }
        // The top byte 0x7f is the package byte Android gives the app's own resource ids, so
        // framework ids are left out.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            ids.append(' ').append(res.getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), res, texts, ids);
            }
        }
    }
}
