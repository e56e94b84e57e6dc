/*
 * Device stand-in: a phone's surface-input encoder on top of Robolectric's MediaCodec shadow. createInputSurface
 * gives a real Surface; each frame swapped onto it (StandInEgl) becomes one input sample of the codec (a small
 * Annex-B NAL, a key frame every 30), stamped with the EGL presentation time; signalEndOfInputStream ends the stream.
 */
package co.prisator.shadows.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> _inputs = new ConcurrentHashMap<>();
    @RealObject
    private MediaCodec _codec;
    private int _frames;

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
        ShadowSurfaceEncoder encoder = (ShadowSurfaceEncoder) org.robolectric.shadow.api.Shadow.extract(codec);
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
