/*
 * Pull-style source of raw audio for playback. A player asks for up to numFrames frames at a time,
 * and an empty array means the data has run out. AudioOutputIntf.setPlaybackFrameProvider takes
 * this type. CppProxy lets a provider that lives in native code be used from Java by forwarding
 * each request with its handle, and it releases that handle once through destroy or finalize.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioFrameProvider {
    /**
     * Returns a buffer of raw audio data consisting of at most numFrames frames
     * or an empty byte array (no more samples)
     */
    public abstract byte[] provideAudioFrame(int numFrames);

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends AudioFrameProvider {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle would leave the proxy with no native provider to forward to, so it is
            // refused.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // Only the first caller to set the flag releases the native provider; later destroy or
            // finalize calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected final void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public final byte[] provideAudioFrame(int numFrames) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // numFrames is only an upper bound, so callers must size by the returned length; a
            // length of zero means no more samples.
            return native_provideAudioFrame(this.nativeRef, numFrames);
        }

        private native byte[] native_provideAudioFrame(long _nativeRef, int numFrames);
    }
}
