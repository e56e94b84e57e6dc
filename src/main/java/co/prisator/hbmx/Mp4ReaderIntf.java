/*
 * Declares an MP4 reader whose work happens in native code and gives Java a thin proxy to it.
 * Callers use the abstract API, and CppProxy forwards each call to a native object identified by a
 * long handle. The proxy keeps one piece of state, a destroyed flag, which destroy, the finalizer
 * and every wrapper read. The Java side checks and converts nothing: arguments and results pass
 * straight through, so any required call order comes from the native reader.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Mp4ReaderIntf
{
    public abstract Error open();

    public abstract void interruptOpen();

    public abstract void close();

    public abstract VideoSettings selectVideoTrack();

    public abstract AudioSettings selectAudioTrack();

    public abstract void decodeAudioTo(AudioSettings settings);

    public abstract void decodeVideoTo(VideoSettings settings);

    public abstract void readVideoAsAnnexB();

    public abstract Error prepareFrame();

    public abstract VideoFrame getFrame(DecodeType decodeType);

    public abstract boolean isEof();

    public abstract long getFileOffset();

    public abstract long getDurationMs();

    public abstract void setPositionMs(long milliseconds);

    public abstract String getMetadata(String key);

    public abstract byte[] getExtradata(VideoTrackType track);

    public abstract H264Extradata parseH264Extradata(byte[] extradata);

    /**
     * Holds a non-zero native handle for its whole life. Every public method checks the destroyed
     * flag, then calls a private native method with the same name, passing the handle as the first
     * argument and the caller's arguments after it.
     */
    public static final class CppProxy extends Mp4ReaderIntf
    {
        /**
         * Opaque address of the native reader, fixed at construction; Java code only stores it and
         * passes it back to native calls.
         */
        private final long nativeRef;
        /**
         * Atomic so that an explicit destroy on one thread and the finalizer on another cannot
         * both release the native object.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Being private, this is reachable only from inside the class or from native code through
         * JNI. A zero handle is rejected here, so every live proxy refers to some native object.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * getAndSet returns the old value and sets true in one step, so only the first caller sees
         * false and runs nativeDestroy; every later call does nothing. After this returns, the
         * handle must not be used again.
         */
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the collector finds the proxy unreachable, so a reader that was never
         * destroyed explicitly still frees its native side; if destroy already ran, the flag turns
         * this into a no-op.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public Error open()
        {
            // The check runs only when Java assertions are enabled; otherwise the call goes to
            // native code with the same handle whatever the flag says.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_open(this.nativeRef);
        }
        private native Error native_open(long _nativeRef);

        @Override
        public void interruptOpen()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_interruptOpen(this.nativeRef);
        }
        private native void native_interruptOpen(long _nativeRef);

        @Override
        public void close()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_close(this.nativeRef);
        }
        private native void native_close(long _nativeRef);

        @Override
        public VideoSettings selectVideoTrack()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectVideoTrack(this.nativeRef);
        }
        private native VideoSettings native_selectVideoTrack(long _nativeRef);

        @Override
        public AudioSettings selectAudioTrack()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectAudioTrack(this.nativeRef);
        }
        private native AudioSettings native_selectAudioTrack(long _nativeRef);

        @Override
        public void decodeAudioTo(AudioSettings settings)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_decodeAudioTo(this.nativeRef, settings);
        }
        private native void native_decodeAudioTo(long _nativeRef, AudioSettings settings);

        @Override
        public void decodeVideoTo(VideoSettings settings)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_decodeVideoTo(this.nativeRef, settings);
        }
        private native void native_decodeVideoTo(long _nativeRef, VideoSettings settings);

        @Override
        public void readVideoAsAnnexB()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_readVideoAsAnnexB(this.nativeRef);
        }
        private native void native_readVideoAsAnnexB(long _nativeRef);

        @Override
        public Error prepareFrame()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_prepareFrame(this.nativeRef);
        }
        private native Error native_prepareFrame(long _nativeRef);

        /**
         * The VideoFrame is built on the native side; the DecodeType is handed over unchanged.
         */
        @Override
        public VideoFrame getFrame(DecodeType decodeType)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getFrame(this.nativeRef, decodeType);
        }
        private native VideoFrame native_getFrame(long _nativeRef, DecodeType decodeType);

        @Override
        public boolean isEof()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isEof(this.nativeRef);
        }
        private native boolean native_isEof(long _nativeRef);

        @Override
        public long getFileOffset()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getFileOffset(this.nativeRef);
        }
        private native long native_getFileOffset(long _nativeRef);

        @Override
        public long getDurationMs()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDurationMs(this.nativeRef);
        }
        private native long native_getDurationMs(long _nativeRef);

        @Override
        public void setPositionMs(long milliseconds)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The long is passed as-is; no range or sign check happens in Java, so negative or
            // too-large positions are the native reader's to handle.
            native_setPositionMs(this.nativeRef, milliseconds);
        }
        private native void native_setPositionMs(long _nativeRef, long milliseconds);

        @Override
        public String getMetadata(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMetadata(this.nativeRef, key);
        }
        private native String native_getMetadata(long _nativeRef, String key);

        @Override
        public byte[] getExtradata(VideoTrackType track)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getExtradata(this.nativeRef, track);
        }
        private native byte[] native_getExtradata(long _nativeRef, VideoTrackType track);

        @Override
        public H264Extradata parseH264Extradata(byte[] extradata)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The byte array is passed without a null or length check and without copying on the
            // Java side.
            return native_parseH264Extradata(this.nativeRef, extradata);
        }
        private native H264Extradata native_parseH264Extradata(long _nativeRef, byte[] extradata);
    }
}
