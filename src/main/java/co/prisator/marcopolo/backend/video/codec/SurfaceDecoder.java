/*
 * Decodes video into a SurfaceTexture instead of byte buffers, then draws each decoded image
 * through an OES render filter with rotation and optional fit-to-surface scaling.
 * setSurfaceDimensions and adjust must run before configure, because configure builds the vertex
 * and texture-coordinate buffers from the surface size and the rotation they record. On each
 * output, releaseOutputBuffer(Frame) releases the codec buffer, waits for onFrameAvailable to flag
 * that the image has arrived, updates the texture and draws it. The flag is shared across threads
 * under _frameAvailableLock; the single-argument release and adjustOutputBuffer are deliberately
 * empty.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import co.prisator.hbmx.VideoSettings;
import co.prisator.marcopolo.backend.video.Frame;
import co.prisator.marcopolo.backend.video.gl.GPUImageOESFilter;
import co.prisator.marcopolo.backend.video.gl.GPUImageUtils;
import co.prisator.marcopolo.backend.video.gl.RenderTexture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class SurfaceDecoder
        extends HardwareCodec
        implements SurfaceTexture.OnFrameAvailableListener {

    private static final Logger Log = LoggerFactory.getLogger(SurfaceDecoder.class);

    private SurfaceTexture _surfaceTexture;
    private RenderTexture _renderTexture;
    private GPUImageFilter _renderFilter;

    /**
     * Guards _frameAvailable. onFrameAvailable sets it from the SurfaceTexture callback, and
     * releaseOutputBuffer(Frame) consumes it on the decoding thread.
     */
    private final Object _frameAvailableLock = new Object();
    private boolean _frameAvailable;

    private int _surfaceWidth;
    private int _surfaceHeight;
    private boolean _surfaceFit;
    private int _rotation;

    /**
     * Built once in configure and reused by every draw.
     */
    private FloatBuffer _positionBuffer;
    private FloatBuffer _texCoordBuffer;

    private final boolean _forTranscoding;

    public SurfaceDecoder() { _forTranscoding = false; }

    /**
     * To be called before configure is called.
     * Surface parameters must be set if rendering decoded video into a given
     * surface size. For example if the decoded output is to be rendered
     * into a preview view/surface.
     *
     * @param width the width of the surface for rendering.
     * @param height the height of the surface for rendering.
     * @param surfaceFit true if the resulting video should be aligned with the
     *        surface so it "fits" in it.  False if the video will be simply
     *        stretched to fill the surface.  Irrelevant if width/height are 0.
     */
    public void setSurfaceDimensions(int width, int height, boolean surfaceFit) {
        _surfaceHeight = height;
        _surfaceWidth = width;
        _surfaceFit = surfaceFit;
    }

    @Override
    public VideoSettings adjust(final VideoSettings requestedFormat, final MediaFormat sourceFormat, final int rotation) {
        // Override the base-class so we can record the rotation.
        _rotation = rotation;
        // Records the rotation only; configure reads it later, so this must be called before
        // configure.
        return requestedFormat; // return the requested settings.
    }

    @Override
    int configure(final CodecOption option) {
        // Configure the decoder to decode to an output surface.
        _renderTexture = new RenderTexture();
        // The decoder writes into a Surface that wraps the render texture's SurfaceTexture. This
        // listener is what wakes releaseOutputBuffer(Frame) when a decoded image lands.
        _surfaceTexture = _renderTexture.getSurfaceTexture();
        _surfaceTexture.setOnFrameAvailableListener(this);
        setSurface(new Surface(_surfaceTexture));

        // Source frame dimensions.
        int sourceWidth = _format.getInteger(MediaFormat.KEY_WIDTH);
        int sourceHeight = _format.getInteger(MediaFormat.KEY_HEIGHT);

        // Update the position buffer for scaling to the surface dimensions.
        if (_surfaceHeight != 0 && _surfaceWidth != 0) {
            // A 90 or 270 rotation swaps the axes, so a 640x480 source renders as 480x640.
            int renderedWidth = (_rotation == 90 || _rotation == 270) ? sourceHeight : sourceWidth;
            int renderedHeight = (_rotation == 90 || _rotation == 270) ? sourceWidth : sourceHeight;
            boolean scale = false;
            if (_surfaceFit) {
                // The fit factor scales the rendered width to the surface width. Example: a
                // 480x640 frame on a 1920x1080 surface gives factor 4, a rendered area of
                // 1920*2560=4915200 and a surface area of 2073600. The ratio 0.42 is below 0.7, so
                // scale is true.
                float factor = (float)_surfaceWidth / renderedWidth;
                double surfaceArea = _surfaceWidth * _surfaceHeight;
                double renderedArea = (renderedWidth * factor) * (renderedHeight * factor);
                if (surfaceArea / renderedArea < 0.7) {
                    scale = true;
                }
            }
            _positionBuffer = GPUImageUtils.createPositionBuffer(_rotation, sourceWidth, sourceHeight, _surfaceWidth, _surfaceHeight, scale);
        } else {
            _positionBuffer = GPUImageUtils.createPositionBuffer();
        }

        // Need to flip the texture for GL.  The resulting rendered image will be "correct".
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(_rotation, false, true);

        // Initialize the filter that draws the surface texture onto the output.
        _renderFilter = new GPUImageOESFilter(_surfaceTexture);
        _renderFilter.init();
        // The filter output is sized to the codec option, not to the surface dimensions.
        _renderFilter.onOutputSizeChanged(option.getWidth(), option.getHeight());

        // The base configure runs last, after setSurface has installed the output surface.
        return super.configure(option);
    }

    @Override
    public Frame getNextOutputBuffer() throws InterruptedException {
        Frame frame = super.getNextOutputBuffer();
        if (frame == null) return null;

        return frame;
    }

    @Override
    public void adjustOutputBuffer(ByteBuffer output, MediaCodec.BufferInfo info) {
        // Not used for this subclass.
    }

    @Override
    public void releaseOutputBuffer() {
        // Not used.  See releaseOutputBuffer which sync's with surface frame available
        // before calling release.
    }

    @Override
    public void releaseOutputBuffer(Frame frame) throws InterruptedException {
        super.releaseOutputBuffer(frame);
        // When the lowest flag bit is set, the buffer is released but nothing is waited for or
        // drawn.
        if ((frame.flags & 1) != 0) {
            return;
        }
        synchronized (_frameAvailableLock) {
            if (!_frameAvailable) {
                // Waits once, for at most 250 ms. A notify that came earlier is not lost, because
                // the flag is checked before waiting.
                _frameAvailableLock.wait(250); // Wait for decoded buffer to be available
                if (!_frameAvailable) {
                    // No new frame arrived in time; do nothing for this buffer.
                    return;
                }
            }
            // The flag is consumed, so the next draw needs a fresh onFrameAvailable.
            _frameAvailable = false;
        }
        // Latches the newest decoded image into the texture. updateTexImage needs the GL context
        // that owns the texture to be current on this thread.
        _surfaceTexture.updateTexImage();

        // Draw the surface texture through the render filter.
        if (_renderFilter != null) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Blocks until the clear has completed before the filter draws.
            GLES20.glFinish();

            _renderFilter.onDraw(_renderTexture.getTextureID(), _positionBuffer, _texCoordBuffer);
        }
    }

    @Override
    public void cleanup() {
        // The filter is freed first. The listener is then detached so no callback reaches a
        // released texture, the textures are released, and super.cleanup runs last.
        if (_renderFilter != null) {
            _renderFilter.destroy();
            _renderFilter = null;
        }

        if (_surfaceTexture != null) {
            _surfaceTexture.setOnFrameAvailableListener(null);
            _surfaceTexture.release();
            _surfaceTexture = null;
        }

        if (_renderTexture != null) {
            _renderTexture.release();
            _renderTexture = null;
        }

        super.cleanup();
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        synchronized (_frameAvailableLock) {
            _frameAvailable = true;
            // Wakes a waiter in releaseOutputBuffer(Frame). If none is waiting, the flag keeps the
            // frame for the next call.
            _frameAvailableLock.notify();
        }
    }
}
