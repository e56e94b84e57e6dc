/*
 * Checks what CLMainApplication.initialize sets up and how it chooses video and audio codecs. One
 * test calls initialize from three threads and the test thread together and expects the effects of
 * a single run: one connectivity receiver, one contacts observer, the Hbmx context, no videos, the
 * Flurry key, a device ID and an emptied picasso-cache. The other two tests mark the codecs as not
 * ready first. Then probing either picks the platform's OMX.google codecs and stores them in
 * Preferences, or finds matching options already stored and uses them as they are.
 */
package co.prisator.marcopolo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;

import co.prisator.cleo.CLMainApplication;
import co.prisator.cleo.TestDevice;
import co.prisator.hbmx.Hbmx;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.backend.video.codec.CodecOption;
import co.prisator.marcopolo.backend.video.codec.HardwareCodec;

import com.flurry.android.FlurryAgent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** J27 application initialisation, J28 codec probing. */
@RunWith(RobolectricTestRunner.class)
public class AppInitJobsTest {
    @Rule
    public final Fresh fresh = new Fresh();

    @Test
    public void initializeRunsOnceHoweverManyCallers() throws Exception {
        final CLMainApplication app = Fresh.app();
        // A file placed in picasso-cache before initialize lets the test see that the cache folder
        // is emptied during it.
        File stale = new File(app.getCacheDir(), "picasso-cache/stale");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        Thread[] callers = new Thread[3];
        for (int i = 0; i < callers.length; i++) {
            // Three threads plus the test thread call initialize at the same time; joining all of
            // them before the checks makes sure every call has returned.
            callers[i] = new Thread(app::initialize);
            callers[i].start();
        }
        app.initialize();
        for (Thread caller : callers) {
            caller.join();
        }

        assertTrue(app.isInitialized());
        int connectivityReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            connectivityReceivers += wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
        }
        // Counting the receivers for the connectivity action, rather than only checking that one
        // exists, catches a second registration by a repeated run.
        assertEquals(1, connectivityReceivers);
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
        assertEquals(app, Hbmx.getContext());
        assertEquals(0, Video.getCount());
        assertEquals("cleo-flurry-token", FlurryAgent.apiKey);
        assertNotNull(Preferences.getInstance().getString("DEVICE_ID"));
        assertFalse(stale.exists());
    }

    @Test
    public void codecProbingChoosesThePlatformCodecsAndCachesThem() throws Exception {
        CLMainApplication app = Fresh.app();
        // Marking the codecs as not ready before initialize makes it choose them again instead of
        // keeping the result of an earlier test.
        Fresh.set(CodecFactory.class, "_codecsReady", false);
        TestDevice.setUp();
        app.initialize();

        CodecOption encoder = CodecFactory.getVideoEncoderCodecOption();
        assertEquals("OMX.google.h264.encoder", encoder.getName());
        assertTrue(CodecFactory.isHardwareVideoEncodingSupported());
        assertEquals("OMX.google.aac.decoder", CodecFactory.getAudioDecoderCodecOption().getName());
        Preferences prefs = Preferences.getInstance();
        assertTrue(prefs.getBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT"));
        CodecOption cached = (CodecOption) prefs.getObject("VIDEO_ENCODER_CODEC");
        assertEquals(encoder.getColorFormat(), cached.getColorFormat());
        assertEquals(VideoQualityProfile.CURRENT_CLEO.getVideoWidth(), cached.getWidth());
        assertTrue(cached.getData().length > 0);
        assertEquals("OMX.google.aac.encoder", ((CodecOption) prefs.getObject("AUDIO_ENCODER_CODEC")).getName());
        assertEquals("OMX.google.h264.decoder", ((CodecOption) prefs.getObject("VIDEO_DECODER_CODEC")).getName());
    }

    @Test
    public void cachedCodecsMatchingTheProfileAreUsedWithoutProbing() throws Exception {
        CLMainApplication app = Fresh.app();
        Fresh.set(CodecFactory.class, "_codecsReady", false);
        VideoQualityProfile profile = VideoQualityProfile.CURRENT_CLEO;
        Preferences prefs = Preferences.getInstance();
        String[] keys = {"VIDEO_ENCODER_CODEC", "VIDEO_DECODER_CODEC", "AUDIO_ENCODER_CODEC", "AUDIO_DECODER_CODEC"};
        // Key order makes indices 0 and 1 the video options, which get the video profile, and 2
        // and 3 the audio options; i % 2 == 0 passes true only for the encoders at 0 and 2.
        for (int i = 0; i < keys.length; i++) {
            CodecOption option = new CodecOption("OMX.cached." + i, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, i % 2 == 0);
            if (i < 2) {
                option.setVideoProfile(profile);
            } else {
                option.setAudioProfile(profile);
            }
            prefs.setObject(keys[i], option);
        }
        prefs.setBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT", true);
        // the colour format an old phone's encoder test found working (chroma swapped)
        prefs.setInteger("VIDEO_ENCODER_FORMAT", 22);
        app.initialize();

        // The names OMX.cached.0 and OMX.cached.3 coming back show that the stored options were
        // taken over rather than probed again.
        assertEquals("OMX.cached.0", CodecFactory.getVideoEncoderCodecOption().getName());
        assertEquals("OMX.cached.3", CodecFactory.getAudioDecoderCodecOption().getName());
        assertTrue(CodecFactory.isHardwareVideoEncodingSupported());
        // An anonymous HardwareCodec whose _name matches the cached encoder is enough for
        // getEffectiveEncoderColorFormat, which must return the stored VIDEO_ENCODER_FORMAT of 22
        // instead of the semi-planar format saved in the option.
        HardwareCodec encoder = new HardwareCodec() {
            {
                _name = "OMX.cached.0";
            }
        };
        assertEquals(22, CodecFactory.getEffectiveEncoderColorFormat(encoder));
    }
}
