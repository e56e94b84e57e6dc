/*
 * Stand-in for the native MP4 writer and reader (not rebuilt). The "MP4" is a plain record file:
 * a magic string, then tagged records: V/A track settings, X codec extradata, M metadata, S samples
 * (track, pts in us, key flag, bytes), each written as handed over and read back the same way.
 */
package co.prisator.shadows.hbmx;

import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.DecodeType;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.H264Extradata;
import co.prisator.hbmx.Mp4ReaderIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoFrame;
import co.prisator.hbmx.VideoFrameType;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

public final class StandInMp4 {
    static final String MAGIC = "hbmx-standin-mp4";

    /** Writes one record: its tag, then each field (int, long, boolean, String or enum, byte[]). */
    static void write(DataOutputStream out, char tag, Object... fields) throws IOException {
        out.write(tag);
        for (Object f : fields) {
            if (f instanceof Integer) out.writeInt((Integer) f);
            else if (f instanceof Long) out.writeLong((Long) f);
            else if (f instanceof Boolean) out.writeBoolean((Boolean) f);
            else if (f instanceof byte[]) { out.writeInt(((byte[]) f).length); out.write((byte[]) f); }
            else if (f == null) out.writeInt(-1);
            else out.writeUTF(f.toString());
        }
        out.flush();
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static final class Sample {
        final VideoTrackType track;
        final long pts;
        final boolean key;
        final byte[] data;
        final long offset;

        Sample(VideoTrackType track, long pts, boolean key, byte[] data, long offset) {
            this.track = track;
            this.pts = pts;
            this.key = key;
            this.data = data;
            this.offset = offset;
        }
    }

    public static final class Writer extends Mp4WriterIntf {
        private final String _path;
        private final boolean _fastStart;
        private final VideoSettings _videoSettings;
        private final AudioSettings _audioSettings;
        private final boolean _mux;
        private DataOutputStream _out;

        Writer(String path, boolean fastStart, VideoSettings videoSettings, AudioSettings audioSettings, boolean mux) {
            _path = path;
            _fastStart = fastStart;
            _videoSettings = videoSettings;
            _audioSettings = audioSettings;
            _mux = mux;
        }

        /** Appends a record; a sample arriving after finishWriting reopens the file to append. */
        private synchronized Error record(char tag, Object... fields) {
            try {
                if (_out == null) _out = new DataOutputStream(new FileOutputStream(_path, true));
                write(_out, tag, fields);
                return null;
            } catch (IOException e) {
                return new Error(ErrorCode.UNKNOWN_ERROR, e.getMessage(), null);
            }
        }

        @Override
        public Error setAvcc(byte[] avcc) {
            return record('X', VideoTrackType.VIDEO, avcc);
        }

        @Override
        public Error setEsds(byte[] esds) {
            return record('X', VideoTrackType.AUDIO, esds);
        }

        @Override
        public synchronized Error prepareForWriting() {
            try {
                _out = new DataOutputStream(new FileOutputStream(_path));
                _out.writeUTF(MAGIC);
            } catch (IOException e) {
                return new Error(ErrorCode.FILE_NOT_FOUND, e.getMessage(), null);
            }
            VideoSettings v = _videoSettings;
            if (v != null) record('V', v.getWidth(), v.getHeight(), v.getBitRate(), v.getFrameRate(), v.getColorFormat(), v.getRotation());
            AudioSettings a = _audioSettings;
            if (a != null) record('A', a.getSampleRate(), a.getBitRate(), a.getChannelCount(), a.getAdts());
            record('M', "fastStart", String.valueOf(_fastStart));
            return record('M', "mux", String.valueOf(_mux));
        }

        @Override
        public synchronized void discard() {
            finishWriting();
            new File(_path).delete();
        }

        @Override
        public Error processEncodedData(byte[] data, long pts, VideoTrackType track, boolean key) {
            return record('S', track, pts, key, data);
        }

        @Override
        public synchronized Error finishWriting() {
            try {
                if (_out != null) _out.close();
                _out = null;
                return null;
            } catch (IOException e) {
                return new Error(ErrorCode.UNKNOWN_ERROR, e.getMessage(), null);
            }
        }
    }

    public static final class Reader extends Mp4ReaderIntf {
        private final String _path;
        private VideoSettings _video;
        private AudioSettings _audio;
        private final EnumMap<VideoTrackType, byte[]> _extradata = new EnumMap<>(VideoTrackType.class);
        private final HashMap<String, String> _metadata = new HashMap<>();
        final ArrayList<Sample> _samples = new ArrayList<>();
        private final EnumSet<VideoTrackType> _selected = EnumSet.noneOf(VideoTrackType.class);
        private long _length;
        long _t0;
        private int _pos;

        Reader(String path) {
            _path = path;
        }

        @Override
        public Error open() {
            File file = new File(_path);
            if (!file.isFile()) return new Error(ErrorCode.FILE_NOT_FOUND, _path, null);
            boolean valid = false;
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                _length = bytes.length;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                valid = MAGIC.equals(in.readUTF());
                int tag;
                while (valid && (tag = in.read()) != -1) {
                    long offset = _length - in.available() - 1;
                    if (tag == 'V') _video = new VideoSettings(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                            ColorFormat.valueOf(in.readUTF()), Rotation.valueOf(in.readUTF()));
                    else if (tag == 'A') _audio = new AudioSettings(in.readInt(), in.readInt(), in.readInt(), in.readBoolean());
                    else if (tag == 'X') _extradata.put(VideoTrackType.valueOf(in.readUTF()), readBytes(in));
                    else if (tag == 'M') _metadata.put(in.readUTF(), in.readUTF());
                    else _samples.add(new Sample(VideoTrackType.valueOf(in.readUTF()), in.readLong(), in.readBoolean(), readBytes(in), offset));
                }
            } catch (EOFException e) {
                // a record cut short by a write still in progress ends the file
            } catch (IOException | IllegalArgumentException e) {
                valid = false;
            }
            if (!valid) return new Error(ErrorCode.INVALID_DATA_FORMAT, _path, null);
            _samples.sort((a, b) -> Long.compare(a.pts, b.pts));
            _t0 = _samples.isEmpty() ? 0 : _samples.get(0).pts;
            return null;
        }

        @Override
        public void interruptOpen() {
        }

        @Override
        public void close() {
        }

        @Override
        public VideoSettings selectVideoTrack() {
            _selected.add(VideoTrackType.VIDEO);
            return _video;
        }

        @Override
        public AudioSettings selectAudioTrack() {
            _selected.add(VideoTrackType.AUDIO);
            return _audio;
        }

        /** Samples are handed back as stored; nothing is decoded. */
        @Override
        public void decodeAudioTo(AudioSettings settings) {
        }

        @Override
        public void decodeVideoTo(VideoSettings settings) {
        }

        /** The samples were stored as the encoder gave them, already in Annex B. */
        @Override
        public void readVideoAsAnnexB() {
        }

        /** Moves to the next sample of a selected track; END_OF_FILE when there is none. */
        @Override
        public synchronized Error prepareFrame() {
            while (_pos < _samples.size() && !_selected.contains(_samples.get(_pos).track)) _pos++;
            return _pos < _samples.size() ? null : new Error(ErrorCode.END_OF_FILE, _path, null);
        }

        @Override
        public synchronized VideoFrame getFrame(DecodeType decodeType) {
            prepareFrame();
            Sample s = _samples.get(_pos++);
            return new VideoFrame(s.data, null, null, s.track, s.key ? VideoFrameType.SYNC : VideoFrameType.DATA, 0, s.pts - _t0, 0);
        }

        @Override
        public synchronized boolean isEof() {
            return prepareFrame() != null;
        }

        @Override
        public long getFileOffset() {
            return _pos < _samples.size() ? _samples.get(_pos).offset : _length;
        }

        @Override
        public long getDurationMs() {
            return _samples.isEmpty() ? 0 : (_samples.get(_samples.size() - 1).pts - _t0) / 1000;
        }

        /** Starts at the last key sample (of the video track, if any) at or before the position. */
        @Override
        public synchronized void setPositionMs(long milliseconds) {
            _pos = 0;
            for (int i = 0; i < _samples.size() && _samples.get(i).pts - _t0 <= milliseconds * 1000; i++) {
                Sample s = _samples.get(i);
                if (s.key && (s.track == VideoTrackType.VIDEO || _video == null)) _pos = i;
            }
        }

        @Override
        public String getMetadata(String key) {
            return _metadata.get(key);
        }

        @Override
        public byte[] getExtradata(VideoTrackType track) {
            return _extradata.get(track);
        }

        /** Splits Annex B parameter sets as MediaCodec gives them: the first NAL unit is the SPS, the rest the PPS. */
        @Override
        public H264Extradata parseH264Extradata(byte[] x) {
            int at = x.length;
            for (int i = 3; i + 3 < x.length && at == x.length; i++) {
                if (x[i] == 0 && x[i + 1] == 0 && (x[i + 2] == 1 || (x[i + 2] == 0 && x[i + 3] == 1))) at = i;
            }
            return new H264Extradata(Arrays.copyOf(x, at), Arrays.copyOfRange(x, at, x.length));
        }
    }
}
