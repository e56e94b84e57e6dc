/*
 * Tests VideoFilter's rotation and flip on one small NV21 frame. convert builds a 4x2 video/avc
 * MediaFormat, applies the rotation and any flip, configures the filter, runs convertFrame on a
 * direct buffer and returns the bytes left in it. The expected arrays follow from the frame
 * layout: Y bytes 0..7 in two rows of four, then one row of two VU pairs.
 */
package co.prisator.videolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 4x2 NV21 frame: Y 0..7 in two rows, then one row of two VU pairs (100,101) (102,103). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoFilterTest {
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 102, 103};

    private static byte[] convert(int rotation, int flip) {
        MediaFormat format = new MediaFormat();
        format.setString("mime", "video/avc");
        format.setInteger("color-format", 22);
        format.setInteger("width", 4);
        format.setInteger("height", 2);
        VideoFilter filter = new VideoFilter();
        filter.setDataFormat(format);
        filter.setRotation(rotation);
        // A flip of 0 means setFlip is never called.
        if (flip != 0) {
            filter.setFlip(flip);
        }
        filter.configure();
        ByteBuffer buffer = ByteBuffer.allocateDirect(FRAME.length);
        // rewind puts the position back at 0 so convertFrame reads the whole frame.
        buffer.put(FRAME).rewind();
        assertTrue(filter.convertFrame(buffer));
        // The output is whatever remains after convertFrame, read from the position it left.
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void rotates180() {
        // At 180 degrees every Y byte is reversed, and the two VU pairs swap places while each
        // pair keeps its V,U order.
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 102, 103, 100, 101}, convert(180, 0));
    }

    @Test
    public void flipsLeftRightAndTopBottom() {
        // Flip 1 reverses each Y row and swaps the two chroma pairs. Flip 2 swaps the two Y rows
        // and leaves the single chroma row as it was.
        assertArrayEquals(new byte[] {3, 2, 1, 0, 7, 6, 5, 4, 102, 103, 100, 101}, convert(0, 1));
        assertArrayEquals(new byte[] {4, 5, 6, 7, 0, 1, 2, 3, 100, 101, 102, 103}, convert(0, 2));
    }

    @Test
    public void rotationAndFlipCombine() {
        // Rotating 180 and flipping top-bottom leaves only the left-right mirror.
        assertArrayEquals(convert(0, 1), convert(180, 2));
        // With no rotation and no flip the frame comes back unchanged.
        assertArrayEquals(FRAME, convert(0, 0));
    }

    @Test
    public void skipsShortFrame() {
        MediaFormat format = new MediaFormat();
        format.setInteger("color-format", 22);
        format.setInteger("width", 4);
        format.setInteger("height", 2);
        VideoFilter filter = new VideoFilter();
        filter.setDataFormat(format);
        filter.setRotation(180);
        filter.configure();
        // An 11-byte buffer is one short of the 4*2*3/2 = 12 bytes of a 4x2 NV21 frame, so
        // convertFrame returns false.
        assertFalse(filter.convertFrame(ByteBuffer.allocateDirect(FRAME.length - 1)));
    }
}
