/*
 * Records from the camera preview texture by drawing it into a surface encoder on the encoder
 * thread. The renderer reports each texture to onFrameAvailable, which stores it in a single
 * pending slot guarded by _pendingFrameLock, where 0 means empty. encodeFrame takes the slot and
 * reads the first frame back as a thumbnail, then draws each frame into the encoder and writes at
 * most one output. preEncoderLoop must run before the loop to make the encoder current and
 * register for frames, and postEncoderLoop unregisters and destroys the filter.
 */
package co.prisator.marcopolo.backend.video;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import co.prisator.hbmx.VideoTrackType;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.video.codec.Codec;
import co.prisator.marcopolo.backend.video.codec.SurfaceEncoder;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.GPUImageUtils;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.ui.Messenger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(18)
public class SurfaceVideoRecorder extends VideoRecorder implements CameraPreviewRenderer.CameraPreviewRendererListener {
    private static final Logger Log = LoggerFactory.getLogger(SurfaceVideoRecorder.class);

    /**
     * Volatile because onFrameAvailable reads it on the renderer's thread while prepareForCamera
     * and the encoder loop set it.
     */
    private volatile boolean _enabled;
    private boolean _firstFrameEncoded;
    /**
     * A new texture arriving before encodeFrame takes the current one overwrites it, so only the
     * latest frame is kept.
     */
    private int _pendingTextureID;
    private FloatBuffer _positionBuffer;
    private GPUImageFilter _renderFilter;
    private FloatBuffer _texCoordBuffer;
    private CameraPreviewRenderer _renderer;

    /**
     * The renderer supplies the shared render surface that the encoder is made current with.
     */
    public SurfaceVideoRecorder(File outputFile, CameraPreviewRenderer renderer) {
        super(outputFile);
        _renderer = renderer;
    }

    protected Codec createVideoEncoder() {
        Log.info("Creating hardware surface video encoder");
        return new SurfaceEncoder();
    }

    /**
     * Frames that arrive while disabled or are refused by isReadyForFrame are ignored. The count
     * is updated outside the lock and the timestamp inside it.
     */
    public void onFrameAvailable(int textureID) {
        if (_enabled) {
            long pts = System.nanoTime() / 1000L - _startTime;
            if (isReadyForFrame(pts)) {
                ++_frameCount;
                synchronized(_pendingFrameLock) {
                    _pendingTextureID = textureID;
                    _lastPts = pts;
                    _pendingFrameLock.notify();
                }
            }
        }

    }

    /**
     * While recording, this stops frame delivery, waits until encodeFrame has taken the pending
     * texture or recording ends, and then turns delivery back on.
     */
    public synchronized void prepareForCamera() {
        if (_recording) {
            synchronized(_pendingFrameLock) {
                _enabled = false;
                try {
                    while (_pendingTextureID != 0 && this._recording) {
                        _pendingFrameLock.wait();
                    }
                } catch (InterruptedException ex) {
                    Log.warn("prepareForCamera interrupted", ex);
                }

                _enabled = true;
            }
        }

    }

    /**
     * Runs on the encoder thread before the loop. It makes the encoder surface current, then
     * builds the geometry for the current device rotation and a pass-through filter sized to the
     * profile.
     */
    protected void preEncoderLoop() {
        ((SurfaceEncoder)_videoEncoder).makeActiveOnThread(_renderer.getSharedRenderSurface());
        _positionBuffer = GPUImageUtils.createPositionBuffer();
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(CameraManager.getInstance().getRotation(), true, false);
        _renderFilter = new GPUImageFilter();
        _renderFilter.init();
        _renderFilter.onOutputSizeChanged(_profile.getVideoWidth(), _profile.getVideoHeight());
        _enabled = true;
        // Frames are accepted and the listener registered only after the filter exists.
        _previewRenderer.setCameraPreviewRendererListener(this);
    }

    /**
     * Frame delivery is turned off and the listener removed before the GL filter is released.
     */
    protected void postEncoderLoop() {
        _enabled = false;
        _previewRenderer.setCameraPreviewRendererListener(null);
        if (_renderFilter != null) {
            _renderFilter.destroy();
            _renderFilter = null;
        }

    }

    /**
     * Returns false only when recording has stopped with no texture pending.
     */
    protected boolean encodeFrame() throws InterruptedException {
        int textureID;
        long pts;
        synchronized(_pendingFrameLock) {
            try {
                while (_pendingTextureID == 0 && _recording) {
                    _pendingFrameLock.wait();
                }
            } catch (InterruptedException ex) {
                Log.trace("encodeFrame() interrupted");
            }

            if (_pendingTextureID == 0) {
                return false;
            }

            textureID = _pendingTextureID;
            pts = _lastPts;
            // Clearing the slot lets the next texture be stored and wakes prepareForCamera.
            _pendingTextureID = 0;
            _pendingFrameLock.notify();
        }

        // Read the first frame back as RGBA and save it as the thumbnail
        if (!_firstFrameEncoded) {
            final int thumbWidth = _profile.getVideoWidth();
            final int thumbHeight = _profile.getVideoHeight();
            // RGBA takes 4 bytes per pixel; for example, 480 by 640 needs 1,228,800 bytes.
            final ByteBuffer buffer = ByteBuffer.allocate(thumbWidth * 4 * thumbHeight);
            // Width and height are swapped for the thumbnail pass, and saveFromRGBABuffer gets
            // them in the same swapped order.
            GLES20.glViewport(0, 0, thumbHeight, thumbWidth);
            GPUImageFilterNode thumbFilter = new GPUImageFilterNode();
            thumbFilter.addFilter(new GPUImageFilter());
            thumbFilter.init();
            thumbFilter.onOutputSizeChanged(thumbHeight, thumbWidth);
            thumbFilter.onDraw(textureID, GPUImageUtils.createPositionBuffer(), GPUImageUtils.createTexCoordBuffer(false, true));
            // Binding the filter's output framebuffer makes glReadPixels read the rendered
            // thumbnail.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, thumbFilter.getOutputFrameBufferID());
            GLES20.glReadPixels(0, 0, thumbHeight, thumbWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            thumbFilter.destroy();
            // Restores the profile-sized viewport before the frame is drawn for encoding.
            GLES20.glViewport(0, 0, thumbWidth, thumbHeight);
            (new BackgroundTask("Save thumb during Surface recording") {
                protected void doInBackground() {
                    CameraManager.getInstance().saveFromRGBABuffer(buffer, _video.getThumbPath(), thumbHeight, thumbWidth);
                    // Unless the default messenger is FBM, the video is marked ready for upload
                    // and sync runs once the thumbnail is saved.
                    if (MainApplication.getInstance().getFlow().getDefaultSendToMessenger() != Messenger.FBM) {
                        _video.setReadyForUpload(true);
                        _video.update();
                        ModelLibrary.getInstance().runSyncService(false);
                    }

                }
            }).execute();
            _firstFrameEncoded = true;
        }

        byte[] videoBytes;
        // The thumbnail above is taken even if this check skips the first frame.
        if (shouldIncludeFrame(_frameCount)) {
            ByteBuffer byteInput = _videoEncoder.getNextInputBuffer(null);
            if (byteInput != null) {
                // The byte buffer serves only as a check for encoder room. The frame reaches the
                // encoder by drawing the texture, so queueSample passes a size of 0.
                _renderFilter.onDraw(textureID, _positionBuffer, _texCoordBuffer);
                long samplePts;
                if (_gifMode) {
                    // Integer division; for example, with _gifSpeedup 2 a timestamp of 1,000,001
                    // us becomes 500,000 us.
                    samplePts = pts / _gifSpeedup;
                } else {
                    samplePts = pts;
                }

                _videoEncoder.queueSample(0, samplePts, 0);
            }

            Frame output = _videoEncoder.getNextOutputBuffer();
            if (output != null) {
                if (output.type != 2) {
                    videoBytes = new byte[output.buffer.remaining()];
                    output.buffer.get(videoBytes);
                    // An error returned by the writer is rethrown as an IllegalStateException,
                    // which leaves encodeFrame.
                    co.prisator.hbmx.Error error = _writer.processEncodedData(videoBytes, output.presentationTimeUs, VideoTrackType.VIDEO, output.type == 1);
                    if (error != null) {
                        throw new IllegalStateException(error.getMessage());
                    }
                }

                // Outputs of type 2 are released here without being written.
                _videoEncoder.releaseOutputBuffer();
            }
        }

        return true;
    }
}
