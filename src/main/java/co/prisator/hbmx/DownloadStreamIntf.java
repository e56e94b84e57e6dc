/*
 * Handle on a native download that copies a remote URL into a local file while that file is still
 * being read. ApiIntf.downloadStream creates it and ApiIntf.mp4ReaderFromStream consumes it.
 * download starts the transfer on a background thread and returns a DownloadStreamWaitIntf that
 * blocks until data is ready. Listeners registered through addProgressCallback receive
 * newDataAvailable and downloadComplete. The status getters read live native state, so their
 * values can change between calls. CppProxy forwards each call with its native handle, asserts
 * that it has not been destroyed, and frees the handle once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadStreamIntf {
    /**
     * Starts downloading in a background thread.
     *
     * @return {@code DownloadStreamWaitIntf} to wait on the download
     */
    public abstract DownloadStreamWaitIntf download();

    /**
     * Stops downloading cancels the download if it is in progress
     */
    public abstract void stopDownload();

    /**
     * Adds a progress callback to this download
     */
    public abstract void addProgressCallback(DownloadStreamProgressIntf cb);

    /**
     * Removes a progress callback from this download
     */
    public abstract void removeProgressCallback(DownloadStreamProgressIntf cb);

    /**
     * Returns the RemoteUrl used by the download stream.
     */
    public abstract String getRemoteUrl();

    /**
     * Returns the LocalPath used by the download stream. This function should be used
     * to find the file that is backing the download stream.
     */
    public abstract String getLocalPath();

    /**
     * The value is in milliseconds and is forwarded unchanged. Whether the timeout is enforced is
     * switched separately through setTimeoutActive.
     */
    public abstract void setTimeoutMs(int timeoutMs);

    public abstract void setTimeoutActive(boolean isTimeoutActive);

    /**
     * A snapshot of native state that can change right after it returns, so it cannot guard a
     * later call on its own.
     */
    public abstract boolean inProgress();

    /**
     * Returned as a long, so counts past Integer.MAX_VALUE (2147483647 bytes, about 2 GiB) do not
     * overflow.
     */
    public abstract long getDownloadedBytes();

    /**
     * Read from native state each call, like the other status getters.
     */
    public abstract boolean isWaitingOnUpload();

    public abstract boolean isUploadComplete();

    public abstract long getUploadRate();

    // -------------------------------------------------------------------------
    // CppProxy
    // -------------------------------------------------------------------------

    public static final class CppProxy extends DownloadStreamIntf {
        /**
         * Native download handle, fixed at construction and passed to every native_ call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle means no native download exists behind the proxy, so construction
            // fails at once.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void destroy() {
            // getAndSet returns the previous flag, so only the first destroy (explicit or from
            // finalize) frees the native download.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected final void finalize() throws java.lang.Throwable {
            // Frees the native download if the proxy is collected without an explicit destroy.
            destroy();
            super.finalize();
        }

        @Override
        public final DownloadStreamWaitIntf download() {
            // The check runs only when assertions are enabled; the same guard is in every
            // forwarding method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns without waiting for data. Call waitUntilReady on the result before reading,
            // and interrupt on it to abandon that wait.
            return native_download(this.nativeRef);
        }

        private native DownloadStreamWaitIntf native_download(long _nativeRef);

        @Override
        public final void stopDownload() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopDownload(this.nativeRef);
        }

        private native void native_stopDownload(long _nativeRef);

        @Override
        public final void addProgressCallback(DownloadStreamProgressIntf cb) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The listener object itself is handed to native code, which calls it back. Pass that
            // same object to removeProgressCallback to unregister it.
            native_addProgressCallback(this.nativeRef, cb);
        }

        private native void native_addProgressCallback(long _nativeRef,
                DownloadStreamProgressIntf cb);

        @Override
        public final void removeProgressCallback(DownloadStreamProgressIntf cb) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeProgressCallback(this.nativeRef, cb);
        }

        private native void native_removeProgressCallback(long _nativeRef,
                DownloadStreamProgressIntf cb);

        @Override
        public final String getRemoteUrl() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the URL the stream was created with in ApiIntf.downloadStream.
            return native_getRemoteUrl(this.nativeRef);
        }

        private native String native_getRemoteUrl(long _nativeRef);

        @Override
        public final String getLocalPath() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Names the file backing the stream, which is the path under which the partly
            // downloaded data can be found.
            return native_getLocalPath(this.nativeRef);
        }

        private native String native_getLocalPath(long _nativeRef);

        @Override
        public final void setTimeoutMs(int timeoutMs) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Takes effect only together with setTimeoutActive(true).
            native_setTimeoutMs(this.nativeRef, timeoutMs);
        }

        private native void native_setTimeoutMs(long _nativeRef, int timeoutMs);

        @Override
        public final void setTimeoutActive(boolean isTimeoutActive) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTimeoutActive(this.nativeRef, isTimeoutActive);
        }

        private native void native_setTimeoutActive(long _nativeRef, boolean isTimeoutActive);

        @Override
        public final boolean inProgress() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_inProgress(this.nativeRef);
        }

        private native boolean native_inProgress(long _nativeRef);

        @Override
        public final long getDownloadedBytes() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Grows while the download runs. A reader can compare it with the file length it needs
            // before asking for more.
            return native_getDownloadedBytes(this.nativeRef);
        }

        private native long native_getDownloadedBytes(long _nativeRef);

        @Override
        public final boolean isWaitingOnUpload() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isWaitingOnUpload(this.nativeRef);
        }

        private native boolean native_isWaitingOnUpload(long _nativeRef);

        @Override
        public final boolean isUploadComplete() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isUploadComplete(this.nativeRef);
        }

        private native boolean native_isUploadComplete(long _nativeRef);

        @Override
        public final long getUploadRate() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The unit and sampling of the rate are as native code reports them; the value is
            // passed through unchanged.
            return native_getUploadRate(this.nativeRef);
        }

        private native long native_getUploadRate(long _nativeRef);
    }
}
