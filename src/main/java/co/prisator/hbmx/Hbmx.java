/*
 * Android entry point for the native media library. loadNativeLibraries loads the shared
 * libraries. initialize builds the singleton that keeps the app Context, sets up the platform
 * layer and registers a log callback with native code, and getContext returns that Context. The
 * static helpers convert between Android MediaFormat and the library's AudioSettings and
 * VideoSettings in both directions, filling defaults for keys a format may lack.
 * loadNativeLibraries must run before initialize, because the constructor calls native methods.
 */
package co.prisator.hbmx;

import android.content.Context;
import android.media.MediaFormat;

public class Hbmx extends ApiIntf {
    // Singleton instance
    private static Hbmx _instance;

    // Private fields
    private Context _context;

    // Public methods

    public static void initialize(Context context) {
        // Replaces any earlier instance, so a second call runs native initialization again with a
        // fresh callback.
        _instance = new Hbmx(context);
    }

    public static void loadNativeLibraries() {
        // The C++ runtime library is loaded first so that hbmx_android can resolve its symbols
        // against it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("hbmx_android");
    }

    public static Context getContext() {
        // Throws NullPointerException if initialize has not run yet, since _instance is still
        // null.
        return _instance._context;
    }

    // Constructor

    public Hbmx(Context context) {
        _context = context;

        // Runs before the callback is registered, so platform setup is done by the time native
        // initialization starts.
        PlatformImpl.initialize();

        // Initialize HbMx and supply callbacks
        ApiIntf.initializeAppInterface(new Callbacks());
    }

    // Private classes

    private class Callbacks extends AppCallbackIntf {
        /**
         * Discards every log line, so native logging produces no output on this platform.
         */
        @Override
        public void logPrint(LogLevel logLevel, String asyncSession, int line, String file,
                String log) {
        }

    }

    public static AudioSettings audioSettingsForFormat(MediaFormat format) {
        // getInteger throws when a key is missing, so the format must carry sample rate, channel
        // count and bit rate. Only is-adts is optional.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        int isAdts = 0;
        if (format.containsKey("is-adts")) {
            isAdts = format.getInteger("is-adts");
        }
        // Any nonzero is-adts value, such as 1, maps to true; an absent key or 0 gives false.
        return new AudioSettings(sampleRate, bitRate, channelCount, isAdts != 0 ? true : false);
    }

    public static MediaFormat formatForAudioSettings(AudioSettings audioSettings) {
        // Always builds an AAC format, because the settings carry no codec field.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                audioSettings.getSampleRate(), audioSettings.getChannelCount());
        // A bit rate of 0 means unset, so the key is left out and the codec chooses.
        if (audioSettings.getBitRate() != 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, audioSettings.getBitRate());
        }
        if (audioSettings.getAdts()) {
            format.setInteger("is-adts", 1);
        }
        return format;
    }

    public static VideoSettings videoSettingsForFormat(MediaFormat format, int rotation) {
        // Width and height are required. Bit rate and frame rate fall back to 0, which
        // formatForVideoSettings reads as unset.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format
                .getInteger(MediaFormat.KEY_BIT_RATE) : 0;
        int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format
                .getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
        int colorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format
                .getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
        Rotation rotationType;
        // Only exactly 90, 180 or 270 map to rotations; anything else, including -90 or 360,
        // becomes ROTATE0.
        switch (rotation) {
            case 90:
                rotationType = Rotation.ROTATE90;
                break;
            case 180:
                rotationType = Rotation.ROTATE180;
                break;
            case 270:
                rotationType = Rotation.ROTATE270;
                break;
            default:
                rotationType = Rotation.ROTATE0;
                break;
        }
        return new VideoSettings(width, height, bitRate, frameRate, ColorFormat.NONE, rotationType);
    }

    public static MediaFormat formatForVideoSettings(VideoSettings videoSettings) {
        // Always builds an H.264 (AVC) format at the settings' width and height.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                videoSettings.getWidth(), videoSettings.getHeight());
        if (videoSettings.getBitRate() != 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoSettings.getBitRate());
        }
        // A frame rate of 0 leaves both keys out. When it is set, a key-frame interval of 20 is
        // also written (KEY_I_FRAME_INTERVAL is in seconds).
        if (videoSettings.getFrameRate() != 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoSettings.getFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 20);
        }
        return format;
    }
}
