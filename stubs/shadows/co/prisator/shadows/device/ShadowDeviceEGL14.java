/*
 * Device stand-in: the EGL14 driver of a phone, backed by StandInEgl (shared with the EGL10 stand-in, as on a
 * phone): contexts and surfaces as handles, the current context per thread, window surfaces on their native window.
 */
package co.prisator.shadows.device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowDeviceEGL14 {
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", make(EGLContext.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", make(EGLDisplay.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", make(EGLSurface.class, 0));
    }

    @Implementation
    protected static EGLDisplay eglGetDisplay(int id) {
        // The id is ignored, so every call returns the same display, handle 1.
        return make(EGLDisplay.class, 1);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
        // This always succeeds and reports version 1.4, whatever display is passed.
        major[majorOffset] = 1;
        minor[minorOffset] = 4;
        return true;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay display, int[] attribs, int attribsOffset, EGLConfig[] configs,
                                             int configsOffset, int size, int[] count, int countOffset) {
        // The attributes and size are ignored, so exactly one config is always written, even when
        // size is 0, where the real call would write none.
        configs[configsOffset] = make(EGLConfig.class, 1);
        count[countOffset] = 1;
        return true;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs, int offset) {
        // The share context and the attribute list are ignored.
        return make(EGLContext.class, StandInEgl.newHandle());
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        return make(EGLSurface.class, StandInEgl.createWindowSurface(window));
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs, int offset) {
        return make(EGLSurface.class, StandInEgl.newHandle());
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        StandInEgl.destroySurface(handle(surface));
        return true;
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return StandInEgl.makeCurrent(handle(draw), handle(context));
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return make(EGLContext.class, StandInEgl.currentContext());
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return StandInEgl.swapBuffers(handle(surface));
    }

    @Implementation
    protected static int eglGetError() {
        // This always returns StandInEgl.SUCCESS, whatever earlier calls did, so no failure is
        // ever reported.
        return StandInEgl.SUCCESS;
    }

    static long handle(EGLObjectHandle object) {
        return object == null ? 0 : object.getNativeHandle();
    }

    private static <T> T make(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }
}
