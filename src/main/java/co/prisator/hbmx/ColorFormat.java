/*
 * Pixel layouts that an Image buffer or VideoSettings can carry. NONE marks an unsupported or
 * unset format.
 */
package co.prisator.hbmx;

public enum ColorFormat {
    /**
     * Format not supported or invalid
     */
    NONE,
    /**
     * 8 bit in 1-byte
     */
    RGB8BIT,
    /**
     * 16 bit in 2-bytes
     */
    RGB16BIT,
    /**
     * 24 bit in 4-bytes
     */
    RGB24BIT,
    /**
     * RGB formats 32 bit
     */
    BGRA32BIT,
    ARGB32BIT,
    /**
     * YUV formats
     */
    YUV420PLANAR,
    /**
     * NV12 and NV21 are the two semi-planar YUV 4:2:0 layouts; they differ in whether U or V comes
     * first in the interleaved chroma plane.
     */
    NV12,
    NV21,
}
