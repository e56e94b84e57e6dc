/*
 * Declares the static native factories that create the library's media objects (MP4 readers and
 * writers, download streams, audio filters, video players and converters) and the call that
 * registers the app callback with native code. These are native methods, so the shared libraries
 * must already be loaded when any of them runs. The nested CppProxy wraps a native handle. It
 * rejects a zero handle, and destroy releases the native object at most once, whether it is called
 * directly or from finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ApiIntf {
    public static native void initializeAppInterface(AppCallbackIntf cb);
    public static native Mp4ReaderIntf mp4ReaderFromStream(DownloadStreamIntf stream);
    public static native Mp4ReaderIntf mp4ReaderFromFile(String path);
    public static native Mp4WriterIntf mp4Writer(String path, boolean fastStart, VideoSettings videoSettings, AudioSettings audioSettings, boolean mux);
    public static native DownloadStreamIntf downloadStream(DownloadStreamProgressIntf callback, String url, String file, boolean allowPrematureCompletion);
    public static native AudioFilterIntf audioFilter(AudioSettings audioSettings);
    public static native VideoPlayerIntf videoPlayer(GLViewIntf glViewIntf, VideoPlayerCallbackIntf callback);
    public static native VideoConverterIntf videoConverter(String in, String tmpFilePart);

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends ApiIntf {
        /**
         * Opaque handle to the native object. It is fixed at construction and is the value native
         * code receives back on every call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle has no native object behind it, so construction fails at once rather
            // than producing a proxy that forwards to nothing.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // getAndSet flips the flag atomically and returns the old value. If destroy runs on
            // several threads, or both explicitly and from finalize, only the first caller sees
            // false and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected final void finalize() throws java.lang.Throwable {
            // Frees the native side when the proxy is collected without an explicit destroy. If
            // destroy already ran, the flag makes this a no-op.
            destroy();
            super.finalize();
        }
    }
}
