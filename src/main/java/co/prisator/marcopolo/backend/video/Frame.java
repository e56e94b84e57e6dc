/*
 * Holds one encoder output buffer with its timestamp, size, track and type.
 */
package co.prisator.marcopolo.backend.video;

import java.nio.ByteBuffer;

public class Frame {
    public ByteBuffer buffer;
    public int flags;
    public long presentationTimeUs;
    public int size;
    public int track;
    public int type;
}
