/*
 * Device stand-in: the EGL10 driver of a phone with OpenGL ES 2 (javax.microedition EGL is loaded outside the
 * Robolectric sandbox, so it can't be shadowed; this class comes first on the test class path). One display, one
 * RGBA8888 config, contexts and surfaces as handles, the current context and surface per thread; a swap waits for
 * the next 60 Hz vsync as a phone's does. Its contexts are EGLContextImpl stand-ins.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final AtomicLong _handles = new AtomicLong(1);
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private final ThreadLocal<Object[]> _current = ThreadLocal.withInitial(() -> new Object[] {EGL_NO_CONTEXT, EGL_NO_SURFACE});

    public EGLDisplay eglGetDisplay(Object displayId) {
        return DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    /**
     * This stub ignores attribs and always reports one config, where a real EGL10 driver returns
     * only the configs that match them.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) {
            configs[0] = new EGLConfigImpl(1);
        }
        count[0] = 1;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = attribute == EGL_DEPTH_SIZE ? 16 : 8;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new EGLContextImpl(_handles.getAndIncrement());
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 2;
        return true;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurfaceImpl(_handles.getAndIncrement());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(_handles.getAndIncrement());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurfaceImpl(_handles.getAndIncrement());
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    /**
     * Every attribute reads as 0 here, width and height included, where a real driver reports the
     * surface's values.
     */
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        Object[] current = _current.get();
        current[0] = context;
        current[1] = draw;
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        return (EGLContext) _current.get()[0];
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return eglGetCurrentContext() == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : DISPLAY;
    }

    /**
     * readdraw is ignored, so EGL_READ also gets the draw surface, which a real driver keeps apart
     * from the read surface.
     */
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return (EGLSurface) _current.get()[1];
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        long frameMs = 1000 / 60;
        try {
            Thread.sleep(frameMs - System.currentTimeMillis() % frameMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    /**
     * This always returns EGL_SUCCESS here, where a real driver reports the error of the thread's
     * last call.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglReleaseThread() {
        return eglMakeCurrent(DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
