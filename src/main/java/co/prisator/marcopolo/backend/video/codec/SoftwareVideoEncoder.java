/*
 * Encodes raw I420 frames to H.264 in software through H264Encoder, one frame at a time, with a
 * single direct buffer that serves as both input and output. Callers must call setFormat, then
 * configureCodecOption, then repeat this cycle: getNextInputBuffer, fill the buffer, queueSample,
 * getNextOutputBuffer, releaseOutputBuffer. Two pending flags enforce that cycle, so a new input
 * buffer is refused until the previous encoded frame has been released. start and stop hold no
 * state, and finishEncoding is only called from cleanup.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.marcopolo.backend.video.Frame;
import co.prisator.videolib.H264Encoder;

import java.nio.ByteBuffer;

public class SoftwareVideoEncoder implements Codec {

    private H264Encoder _encoder;

    /**
     * Raw frame bytes go in here, and after encodeFrameInPlace the encoded bytes replace them. Its
     * capacity comes from the encoder's getFrameSize.
     */
    private ByteBuffer _frameBuffer;
    /**
     * Together with _frameOutputPending this is the cycle state: both false means idle,
     * getNextInputBuffer sets input pending, a non-empty encode turns that into output pending,
     * and releaseOutputBuffer returns to idle.
     */
    private boolean    _frameInputPending;
    private boolean    _frameOutputPending;
    private boolean    _frameIsKeyFrame;
    private long       _framePts;

    private boolean _endOfStream;

    private MediaFormat _format;

    @Override
    public String getName() {
        return "OpenH264 Software Encoder";
    }

    @Override
    public void setFormat(final MediaFormat format) {
        // NOTE: currently we hard code this format to be I420
        _format = format;
        _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }

    @Override
    public synchronized void configureCodecOption(final CodecOption option) {
        // The option is ignored and all settings come from _format, so setFormat must come first;
        // a second call replaces the encoder and the buffer.
        _encoder = new H264Encoder();
        _encoder.setFormat(_format);
        _encoder.configure();
        _frameBuffer = ByteBuffer.allocateDirect(_encoder.getFrameSize());
    }

    @Override
    public void start() {
        // Pass.  No state needed for software transcoder.
    }

    @Override
    public void stop() {
        // Pass.  No state needed for software transcoder.
    }

    @Override
    public synchronized void cleanup() {
        if (_encoder != null) {
            _encoder.finishEncoding();
        }
    }

    @Override
    public int getColorFormat() {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    @Override
    public byte[] getCodecData() {
        // A separate encoder is built from the same format just to read its extradata, so this
        // works before configureCodecOption and leaves _encoder untouched.
        H264Encoder encoder = new H264Encoder();
        encoder.setFormat(_format);
        encoder.configure();
        byte[] ret;
        ByteBuffer buff = encoder.getVideoExtradata();
        encoder.finishEncoding();
        // Copies only the bytes between position and limit of the returned extradata.
        ret = new byte[buff.remaining()];
        buff.get(ret);
        return ret;
    }

    @Override
    public synchronized ByteBuffer getNextInputBuffer(final Frame frame) {
        if (_frameInputPending || _frameOutputPending) {
            // For this to work, first the output buffer must be processed.
            return null;
        }
        _frameInputPending = true;
        // The previous encode left limit at the encoded size, so position and limit are reset to
        // expose the full capacity for the next raw frame.
        _frameBuffer.position(0);
        _frameBuffer.limit(_frameBuffer.capacity());
        return _frameBuffer;
    }

    @Override
    public void queueSample(final int index, final long presentationTimeUs, final int flags) {
        if (!_frameInputPending || _frameOutputPending) {
            throw new IllegalStateException("Nothing to queue");
        }
        // index and flags are ignored. The frame is encoded inside _frameBuffer, and its limit
        // then marks the encoded byte count.
        boolean keyFrame = _encoder.encodeFrameInPlace(_frameBuffer);
        _frameInputPending = false;
        // If we did not get any bytes in output frame, then the frame was skipped.
        // (different than keyframe).
        if (_frameBuffer.limit() > 0) {
            _frameIsKeyFrame = keyFrame;
            _framePts = presentationTimeUs;
            _frameOutputPending = true;
        }
    }

    @Override
    public Frame getNextOutputBuffer() throws InterruptedException {
        Frame result = null;
        // Returns null unless a queued frame produced output. The Frame points at the shared
        // buffer, so its bytes are valid only until releaseOutputBuffer lets the next input
        // overwrite them.
        if (!_frameInputPending && _frameOutputPending) {
            result = new Frame();
            result.buffer = _frameBuffer;
            result.size = _frameBuffer.limit();
            result.track = 1;
            result.presentationTimeUs = _framePts;
            result.flags = 0;
            if (_frameIsKeyFrame) {
                result.type = 1;
            } else {
                result.type = 0;
            }
        }
        return result;
    }

    @Override
    public void releaseOutputBuffer() throws InterruptedException {
        if (_frameInputPending || !_frameOutputPending) {
            throw new IllegalStateException("Nothing to release");
        }
        // Clearing this is what lets getNextInputBuffer hand out the buffer again.
        _frameOutputPending = false;
    }

    @Override
    public void reportEndOfStream() {
        _endOfStream = true;
    }

    @Override
    public boolean flushed() {
        // Encoding is complete once the end of stream has been reported.
        return _endOfStream;
    }
}
