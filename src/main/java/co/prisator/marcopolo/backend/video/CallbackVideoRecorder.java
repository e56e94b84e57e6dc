/*
 * Records camera preview frames by passing them from the camera's callback thread to an encoder
 * loop through a queue guarded by _pendingFrameLock. PreviewCallback timestamps each accepted
 * frame, saves the first one as a thumbnail in the background and queues the camera buffer itself.
 * encodeFrame takes frames oldest first, sends them through the optional VideoFilter and the
 * format converter into the encoder, writes at most one encoded output, and gives the buffer back
 * to the camera. When prepareForCamera is called mid-recording, it closes the old callback and
 * waits for the queue to drain before rebuilding the rotation filter.
 */
package co.prisator.marcopolo.backend.video;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaFormat;

import co.prisator.hbmx.VideoTrackType;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.video.codec.Codec;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.codec.ImageFormatConverter;
import co.prisator.marcopolo.backend.video.codec.SoftwareVideoEncoder;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.videolib.VideoFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class CallbackVideoRecorder extends VideoRecorder {
    private static final Logger Log = LoggerFactory.getLogger(CallbackVideoRecorder.class);

    /**
     * When true, createVideoEncoder picks the software encoder even if hardware encoding is
     * supported.
     */
    private boolean _forceSoftwareEncoder;
    private ImageFormatConverter _formatConverter;
    /**
     * Frames waiting for encoding, oldest first, guarded by _pendingFrameLock; each entry holds a
     * camera buffer until encodeFrame returns it to the camera.
     */
    private LinkedList<VideoFrame> _pendingFrames;
    /**
     * Replaced on every prepareForCamera, so a closed callback stops feeding the queue.
     */
    private PreviewCallback _previewCallback;
    /**
     * Volatile because prepareForCamera can replace it while the encoder thread reads it in
     * encodeFrame.
     */
    protected volatile VideoFilter _videoFilter;

    /**
     * Hardware encoding is used whenever it is supported.
     */
    public CallbackVideoRecorder(File outputFile) {
        this(outputFile, false);
    }

    public CallbackVideoRecorder(File outputFile, boolean forceSoftwareEncoder) {
        super(outputFile);
        _forceSoftwareEncoder = forceSoftwareEncoder;
        _formatConverter = new ImageFormatConverter();
        _pendingFrames = new LinkedList<>();
    }

    @Override
    public void prepareForCamera() {
        // During a camera switch, closing the old callback first stops new frames entering the
        // queue. Waiting until encodeFrame has emptied the queue, woken by its notify, keeps
        // frames from the old camera from being filtered with the new rotation.
        if (_recording) {
            synchronized(_pendingFrameLock) {
                _previewCallback.close();
                try {
                    while (_pendingFrames.size() != 0) {
                        _pendingFrameLock.wait();
                    }
                } catch (InterruptedException ex) {
                    Log.warn("prepareForCamera interrupted", ex);
                }
            }
            // The open camera may now face the other way from the one the encoder was set up for,
            // so the filter is rebuilt.
            configureRotationFilter();
        }

        CameraManager camera = CameraManager.getInstance();
        // The previous callback is detached before five buffers are supplied and the new callback
        // is installed.
        camera.setPreviewCallback(null);
        camera.addCallbackBuffers(5);
        _previewCallback = new PreviewCallback();
        camera.setPreviewCallback(_previewCallback);
    }

    private void configureRotationFilter() {
        CameraManager manager = CameraManager.getInstance();
        // False when the open camera faces the other way from the one the encoder was configured
        // for; such frames are turned 180 degrees.
        boolean codecOrientationSame = _configuredForFrontCamera == manager.isFrontCameraOpen();
        _videoFilter = new VideoFilter();
        MediaFormat inputFormat = new MediaFormat();
        inputFormat.setString(MediaFormat.KEY_MIME, _videoFormat.getString(MediaFormat.KEY_MIME));
        // Size and MIME type come from the encoder format, while the color format is the same
        // value 22 that preEncoderLoop gives the converter as its source.
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 22);
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, _videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        inputFormat.setInteger(MediaFormat.KEY_WIDTH, _videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        _videoFilter.setDataFormat(inputFormat);
        _videoFilter.setRotation(!codecOrientationSame ? 180 : 0);
        // Only front camera frames are flipped, with 2 at device rotation 0 or 180 and 1
        // otherwise.
        if (manager.isFrontCameraOpen()) {
            int deviceRotation = manager.getRotation();
            if (deviceRotation == 0 || deviceRotation == 180) {
                _videoFilter.setFlip(2);
            } else {
                _videoFilter.setFlip(1);
            }
        }

        _videoFilter.configure();
    }

    /**
     * Returns a hardware encoder only if hardware encoding is supported and not forced off, and a
     * SoftwareVideoEncoder otherwise.
     */
    protected Codec createVideoEncoder() {
        Codec codec;
        if (_hardwareEncodingSupported && !_forceSoftwareEncoder) {
            Log.info("Creating hardware callback video encoder");
            codec = CodecFactory.createHardwareEncoder();
        } else {
            Log.info("Creating software callback video encoder");
            codec = new SoftwareVideoEncoder();
        }

        return codec;
    }

    /**
     * Runs before the encoder loop. The converter is set to map color format 22 to whatever format
     * the created encoder reports, and the filter is built for the camera that is open now.
     */
    protected void preEncoderLoop() {
        _formatConverter.setSourceFormat(22);
        int encoderColorFormat = CodecFactory.getEffectiveEncoderColorFormat(_videoEncoder);
        _formatConverter.setDestFormat(encoderColorFormat);
        configureRotationFilter();
    }

    protected void postEncoderLoop() {
    }

    /**
     * Returns true after handling one queued frame, and false only once recording has stopped and
     * the queue is empty, which ends the loop.
     */
    protected boolean encodeFrame() throws InterruptedException {
        VideoFrame frame;
        synchronized(_pendingFrameLock) {
            try {
                // Waits while the queue is empty and recording continues. An interrupt just ends
                // the wait, and the empty check below decides the result.
                while (_pendingFrames.size() == 0 && _recording) {
                    _pendingFrameLock.wait();
                }
            } catch (InterruptedException ex) {
                Log.trace("encodeFrame() interrupted");
            }

            if (_pendingFrames.isEmpty()) {
                return false;
            }

            frame = _pendingFrames.removeFirst();
            // Wakes prepareForCamera, which waits on the same lock for the queue to empty.
            _pendingFrameLock.notify();
        }

        CameraManager cameraManager = CameraManager.getInstance();
        // A frame rejected here is neither encoded nor drained, but its buffer is still returned
        // to the camera below.
        if (shouldIncludeFrame(_frameCount)) {
            // The filter works on a direct ByteBuffer, so the preview bytes are copied into a new
            // one for each frame.
            ByteBuffer filteredFrame = ByteBuffer.allocateDirect(frame.data.length);
            filteredFrame.put(frame.data);
            filteredFrame.rewind();
            // With no filter the frame passes unchanged. If convertFrame returns false, the frame
            // is not queued, but a waiting encoder output is still drained.
            if (_videoFilter == null || _videoFilter.convertFrame(filteredFrame)) {
                int frameWidth = _videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                int frameHeight = _videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                byte[] rotatedFrame = new byte[filteredFrame.remaining()];
                filteredFrame.get(rotatedFrame);
                // rotatedFrame, after conversion, is exactly what gets copied into the encoder
                // input.
                _formatConverter.convert(rotatedFrame, frameWidth, frameHeight);
                ByteBuffer input = _videoEncoder.getNextInputBuffer(null);
                // If the encoder has no free input buffer, this frame is dropped.
                if (input != null) {
                    input.put(rotatedFrame);
                    input.rewind();
                    // GIF mode compresses time with integer division; for example, with
                    // _gifSpeedup 4 a frame at 2,000,000 us is queued at 500,000 us.
                    if (_gifMode) {
                        frame.pts /= _gifSpeedup;
                    }

                    _videoEncoder.queueSample(rotatedFrame.length, frame.pts, 0);
                }
            }

            // At most one output is drained per call. Outputs of type 2 are released without being
            // written.
            Frame output = _videoEncoder.getNextOutputBuffer();
            if (output != null) {
                if (output.type != 2) {
                    byte[] outputBytes = new byte[output.buffer.remaining()];
                    output.buffer.get(outputBytes);
                    // The last argument is true only for outputs of type 1.
                    _writer.processEncodedData(outputBytes, output.presentationTimeUs, VideoTrackType.VIDEO, output.type == 1);
                }

                _videoEncoder.releaseOutputBuffer();
            }
        }

        // Hand the preview buffer back to the camera for reuse
        cameraManager.addCallbackBuffer(frame.data);
        return true;
    }

    /**
     * Camera callback that feeds the queue; once closed, it returns every buffer straight to the
     * camera.
     */
    class PreviewCallback implements android.hardware.Camera.PreviewCallback {
        /**
         * Written by close() and read while queueing, both under _pendingFrameLock, so a frame
         * cannot slip in after close returns.
         */
        private boolean _closed;

        private PreviewCallback() {
        }

        public void close() {
            synchronized(_pendingFrameLock) {
                _closed = true;
            }
        }

        public void onPreviewFrame(byte[] data, Camera camera) {
            boolean bufferConsumed = false;
            CameraManager manager = CameraManager.getInstance();
            if (_recording) {
                try {
                    // Microseconds since recording started.
                    long pts = System.nanoTime() / 1000L - _startTime;
                    if (isReadyForFrame(pts)) {
                        // The first accepted frame is cloned for the thumbnail because the
                        // original buffer is queued and later reused by the camera.
                        if (_frameCount == 0) {
                            final byte[] thumbData = data.clone();
                            (new BackgroundTask("Save thumb during Callback recording") {
                                protected void doInBackground() {
                                    manager.saveFromPreviewCallback(thumbData, _video.getThumbPath());
                                    // Unless the default messenger is FBM, the video is marked
                                    // ready for upload and sync runs once the thumbnail is saved.
                                    if (MainApplication.getInstance().getFlow().getDefaultSendToMessenger() != Messenger.FBM) {
                                        _video.setReadyForUpload(true);
                                        _video.update();
                                        ModelLibrary.getInstance().runSyncService(false);
                                    }

                                }
                            }).execute();
                        }

                        // The count and timestamp advance even when the callback is closed; in
                        // that case the buffer is returned below instead of being queued.
                        ++_frameCount;
                        _lastPts = pts;
                        synchronized(_pendingFrameLock) {
                            if (!_closed) {
                                VideoFrame pendingFrame = new VideoFrame();
                                pendingFrame.data = data;
                                pendingFrame.pts = pts;
                                _pendingFrames.addLast(pendingFrame);
                                _pendingFrameLock.notify();
                                bufferConsumed = true;
                            }
                        }
                    }
                } catch (Throwable error) {
                    // Because bufferConsumed is set only after a successful enqueue, a failure
                    // here still returns the buffer to the camera.
                    Log.error("Error pending of preview frame", error);
                }
            }

            // Frames not queued for encoding go straight back to the camera
            if (!bufferConsumed) {
                manager.addCallbackBuffer(data);
            }

        }
    }

    /**
     * Pairs a camera buffer with its capture time in microseconds since recording started.
     */
    private class VideoFrame {
        byte[] data;
        long pts;

        private VideoFrame() {
        }
    }
}
