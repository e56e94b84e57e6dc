/*
 * Owns a complete EGL14 setup: it initializes the default display, picks an RGB888 ES2 config that
 * is recordable where possible, and creates a context that optionally shares with another. A
 * window surface is attached later by initSurface and can be dropped with releaseSurface while the
 * context lives on; release tears down the surface, context and display. setPresentationTime and
 * swapBuffers do nothing unless this context is current, so makeCurrent must be called on the
 * drawing thread first.
 */
package co.prisator.marcopolo.backend.video.gl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(18)
public class EGL14RenderSurface {

    private static final Logger Log = LoggerFactory.getLogger(EGL14RenderSurface.class);

    private EGLDisplay _eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext _eglContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Left as EGL_NO_CONTEXT when the constructor gets null, so the new context shares nothing.
     */
    private EGLContext _sharedEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;
    private EGLConfig _eglConfig;

    public EGL14RenderSurface(EGLContext context) {
        if (context != null) {
            _sharedEGLContext = context;
        }
        eglSetup();
    }

    public boolean isCurrent() {
        return EGL14.eglGetCurrentContext().equals(_eglContext);
    }

    public void setPresentationTime(long nsecs) {
        if (isCurrent()) {
            EGLExt.eglPresentationTimeANDROID(_eglDisplay, _eglSurface, nsecs);
        }
    }

    public boolean swapBuffers() {
        return isCurrent() && EGL14.eglSwapBuffers(_eglDisplay, _eglSurface);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void makeNotCurrent() {
        // Unbinds only when this object's context is the current one, so a binding owned by
        // another context is left alone.
        if (_eglDisplay != EGL14.EGL_NO_DISPLAY && EGL14.eglGetCurrentContext().equals(_eglContext)) {
            if (!EGL14.eglMakeCurrent(_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                checkEglError("eglMakeNotCurrent");
            }
        }
    }

    public void initSurface(Object surface) {
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // Uses the display and config chosen in eglSetup.
        _eglSurface = EGL14.eglCreateWindowSurface(_eglDisplay, _eglConfig, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (_eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public void releaseSurface() {
        // Drops only the window surface and keeps the context and display, so initSurface can
        // attach a new surface.
        makeNotCurrent();
        if (_eglDisplay != EGL14.EGL_NO_DISPLAY && _eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
        }
        _eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        // Unbinds first so the surface and context are not current while they are destroyed; the
        // display is then terminated.
        makeNotCurrent();
        if (_eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (_eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
            }
            if (_eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(_eglDisplay, _eglContext);
            }
            EGL14.eglTerminate(_eglDisplay);
        }

        _eglDisplay = EGL14.EGL_NO_DISPLAY;
        _eglContext = EGL14.EGL_NO_CONTEXT;
        _eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void eglSetup() {
        _eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (_eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if (!EGL14.eglInitialize(_eglDisplay, version, 0, version, 1)) {
            _eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Index 8 holds the recordable key. The retry overwrites it with EGL_NONE, which ends the
        // list there and drops that requirement.
        int[] attributeList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(_eglDisplay, attributeList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
            // Retry without the recordable attribute.
            attributeList[8] = EGL14.EGL_NONE;
            if (!EGL14.eglChooseConfig(_eglDisplay, attributeList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }
        }
        // Takes the first config that eglChooseConfig returned.
        _eglConfig = configs[0];

        int[] glContextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // Creates an ES 2 context that shares objects with _sharedEGLContext when one was given.
        _eglContext = EGL14.eglCreateContext(_eglDisplay, _eglConfig, _sharedEGLContext, glContextAttributes, 0);
        checkEglError("eglCreateContext");
        if (_eglContext == null) {
            throw new RuntimeException("null context");
        }
    }

    private void checkEglError(String op) {
        boolean errorFound = false;
        StringBuilder sb = new StringBuilder(op);
        int error;
        // Drains the whole EGL error queue, logging each error, then throws one combined
        // exception.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            String errorMsg = " \nEGL error: 0x" + Integer.toHexString(error) + " " + GLUtils.getEGLErrorString(error);
            sb.append(errorMsg);
            errorFound = true;
            Log.error(op + errorMsg);
        }
        if (errorFound) {
            throw new RuntimeException(sb.toString());
        }
    }
}
