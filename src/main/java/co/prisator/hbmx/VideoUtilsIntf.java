/*
 * Two static native calls convert between Rotation values and integer degrees. CppProxy owns a
 * non-zero native handle and releases it through nativeDestroy. It releases it at most once,
 * whether destroy() is called directly, by the finalizer, or by both at once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoUtilsIntf {

    public static native Rotation convertDegreesToRotation(int degrees);

    public static native int convertToRotationDegrees(Rotation rotation);

    public static final class CppProxy extends VideoUtilsIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so every live proxy holds a usable native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public final void destroy()
        {
            // getAndSet is atomic, so only the first caller sees false and calls nativeDestroy. A
            // later explicit call or the finalizer does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected final void finalize() throws java.lang.Throwable
        {
            // Releases the native handle if destroy() was never called.
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

    }
}
