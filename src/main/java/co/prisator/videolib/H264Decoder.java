/*
 * H.264 decoder on Android's MediaCodec ("video/avc") giving raw frames: configure, setExtradata (SPS and
 * PPS, Annex B), then decode frame by frame; finishDecoding drains the rest and releases the codec.
 */
package co.prisator.videolib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Decoder {
    private static final String MIME = "video/avc";
    /**
     * Every dequeue call waits up to 50 ms; the value is in microseconds.
     */
    private static final long TIMEOUT_US = 50000;
    /** Size hint for configure; the decoder takes the real size from the SPS. */
    private static final int HINT_WIDTH = 1280;
    private static final int HINT_HEIGHT = 720;
    /**
     * At most 20 output polls in finishDecoding, about one second if each poll times out.
     */
    private static final int FLUSH_ATTEMPTS = 20;

    private MediaCodec _codec;
    private final MediaCodec.BufferInfo _info = new MediaCodec.BufferInfo();
    private ByteBuffer[] _inputBuffers;
    private ByteBuffer[] _outputBuffers;
    /**
     * Starts as the planar YUV420 format requested in configure, then is replaced by the format
     * the codec reports.
     */
    private int _colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    /**
     * Used as each frame's presentation time, counting 0, 1, 2 and so on rather than microseconds.
     */
    private long _frameIndex;

    /**
     * Only creates the codec; setExtradata must follow before any decode.
     */
    public void configure() {
        try {
            _codec = MediaCodec.createDecoderByType(MIME);
        } catch (IOException e) {
            throw new IllegalStateException("No H.264 decoder", e);
        }
    }

    public void setExtradata(ByteBuffer extradata) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, HINT_WIDTH, HINT_HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, _colorFormat);
        format.setByteBuffer("csd-0", extradata);
        // The codec is configured and started here, which is why decode needs setExtradata first.
        _codec.configure(format, null, null, 0);
        _codec.start();
        // The buffer arrays are read by index; nextOutput refreshes the output array when the
        // codec reports a change.
        _inputBuffers = _codec.getInputBuffers();
        _outputBuffers = _codec.getOutputBuffers();
        MediaFormat output = _codec.getOutputFormat();
        // If the output format has no color key, the requested format is kept.
        if (output.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            _colorFormat = output.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }
    }

    public int getColorFormat() {
        return _colorFormat;
    }

    /** Decodes one frame; returns a decoded frame, or null while the decoder is buffering. */
    public ByteBuffer decode(ByteBuffer frame) {
        // If no input buffer frees up within the timeout, the frame is not queued and its bytes
        // are not read, but output is still polled.
        int index = _codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            // The size is taken before put, because put consumes the frame's remaining bytes.
            int size = frame.remaining();
            ByteBuffer input = _inputBuffers[index];
            input.clear();
            input.put(frame);
            _codec.queueInputBuffer(index, 0, size, _frameIndex++, 0);
        }
        // At most one frame comes out per call, so output can lag behind input.
        return nextOutput();
    }

    /** Ends the stream, returns the next decoded frame left (or null) and releases the decoder. */
    public ByteBuffer finishDecoding() {
        ByteBuffer result = null;
        int index = _codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            // An empty buffer with the end-of-stream flag tells the codec to flush; if no input
            // buffer is free in time, the flag is not sent.
            _codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // The loop stops at the first frame returned, after 20 polls, or once an output buffer has
        // carried the end-of-stream flag.
        for (int i = 0; result == null && i < FLUSH_ATTEMPTS && (_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; i++) {
            result = nextOutput();
        }
        // The codec is stopped and released in every case, so no decode calls may follow.
        _codec.stop();
        _codec.release();
        return result;
    }

    private ByteBuffer nextOutput() {
        while (true) {
            int index = _codec.dequeueOutputBuffer(_info, TIMEOUT_US);
            // Buffer and format changes are handled and the loop dequeues again instead of
            // returning.
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                _outputBuffers = _codec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = _codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    _colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                }
            } else if (index < 0) {
                return null;
            } else {
                ByteBuffer result = null;
                // The data is copied into a new direct buffer so the codec buffer can be returned
                // at once. Example: offset 0 and size 1382400 give a 1382400-byte result, flipped
                // ready to read.
                if (_info.size > 0) {
                    ByteBuffer output = _outputBuffers[index];
                    output.position(_info.offset);
                    output.limit(_info.offset + _info.size);
                    result = ByteBuffer.allocateDirect(_info.size);
                    result.put(output).flip();
                }
                // false releases the buffer without rendering it, since the codec was configured
                // with no output surface.
                _codec.releaseOutputBuffer(index, false);
                return result;
            }
        }
    }
}
