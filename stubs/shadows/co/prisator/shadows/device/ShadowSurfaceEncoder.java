/*
 * Device stand-in: a phone's encoders on top of Robolectric's MediaCodec shadow. An encoder's first output is its
 * codec config (AVC SPS/PPS, AAC AudioSpecificConfig), as on a phone. createInputSurface
 * gives a real Surface; each frame swapped onto it (StandInEgl) becomes one input sample of the codec (a small
 * Annex-B NAL, a key frame every 30), stamped with the EGL presentation time; signalEndOfInputStream ends the stream.
 * A decoder's output buffer released with render=true reaches its output Surface's SurfaceTexture as a new frame
 * (found through ShadowDeviceSurfaceTexture, in either graphics mode). As on a phone, waiting for a buffer is not cut
 * short by the thread's interrupt.
 */
package co.prisator.shadows.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> _inputs = new ConcurrentHashMap<>();
    @RealObject
    private MediaCodec _codec;
    private int _frames;
    private boolean _encoder;
    private boolean _configSent;
    private Surface _output;

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
        _encoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
        _output = surface;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        WeakReference<SurfaceTexture> texture = _output == null ? null : ShadowDeviceSurfaceTexture.behind(_output);
        if (render && texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, texture));
        }
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long us, int flags) {
        if (_encoder && !_configSent) {
            _configSent = true;
            ByteBuffer input = _codec.getInputBuffer(index);
            byte[] sample = new byte[size];
            input.position(offset);
            input.get(sample);
            byte[] config = codecConfig(getOutputFormat());
            input.clear();
            input.put(config);
            super.native_queueInputBuffer(index, 0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            index = _codec.dequeueInputBuffer(10000);
            input = _codec.getInputBuffer(index);
            input.clear();
            input.put(sample);
            offset = 0;
        }
        super.native_queueInputBuffer(index, offset, size, us, flags);
    }

    private static byte[] codecConfig(MediaFormat format) {
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))) {
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
            int rate = 4;
            for (int i = 0; i < rates.length; i++) {
                if (rates[i] == format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                    rate = i;
                }
            }
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return new byte[] {(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)};
        }
        return new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe8,
                0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};
    }

    /** A phone's codec waits for a buffer whatever the calling thread's interrupt flag says (the flag stays as it was). */
    @Implementation
    @Override
    protected int native_dequeueInputBuffer(long timeoutUs) {
        boolean interrupted = Thread.interrupted();
        try {
            return super.native_dequeueInputBuffer(timeoutUs);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        boolean interrupted = Thread.interrupted();
        try {
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        _inputs.put(surface, _codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped onto a window: returns whether the window is an encoder's input surface (and encodes it). */
    static boolean frameDrawn(Object window, long ns) {
        MediaCodec codec = _inputs.get(window);
        if (codec == null) {
            return false;
        }
        ShadowSurfaceEncoder encoder = (ShadowSurfaceEncoder) Shadow.extract(codec);
        boolean key = encoder._frames++ % 30 == 0;
        encoder.queue(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) encoder._frames}, ns / 1000,
                key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        return true;
    }

    private void queue(byte[] sample, long us, int flags) {
        int index = _codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = _codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(sample);
        _codec.queueInputBuffer(index, 0, sample.length, us, flags);
    }

    @Implementation
    protected void native_release() {
        _inputs.values().remove(_codec);
    }
}
