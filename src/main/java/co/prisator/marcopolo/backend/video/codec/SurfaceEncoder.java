/*
 * Drives a hardware MediaCodec encoder whose input is an EGL window surface rather than byte
 * buffers. configure creates the codec with the surface color format. makeActiveOnThread then
 * wraps the codec's input surface in an EGL14RenderSurface and makes it current. Each frame is
 * drawn with GL and submitted by queueSample, which stamps the time and swaps buffers.
 * reportEndOfStream signals the codec, and stop releases the EGL surface before the base stop.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.marcopolo.backend.video.Frame;
import co.prisator.marcopolo.backend.video.gl.EGL14RenderSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(18)
public class SurfaceEncoder extends HardwareCodec {

    private static final Logger Log = LoggerFactory.getLogger(SurfaceEncoder.class);

    private EGL14RenderSurface _inputSurface;

    public SurfaceEncoder() {
        _isEncoder = true;
    }

    @Override
    int configure(final CodecOption option) {
        _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // Create the codec.
        try {
            // An IOException is logged, and configure returns -1 so that configureCodecOption fails.
            _codec = MediaCodec.createEncoderByType(_mimeType);
            _codec.configure(_format, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            Log.error("Error creating codec", e);
            return -1;
        }

        return 0;
    }

    @Override
    public ByteBuffer getNextInputBuffer(final Frame frame) {
        // The input surface is active and we're just re-using the single buffer.
        _currentInputIndex = 0;
        // The index is always 0, because frames arrive by rendering to the EGL surface, which
        // queueSample then swaps.
        return _inputBuffers[_currentInputIndex];
    }

    @Override
    public void queueSample(final int index, final long presentationTimeUs, final int flags) {
        // Input surface was rendered on async.  Flush it out to the encoder.
        _inputSurface.setPresentationTime(presentationTimeUs * 1000);
        _inputSurface.swapBuffers();

        // eglSwapBuffers effectively submits the frame.  With that swap, we're saying that
        // we queued the one and only buffer of the encoder, so it is always ready.
    }

    @Override
    public void reportEndOfStream() {
        // Called when decoder is done and no more frames are queued.  Signal the Encoder.
        _endOfStream = true;
        // Surface input is ended with signalEndOfInputStream, and -1 marks that no input buffer is
        // in use.
        _codec.signalEndOfInputStream();
        _currentInputIndex = -1;
    }

    @Override
    public void stop() {
        if (_inputSurface != null) {
            // The EGL window surface is destroyed before the base codec stops.
            _inputSurface.releaseSurface();
        }
        super.stop();
    }

    public void makeActiveOnThread(final EGL14RenderSurface surface) {
        if (null == surface) {
            throw new IllegalStateException("Null render surface!");
        }
        // Set the render surface as the input surface and make it current.
        _inputSurface = surface;
        // Requires configure to have created _codec; the codec's input surface becomes this EGL
        // window surface.
        _inputSurface.initSurface(_codec.createInputSurface());
        _inputSurface.makeCurrent();
    }
}
