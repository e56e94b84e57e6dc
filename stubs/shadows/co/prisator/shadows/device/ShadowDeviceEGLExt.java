/* Device stand-in: EGLExt's presentation time, kept per surface by StandInEgl for the encoder's frame times. */
package co.prisator.shadows.device;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowDeviceEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long ns) {
        StandInEgl.setPresentationTime(ShadowDeviceEGL14.handle(surface), ns);
        return true;
    }
}
