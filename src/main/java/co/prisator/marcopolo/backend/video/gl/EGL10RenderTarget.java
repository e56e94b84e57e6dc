/*
 * Binds an existing EGL10 context, display and config to a window surface created from the given
 * surface object, so GL drawing can be presented on it. The constructor creates the surface
 * immediately, and makeCurrent and swapBuffers then operate on it. Errors are checked by draining
 * the EGL error queue and throwing.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class EGL10RenderTarget {

    private static final Logger Log = LoggerFactory.getLogger(EGL10RenderTarget.class);

    private EGL10 _egl;

    private EGLDisplay _eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext _eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface _eglSurface = EGL10.EGL_NO_SURFACE;
    private EGLConfig _eglConfig;

    private Object _surface;

    public EGL10RenderTarget(EGLContext eglContext,
                             EGLDisplay eglDisplay,
                             EGLConfig eglConfig,
                             Object surface) {
        // The context, display and config are supplied by the caller; only the window surface
        // created in eglSetup is destroyed by release.
        _eglContext = eglContext;
        _eglDisplay = eglDisplay;
        _eglConfig = eglConfig;
        _surface = surface;
        eglSetup();
    }

    public boolean isCurrent() {
        // Returns false if setup never assigned _egl; otherwise compares this thread's current
        // context with the stored one.
        return _egl != null && _egl.eglGetCurrentContext().equals(_eglContext);
    }

    public boolean swapBuffers() {
        // Swaps only while current, and otherwise returns false without calling EGL.
        return isCurrent() && _egl.eglSwapBuffers(_eglDisplay, _eglSurface);
    }

    public void makeCurrent() {
        if (!_egl.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
            // checkEglError throws with every pending EGL error. If none is pending, a failed
            // eglMakeCurrent returns without throwing.
            checkEglError("eglMakeCurrent");
        }
    }

    public void release() {
        // Only the surface is destroyed. The context and display are reset to the no-object
        // constants but are not destroyed or terminated.
        if (_eglDisplay != EGL10.EGL_NO_DISPLAY && _eglSurface != EGL10.EGL_NO_SURFACE) {
            _egl.eglDestroySurface(_eglDisplay, _eglSurface);
        }
        _eglDisplay = EGL10.EGL_NO_DISPLAY;
        _eglContext = EGL10.EGL_NO_CONTEXT;
        _eglSurface = EGL10.EGL_NO_SURFACE;
        _eglConfig = null;
        _surface = null;
    }

    private void eglSetup() {
        _egl = (EGL10) EGLContext.getEGL();

        int[] surfaceAttribs = {
                EGL10.EGL_NONE
        };

        _eglSurface = _egl.eglCreateWindowSurface(_eglDisplay, _eglConfig, _surface, surfaceAttribs);
        checkEglError("eglCreateWindowSurface");
        if (_eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    private void checkEglError(String op) {
        boolean errorFound = false;
        StringBuilder sb = new StringBuilder(op);
        int error;
        // Drains the whole EGL error queue, logging each error, then throws one exception that
        // lists them all.
        while ((error = _egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            String errorMsg = "\nEGL error: 0x" + Integer.toHexString(error) + " " + GLUtils.getEGLErrorString(error);
            sb.append(errorMsg);
            errorFound = true;
            Log.error(op + errorMsg);
        }
        if (errorFound) {
            throw new RuntimeException(sb.toString());
        }
    }
}
