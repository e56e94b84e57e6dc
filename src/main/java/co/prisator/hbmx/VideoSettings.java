/*
 * Immutable set of video encoding parameters: width, height, bit rate, frame rate, color format
 * and rotation. The constructor stores each value once and the getters return it unchanged.
 * Nothing is validated, so zero or negative numbers and null enums are kept exactly as passed. The
 * fields are package-private, so code in this package can read them without the getters.
 */
package co.prisator.hbmx;

public final class VideoSettings {
    /*package*/ final int mWidth;
    /*package*/ final int mHeight;
    /*package*/ final int mBitRate;
    /*package*/ final int mFrameRate;
    /*package*/ final ColorFormat mColorFormat;
    /*package*/ final Rotation mRotation;
    public VideoSettings(
            int width,
            int height,
            int bitRate,
            int frameRate,
            ColorFormat colorFormat,
            Rotation rotation) {
        this.mWidth = width;
        this.mHeight = height;
        this.mBitRate = bitRate;
        this.mFrameRate = frameRate;
        this.mColorFormat = colorFormat;
        this.mRotation = rotation;
    }

    public final int getWidth() {
        return this.mWidth;
    }

    public final int getHeight() {
        return this.mHeight;
    }

    public final int getBitRate() {
        return this.mBitRate;
    }

    public final int getFrameRate() {
        return this.mFrameRate;
    }

    public final ColorFormat getColorFormat() {
        return this.mColorFormat;
    }

    public final Rotation getRotation() {
        return this.mRotation;
    }
}
