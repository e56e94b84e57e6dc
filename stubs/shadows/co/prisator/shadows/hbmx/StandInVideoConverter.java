/*
 * Stand-in for the native video converter (not rebuilt). Watermark and audio effect copy the input
 * to the output and note what was asked (a metadata record, or a GIF comment); convertToAnimatedGif
 * writes a real looping GIF89a (LZW-coded), one plain frame per frame delay (ms) over the recording, each
 * frame coloured from the video sample shown at that time. Its frames take the recording's own picture size
 * (the video track's width and height as written, turned by its rotation), cropped to a centred square for
 * CropType.SQUARE and left whole for ORIGINAL; its last two arguments are not read as a frame size, since
 * the program's callers pass other values there (30000 and 5000, 1 and 2).
 */
package co.prisator.shadows.hbmx;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class StandInVideoConverter extends VideoConverterIntf {
    private final String _in;
    private final String _out;

    StandInVideoConverter(String in, String out) {
        _in = in;
        _out = out;
    }

    @Override
    public Error addWatermarkToVideo(Image watermark, int x, int y, int width, int height) {
        return copy("watermark", describe(watermark, x, y, width, height), false);
    }

    @Override
    public Error addWatermarkToAnimatedGif(Image watermark, int x, int y, int width, int height) {
        return copy("watermark", describe(watermark, x, y, width, height), true);
    }

    @Override
    public Error applyAudioEffect(AudioEffect effect) {
        return copy("audioEffect", effect.name(), false);
    }

    private static String describe(Image img, int x, int y, int width, int height) {
        return img.getWidth() + "x" + img.getHeight() + " " + x + "," + y + "," + width + "," + height;
    }

    /** Copies the input to the output with the note added: an M record, or a GIF comment after the colour table. */
    private Error copy(String key, String value, boolean gif) {
        File in = new File(_in);
        if (!in.isFile()) return new Error(ErrorCode.FILE_NOT_FOUND, _in, null);
        try {
            byte[] data = Files.readAllBytes(in.toPath());
            ByteArrayOutputStream note = new ByteArrayOutputStream();
            int at = data.length;
            if (gif) {
                if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                    return new Error(ErrorCode.INVALID_DATA_FORMAT, _in, null);
                }
                at = 13 + ((data[10] & 0x80) != 0 ? 3 << ((data[10] & 7) + 1) : 0);
                byte[] text = (key + "=" + value).getBytes(StandardCharsets.US_ASCII);
                note.write(new byte[] {0x21, (byte) 0xFE, (byte) text.length});
                note.write(text);
                note.write(0);
            } else {
                StandInMp4.write(new DataOutputStream(note), 'M', key, value);
            }
            try (OutputStream out = new FileOutputStream(_out)) {
                out.write(data, 0, at);
                note.writeTo(out);
                out.write(data, at, data.length - at);
            }
            return null;
        } catch (IOException e) {
            return new Error(ErrorCode.UNKNOWN_ERROR, e.getMessage(), null);
        }
    }

    @Override
    public Error convertToAnimatedGif(int frameDelay, CropType crop, int width, int height) {
        StandInMp4.Reader reader = new StandInMp4.Reader(_in);
        Error error = reader.open();
        if (error != null) return error;
        ArrayList<StandInMp4.Sample> video = new ArrayList<>();
        for (StandInMp4.Sample s : reader._samples) {
            if (s.track == VideoTrackType.VIDEO) video.add(s);
        }
        VideoSettings picture = reader.selectVideoTrack();
        if (picture == null) return new Error(ErrorCode.INVALID_DATA_FORMAT, _in, null);
        boolean turned = picture.getRotation() == Rotation.ROTATE90 || picture.getRotation() == Rotation.ROTATE270;
        width = turned ? picture.getHeight() : picture.getWidth();
        height = turned ? picture.getWidth() : picture.getHeight();
        if (crop == CropType.SQUARE) width = height = Math.min(width, height);
        long frames = Math.max(1, (reader.getDurationMs() + frameDelay - 1) / frameDelay);
        byte[] pixels = new byte[width * height];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(_out))) {
            out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
            short16(out, width);
            short16(out, height);
            out.write(new byte[] {0, 0, 0});
            out.write(0x21);
            out.write(0xFF);
            out.write(11);
            out.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {3, 1, 0, 0, 0});
            int j = 0;
            for (long i = 0; i < frames; i++) {
                while (j + 1 < video.size() && video.get(j + 1).pts - reader._t0 <= i * frameDelay * 1000L) j++;
                int rgb = video.isEmpty() ? 0 : Arrays.hashCode(video.get(j).data);
                out.write(new byte[] {0x21, (byte) 0xF9, 4, 0});
                short16(out, frameDelay / 10);
                out.write(new byte[] {0, 0, 0x2C, 0, 0, 0, 0});
                short16(out, width);
                short16(out, height);
                // local colour table of two entries: the frame's colour, then black
                out.write(new byte[] {(byte) 0x80, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0});
                lzw(out, pixels, 2);
            }
            out.write(0x3B);
            return null;
        } catch (IOException e) {
            return new Error(ErrorCode.UNKNOWN_ERROR, e.getMessage(), null);
        }
    }

    private static void short16(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /** GIF LZW: variable-width codes (up to 12 bits) packed LSB first into sub-blocks of at most 255 bytes. */
    private static void lzw(OutputStream out, byte[] pixels, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        int clear = 1 << minCodeSize;
        int next = clear + 2;
        int size = minCodeSize + 1;
        HashMap<Integer, Integer> dict = new HashMap<>();
        Bits bits = new Bits(out);
        bits.put(clear, size);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xFF;
            Integer code = dict.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.put(prefix, size);
            if (next < 4096) {
                dict.put(prefix << 8 | k, next++);
                if (next > 1 << size && size < 12) size++;
            } else {
                bits.put(clear, size);
                dict.clear();
                next = clear + 2;
                size = minCodeSize + 1;
            }
            prefix = k;
        }
        bits.put(prefix, size);
        bits.put(clear + 1, size);
        bits.end();
    }

    private static final class Bits {
        private final OutputStream _out;
        private final byte[] _block = new byte[255];
        private int _len;
        private int _acc;
        private int _count;

        Bits(OutputStream out) {
            _out = out;
        }

        void put(int code, int size) throws IOException {
            _acc |= code << _count;
            _count += size;
            while (_count >= 8) {
                add(_acc);
                _acc >>>= 8;
                _count -= 8;
            }
        }

        private void add(int b) throws IOException {
            _block[_len++] = (byte) b;
            if (_len == 255) flush();
        }

        private void flush() throws IOException {
            if (_len == 0) return;
            _out.write(_len);
            _out.write(_block, 0, _len);
            _len = 0;
        }

        void end() throws IOException {
            if (_count > 0) add(_acc);
            flush();
            _out.write(0);
        }
    }
}
