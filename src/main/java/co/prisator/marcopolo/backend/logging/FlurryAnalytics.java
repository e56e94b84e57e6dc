/*
 * Sends named app events with string attributes to Flurry through one lazily created shared
 * instance. Static helpers build an attribute map, converting booleans with Boolean.toString and
 * durations to whole seconds, then pass it to private track methods that log the event locally and
 * forward it to FlurryAgent. initialize must run on the instance before any event is sent; until
 * then every track and end call is silently dropped. recordStart opens the timed event RECORD
 * START, which recordDone and recordError close.
 */
package co.prisator.marcopolo.backend.logging;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryAnalytics
{
    private static final Logger Log = LoggerFactory.getLogger(FlurryAnalytics.class);
    private static FlurryAnalytics _instance = null;
    /**
     * Set only by initialize and never cleared; every private track and end method checks it
     * first, so events raised before initialization are lost rather than queued.
     */
    private boolean _initialized;

    /**
     * Turns on Flurry's own logging and starts the agent with the given key before marking the
     * instance ready; calling it again runs FlurryAgent.init again.
     */
    public void initialize(final Context context, final String flurryApiKey)
    {
        FlurryAgent.setLogEnabled(true);
        Log.info("Initializing flurry");
        FlurryAgent.init(context, flurryApiKey);
        this._initialized = true;
    }

    /**
     * synchronized makes the null check and the creation one step, so concurrent first callers all
     * get the same instance.
     */
    public static synchronized FlurryAnalytics getInstance()
    {
        if (FlurryAnalytics._instance == null)
        {
            FlurryAnalytics._instance = new FlurryAnalytics();
        }
        return FlurryAnalytics._instance;
    }

    public static void appOpen()
    {
        getInstance().track("APP OPEN");
    }

    public static void appOpenFromReply()
    {
        getInstance().track("APP OPEN FROM REPLY");
    }

    public static void recordStart(final String videoEffect, final String audioEffect, final boolean reply, final boolean gif)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("VideoEffect", videoEffect);
        map.put("AudioEffect", audioEffect);
        map.put("Reply", Boolean.toString(reply));
        map.put("Gif", Boolean.toString(gif));
        // Opened as a timed event so that recordDone or recordError can end it later under the
        // same name.
        getInstance().trackTimedEvent("RECORD START", map);
    }

    public static void crashDetected(final boolean isANR)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("ANR", Boolean.toString(isANR));
        FlurryAnalytics.getInstance().track("CRASH DETECTED", map);
    }

    public static void recordDone(final String videoEffect, final String audioEffect, final boolean reply, final boolean gif, final long durationMs)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("VideoEffect", videoEffect);
        map.put("AudioEffect", audioEffect);
        map.put("Reply", Boolean.toString(reply));
        map.put("Gif", Boolean.toString(gif));
        map.put("Duration", toSeconds(durationMs));
        getInstance().track("RECORD DONE", map);
        // The name must match the one passed to trackTimedEvent in recordStart exactly, or the
        // timed event is not ended.
        getInstance().endTimedEvent("RECORD START");
    }

    public static void recordError(final boolean reply, final boolean gif)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Reply", Boolean.toString(reply));
        map.put("Gif", Boolean.toString(gif));
        getInstance().track("RECORD ERROR", map);
        getInstance().endTimedEvent("RECORD START");
    }

    public static void playbackError()
    {
        getInstance().track("PLAYBACK ERROR");
    }

    public static void videoSave(final String videoEffect, final String audioEffect, final boolean gif, final long durationMs)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("VideoEffect", videoEffect);
        map.put("AudioEffect", audioEffect);
        map.put("Gif", Boolean.toString(gif));
        map.put("Duration", toSeconds(durationMs));
        getInstance().track("VIDEO SAVE", map);
    }

    public static void videoShare(final String shareSource, final String videoEffect, final String audioEffect, final boolean gif, final long durationMs)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("App", shareSource);
        map.put("VideoEffect", videoEffect);
        map.put("AudioEffect", audioEffect);
        map.put("Gif", Boolean.toString(gif));
        map.put("Duration", toSeconds(durationMs));
        getInstance().track("VIDEO SHARE", map);
    }

    public static void videoSend(final String videoEffect, final String audioEffect, final boolean reply, final boolean gif, final long durationMs)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("VideoEffect", videoEffect);
        map.put("AudioEffect", audioEffect);
        map.put("Reply", Boolean.toString(reply));
        map.put("Gif", Boolean.toString(gif));
        map.put("Duration", toSeconds(durationMs));
        getInstance().track("VIDEO SEND", map);
    }

    public static void videoResend(final boolean reply, final boolean gif, final long durationMs)
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Reply", Boolean.toString(reply));
        map.put("Gif", Boolean.toString(gif));
        map.put("Duration", toSeconds(durationMs));
        getInstance().track("VIDEO RESEND", map);
    }

    private void track(final String event)
    {
        if (this._initialized)
        {
            Log.info("Track event " + event + " in flurry");
            FlurryAgent.logEvent(event);
        }
    }

    /**
     * The key=value; string is built only for the local info log, and the map is then sent
     * unchanged; an empty map logs {} and still sends the event. The logged attribute order
     * follows HashMap iteration, so it need not match the order of the put calls.
     */
    private void track(final String event, final Map<String, String> args)
    {
        if (this._initialized)
        {
            final StringBuffer sb = new StringBuffer();
            for (final Map.Entry<String, String> entry : args.entrySet())
            {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            Log.info("Track event " + event + " in flurry with {" + sb.toString() + "}");
            FlurryAgent.logEvent(event, args);
        }
    }

    private void trackTimedEvent(final String event, final Map<String, String> args)
    {
        if (this._initialized)
        {
            final StringBuffer sb = new StringBuffer();
            for (final Map.Entry<String, String> entry : args.entrySet())
            {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            Log.info("Track event " + event + " in flurry with {" + sb.toString() + "}");
            // The third argument true marks the event as timed, the only difference from the
            // two-argument track.
            FlurryAgent.logEvent(event, args, true);
        }
    }

    private void endTimedEvent(final String event)
    {
        if (this._initialized)
        {
            FlurryAgent.endTimedEvent(event);
        }
    }

    /**
     * Dividing by 1000.0 keeps the division in floating point so Math.ceil can round up: 1500 ms
     * gives 1.5 and returns "2", 1000 ms returns "1", and 0 returns "0".
     */
    private static String toSeconds(final long ms)
    {
        return Integer.toString((int) Math.ceil(ms / 1000.0));
    }
}
