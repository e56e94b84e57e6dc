/*
 * Raw pixel buffer with its width, height and ColorFormat. The buffer length is expected to follow
 * from the format and size: for example, ARGB32BIT at 4 bytes per pixel makes a 640x480 image
 * 1228800 bytes. Nothing here checks that.
 */
package co.prisator.hbmx;

public final class Image {
    final byte[] mBuffer;
    final int mWidth;
    final int mHeight;
    final ColorFormat mColorFormat;

    public Image(
            byte[] buffer,
            int width,
            int height,
            ColorFormat colorFormat
    ) {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mColorFormat = colorFormat;
    }

    public final byte[] getBuffer() {
        return mBuffer;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final ColorFormat getColorFormat() {
        return mColorFormat;
    }

}
