/*
 * A TextureView that runs a GL renderer on its own thread, like GLSurfaceView: EGL10 display, config and
 * context are made here, the window surface on the view's SurfaceTexture through EGL10RenderTarget.
 * onSurfaceCreated/onSurfaceChanged follow each new surface; onSurfaceDestroyed is called, with the context
 * current, before the surface goes (pause, view surface destroyed, detach). The context is kept over a
 * pause when setPreserveEGLContextOnPause(true), else released with the surface.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import co.prisator.marcopolo.backend.video.gl.EGL10RenderTarget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final Logger Log = LoggerFactory.getLogger(GLTextureView.class);
    /**
     * EGL attribute key for the client API version, used in the context attributes only when a
     * non-zero version was set.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit put into the config request when the client version is 2.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Every callback runs on the GL thread. onSurfaceChanged always comes before the first
     * onDrawFrame on a new surface, because the loop sets _sizeChanged when it picks a new
     * surface.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onSurfaceDestroyed(GL10 gl);
        void onDrawFrame(GL10 gl);
    }

    /**
     * Monitor for both threads: the UI side notifies it after each state change, and the GL thread
     * waits on it and notifies it when a surface is released or the thread ends.
     */
    private final Object _lock = new Object();
    private Renderer _renderer;
    private GLThread _glThread;
    /**
     * Set after a detach, so a later attach restarts the thread, but only if a renderer was set.
     */
    private boolean _detached;
    /**
     * 0 creates the context with no attributes; 2 also selects the ES2 config bit.
     */
    private int _eglContextClientVersion;
    /**
     * Requests a 16-bit depth buffer when true and no depth buffer when false.
     */
    private boolean _needDepth = true;
    private boolean _preserveEGLContextOnPause;
    /**
     * In continuous mode every pass of the loop draws; in any other mode a frame is drawn only
     * after requestRender or a size change.
     */
    private int _renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    // Shared with the GL thread, guarded by _lock.
    private SurfaceTexture _surfaceTexture;
    private int _width;
    private int _height;
    private boolean _sizeChanged;
    private boolean _paused;
    /**
     * Starts true so the first frame is drawn even when not in continuous mode.
     */
    private boolean _requestRender = true;
    /**
     * Checked first on every pass, so the GL thread returns at its next wake-up.
     */
    private boolean _exit;
    /**
     * True from createSurface until releaseSurface; waitForSurfaceRelease blocks while it is set.
     */
    private boolean _surfaceLive;

    // Owned by the GL thread.
    private EGL10 _egl;
    private EGLDisplay _eglDisplay;
    private EGLConfig _eglConfig;
    private EGLContext _eglContext;
    private EGL10RenderTarget _renderTarget;
    private GL10 _gl;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Read only in createContext, so it must be set before the GL thread first creates its
     * context.
     */
    public void setEGLContextClientVersion(int version) {
        _eglContextClientVersion = version;
    }

    /**
     * Read in createContext as well; later calls only affect a context created after the current
     * one is released.
     */
    public void setEGLConfigChooser(boolean needDepth) {
        _needDepth = needDepth;
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        _preserveEGLContextOnPause = preserve;
    }

    /**
     * Stores the renderer and starts the GL thread, which then waits until a surface texture is
     * available.
     */
    public void setRenderer(Renderer renderer) {
        _renderer = renderer;
        startThread();
    }

    /**
     * Waking the GL thread lets a switch to continuous mode start drawing without a render
     * request.
     */
    public void setRenderMode(int renderMode) {
        synchronized (_lock) {
            _renderMode = renderMode;
            _lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (_lock) {
            _requestRender = true;
            _lock.notifyAll();
        }
    }

    /**
     * Blocks the caller until the GL thread has released its surface, or until the thread is gone,
     * so no drawing happens after this returns.
     */
    public void onPause() {
        synchronized (_lock) {
            _paused = true;
            _lock.notifyAll();
            waitForSurfaceRelease();
        }
    }

    /**
     * Setting _requestRender makes the GL thread draw one frame after resuming even outside
     * continuous mode.
     */
    public void onResume() {
        synchronized (_lock) {
            _paused = false;
            _requestRender = true;
            _lock.notifyAll();
        }
    }

    /** GL thread only: clears the current surface to black. */
    public void clear() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** GL thread only: makes this view's surface and context current again. */
    public void makeCurrent() {
        _renderTarget.makeCurrent();
    }

    /**
     * Like the two getters below, it returns a GL-thread field that is null before createContext
     * and after releaseContext.
     */
    public EGLContext getEGLContext() {
        return _eglContext;
    }

    public EGLDisplay getEGLDisplay() {
        return _eglDisplay;
    }

    public EGLConfig getEGLConfig() {
        return _eglConfig;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach does not start a thread; setRenderer does that.
        if (_detached && _renderer != null) {
            startThread();
        }
        _detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Joining waits until the thread's finally block has released the surface and context.
        if (_glThread != null) {
            synchronized (_lock) {
                _exit = true;
                _lock.notifyAll();
            }
            try {
                _glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _glThread = null;
        }
        _detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (_lock) {
            _surfaceTexture = surface;
            _width = width;
            _height = height;
            _sizeChanged = true;
            _lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (_lock) {
            _width = width;
            _height = height;
            _sizeChanged = true;
            _lock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (_lock) {
            _surfaceTexture = null;
            _lock.notifyAll();
            waitForSurfaceRelease();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * _exit is cleared before the thread starts, so a thread restarted after a detach does not
     * return at once.
     */
    private void startThread() {
        synchronized (_lock) {
            _exit = false;
        }
        _glThread = new GLThread();
        _glThread.start();
    }

    /** Caller holds _lock. */
    private void waitForSurfaceRelease() {
        // Ends when the surface is released or when there is no live GL thread, so a thread that
        // has died cannot block the caller for ever. wait() gives up _lock, letting the GL thread
        // take it to release the surface.
        while (_surfaceLive && _glThread != null && _glThread.isAlive()) {
            try {
                _lock.wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the caller stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private class GLThread extends Thread {
        GLThread() {
            super("GLTextureView");
        }

        @Override
        public void run() {
            // The finally block releases the surface, then the context, then wakes waiters,
            // whether the loop returned on exit, was interrupted or threw.
            try {
                guardedRun();
            } catch (InterruptedException e) {
                Log.debug("GL thread interrupted");
            } finally {
                releaseSurface();
                releaseContext();
                synchronized (_lock) {
                    _lock.notifyAll();
                }
            }
        }

        /**
         * Each pass picks exactly one action while holding the lock and does the EGL and renderer
         * work after leaving it, so UI-thread callers are not blocked while a frame draws. The
         * checks are in priority order: exit, release surface, release context, create surface,
         * draw, or wait.
         */
        private void guardedRun() throws InterruptedException {
            while (true) {
                SurfaceTexture newSurface = null;
                boolean releaseSurface = false;
                boolean releaseContext = false;
                boolean sizeChanged = false;
                int width;
                int height;
                synchronized (_lock) {
                    while (true) {
                        if (_exit) {
                            return;
                        }
                        // The surface is released before the context, because this check comes
                        // first.
                        if (_renderTarget != null && (_paused || _surfaceTexture == null)) {
                            releaseSurface = true;
                            break;
                        }
                        // Reached only once no render target is left; with preserve on pause set,
                        // the context is kept over the pause.
                        if (_eglContext != null && _paused && !_preserveEGLContextOnPause) {
                            releaseContext = true;
                            break;
                        }
                        if (!_paused && _surfaceTexture != null) {
                            if (_renderTarget == null) {
                                newSurface = _surfaceTexture;
                                // Makes the next pass call onSurfaceChanged with the current size
                                // before it draws.
                                _sizeChanged = true;
                                break;
                            }
                            // The size and render flags are consumed here, so one request gives
                            // one frame.
                            if (_sizeChanged || _requestRender || _renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                                sizeChanged = _sizeChanged;
                                _sizeChanged = false;
                                _requestRender = false;
                                break;
                            }
                        }
                        _lock.wait();
                    }
                    // The size is copied while the lock is held so the renderer gets a matching
                    // width and height.
                    width = _width;
                    height = _height;
                }

                if (releaseSurface) {
                    releaseSurface();
                } else if (releaseContext) {
                    releaseContext();
                } else if (newSurface != null) {
                    createSurface(newSurface);
                } else {
                    if (sizeChanged) {
                        _renderer.onSurfaceChanged(_gl, width, height);
                    }
                    _renderer.onDrawFrame(_gl);
                    // A failed swap is only logged; the loop goes on to the next pass.
                    if (!_renderTarget.swapBuffers()) {
                        Log.warn("eglSwapBuffers failed: 0x" + Integer.toHexString(_egl.eglGetError()));
                    }
                }
            }
        }

        private void createSurface(SurfaceTexture surfaceTexture) {
            // A context kept over a pause is reused for the new surface.
            if (_eglContext == null) {
                createContext();
            }
            _renderTarget = new EGL10RenderTarget(_eglContext, _eglDisplay, _eglConfig, surfaceTexture);
            _renderTarget.makeCurrent();
            _gl = (GL10) _eglContext.getGL();
            synchronized (_lock) {
                // Set before onSurfaceCreated, so a pause or destroy from now on waits for this
                // surface to be released.
                _surfaceLive = true;
            }
            _renderer.onSurfaceCreated(_gl, _eglConfig);
        }

        private void createContext() {
            _egl = (EGL10) EGLContext.getEGL();
            _eglDisplay = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (_eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }
            if (!_egl.eglInitialize(_eglDisplay, new int[2])) {
                throw new RuntimeException("eglInitialize failed");
            }
            // Requests 8-bit red, green and blue, depth chosen by _needDepth, and a renderable
            // type chosen by the client version.
            int[] configAttribs = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, _needDepth ? 16 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, _eglContextClientVersion == 2 ? EGL_OPENGL_ES2_BIT : 1,
                    EGL10.EGL_NONE
            };
            // Only the first matching config is requested and used.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!_egl.eglChooseConfig(_eglDisplay, configAttribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
                throw new RuntimeException("eglChooseConfig failed");
            }
            _eglConfig = configs[0];
            int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, _eglContextClientVersion, EGL10.EGL_NONE};
            _eglContext = _egl.eglCreateContext(_eglDisplay, _eglConfig, EGL10.EGL_NO_CONTEXT,
                    _eglContextClientVersion != 0 ? contextAttribs : null);
            if (_eglContext == null || _eglContext == EGL10.EGL_NO_CONTEXT) {
                // Clearing the field keeps a failed handle from being destroyed in releaseContext;
                // the exception ends the thread through its finally block.
                _eglContext = null;
                throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(_egl.eglGetError()));
            }
        }

        private void releaseSurface() {
            if (_renderTarget != null) {
                // The surface is made current so the renderer can free its GL objects, then it is
                // unbound before the target is released.
                _renderTarget.makeCurrent();
                _renderer.onSurfaceDestroyed(_gl);
                _egl.eglMakeCurrent(_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                _renderTarget.release();
                _renderTarget = null;
            }
            // Done even when there was no target, so waiters on _surfaceLive are always woken.
            synchronized (_lock) {
                _surfaceLive = false;
                _lock.notifyAll();
            }
        }

        private void releaseContext() {
            if (_eglContext != null) {
                _egl.eglDestroyContext(_eglDisplay, _eglContext);
                // The display is terminated too; the next createContext gets and initializes it
                // again.
                _egl.eglTerminate(_eglDisplay);
                _eglContext = null;
                _eglDisplay = null;
                _eglConfig = null;
            }
        }
    }
}
