package co.prisator.marcopolo.backend.video.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A 2x2 RGBA frame of one colour converted to YUV 4:2:0: four Y bytes, then one U (Cb) and one V (Cr). */
public class ImageFormatConverterTest {

    private static int[] yuv(int destFormat, int r, int g, int b) {
        byte[] frame = new byte[16];
        for (int i = 0; i < frame.length; i += 4) {
            frame[i] = (byte) r;
            frame[i + 1] = (byte) g;
            frame[i + 2] = (byte) b;
            frame[i + 3] = (byte) 255;
        }
        ImageFormatConverter converter = new ImageFormatConverter();
        converter.setSourceFormat(16);
        converter.setDestFormat(destFormat);
        assertEquals(6, converter.convert(frame, 2, 2));
        int[] out = new int[6];
        for (int i = 0; i < out.length; i++) {
            out[i] = frame[i] & 0xff;
        }
        return out;
    }

    @Test
    public void rgbaToYuv420() {
        // grey has neutral chroma
        assertArrayEquals(new int[] {100, 100, 100, 100, 128, 128}, yuv(19, 100, 100, 100));
        // a bright red, in planar (19) and semi-planar (21) form: both put U before V
        assertArrayEquals(new int[] {60, 60, 60, 60, 94, 230}, yuv(19, 200, 0, 0));
        assertArrayEquals(new int[] {60, 60, 60, 60, 94, 230}, yuv(21, 200, 0, 0));
    }
}
