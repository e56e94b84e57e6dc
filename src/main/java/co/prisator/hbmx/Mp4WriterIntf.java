/*
 * Declares an MP4 writer implemented in native code and a proxy that forwards each call to it
 * through a long handle. Codec configuration blobs, preparation, encoded data, finishing and
 * discarding all go to the native object unchanged, and most of these return its Error result
 * as-is. The proxy's only Java state is a destroyed flag, shared by destroy, the finalizer and the
 * per-call assertions, which makes release happen once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Mp4WriterIntf
{
    public abstract Error setAvcc(byte[] avcc);

    public abstract Error setEsds(byte[] esds);

    public abstract Error prepareForWriting();

    public abstract void discard();

    public abstract Error processEncodedData(byte[] data, long pts, VideoTrackType track, boolean isKeyFrame);

    public abstract Error finishWriting();

    /**
     * Same handle-and-flag scheme as the reader proxy; every method forwards its arguments in the
     * declared order with no Java-side validation.
     */
    public static final class CppProxy extends Mp4WriterIntf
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
            // Atomic swap: the first call sees false and frees the native writer; repeated or
            // concurrent calls see true and skip it.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Lets the collector release the native writer if destroy was never called; it is a no-op
         * after an explicit destroy.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public Error setAvcc(byte[] avcc)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAvcc(this.nativeRef, avcc);
        }
        private native Error native_setAvcc(long _nativeRef, byte[] avcc);

        @Override
        public Error setEsds(byte[] esds)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setEsds(this.nativeRef, esds);
        }
        private native Error native_setEsds(long _nativeRef, byte[] esds);

        @Override
        public Error prepareForWriting()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_prepareForWriting(this.nativeRef);
        }
        private native Error native_prepareForWriting(long _nativeRef);

        @Override
        public void discard()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_discard(this.nativeRef);
        }
        private native void native_discard(long _nativeRef);

        @Override
        public Error processEncodedData(byte[] data, long pts, VideoTrackType track, boolean isKeyFrame)
        {
            // Skipped when assertions are disabled, and the call then reaches native code
            // regardless of the flag.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The byte array, long, track type and boolean reach the native method in exactly this
            // order, so a change to either side's parameter list must be mirrored on the other.
            return native_processEncodedData(this.nativeRef, data, pts, track, isKeyFrame);
        }
        private native Error native_processEncodedData(long _nativeRef, byte[] data, long pts, VideoTrackType track, boolean isKeyFrame);

        @Override
        public Error finishWriting()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_finishWriting(this.nativeRef);
        }
        private native Error native_finishWriting(long _nativeRef);
    }
}
