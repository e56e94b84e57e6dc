/*
 * Shows video on a GLTextureView: other threads pass in a decoder and decoded frames, and the GL
 * render thread, woken by requestRender, does all decoder setup and frame release in onDrawFrame.
 * configureVideoCodecAndStart blocks its caller on a latch until the render thread has started the
 * decoder. renderFrame, closeCodec and the draw loop share one queue under one lock. start must
 * run first so the view uses this renderer and draws only on request.
 */
package co.prisator.marcopolo.backend.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.codec.SurfaceDecoder;
import co.prisator.marcopolo.frontend.views.GLTextureView;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoPlayerRenderer implements GLTextureView.Renderer {
    private static final Logger Log = LoggerFactory.getLogger(VideoPlayerRenderer.class);
    private final GLTextureView _textureView;
    private int _surfaceWidth;
    private int _surfaceHeight;
    private volatile SurfaceDecoder _videoCodec;
    /**
     * The list is also the lock that guards itself and _codecClosed.
     */
    private final LinkedList<Frame> _pendingFrames;
    private boolean _codecClosed;
    private volatile CountDownLatch _surfaceLatch;
    private volatile boolean _configureCodec;
    private volatile boolean _clearBeforePlayback;
    private volatile int _priority;
    /**
     * Starts at 0, so the first two draws, and two more after clear(true), clear the view instead
     * of releasing frames; frames queued meanwhile wait for a later draw.
     */
    private volatile int _clearCount;

    public VideoPlayerRenderer(GLTextureView textureView) {
        _textureView = textureView;
        _pendingFrames = new LinkedList();
    }

    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        this.onSurfaceCreated();
    }

    public abstract void onSurfaceCreated();

    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        _surfaceWidth = width;
        _surfaceHeight = height;
        this.onSurfaceChanged();
    }

    public abstract void onSurfaceChanged();

    public void onSurfaceDestroyed(GL10 gl10) {
        this.onSurfaceDestroyed();
    }

    public abstract void onSurfaceDestroyed();

    public void onDrawFrame(GL10 gl10) {
        // Applied on the render thread itself, then reset to 0 so each setPriority call takes
        // effect once.
        if(_priority != 0) {
            Thread.currentThread().setPriority(_priority);
            _priority = 0;
        }

        // Fields written before this volatile flag in configureVideoCodecAndStart are visible here
        // once it reads true.
        if(_configureCodec) {
            _configureCodec = false;
            if(_clearBeforePlayback) {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glFinish();
            }

            _videoCodec.setSurfaceDimensions(_surfaceWidth, _surfaceHeight, true);
            _videoCodec.configureCodecOption(CodecFactory.getVideoDecoderCodecOption());
            _videoCodec.start();
            // Starting a decoder reopens the queue and drops frames left from an earlier one.
            synchronized(_pendingFrames) {
                _pendingFrames.clear();
                _codecClosed = false;
            }

            // Comes after start(), so the waiting caller returns only once the decoder is running.
            _surfaceLatch.countDown();
        }

        if(_clearCount < 2) {
            ++_clearCount;
            _textureView.clear();
            // Requests the next draw itself, so the second clear and then the queued frames follow
            // without new input.
            _textureView.requestRender();
        } else {
            synchronized(_pendingFrames) {
                // Drains the whole queue in one draw; frames reach the decoder only while the
                // codec is open.
                while(!_pendingFrames.isEmpty()) {
                    Frame frame = _pendingFrames.removeFirst();

                    try {
                        if(!_codecClosed) {
                            _videoCodec.releaseOutputBuffer(frame);
                        }
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }
        }

    }

    public void start() {
        if(_textureView == null) {
            throw new IllegalArgumentException("_textureView is null");
        } else {
            _textureView.setEGLContextClientVersion(2);
            _textureView.setEGLConfigChooser(false);
            _textureView.setRenderer(this);
            _textureView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            _textureView.setPreserveEGLContextOnPause(true);
        }
    }

    /**
     * clear(false) only requests a draw; clear(true) also restarts the two-draw clear phase.
     */
    public void clear(boolean forceClear) {
        if(forceClear) {
            _clearCount = 0;
        }

        _textureView.requestRender();
    }

    public void setPriority(int priority) {
        _priority = priority;
        _textureView.requestRender();
    }

    /**
     * The latch exists before the flag is set, so the render thread counts down the very latch
     * awaited here; this blocks until a draw handles the flag.
     */
    public void configureVideoCodecAndStart(SurfaceDecoder videoCodec, boolean clearBeforePlayback) throws InterruptedException {
        _videoCodec = videoCodec;
        _clearBeforePlayback = clearBeforePlayback;
        _surfaceLatch = new CountDownLatch(1);
        _configureCodec = true;
        _textureView.requestRender();
        _surfaceLatch.await();
    }

    /**
     * Frames offered after closeCodec and before the next decoder start are dropped.
     */
    public void renderFrame(Frame frame) {
        synchronized(_pendingFrames) {
            if(!_codecClosed) {
                _pendingFrames.addLast(frame);
            }
        }

        _textureView.requestRender();
    }

    public void closeCodec() {
        synchronized(_pendingFrames) {
            _pendingFrames.clear();
            _codecClosed = true;
        }
    }
}
