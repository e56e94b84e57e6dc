/*
 * Rotates (0 or 180 degrees) and mirrors (setFlip: 1 = left-right, 2 = top-bottom) semi-planar YUV 4:2:0
 * frames (NV21 / NV12: a Y plane, then interleaved chroma pairs at half size) in place. A 180 rotation is
 * both mirrors, so rotation and flip combine into one mirror per axis.
 */
package co.prisator.videolib;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoFilter {
    private int _width;
    private int _height;
    private int _colorFormat;
    private int _rotation;
    private int _flip;
    private boolean _mirrorX;
    private boolean _mirrorY;
    private byte[] _frame;

    public void setDataFormat(MediaFormat format) {
        _width = format.getInteger(MediaFormat.KEY_WIDTH);
        _height = format.getInteger(MediaFormat.KEY_HEIGHT);
        _colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    public void setRotation(int rotation) {
        _rotation = rotation;
    }

    public void setFlip(int flip) {
        _flip = flip;
    }

    public void configure() {
        // 22 = NV21 (camera preview), YUV420SemiPlanar = NV12: the same layout for moving pixels.
        if (_colorFormat != 22 && _colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            throw new IllegalArgumentException("Unsupported color format: " + _colorFormat);
        }
        _mirrorX = (_rotation == 180) != (_flip == 1);
        _mirrorY = (_rotation == 180) != (_flip == 2);
        _frame = new byte[_width * _height * 3 / 2];
    }

    /** Converts the frame at the buffer's position in place; false (frame to skip) if it is not configured or too short. */
    public boolean convertFrame(ByteBuffer buffer) {
        if (_frame == null || buffer.remaining() < _frame.length) {
            return false;
        }
        if (!_mirrorX && !_mirrorY) {
            return true;
        }
        int start = buffer.position();
        buffer.get(_frame);
        mirror(0, _width, _height, 1);
        mirror(_width * _height, _width / 2, _height / 2, 2);
        buffer.position(start);
        buffer.put(_frame);
        buffer.position(start);
        return true;
    }

    private void mirror(int offset, int columns, int rows, int pixelSize) {
        for (int y = 0; y < rows; y++) {
            int targetY = _mirrorY ? rows - 1 - y : y;
            for (int x = 0; x < columns; x++) {
                int targetX = _mirrorX ? columns - 1 - x : x;
                int i = offset + (y * columns + x) * pixelSize;
                int j = offset + (targetY * columns + targetX) * pixelSize;
                for (int k = 0; i < j && k < pixelSize; k++) {
                    byte b = _frame[i + k];
                    _frame[i + k] = _frame[j + k];
                    _frame[j + k] = b;
                }
            }
        }
    }
}
