/*
 * Declares in-place media operations carried out natively: watermarking video or an animated GIF
 * with an image at a given rectangle, converting to an animated GIF with a frame delay, crop mode
 * and output size, and applying an audio effect. Each returns its Error result directly. CppProxy
 * forwards calls through a long handle, with a destroyed flag that makes release happen only once.
 */
package co.prisator.hbmx;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoConverterIntf
{
    public abstract Error addWatermarkToVideo(Image watermark, int x, int y, int width, int height);

    public abstract Error addWatermarkToAnimatedGif(Image watermark, int x, int y, int width, int height);

    public abstract Error convertToAnimatedGif(int frameDelay, CropType crop, int width, int height);

    public abstract Error applyAudioEffect(AudioEffect effect);

    /**
     * All coordinates and sizes pass to native code as plain ints with no Java-side range checks;
     * zero or negative values are left to the native side.
     */
    public static final class CppProxy extends VideoConverterIntf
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
            // Only the first caller sees false from getAndSet and frees the native converter.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native converter on collection if destroy was never called; otherwise it does
         * nothing.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public Error addWatermarkToVideo(Image arg0, int arg1, int arg2, int arg3, int arg4)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addWatermarkToVideo(this.nativeRef, arg0, arg1, arg2, arg3, arg4);
        }
        private native Error native_addWatermarkToVideo(long _nativeRef, Image arg0, int arg1, int arg2, int arg3, int arg4);

        @Override
        public Error addWatermarkToAnimatedGif(Image arg0, int arg1, int arg2, int arg3, int arg4)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addWatermarkToAnimatedGif(this.nativeRef, arg0, arg1, arg2, arg3, arg4);
        }
        private native Error native_addWatermarkToAnimatedGif(long _nativeRef, Image arg0, int arg1, int arg2, int arg3, int arg4);

        @Override
        public Error convertToAnimatedGif(int arg0, CropType arg1, int arg2, int arg3)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Parameter order is delay, crop, width, height, and the native method must take them
            // in the same order.
            return native_convertToAnimatedGif(this.nativeRef, arg0, arg1, arg2, arg3);
        }
        private native Error native_convertToAnimatedGif(long _nativeRef, int arg0, CropType arg1, int arg2, int arg3);

        @Override
        public Error applyAudioEffect(AudioEffect arg0)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_applyAudioEffect(this.nativeRef, arg0);
        }
        private native Error native_applyAudioEffect(long _nativeRef, AudioEffect arg0);
    }
}
