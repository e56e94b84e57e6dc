/*
 * Java face of a native audio effect filter created by ApiIntf.audioFilter for a given
 * AudioSettings. Callers configure an effect first, then pass raw audio buffers through filter and
 * use the returned bytes, and finally call flush. CppProxy forwards each call to native code with
 * its stored handle. Each forwarding method asserts that the proxy has not been destroyed, and
 * destroy or finalize releases the native filter exactly once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioFilterIntf {
    /**
     * This should be called before filter is used to configure its operation.
     */
    public abstract Error configure(AudioEffect audioEffect);

    /**
     * Applies the audio filter to audioData and returns the result
     */
    public abstract byte[] filter(byte[] audioData);

    /**
     * Flushes the filter
     */
    public abstract void flush();

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends AudioFilterIntf {
        /**
         * Native filter handle, passed to every native_ call below.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle means no native filter exists, so the proxy is never built around it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // The atomic getAndSet lets only the first destroy, explicit or from finalize, free
            // the native filter.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected final void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final Error configure(AudioEffect audioEffect) {
            // The check runs only when the JVM has assertions enabled (java -ea).
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The outcome comes back as an Error value rather than an exception, so callers must
            // inspect its code.
            return native_configure(this.nativeRef, audioEffect);
        }

        private native Error native_configure(long _nativeRef, AudioEffect audioEffect);

        @Override
        public final byte[] filter(byte[] audioData) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The processed audio is the returned array. Callers must use it rather than expecting
            // audioData to be changed.
            return native_filter(this.nativeRef, audioData);
        }

        private native byte[] native_filter(long _nativeRef, byte[] audioData);

        @Override
        public final void flush() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_flush(this.nativeRef);
        }

        private native void native_flush(long _nativeRef);
    }
}
