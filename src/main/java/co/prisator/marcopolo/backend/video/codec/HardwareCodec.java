/*
 * Wraps one Android MediaCodec, either encoder or decoder, behind the index-based buffer API of
 * the Codec interface. The expected order is: setIsEncoder and setFormat (which also records the
 * MIME type), an optional setSurface for decoders, getValidCodecs to list candidate
 * codec/color-format pairs, configureCodecOption to create and configure one, then start. Data
 * then flows through getNextInputBuffer and queueSample on the input side and getNextOutputBuffer
 * and releaseOutputBuffer on the output side. The two current-index fields carry a dequeued buffer
 * index from each getter to its matching queue or release call. reportEndOfStream, stop and
 * cleanup end the session.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import co.prisator.hbmx.VideoSettings;
import co.prisator.marcopolo.backend.video.Frame;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HardwareCodec implements Codec {

    private static final Logger Log = LoggerFactory.getLogger(HardwareCodec.class);

    protected boolean _isEncoder;

    protected String _name;

    protected String _mimeType;

    protected MediaFormat _format;

    /**
     * Index of the input buffer last returned by getNextInputBuffer; queueSample and
     * reportEndOfStream submit it and reset it to -1.
     */
    protected int _currentInputIndex;

    protected MediaCodec.BufferInfo _bufferInfo;

    /**
     * Index of the output buffer last dequeued by getNextOutputBuffer; the no-argument
     * releaseOutputBuffer releases this index.
     */
    protected int _currentOutputIndex;

    protected boolean _endOfStream;

    /**
     * Becomes true once an output carrying the end-of-stream flag is seen; start resets it.
     */
    protected boolean _flushed;

    protected int _colorFormat;

    protected MediaCodec _codec;

    /**
     * Both arrays are fetched in start; the output array is fetched again when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    protected ByteBuffer[] _outputBuffers;

    protected ByteBuffer[] _inputBuffers;

    /**
     * Used only when configuring a decoder, and makes releaseOutputBuffer render to it.
     */
    protected Surface _surface;

    public MediaFormat getFormat() {
        return _format;
    }

    public String getName() {
        return _name;
    }

    public int getColorFormat() {
        return _colorFormat;
    }

    public boolean isEncoder() {
        return _isEncoder;
    }

    public void setIsEncoder(boolean isEncoder) {
        this._isEncoder = isEncoder;
    }

    /**
     * The format must contain KEY_MIME; if it lacks KEY_COLOR_FORMAT, the previously stored color
     * format is kept.
     */
    public void setFormat(MediaFormat mediaFormat) {
        _format = mediaFormat;
        _mimeType = _format.getString(MediaFormat.KEY_MIME);
        if (_format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            _colorFormat = _format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }
    }

    public boolean flushed() {
        return _flushed;
    }

    public void setMimeType(String mimeType) {
        _mimeType = mimeType;
    }

    public void setSurface(Surface surface) {
        _surface = surface;
    }

    /**
     * Only encoders are adjusted; decoders get the settings object back unchanged. Example: input
     * 1280x720 with rotation 90 becomes 720x1280 (portrait). Requested settings of 1280x720 are
     * landscape, so a new VideoSettings of 720x1280 is returned with bitrate, frame rate, color
     * format and rotation copied over.
     */
    public VideoSettings adjust(VideoSettings settings, MediaFormat inputFormat, int rotation) {
        VideoSettings modifiedSettings = settings;
        // Don't flip for decoding
        if (_isEncoder) {
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // If the dimensions change due to rotation
            if (rotation == 90 || rotation == 270) {
                int temp = height;
                height = width;
                width = temp;
            }
            // Swaps the requested width and height only when their orientation disagrees with the
            // rotated input. Square input or square settings never trigger a swap.
            if ((width > height && settings.getHeight() > settings.getWidth()) ||
                (width < height && settings.getHeight() < settings.getWidth())) {
                modifiedSettings = new VideoSettings(settings.getHeight(), settings.getWidth(),
                        settings.getBitRate(),
                        settings.getFrameRate(), settings.getColorFormat(), settings.getRotation());
            }
        }
        return modifiedSettings;
    }

    /**
     * Turns a null option or a negative configure result into an IllegalArgumentException, so
     * callers get either a configured codec or an exception.
     */
    public void configureCodecOption(CodecOption codecOption) {
        if (codecOption != null) {
            int result = configure(codecOption);
            if (result < 0) {
                throw new IllegalArgumentException("HardwareCodec configure failed: " + result);
            }
        } else {
            throw new IllegalArgumentException("HardwareCodec configure failed - null option");
        }
    }

    /**
     * Configure a Media Codec description
     */
    int configure(CodecOption codecOption) {

        int result = 0;
        Log.trace("Configuring codec " + codecOption.getName() + " with format " + _format);
        // The codec must be created and its color format written into _format before
        // configureCodec, because configure reads _format.
        result = setOptions(codecOption);
        if (result < 0) {
            return result;
        }
        configureCodec();
        return 0;
    }

    /**
     * Creates the codec by its exact name and returns -1 if creation throws. Requires _format and
     * _mimeType to be set beforehand, since both are read here.
     */
    protected int setOptions(CodecOption codecOption) {
        _name = codecOption.getName();
        try {
            _codec = MediaCodec.createByCodecName(_name);
        } catch (IOException e) {
            Log.error("Error creating codec", e);
            return -1;
        }

        // Only video MIME types carry a color format; audio formats are left untouched.
        if (_mimeType.startsWith("video")) {
            _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecOption.getColorFormat());
            _colorFormat = codecOption.getColorFormat();
        }
        return 0;
    }

    protected void configureCodec() {

        // Encoders need CONFIGURE_FLAG_ENCODE; decoders pass 0 and receive the surface so they can
        // render output directly to it.
        int flags = _isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0;
        if (_isEncoder) {
            // For this single named encoder, KEY_MAX_INPUT_SIZE is set to 0 before configuring.
            if (_name != null && _name.equals("OMX.ST.VFM.H264Enc")) {
                _format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            }
            _codec.configure(_format, null, null, flags);
        } else {
            _codec.configure(_format, _surface, null, flags);
        }
    }

    /**
     * Must follow a successful configure. Buffer arrays are read only after _codec.start(), and
     * every per-session index and flag is reset so a restarted codec begins clean.
     */
    public void start() {

        _codec.start();
        _outputBuffers = _codec.getOutputBuffers();
        _inputBuffers = _codec.getInputBuffers();

        _bufferInfo = new MediaCodec.BufferInfo();
        _currentInputIndex = -1;
        _currentOutputIndex = -1;
        _endOfStream = false;
        _flushed = false;

        // For byte-buffer encoder input, checks that the first input buffer holds at least
        // width*height bytes, for example 307200 at 640x480. If it is smaller, the codec is
        // stopped and an IllegalArgumentException is thrown. Surface input skips the check.
        if (_isEncoder && _format.containsKey(MediaFormat.KEY_HEIGHT) &&
            _format.containsKey(MediaFormat.KEY_WIDTH)) {
            int colorFormat = _format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            int size = _format.getInteger(MediaFormat.KEY_HEIGHT) * _format
                    .getInteger(MediaFormat.KEY_WIDTH);
            if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface &&
                _inputBuffers[0].capacity() < size) {
                Log.debug("Insufficient capacity: " + _inputBuffers[0].capacity() + " needed: " +
                          (size));
                _codec.stop();
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Encoders return the data of the factory's current video or audio encoder option, chosen by
     * MIME prefix; decoders return null.
     */
    public byte[] getCodecData() {
        if (_isEncoder) {
            if (_mimeType.startsWith("video")) {
                return CodecFactory.getVideoEncoderCodecOption().getData();
            } else {
                return CodecFactory.getAudioEncoderCodecOption().getData();
            }
        }
        return null;
    }

    // Returns null if no buffer available
    public ByteBuffer getNextInputBuffer(Frame frame) {

        // A timeout of 0 returns immediately, so a null result just means no free input buffer
        // right now and the caller should retry later.
        int inputIndex = _codec.dequeueInputBuffer(0);

        if (inputIndex >= 0) {
            _currentInputIndex = inputIndex;
            // Reset the buffer position
            ((Buffer) _inputBuffers[inputIndex]).rewind();
            return _inputBuffers[inputIndex];
        }
        return null;
    }

    /**
     * Submits the buffer from the last successful getNextInputBuffer, filled from offset 0 with
     * size bytes; calling it without a held index passes -1 to the codec.
     */
    public void queueSample(int size, long presentationTime, int flags) {
        _codec.queueInputBuffer(_currentInputIndex, 0, size, presentationTime, flags);
        _currentInputIndex = -1;
    }

    // Returns null if no buffer available
    public Frame getNextOutputBuffer()
            throws InterruptedException {

        // Waits up to 1000 microseconds, that is 1 ms, for an output buffer.
        int outputIndex = _codec.dequeueOutputBuffer(_bufferInfo, 1 * 1000); // microseconds wait

        // The end-of-stream check runs before the index checks because the final buffer can carry
        // both data and the flag. In that case it falls through and is returned like any other
        // frame, while _flushed is already set.
        if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            _flushed = true;
            // The end-of-stream buffer may still carry the last data; an empty one goes straight back
            if (outputIndex < 0 || _bufferInfo.size == 0) {
                if (outputIndex >= 0) {
                    _codec.releaseOutputBuffer(outputIndex, false);
                }
                return null;
            }
        }

        // Each informational result returns null after updating state. The caller simply polls
        // again, and a changed output format may refresh _colorFormat; if the new format lacks
        // that key, the old value stays.
        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            _outputBuffers = _codec.getOutputBuffers();
            return null;
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // set new format
            Log.trace("New format ", _codec.getOutputFormat());
            _format = _codec.getOutputFormat();
            try {
                _colorFormat = _format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            } catch (Exception e) {
                // _colorFormat not found
            }
            return null;
        } else if (outputIndex < 0) {
            // No buffer to return
            return null;
        }
        // Remembered so the no-argument releaseOutputBuffer can hand this index back.
        _currentOutputIndex = outputIndex;

        ByteBuffer outputBuffer = _outputBuffers[outputIndex];
        if (outputBuffer != null) {
            adjustOutputBuffer(outputBuffer, _bufferInfo);
        }
        Frame frame = new Frame();
        frame.buffer = outputBuffer;
        frame.presentationTimeUs = _bufferInfo.presentationTimeUs;
        // The buffer index is stored in track so releaseOutputBuffer(Frame) can release the right
        // buffer even when several are held.
        frame.track = outputIndex;
        // Codec-config output is type 2 and key frames are type 1; codec-config wins if both flags
        // are set, and everything else is type 0.
        if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            frame.type = 2;
        } else if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            frame.type = 1;
        } else {
            frame.type = 0;
        }
        return frame;
    }

    /**
     * Limits the buffer to the valid bytes. For example, offset 16 and size 1500 give position 16
     * and limit 1516.
     */
    public void adjustOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        ((Buffer) buffer).position(bufferInfo.offset);
        ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
    }

    /**
     * Renders to the surface whenever one was set; without a surface the buffer is only returned
     * to the codec.
     */
    public void releaseOutputBuffer()
            throws InterruptedException {

        if (_surface != null) {
            _codec.releaseOutputBuffer(_currentOutputIndex, true);
        } else {
            _codec.releaseOutputBuffer(_currentOutputIndex, false);
        }
        _currentOutputIndex = -1;
    }

    public void releaseOutputBuffer(Frame frame)
            throws InterruptedException {

        int index = frame.track;
        // Only render to the surface when the frame isn't flagged
        if (_surface != null && (frame.flags & 1) == 0) {
            _codec.releaseOutputBuffer(index, true);
        } else {
            _codec.releaseOutputBuffer(index, false);
        }
        _currentOutputIndex = -1;
    }

    /**
     * Queues an empty buffer with the end-of-stream flag at the index held from
     * getNextInputBuffer, so an input buffer must be dequeued first.
     */
    public void reportEndOfStream() {
        _endOfStream = true;
        _codec.queueInputBuffer(_currentInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        _currentInputIndex = -1;
    }

    /**
     * Lists every platform codec whose encoder/decoder direction matches _isEncoder and that
     * supports _mimeType exactly. Results keep the platform's listing order.
     */
    public CodecOption[] getValidCodecs() {
        List<CodecOption> validCodecs = new ArrayList<CodecOption>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            Log.debug(codecInfo.getName());
            if (codecInfo.isEncoder() == _isEncoder) {
                String[] types = codecInfo.getSupportedTypes();

                for (String type : types) {
                    Log.debug("\t" + type);
                }
                boolean typeFound = false;
                for (int j = 0; j < types.length && !typeFound; j++) {
                    if (types[j].equals(_mimeType)) {
                        typeFound = true;
                    }
                }
                if (typeFound) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities;
                    // A codec whose capabilities cannot be read for this type is left out rather
                    // than failing the whole scan.
                    try {
                        codecCapabilities = codecInfo.getCapabilitiesForType(_mimeType);
                    } catch (Exception ex) {
                        // Skip it
                        continue;
                    }
                    Log.trace("codec: ", codecInfo.getName());
                    if (_mimeType.startsWith("video")) {
                        // Produces one option per distinct color format; the set drops repeated
                        // entries within one codec's color-format list.
                        Set<Integer> supportedFormats = new HashSet<Integer>();
                        for (int j = 0; j < codecCapabilities.colorFormats.length; j++) {
                            Integer colorFormat = codecCapabilities.colorFormats[j];
                            if (!supportedFormats.contains(colorFormat)) {
                                validCodecs.add(
                                        new CodecOption(codecInfo.getName(),
                                                codecCapabilities.colorFormats[j],
                                                _isEncoder));
                                supportedFormats.add(colorFormat);
                            }
                        }
                    } else {
                        // Audio codecs get exactly one option each, with a placeholder color
                        // format.
                        validCodecs.add(
                                new CodecOption(codecInfo.getName(), 1,
                                        _isEncoder)); // '1' holds no meaning for audio types
                    }
                }
            }
        }
        // Sizing the array to the list lets toArray fill it in place; an empty list yields an
        // empty array, not null.
        CodecOption[] codecs = new CodecOption[validCodecs.size()];
        codecs = validCodecs.toArray(codecs);
        return codecs;
    }

    public void stop() {
        // Both stop and cleanup do nothing when no codec was ever created, so they can run after a
        // failed configure.
        if (_codec != null) {
            _codec.stop();
        }
    }

    public void cleanup() {
        if (_codec != null) {
            _codec.release();
        }
    }
}
