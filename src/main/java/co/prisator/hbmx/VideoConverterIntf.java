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
        public Error addWatermarkToVideo(Image watermark, int x, int y, int width, int height)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addWatermarkToVideo(this.nativeRef, watermark, x, y, width, height);
        }
        private native Error native_addWatermarkToVideo(long _nativeRef, Image watermark, int x, int y, int width, int height);

        @Override
        public Error addWatermarkToAnimatedGif(Image watermark, int x, int y, int width, int height)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_addWatermarkToAnimatedGif(this.nativeRef, watermark, x, y, width, height);
        }
        private native Error native_addWatermarkToAnimatedGif(long _nativeRef, Image watermark, int x, int y, int width, int height);

        @Override
        public Error convertToAnimatedGif(int frameDelay, CropType crop, int width, int height)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Parameter order is delay, crop, width, height, and the native method must take them
            // in the same order.
            return native_convertToAnimatedGif(this.nativeRef, frameDelay, crop, width, height);
        }
        private native Error native_convertToAnimatedGif(long _nativeRef, int frameDelay, CropType crop, int width, int height);

        @Override
        public Error applyAudioEffect(AudioEffect effect)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_applyAudioEffect(this.nativeRef, effect);
        }
        private native Error native_applyAudioEffect(long _nativeRef, AudioEffect effect);
    }
}
