/*
 * Converts raw frames between several YUV 4:2:0 layouts, RGB and RGBA, in place inside the
 * caller's byte array, and returns the converted size in bytes. setSourceFormat and setDestFormat
 * must be called first. convert then dispatches on the pair to one private routine, or to two for
 * the tiled output. Routines that need scratch space share the instance's plane arrays, which are
 * reallocated only when the required length changes. The caller's array must therefore be large
 * enough for the result layout.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.media.MediaCodecInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageFormatConverter {

    private static final Logger Log =
            LoggerFactory.getLogger(ImageFormatConverter.class);

    /**
     * Accepted destination formats; setDestFormat rejects any value not in this array.
     */
    public static final int[] SUPPORTED_COLOR_FORMATS = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888,
            2141192192,
            22
    };

    /**
     * Scratch arrays shared by the conversion routines. Each routine sizes them to its own needs,
     * so alternating routines or frame sizes causes reallocation.
     */
    private byte[] _uPlaneBuffer;
    private byte[] _vPlaneBuffer;
    private byte[] _yPlaneBuffer;
    /**
     * Read only by the planar-to-RGB routine; 0 means the pixel order is kept.
     */
    private int _rotation = 0;

    private int _sourceFormat;
    private int _destFormat;

    /**
     * Only four source formats are accepted; any other value throws without changing the stored
     * format.
     */
    public void setSourceFormat(int format) {
         if (format == 22 ||
                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                format == MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888) {
                    _sourceFormat = format;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A linear search over SUPPORTED_COLOR_FORMATS; a rejected value throws and leaves the
     * previous destination format in place.
     */
    public void setDestFormat(int format) {
        boolean formatFound = false;
        for (int supportedFormat : SUPPORTED_COLOR_FORMATS) {
            if (supportedFormat == format) {
                formatFound = true;
                break;
            }
        }
        if (formatFound) {
            _destFormat = format;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @param imageData image data to convert
     * @return size of converted buffer
     */
    public int convert(byte[] imageData, int width, int height) {
        int size;
        if (_sourceFormat == _destFormat) {
            size = imageData.length;
        } else if (_sourceFormat == 22) {
            if (_destFormat == 2141192192) {
                size = convertNV21ToSTEBlockFormat(imageData, width, height);
            } else if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                    _destFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                size = convertNV21toYUV420(imageData, true, width, height);
            } else if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                size = convertNV21toYUV420(imageData, false, width, height);
            } else {
                throw new IllegalArgumentException();
            }
        } else if (_sourceFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            if (_destFormat == 22) {
                size = convertYUV420toNV21(imageData, true, width, height);
            } else {
                throw new IllegalArgumentException();
            }
        } else if (_sourceFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            if (_destFormat == 22) {
                size = convertYUV420toNV21(imageData, false, width, height);
            } else if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888) {
                size = convertYUV420PlanarToRGB(imageData, width, height);
            } else {
                throw new IllegalArgumentException();
            }
        } else if (_sourceFormat == MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888) {
            if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                size = convertRGBAtoYUV420(imageData, false, false, width, height);
            } else if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                size = convertRGBAtoYUV420(imageData, true, true, width, height);
            } else if (_destFormat == 2141192192) {
                // Two passes: RGBA to semi-planar with V before U, then that result is retiled in
                // place.
                convertRGBAtoYUV420(imageData, true, false, width, height);
                size = convertNV21ToSTEBlockFormat(imageData, width, height);
            } else if (_destFormat == MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888) {
                // This pair is accepted by the setters but yields -1, and the data is left
                // unchanged.
                size = -1;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
        return size;
    }

    /**
     * Output size is 1.5 bytes per pixel. For 4x2 that is 8 luma bytes plus 4 chroma bytes, so 12
     * bytes, with chroma starting at offset 8.
     */
    private int convertYUV420toNV21(byte[] imageData, boolean planar, int width, int height) {
        int size = width * height * 12 / 8;
        int offset = width * height;
        if (planar) {
            // With planar true, each adjacent chroma byte pair is swapped in place, for example
            // bytes at 8 and 9, then 10 and 11.
            for (int i = offset; i < size; i += 2) {
                byte byteBackup = imageData[i + 1];
                imageData[i + 1] = imageData[i];
                imageData[i] = byteBackup;
            }
        } else {
            // Otherwise the two separate quarter-size chroma planes are copied out first, because
            // interleaving in place would overwrite the second plane before it is read.
            int uvOffset = offset / 4;
            if (_uPlaneBuffer == null || _uPlaneBuffer.length != uvOffset) {
                _uPlaneBuffer = new byte[uvOffset];
            }
            if (_vPlaneBuffer == null || _vPlaneBuffer.length != uvOffset) {
                _vPlaneBuffer = new byte[uvOffset];
            }
            System.arraycopy(imageData, offset, _uPlaneBuffer, 0, uvOffset);
            System.arraycopy(imageData, offset + uvOffset, _vPlaneBuffer, 0, uvOffset);
            // Interleaves with the second plane's byte first, then the first plane's byte, at each
            // chroma pair.
            for (int i = 0; i < uvOffset; i++) {
                imageData[offset + (i << 1)] = _vPlaneBuffer[i];
                imageData[offset + (i << 1) + 1] = _uPlaneBuffer[i];
            }
        }
        return size;
    }

    /**
     * @param vFirst    swaps interleaved u and v bytes in place instead of splitting into planes
     * @return size of converted image.
     */
    private int convertNV21toYUV420(byte[] imageData, boolean vFirst, int width, int height) {
        // Same layout arithmetic as convertYUV420toNV21 and the same in-place pair swap; only the
        // non-swapping branch differs in direction.
        int size = width * height * 12 / 8;
        int offset = width * height;
        if (vFirst) {
            for (int i = offset; i < size; i += 2) {
                byte byteBackup = imageData[i + 1];
                imageData[i + 1] = imageData[i];
                imageData[i] = byteBackup;
            }
        } else {
            int uvOffset = offset / 4;
            if (_uPlaneBuffer == null || _uPlaneBuffer.length != uvOffset) {
                _uPlaneBuffer = new byte[uvOffset];
            }
            if (_vPlaneBuffer == null || _vPlaneBuffer.length != uvOffset) {
                _vPlaneBuffer = new byte[uvOffset];
            }
            // De-interleaves each chroma pair: the first byte goes to the second output plane and
            // the second byte to the first. Both planes are then written back after the luma, so
            // the result is first plane then second.
            for (int i = 0; i < uvOffset; i++) {
                _vPlaneBuffer[i] = imageData[offset + (i << 1)];
                _uPlaneBuffer[i] = imageData[offset + (i << 1) + 1];
            }
            // Now copy the u and v arrays into big array
            System.arraycopy(_uPlaneBuffer, 0, imageData, offset, uvOffset);
            System.arraycopy(_vPlaneBuffer, 0, imageData, offset + uvOffset, uvOffset);
        }
        return size;
    }

    /**
     * Rearranges NV21 data into tiled blocks: 8x16 for luma, 8x8 for interleaved chroma.
     */
    private int convertNV21ToSTEBlockFormat(byte[] imageData, int width, int height) {

        int outputWidth = width;
        int outputHeight = height;

        int size = (outputWidth * outputHeight) * 12 / 8;
        int offset = (outputWidth * outputHeight);
        // Here uvOffset is the full interleaved chroma size, half the luma size, so _uPlaneBuffer
        // holds both chroma components.
        int uvOffset = offset / 2;
        if (_uPlaneBuffer == null || _uPlaneBuffer.length != uvOffset) {
            _uPlaneBuffer = new byte[uvOffset];
        }
        if (_yPlaneBuffer == null || _yPlaneBuffer.length != offset) {
            _yPlaneBuffer = new byte[offset];
        }
        // 8*16 block regions
        int targetPos = 0;
        // Walks whole 8-wide by 16-tall luma tiles left to right, then top to bottom, copying each
        // tile row by row. Every pixel is covered only when width is a multiple of 8 and height a
        // multiple of 16.
        for (int j = 0; j < (outputHeight / 16); j++) {
            for (int i = 0; i < (outputWidth / 8); i++) {
                for (int k = 0; k < 16; k++) {
                    for (int p = 0; p < 8; p++) {

                        int row = (j * 16) + k;
                        int column = (i * 8) + p;
                        int pixel = imageData[row * outputWidth + column];
                        _yPlaneBuffer[targetPos] = (byte) pixel;
                        targetPos++;
                    }
                }
            }
        }
        // 8*8 block regions
        targetPos = 0;
        // Chroma is height/2 rows of width bytes, tiled as 8x8 byte blocks. Each step reads one
        // chroma pair, so a tile row holds four pairs.
        for (int j = 0; j < (outputHeight / 2 / 8); j++)
            for (int i = 0; i < (outputWidth / 8); i++) {
                for (int k = 0; k < 8; k++) {
                    for (int p = 0; p < 8; p += 2) {
                        int row = (j * 8) + k;
                        int column = (i * 8) + p;
                        int pixelU = imageData[row * outputWidth + column + offset];
                        int pixelV = imageData[row * outputWidth + column + offset + 1];
                        // The two bytes of each pair are written in reverse order, so the tiled
                        // chroma has each pair swapped relative to the input.
                        _uPlaneBuffer[targetPos + 1] = (byte) pixelU;
                        _uPlaneBuffer[targetPos] = (byte) pixelV;
                        targetPos += 2;
                    }
                }
            }
        // Copy the y and interleaved uv blocks back into the image
        System.arraycopy(_yPlaneBuffer, 0, imageData, 0, offset);
        // Writes offset/2 chroma bytes back, the full interleaved chroma region, giving 1.5 bytes
        // per pixel in total.
        System.arraycopy(_uPlaneBuffer, 0, imageData, offset, offset / 2);
        return size;
    }

    private int convertRGBAtoYUV420(byte[] imageData, boolean planar, boolean vFirst,
                                    int width, int height) {
        // Expects 4 bytes per pixel in imageData, and overwrites only its first 1.5 bytes per
        // pixel with YUV.
        int bufferSize = width * height;
        int uvLen = bufferSize / 4;
        int y;
        int yIndex = 0;
        int u;
        int v;
        int uvIndex = 0;
        if (_yPlaneBuffer == null || _yPlaneBuffer.length != bufferSize) {
            _yPlaneBuffer = new byte[bufferSize];
        }
        if (_uPlaneBuffer == null || _uPlaneBuffer.length != uvLen) {
            _uPlaneBuffer = new byte[uvLen];
        }
        if (_vPlaneBuffer == null || _vPlaneBuffer.length != uvLen) {
            _vPlaneBuffer = new byte[uvLen];
        }

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The first three bytes of each pixel are read as r, g and b, masked to 0..255;
                // the fourth byte is ignored.
                int r = imageData[((j * width + i) << 2) + 0] & 0xff;
                int g = imageData[((j * width + i) << 2) + 1] & 0xff;
                int b = imageData[((j * width + i) << 2) + 2] & 0xff;

                // Fixed-point weights summing to 256. For white (255,255,255), y = 255, and both u
                // and v work out to 0/256+128 = 128.
                y = (77 * r + 150 * g + 29 * b) / 256;

                // Chroma is sampled at every other pixel AND every other scanline,
                //    so for every 4 Y pixels there is 1 U and 1 V.
                // Y plane
                _yPlaneBuffer[yIndex++] = (byte) y;
                // Chroma is taken from the top-left pixel of each 2x2 block, with no averaging.
                // For even width and height this yields exactly uvLen samples.
                if (j % 2 == 0 && i % 2 == 0) {
                    u = (-44 * r - 87 * g + 131 * b) / 256 + 128;
                    v = (131 * r - 110 * g - 21 * b) / 256 + 128;
                    _uPlaneBuffer[uvIndex] = (byte) u;
                    _vPlaneBuffer[uvIndex] = (byte) v;
                    uvIndex++;
                }

            }
        }
        System.arraycopy(_yPlaneBuffer, 0, imageData, 0, bufferSize);
        // With planar true, chroma is interleaved: vFirst true puts the U byte first in each pair,
        // false puts V first. With planar false, the full U plane is followed by the full V plane.
        if (planar) {
            for (int i = 0; i < uvLen; i++) {
                if (vFirst) {
                    imageData[bufferSize + (i << 1)] = _uPlaneBuffer[i];
                    imageData[bufferSize + (i << 1) + 1] = _vPlaneBuffer[i];
                } else {
                    imageData[bufferSize + (i << 1)] = _vPlaneBuffer[i];
                    imageData[bufferSize + (i << 1) + 1] = _uPlaneBuffer[i];
                }
            }
        } else {
            System.arraycopy(_uPlaneBuffer, 0, imageData, bufferSize, uvLen);
            System.arraycopy(_vPlaneBuffer, 0, imageData, bufferSize + uvLen, uvLen);
        }
        // Equals 1.5 bytes per pixel for dimensions divisible by 2; for example 4x2 gives 8 + 4 =
        // 12.
        return bufferSize + (2 * uvLen);
    }

    /**
     * Needs three planes (Y, then U, then V, each chroma plane a quarter of width*height) and
     * writes 3 bytes per pixel back. imageData must therefore hold at least 3*width*height bytes.
     */
    private int convertYUV420PlanarToRGB(byte[] imageData, int width, int height) {
        int total = width * height;
        int offset = (total) / 4;   // size of each chroma plane
        byte[] rgbImage = new byte[total * 3];  // RGB buffer
        int Y = 0, U = 0, V = 0;
        int r = 0, g = 0, b = 0;
        int pixelIndex = 0;

        int rotation = _rotation;

        int newPos = 0;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                pixelIndex = (i * width) + j;  // Screen pixel position
                Y = imageData[pixelIndex] & 0xff;   // YUV 4:2:0

                // Each 2x2 pixel block shares one chroma sample. For width 4, pixel (row 1, col 3)
                // maps to (0*2)+1 = chroma index 1.
                int chromaIndex = ((i / 2) * (width / 2)) + (j / 2);
                U = imageData[total + chromaIndex] & 0xff;
                V = imageData[total + offset + chromaIndex] & 0xff;

                // Luma below 16 is raised to 16, so (Y-16) is never negative.
                if (Y < 16) {
                    Y = 16;
                }  // Scale begins at 16

                // Results can leave 0..255 and are clamped when stored below.
                r = (int) ((1.164f * (Y - 16)) + (1.596f * (V - 128)));
                g = (int) ((1.164f * (Y - 16)) - (0.813f * (V - 128)) - (0.391f * (U - 128)));
                b = (int) ((1.164f * (Y - 16)) + (2.018f * (U - 128)));

                // Rotation remaps the destination pixel. With width 4 and height 2, pixel (0,0)
                // goes to position 1 at 90 degrees, 3 at 180 and 7 at 270; the rotated image is
                // height pixels wide.
                if (rotation == 90) {
                    newPos = j * height;
                    newPos += height - i - 1;
                } else if (rotation == 180) {
                    newPos = i * width;
                    newPos += width - j - 1;
                } else if (rotation == 270) {
                    newPos = width - j - 1;
                    newPos *= height;
                    newPos += height - i - 1;
                } else {
                    newPos = pixelIndex;
                }

                // Turns the pixel index into a byte offset with 3 bytes per pixel, in R, G, B
                // order.
                newPos *= 3;
                rgbImage[newPos] = (byte) ((r < 0) ? 0 : ((r > 255) ? 255 : r));
                rgbImage[newPos + 1] = (byte) ((g < 0) ? 0 : ((g > 255) ? 255 : g));
                rgbImage[newPos + 2] = (byte) ((b < 0) ? 0 : ((b > 255) ? 255 : b));
            }
        }
        // The RGB result replaces the start of imageData, and its full length (3 bytes per pixel)
        // is returned.
        System.arraycopy(rgbImage, 0, imageData, 0, rgbImage.length);
        return rgbImage.length;
    }

}
