/*
 * Stand-in for the native media engine behind co.prisator.hbmx.ApiIntf (not rebuilt): a Robolectric
 * shadow of its static natives that keeps the app callback and hands out plain Java media objects.
 */
package co.prisator.shadows.hbmx;

import co.prisator.hbmx.ApiIntf;
import co.prisator.hbmx.AppCallbackIntf;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.Mp4ReaderIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApiIntf.class, isInAndroidSdk = false)
public class ShadowApiIntf {
    static AppCallbackIntf _appCallback;

    @Implementation
    protected static void initializeAppInterface(AppCallbackIntf cb) {
        _appCallback = cb;
    }

    @Implementation
    protected static Mp4ReaderIntf mp4ReaderFromFile(String path) {
        return new StandInMp4.Reader(path);
    }

    @Implementation
    protected static Mp4WriterIntf mp4Writer(String path, boolean fastStart, VideoSettings videoSettings,
            AudioSettings audioSettings, boolean mux) {
        return new StandInMp4.Writer(path, fastStart, videoSettings, audioSettings, mux);
    }

    @Implementation
    protected static VideoConverterIntf videoConverter(String in, String tmpFilePart) {
        return new StandInVideoConverter(in, tmpFilePart);
    }

    /** The voice effect itself is not rebuilt: the filter hands the samples on unchanged. */
    @Implementation
    protected static AudioFilterIntf audioFilter(AudioSettings audioSettings) {
        return new AudioFilterIntf() {
            @Override
            public Error configure(AudioEffect audioEffect) {
                return null;
            }

            @Override
            public byte[] filter(byte[] audioData) {
                return audioData;
            }

            @Override
            public void flush() {
            }
        };
    }
}
