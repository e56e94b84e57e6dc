/*
 * Builds and detects the 7-byte ADTS header that frames a raw AAC frame. hasAdtsHeader peeks at
 * the first seven bytes of a Frame's buffer and tests a few fixed bit patterns. adtsHeaderForFrame
 * packs the header fields for one frame: sync bits, profile, sampling index, channel count and a
 * 13-bit length that includes the header. The sample rate for the header comes from the
 * MediaFormat.
 */
package co.prisator.marcopolo.backend.video.writer;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import co.prisator.marcopolo.backend.video.Frame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public abstract class AacParser {
    private static final Logger Log = LoggerFactory.getLogger(AacParser.class);

    /**
     * Seven bytes because the header is written with protection-absent set, so no CRC bytes follow
     * it.
     */
    private static int ADTS_HEADER_SIZE = 7;
    /**
     * Position in this array is the ADTS sampling-frequency index, so the order must not change;
     * for example 44100 is at index 4.
     */
    private static final int[] _frequencyMap = {
            96000,
            88200,
            64000,
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000,
            7350
    };

    public static boolean hasAdtsHeader(final Frame frame) {
        boolean hasHeader = false;
        byte[] array = new byte[ADTS_HEADER_SIZE];
        // Shorter buffers are reported as headerless without being read.
        if (frame.buffer.remaining() >= ADTS_HEADER_SIZE) {
            frame.buffer.get(array);
            // rewind() puts the position back to zero, so the peeked bytes are still there for the
            // caller to read.
            frame.buffer.rewind();

            // The bytes are widened to unsigned ints first, because Java bytes are signed and 0xFF
            // would otherwise compare as -1, not 255.
            int[] header = UNSIGNED(array);
            if ((header[0] == 255) && ((header[1] & 240) == 240) && (header[6] == 252)) {
                hasHeader = true;
            }
        }
        return hasHeader;
    }

    public static byte[] adtsHeaderForFrame(final Frame frame, final MediaFormat mediaFormat) {
        byte[] header = new byte[ADTS_HEADER_SIZE];

        header[0] = (byte) 0xFF; // syncword
        header[1] = (byte) 0xF1; // ID:0(mpeg-4) + Layer:00 +
        // Protection:1

        int frameLength = ADTS_HEADER_SIZE + frame.buffer.remaining();
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // audio object type 2 (AAC-LC); the header stores it minus one
        byte profile = 0x2;
        // An unlisted sample rate leaves the index at 0, which is the 96000 entry.
        byte sampleRateIndex = 0;
        for (int i = 0; i < _frequencyMap.length; ++i) {
            if (sampleRate == _frequencyMap[i]) {
                sampleRateIndex = (byte) i;
                break;
            }
        }
        byte channelFormat = 0x1;

        // At 44100 Hz: ((2-1)<<6) + (4<<2) = 64 + 16 = 0x50.
        header[2] = (byte) (((profile - 1) << 6) + (sampleRateIndex << 2));
        header[2] += (byte) (channelFormat >> 2);

        // The 13-bit length is split into 2 + 8 + 3 bits. It holds values up to 8191. For a
        // 371-byte frame the length is 378: 378>>11 = 0, (378 & 0x7f8)>>3 = 47, and 378 & 7 = 2.
        int upperAdtsCount = frameLength >> 11;

        header[3] = (byte) ((UNSIGNED(channelFormat) & 3) << 6);
        header[3] = (byte) (UNSIGNED(header[3]) | upperAdtsCount);

        header[4] = (byte) ((frameLength & 0x7f8) >> 3);

        byte lowerAdtsCount = (byte) (frameLength & 0x7);
        header[5] = (byte) ((lowerAdtsCount << 5));
        // With a low length of 2 this gives (2<<5) + 0x1f = 0x5F. The 0x1f bits and the 0xFC byte
        // below set buffer fullness to all ones and the raw-block count to zero.
        header[5] = (byte) (UNSIGNED(header[5]) + 0x1f);

        header[6] = (byte) 0xFC;

        return header;
    }

    private static int UNSIGNED(byte b) {
        return b & 0xFF;
    }

    private static int[] UNSIGNED(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            values[i] = UNSIGNED(bytes[i]);
        return values;
    }
}
