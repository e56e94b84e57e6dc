/*
 * Device stand-in: the EGL10 driver (com.google.android.gles_jni.EGLImpl natives) of a phone with OpenGL ES 2,
 * backed by StandInEgl: one display, one RGBA8888 config, contexts and surfaces as handles. No pixels are drawn.
 */
package co.prisator.shadows.device;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEglImpl {
    private static final long DISPLAY = 1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long _eglGetDisplay(Object display) {
        return DISPLAY;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) {
            try {
                configs[0] = ReflectionHelpers.callConstructor(
                        (Class<EGLConfig>) Class.forName("com.google.android.gles_jni.EGLConfigImpl"), ClassParameter.from(long.class, DISPLAY));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        count[0] = 1;
        return true;
    }

    @Implementation
    protected long _eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return StandInEgl.newHandle();
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected long _eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return StandInEgl.createWindowSurface(window);
    }

    @Implementation
    protected long _eglCreateWindowSurfaceTexture(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return StandInEgl.createWindowSurface(window);
    }

    @Implementation
    protected long _eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return StandInEgl.newHandle();
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        StandInEgl.destroySurface(handle(surface, "mEGLSurface"));
        return true;
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return StandInEgl.makeCurrent(handle(draw, "mEGLSurface"), handle(context, "mEGLContext"));
    }

    @Implementation
    protected long _eglGetCurrentContext() {
        return StandInEgl.currentContext();
    }

    @Implementation
    protected long _eglGetCurrentDisplay() {
        return StandInEgl.currentContext() == 0 ? 0 : DISPLAY;
    }

    @Implementation
    protected long _eglGetCurrentSurface(int readdraw) {
        return StandInEgl.currentSurface();
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return StandInEgl.swapBuffers(handle(surface, "mEGLSurface"));
    }

    @Implementation
    protected int eglGetError() {
        return StandInEgl.SUCCESS;
    }

    private static long handle(Object object, String field) {
        return object == null ? 0 : (Long) ReflectionHelpers.getField(object, field);
    }

    /** The GL10 object of a context (GLImpl): no native class set-up; its calls draw nothing. */
    @Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
    public static class ShadowGLImpl {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
