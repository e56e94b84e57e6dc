/*
 * Blocking gate returned by DownloadStreamIntf.download. waitUntilReady holds the calling thread
 * until the reader can be given data or a failure occurs, and interrupt, called from another
 * thread, ends that wait. Results come back as an Error object rather than as an exception, so
 * callers must check its code. CppProxy forwards both calls with its native handle and frees that
 * handle once through destroy or finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadStreamWaitIntf {
    /**
     * Returns when it can be guaranteed that there is data available to the
     * mp4 player, or returns an error if there is a failure.
     */
    public abstract Error waitUntilReady();

    /**
     * Interrupts the waiting call
     */
    public abstract void interrupt();

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends DownloadStreamWaitIntf {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle would leave no native waiter behind the proxy, so it is refused.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // Only the first caller to flip the flag frees the native waiter.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected final void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final Error waitUntilReady() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Blocks the caller, so it belongs on a thread that may wait; another thread must hold
            // this object to interrupt it.
            return native_waitUntilReady(this.nativeRef);
        }

        private native Error native_waitUntilReady(long _nativeRef);

        @Override
        public final void interrupt() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Meant to be called from a thread other than the one blocked in waitUntilReady.
            native_interrupt(this.nativeRef);
        }

        private native void native_interrupt(long _nativeRef);
    }
}
