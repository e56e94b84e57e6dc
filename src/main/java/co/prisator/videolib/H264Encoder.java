/*
 * H.264 encoder for raw I420 frames on Android's MediaCodec ("video/avc"). encodeFrameInPlace replaces the
 * raw frame in the buffer with the encoded bytes ready from the codec (limit 0: none yet, the frame was
 * skipped). When the codec takes only NV12, the I420 chroma planes are interleaved first.
 */
package co.prisator.videolib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call order: setFormat, then configure, then any mix of encodeFrameInPlace and getVideoExtradata,
 * and finishEncoding at the end. The codec, its buffer arrays, the scratch frame and the frame
 * counter are all set up by configure.
 */
public class H264Encoder {
    private static final Logger Log = LoggerFactory.getLogger(H264Encoder.class);
    private static final String MIME = "video/avc";
    /**
     * Each dequeue of an input or output buffer waits at most 50 ms.
     */
    private static final long TIMEOUT_US = 50000;
    /**
     * getVideoExtradata queues at most this many blank frames before it gives up.
     */
    private static final int EXTRADATA_ATTEMPTS = 10;

    private MediaFormat _format;
    private MediaCodec _codec;
    /**
     * One BufferInfo is reused by every dequeueOutputBuffer, and drain reads it before the next
     * dequeue.
     */
    private final MediaCodec.BufferInfo _info = new MediaCodec.BufferInfo();
    /**
     * Buffer arrays indexed by the indices that dequeueInputBuffer and dequeueOutputBuffer return;
     * drain refreshes the output array on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] _inputBuffers;
    private ByteBuffer[] _outputBuffers;
    private int _width;
    private int _height;
    private int _frameRate;
    /**
     * True when the chosen encoder takes semi-planar input, so encodeFrameInPlace must interleave
     * the chroma planes.
     */
    private boolean _semiPlanar;
    /**
     * Counts queued frames and sets each frame's presentation time.
     */
    private long _frameIndex;
    /**
     * Scratch copy of one raw frame, sized by configure.
     */
    private byte[] _raw;
    /**
     * SPS and PPS, filled either from the output format's csd buffers or from a codec-config
     * output buffer; null until the codec gives either.
     */
    private ByteBuffer _extradata;

    public void setFormat(MediaFormat format) {
        _format = format;
    }

    public void configure() {
        // setFormat must come first, and the format must carry width, height, frame rate, bit rate
        // and I-frame interval.
        _width = _format.getInteger(MediaFormat.KEY_WIDTH);
        _height = _format.getInteger(MediaFormat.KEY_HEIGHT);
        _frameRate = _format.getInteger(MediaFormat.KEY_FRAME_RATE);
        String name = null;
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // Scans codecs in list order and stops at the first encoder that lists video/avc with
        // either YUV420 layout. The color format taken is whichever of the two comes first in that
        // codec's own list.
        for (int i = 0; i < MediaCodecList.getCodecCount() && name == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME)) {
                    for (int format : info.getCapabilitiesForType(MIME).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                            format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            name = info.getName();
                            colorFormat = format;
                            break;
                        }
                    }
                }
            }
        }
        if (name == null) {
            throw new IllegalStateException("No YUV420 H.264 encoder");
        }
        _semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // A new format carries only the keys the encoder needs, plus the chosen color format.
        MediaFormat format = MediaFormat.createVideoFormat(MIME, _width, _height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, _format.getInteger(MediaFormat.KEY_BIT_RATE));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, _frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        try {
            _codec = MediaCodec.createByCodecName(name);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + name, e);
        }
        _codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        _codec.start();
        _inputBuffers = _codec.getInputBuffers();
        _outputBuffers = _codec.getOutputBuffers();
        // The scratch frame can only be sized here, since getFrameSize depends on the width and
        // height read above.
        _raw = new byte[getFrameSize()];
        Log.debug("Configured " + name + " " + _width + "x" + _height + " color format " + colorFormat);
    }

    public int getFrameSize() {
        // I420 is a full Y plane plus U and V planes at a quarter size each. For example, 1280x720
        // gives 921600 * 3 / 2 = 1382400 bytes.
        return _width * _height * 3 / 2;
    }

    /** Encodes the raw frame at the start of the buffer; the buffer then holds the encoded bytes. Returns true for a key frame. */
    public boolean encodeFrameInPlace(ByteBuffer buffer) {
        // rewind makes the frame read from position 0, whatever the caller's position. The buffer
        // must hold at least getFrameSize bytes.
        buffer.rewind();
        buffer.get(_raw);
        // When no input buffer frees up within the timeout, this frame is dropped. drain still
        // runs, so output from earlier frames can still come out.
        int index = _codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = _inputBuffers[index];
            input.clear();
            if (_semiPlanar) {
                // Interleaving example for a 4x2 frame: ySize is 8 and chromaSize is 2, so U0 U1
                // V0 V1 after the Y bytes becomes U0 V0 U1 V1.
                int ySize = _width * _height;
                int chromaSize = ySize / 4;
                input.put(_raw, 0, ySize);
                for (int i = 0; i < chromaSize; i++) {
                    input.put(_raw[ySize + i]);
                    input.put(_raw[ySize + chromaSize + i]);
                }
            } else {
                input.put(_raw);
            }
            // The timestamp is in microseconds. At 30 fps, frame 3 gets 3 * 1000000 / 30 = 100000.
            _codec.queueInputBuffer(index, 0, _raw.length, _frameIndex++ * 1000000L / _frameRate, 0);
        }
        // At most one encoded frame comes out per call; others stay in the codec for later calls.
        return drain(buffer);
    }

    /**
     * Loops until it returns one encoded frame or a dequeue times out. Buffer changes, format
     * changes and codec-config buffers do not end the loop.
     */
    private boolean drain(ByteBuffer out) {
        while (true) {
            int index = _codec.dequeueOutputBuffer(_info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                _outputBuffers = _codec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = _codec.getOutputFormat();
                // csd buffers are taken only when no extradata exists yet.
                if (_extradata == null && format.containsKey("csd-0")) {
                    ByteBuffer sps = format.getByteBuffer("csd-0");
                    // A missing csd-1 counts as empty, so the extradata is then the SPS alone.
                    ByteBuffer pps = format.containsKey("csd-1") ? format.getByteBuffer("csd-1") : ByteBuffer.allocate(0);
                    _extradata = ByteBuffer.allocate(sps.remaining() + pps.remaining());
                    // After flip, the extradata's position is 0 and its limit is the SPS length
                    // plus the PPS length.
                    _extradata.put(sps).put(pps).flip();
                }
            } else if (index < 0) {
                // Timeout: the caller sees an empty buffer (limit 0) and false, meaning no frame
                // yet.
                out.position(0);
                out.limit(0);
                return false;
            } else {
                ByteBuffer output = _outputBuffers[index];
                // Only the bytes the codec reported, from offset for size, are copied.
                output.position(_info.offset);
                output.limit(_info.offset + _info.size);
                boolean config = (_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (config) {
                    // A codec-config buffer replaces any extradata taken from the output format.
                    _extradata = ByteBuffer.allocate(_info.size);
                    _extradata.put(output).flip();
                } else {
                    out.clear();
                    out.put(output);
                    out.flip();
                }
                // The output buffer is handed back before returning so the codec can reuse it.
                _codec.releaseOutputBuffer(index, false);
                if (!config) {
                    return (_info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                }
            }
        }
    }

    /** SPS and PPS (Annex B) between position and limit; encodes blank frames until the codec has given them. */
    public ByteBuffer getVideoExtradata() {
        // Each attempt queues a zero-filled frame and advances _frameIndex. Its encoded output
        // lands in the throwaway buffer, not the caller's.
        for (int i = 0; _extradata == null && i < EXTRADATA_ATTEMPTS; i++) {
            encodeFrameInPlace(ByteBuffer.allocate(getFrameSize()));
        }
        if (_extradata == null) {
            throw new IllegalStateException("Encoder gave no H.264 extradata");
        }
        // duplicate gives the caller its own position and limit over the same bytes, so reading it
        // does not move the stored extradata.
        return _extradata.duplicate();
    }

    public void finishEncoding() {
        // A second call does nothing, because _codec is already null.
        if (_codec != null) {
            _codec.stop();
            _codec.release();
            _codec = null;
        }
    }
}
