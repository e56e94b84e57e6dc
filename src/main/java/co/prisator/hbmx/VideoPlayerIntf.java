/*
 * Declares a media player that runs natively. A source is set from a file path or a download
 * stream, then playback is controlled with play, pause, stop, fast-forward, repeat and audio
 * effect. CppProxy forwards each call to the native player through a long handle and holds a
 * destroyed flag. destroy, the finalizer and every wrapper read this flag, and it makes the native
 * player be freed once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoPlayerIntf
{
    public abstract void setFile(String path);

    public abstract void setStream(DownloadStreamIntf stream, boolean isBuffering);

    public abstract void play();

    public abstract void playFromBeginning();

    public abstract void pause();

    public abstract void stop();

    public abstract void fastForward(boolean isOn);

    public abstract void setAudioEffect(AudioEffect effect);

    public abstract void setRepeat(boolean isOn);

    public abstract String getContentUrl();

    public abstract AudioEffect getAudioEffect();

    /**
     * Each wrapper asserts the flag and passes the handle and its arguments to the matching
     * private native method; nothing is buffered or validated in Java.
     */
    public static final class CppProxy extends VideoPlayerIntf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Reachable only from this class or from native code through JNI; a zero handle throws, so
         * each proxy points at a native player.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The atomic swap makes concurrent or repeated destroy calls free the native player
            // exactly once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Acts as a fallback release on collection; after an explicit destroy the flag makes it a
         * no-op.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void setFile(String path)
        {
            // Active only when assertions are enabled; without them this call and the ones below
            // reach native code even after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setFile(this.nativeRef, path);
        }
        private native void native_setFile(long _nativeRef, String path);

        @Override
        public void setStream(DownloadStreamIntf stream, boolean isBuffering)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both the stream object and the buffering flag go to native code unchanged.
            native_setStream(this.nativeRef, stream, isBuffering);
        }
        private native void native_setStream(long _nativeRef, DownloadStreamIntf stream, boolean isBuffering);

        @Override
        public void play()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_play(this.nativeRef);
        }
        private native void native_play(long _nativeRef);

        @Override
        public void playFromBeginning()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_playFromBeginning(this.nativeRef);
        }
        private native void native_playFromBeginning(long _nativeRef);

        @Override
        public void pause()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_pause(this.nativeRef);
        }
        private native void native_pause(long _nativeRef);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public void fastForward(boolean isOn)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_fastForward(this.nativeRef, isOn);
        }
        private native void native_fastForward(long _nativeRef, boolean isOn);

        @Override
        public void setAudioEffect(AudioEffect effect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAudioEffect(this.nativeRef, effect);
        }
        private native void native_setAudioEffect(long _nativeRef, AudioEffect effect);

        @Override
        public void setRepeat(boolean isOn)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRepeat(this.nativeRef, isOn);
        }
        private native void native_setRepeat(long _nativeRef, boolean isOn);

        @Override
        public String getContentUrl()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The String comes from native code and is returned as-is, with no null check.
            return native_getContentUrl(this.nativeRef);
        }
        private native String native_getContentUrl(long _nativeRef);

        @Override
        public AudioEffect getAudioEffect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAudioEffect(this.nativeRef);
        }
        private native AudioEffect native_getAudioEffect(long _nativeRef);
    }
}
