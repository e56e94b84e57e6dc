/*
 * Receiver for streamed HTTP results: dataAvailable is called with each chunk of body bytes, and
 * requestComplete with the final response. CppProxy is a receiver backed by native code, so a Java
 * HTTP implementation can push data into the library through it. Each call passes the stored
 * handle and asserts that the proxy is still alive. The handle is freed exactly once, through
 * destroy or finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpProgressIntf {
    /**
     * Callback with data available from the download
     */
    public abstract void dataAvailable(byte[] data);

    /**
     * Callback called when the request has finished
     */
    public abstract void requestComplete(HttpResponse response);

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends HttpProgressIntf {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle would leave no native receiver, so the proxy is never built around it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // getAndSet lets only the first destroy, explicit or from finalize, free the native
            // receiver.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Frees the native receiver if the proxy is collected while still live.
         */
        @Override
        protected final void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final void dataAvailable(byte[] data) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each chunk goes to native code as it is passed, so the caller decides the chunk
            // sizes.
            native_dataAvailable(this.nativeRef, data);
        }

        private native void native_dataAvailable(long _nativeRef, byte[] data);

        @Override
        public final void requestComplete(HttpResponse response) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The response is passed as a whole; for an asynchronous request its body may be
            // empty, with the content already delivered through dataAvailable.
            native_requestComplete(this.nativeRef, response);
        }

        private native void native_requestComplete(long _nativeRef, HttpResponse response);
    }
}
