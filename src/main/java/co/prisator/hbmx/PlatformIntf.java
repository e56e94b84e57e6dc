/*
 * Connects the Java platform callbacks with native code: the static native pair stores and returns
 * the PlatformCallbackIntf that native code uses. CppProxy only wraps a native handle and frees it
 * once, through destroy or the finalizer.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PlatformIntf
{
    public native static PlatformCallbackIntf getCallbacks();

    public native static void setCallbacks(PlatformCallbackIntf implementation);

    public static final class CppProxy extends PlatformIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The first call swaps the flag to true and frees the native object; every later call
            // finds true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
