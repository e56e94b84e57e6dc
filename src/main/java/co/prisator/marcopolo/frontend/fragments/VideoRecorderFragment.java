/*
 * Drives the camera screen that previews, filters and records video or animated GIF clips, and
 * reports progress and results to the attached activity's listener. The lifecycle callbacks open
 * and release the camera. When the preview starts, a recorder is built in the background and the
 * fragment moves through the RecorderState machine. start() asks the camera to autofocus before
 * recording begins. stop() hands the stopping work to a background task. The synchronized methods
 * guard _state and _videoRecorder, which the main thread, background tasks and a Timer thread can
 * all reach, while UI methods assert they run on the main thread. Camera and recording failures
 * are shown to the user as dialogs and logged to analytics.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.errors.CameraUnavailableError;
import co.prisator.marcopolo.backend.errors.VideoRecordError;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.tasks.TaskManager;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.CallbackVideoRecorder;
import co.prisator.marcopolo.backend.video.SurfaceVideoRecorder;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.backend.video.VideoRecorder;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.views.CaptionTextView;
import co.prisator.marcopolo.frontend.views.DoodleView;
import co.prisator.marcopolo.frontend.views.GLTextureView;
import co.prisator.marcopolo.frontend.views.MaskView;

import java.io.File;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecorderFragment extends BaseFragmentWithListener<VideoRecorderFragment.VideoRecorderInteractionListener> implements VideoRecorder.VideoRecorderListener {

    static final Logger Log = LoggerFactory.getLogger(VideoRecorderFragment.class);

    /**
     * Period in milliseconds of the repeating RecordingTimerTask started in startRecording, so it
     * fires four times a second, the first time with no delay.
     */
    private static final int BOUNCE_TASK_PERIOD = 250;

    /**
     * Gif-specific constants.
     */
    private static final int GIF_RECORDING_FRAME_RATE = 3;
    /**
     * Passed to the recorder's enableGifMode together with the 3 fps GIF frame rate and the
     * maximum duration when start() runs in a GIF mode.
     */
    private static final int GIF_MAX_SIZE_PCT = 8;

    /**
     * These three are volatile, so a write on one thread is seen by reads on any other thread
     * without taking the fragment's lock.
     */
    volatile boolean _isTestBot;
    volatile long _maxDurationMs;
    volatile long _startTime;

    /**
     * Filter the renderer starts with, and the one restored when the front-camera flash is turned
     * off; setFilter stores into it when video effects are unsupported.
     */
    private CameraPreviewRenderer.Filter _defaultFilter;
    /**
     * Mask bitmaps are loaded only when the flow is Fliplip and supports masks; while this is
     * null, nextMask, previousMask and showCurrentMask do nothing.
     */
    private Bitmap[] _masks;
    /**
     * Only setPreviewEnabled changes this, and only startPreview sets it true after the camera
     * preview starts, so start() fails fast while it is false.
     */
    private boolean _previewEnabled;
    private DoodleView _doodleView;
    private CaptionTextView _captionTextView;
    /**
     * White semi-opaque view added over the screen as a substitute flash for the front camera when
     * GL video effects are unavailable.
     */
    private View _frontCamFlashOverlay;
    private MaskView _maskView;
    private GLTextureView _textureView;
    /**
     * Logical flash state; for the front camera it means the night-vision filter or the overlay is
     * showing, not a hardware flash.
     */
    boolean _flashOn;
    /**
     * Message created for the clip in startRecording; stopRecording throws if it is still null.
     */
    Message _message;

    private Timer _timer;
    RecorderState _state = RecorderState.STOPPED;
    long _initiatedStop = -1; // time the stop was initiated, -1 if not set

    /**
     * Set on each start() call from the RecordMode, before the preview check, so it reflects the
     * last requested mode even when that start failed.
     */
    private volatile boolean _gifMode;
    /**
     * Index into _masks when 0 or above; when masks may be combined with video, -4 to -1 select
     * the FISH_EYE, STRETCH, SWIRL and NATURAL filters with no mask image.
     */
    private int _currentMask = 0;
    /**
     * Created in createRecorder and cleared in releaseRecorder; read and replaced only under the
     * fragment's lock, except in start() and stop-related callers that rely on the state checks.
     */
    private VideoRecorder _videoRecorder;


    /**
     * Callbacks through which the fragment tells its host activity about control availability,
     * recording progress and the outcome of each recording.
     */
    public interface VideoRecorderInteractionListener {
        void onRecorderUpdateFlip(boolean cameraFlipEnabled);

        void onRecorderUpdateFlash(boolean flashEnabled, final boolean flashToggle);

        void onRecorderUpdateRecordingTime(final Video video, final long recordMs, final long maxDurationMs);

        void onRecorderStartedRecording(final Video video, final boolean isTestBot);

        void onRecorderFailedRecording(final Video video);

        void onRecorderStoppedRecording(final Message message, final boolean success, final long initiateStopToStopRecording, final boolean multipleStops);
    }

    /**
     * createRecorder moves STOPPED to CREATING and then READY; startRecording moves READY to
     * STARTING and then RECORDING; stopRecording moves RECORDING to STOPPING; releaseRecorder sets
     * STOPPED from any state.
     */
    public enum RecorderState {
        CREATING, READY, STARTING, RECORDING, STOPPING, STOPPED
    }

    /**
     * Both GIF modes set _gifMode; only the looped mode passes true as the looping flag to
     * enableGifMode.
     */
    public enum RecordMode {
        RECORD_MODE_NORMAL,
        RECORD_MODE_ANIMATED_GIF,
        RECORD_MODE_LOOPED_ANIMATED_GIF
    }

    /**
     * Built at field initialization so it exists before onCreateView registers it as the listener
     * of the caption, doodle and mask views, and before createRecorder hands it to a surface
     * recorder.
     */
    volatile CameraPreviewRenderer _previewRenderer = new RecorderPreviewRenderer(this);

    /**
     * Fragment methods
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_recorder, container, false);

        // Masks need both conditions, while the mask view below needs only supportsMasks, so a
        // flow with masks support but not Fliplip shows an empty mask view.
        if (MainApplication.getInstance().getFlow().isFliplip() && MainApplication.getInstance().getFlow().supportsMasks()) {
            _masks = MainApplication.getInstance().getMasks();
        }

        // add front cam flash filter
        _frontCamFlashOverlay = new View(MainApplication.getInstance());
        _frontCamFlashOverlay.setBackgroundColor(Color.WHITE);
        // 0xA6 is 166 of 255, so the white overlay is about 65% opaque and the camera image still
        // shows through.
        _frontCamFlashOverlay.getBackground().setAlpha(0xA6);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int toolbarSize = getResources().getDimensionPixelSize(R.dimen.fliplip_top_margin);
        int messagesSize = getResources().getDimensionPixelSize(R.dimen.messages_height);
        // In the video Kik flow the overlay is attached to the window root, so these margins keep
        // it clear of the toolbar above and the messages strip below.
        if (MainApplication.getInstance().getFlow().isVideoKik()) {
            params.topMargin = toolbarSize;
            params.bottomMargin = messagesSize;
        }
        _frontCamFlashOverlay.setLayoutParams(params);

        _textureView = (GLTextureView) root.findViewById(R.id.fragment_video_recorder_texture_view);

        // Only set when still null, so a filter chosen earlier survives the view being destroyed
        // and recreated.
        if (_defaultFilter == null) {
            _defaultFilter = MainApplication.getInstance().getFlow().getDefaultVideoFilter();
        }

        _captionTextView = (CaptionTextView) root.findViewById(R.id.fragment_video_recorder_caption_text);
        _captionTextView.setCaptionTextViewListener(_previewRenderer);

        _doodleView = (DoodleView) root.findViewById(R.id.fragment_video_recorder_doodle_view);
        _doodleView.setDoodleViewListener(_previewRenderer);

        // The renderer is bound to the texture view here; startPreview later takes its input
        // surface texture to feed the camera into.
        _previewRenderer.start(_textureView, _defaultFilter);

        if (MainApplication.getInstance().getFlow().supportsMasks()) {
            _maskView = (MaskView) root.findViewById(R.id.fragment_video_recorder_mask);
            _maskView.setBackgroundImageDrawingCacheChanged(_previewRenderer);
            _maskView.setVisibility(View.VISIBLE);

            // Starting at -1 shows no mask and applies the NATURAL filter when masks mix with
            // video; otherwise index 0 shows the first mask at once.
            if (MainApplication.getInstance().getFlow().supportsVideoWithMasks())
                _currentMask = -1;
            showCurrentMask();
            showSwipeToast();
        }
        return root;
    }

    @Override
    public void onResume() {
        // The texture view and renderer are resumed before the camera opens, because startPreview
        // needs the renderer's input surface texture and skips the preview while it is null.
        if (_textureView != null) {
            _textureView.onResume();
        }
        if (_previewRenderer != null) {
            _previewRenderer.onResume();
        }

        openCamera();

        // Runs on every resume, so the low-space warning can appear again each time the screen
        // returns.
        checkAvailableFreeSpace();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops any active recording before the camera is released underneath it; stop() returns
        // at once unless the state is RECORDING.
        stop(false);

        CameraManager.getInstance().releaseCamera();

        if (_textureView != null) {
            _textureView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding only pauses rendering and cancels the toast; the camera stays open until onPause.
        if (hidden) {

            if (_previewRenderer != null) {
                // stop rendering
                _previewRenderer.setRenderingEnabled(false);
                // stop toast
                _previewRenderer.cancelFilterToast();
            }
        } else {
            // When shown again, rendering resumes, the swipe tip is offered again, and the
            // listener is refreshed because its controls may have changed while hidden.
            if (_previewRenderer != null) {
                _previewRenderer.setRenderingEnabled(true);
                showSwipeToast();
            }
            // force listener to update UI, in case we were previously hidden
            showFlipAndFlash();
        }
    }

    @Override
    public void onRecordingError(final Video video, final Exception e) {
        ActivityUtils.isMainThread();
        // The external figure is only logged; the out-of-space decision below uses internal
        // storage alone.
        final double availableExtMB = FileUtils.getFreeSpaceMB(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        final double availableIntMB = FileUtils.getFreeSpaceMB(MainApplication.getInstance().getFilesDir());
        Log.debug("Space in external storage: ", availableExtMB, "MB");
        Log.debug("Space in internal storage: ", availableIntMB, "MB");
        // Less than 1 MB free on internal storage counts as out of space; with 0.5 MB free the
        // out-of-space alert is shown instead of the generic report dialog.
        if (availableIntMB < 1.0f) {
            Log.error(video.getID() + " failed to record - out of space", new Exception("out of space"));
            Analytics.recordError(video, "Out of Space");
            FlurryAnalytics.recordError(false, false);
            // The recording is stopped in both branches before any dialog appears, so the recorder
            // is shut down while the user reads the message.
            stop(true);

            final OutOfSpaceAlertListener onConfirm = new OutOfSpaceAlertListener(this, video);
            DialogBuilder.showErrorAlert(
                    new VideoRecordError(video.getID() + " - Out of disk space", e),
                    getString(R.string.activity_video_recorder_space_error_title),
                    getString(R.string.activity_video_recorder_space_error),
                    onConfirm);
        } else {
            Log.error(video.getID() + " failed to record - error during recording", e);
            Analytics.recordError(video, "Error during recording: " + getExceptionCause(e));
            FlurryAnalytics.recordError(false, false);
            stop(true);
            handleRecordError(video, e, getString(R.string.activity_video_recorder_notification_record_error));
        }
    }

    /**
     * Synchronized so callers on any thread read the state set by the synchronized recorder
     * methods.
     */
    public synchronized RecorderState getState() {
        return _state;
    }

    public boolean isInGifMode() {
        return _gifMode;
    }

    public CameraPreviewRenderer getPreviewRenderer() {
        return _previewRenderer;
    }

    public boolean isFlashOn() {
        return _flashOn;
    }

    /**
     * Record activity methods
     */
    public void setFlashOn(final boolean val) {
        ActivityUtils.isMainThread();
        final CameraManager cameraManager = CameraManager.getInstance();
        Log.trace("Flash state: " + val);
        try {
            // if front camera, and filter is active, use exposure
            if (cameraManager.isFrontCameraOpen()) {
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    if (!val) {
                        _previewRenderer.setCurrentFilter(_defaultFilter);
                    } else {
                        // The current filter is saved before switching to night vision, so turning
                        // the flash off restores the filter the user had instead of the default.
                        _defaultFilter = _previewRenderer.getCurrentFilter();
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.NIGHT_VISION);
                    }
                } else { // use overlay
                    // Uses the same parent choice as the margins set in onCreateView, so the
                    // overlay lands in the container those margins were computed for.
                    final FrameLayout rootView;
                    if (MainApplication.getInstance().getFlow().isVideoKik()) {
                        rootView = (FrameLayout) getView().getRootView();
                    } else {
                        rootView = (FrameLayout) getView();
                    }
                    if (val) {
                        rootView.addView(_frontCamFlashOverlay);
                    } else {
                        rootView.removeView(_frontCamFlashOverlay);
                    }
                }
            } else {
                cameraManager.setFlashEnabled(val);
            }
            // Only reached when no RuntimeException was thrown, so a failed toggle leaves _flashOn
            // unchanged; the listener is refreshed either way.
            _flashOn = val;
        } catch (RuntimeException ex) {
            Log.warn("Failed handling of flash buttohn", ex);
        }
        showFlipAndFlash();
    }

    /**
     * max is the maximum clip length in milliseconds, stored for the timer updates and passed to
     * the GIF settings; the recording begins only after the autofocus call returns to
     * StartRecordingFocusCallback.
     */
    public void start(final Conversation conversation, final long max, final RecordMode mode) {
        ActivityUtils.isMainThread();
        _gifMode = (mode == RecordMode.RECORD_MODE_ANIMATED_GIF || mode == RecordMode.RECORD_MODE_LOOPED_ANIMATED_GIF);

        Log.debug("start() called in state: " + _state + " gifMode: " + String.valueOf(_gifMode));

        // if preview is not enabled, fail
        if (!_previewEnabled) {
            // The failure callback can carry a null video when no recorder exists yet.
            if (_listener != null) {
                _listener.onRecorderFailedRecording(getCurrentVideo());
            }
            return;
        }

        _maxDurationMs = max;
        // GIF mode is configured on the existing recorder before autofocus, so the settings are in
        // place when recording begins.
        if (_gifMode) {
            boolean loopingBounceGif = (mode == RecordMode.RECORD_MODE_LOOPED_ANIMATED_GIF);
            _videoRecorder.enableGifMode(GIF_RECORDING_FRAME_RATE, GIF_MAX_SIZE_PCT, max, loopingBounceGif);
        }

        CameraManager.getInstance().autoFocus(new StartRecordingFocusCallback(this, conversation));
    }

    /**
     * isError only changes what StopRecordingTask is told; the state check, the stop timestamp and
     * resuming downloads happen the same way for both.
     */
    public void stop(final boolean isError) {
        ActivityUtils.isMainThread();

        Log.debug("stop() called in state: " + _state + " error: " + isError);

        // Early exit based on state
        synchronized (this) {
            // The state is checked under the lock, but the rest runs unlocked on the main thread,
            // and StopRecordingTask performs the actual stop.
            if (_state != RecorderState.RECORDING) {
                return;
            }
        }

        // A value other than -1 means a stop time was already recorded before this call, which is
        // passed on as doneButton; otherwise the current time becomes the stop-initiation time.
        final boolean doneButton = _initiatedStop != -1;
        if (!doneButton)
        {
            // stop was not initiated earlier, so record the time now
            _initiatedStop = System.currentTimeMillis();
        }
        // Resume video downloads
        TaskManager.getInstance().resumeVideoDownloads();

        // Runs off the main thread; the locked stopRecording method below is where the recorder
        // actually stops.
        new StopRecordingTask(this, doneButton, isError).execute();
    }


    /**
     * Any filter swipe marks the swipe tip as dismissed, so showSwipeToast no longer shows it.
     */
    public void nextFilter() {
        ActivityUtils.isMainThread();
        if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            dismissSwipeToast();
            _previewRenderer.nextFilter();
        }
    }

    public void previousFilter() {
        ActivityUtils.isMainThread();
        if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            dismissSwipeToast();
            _previewRenderer.previousFilter();
        }
    }

    public void setFilter(final CameraPreviewRenderer.Filter filter) {
        ActivityUtils.isMainThread();
        if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            _previewRenderer.setCurrentFilter(filter);
        } else {
            _defaultFilter = filter;
        }
    }

    public void nextMask() {
        // Checked before the main-thread assertion, so this is a silent no-op whenever masks were
        // not loaded.
        if (_masks == null)
            return;

        ActivityUtils.isMainThread();
        if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            dismissSwipeToast();
            _currentMask += 1;
            // Example with 3 masks: index 2 advances to 3, which equals the length and wraps to -4
            // (FISH_EYE) when masks mix with video, or to 0 otherwise.
            if (_currentMask == _masks.length) {
                if (MainApplication.getInstance().getFlow().supportsVideoWithMasks()) {
                    _currentMask = -4;  // wrap around to the first effect
                } else {
                    _currentMask = 0;
                }
            }
            showCurrentMask();
        }
    }

    public void previousMask() {
        if (_masks == null)
            return;

        ActivityUtils.isMainThread();
        if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
            dismissSwipeToast();
            _currentMask -= 1;
            final boolean supportsVideoWithMasks = MainApplication.getInstance().getFlow().supportsVideoWithMasks();
            // The mirror of nextMask: with 3 masks, stepping back from -4 (or from 0 when masks do
            // not mix with video) wraps to index 2, the last mask.
            if ((supportsVideoWithMasks && _currentMask < -4) || (!supportsVideoWithMasks && _currentMask < 0)) {
                _currentMask = _masks.length - 1;
            }
            showCurrentMask();
        }
    }

    private void showCurrentMask() {
        if (_masks != null) {
            // Negative indexes clear the mask image and pick a distortion filter; -1 and any other
            // negative value fall to NATURAL.
            if (_currentMask < 0) {
                _maskView.setImageBitmap(null);
                if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
                    if (_currentMask == -4)
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.FISH_EYE);
                    else if (_currentMask == -3)
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.STRETCH);
                    else if (_currentMask == -2)
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.SWIRL);
                    else
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.NATURAL);
                }
            } else {
                _maskView.setImageBitmap(_masks[_currentMask]);

                // The mask's name is shown as a toast, replacing any toast already visible.
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    _previewRenderer.cancelFilterToast();
                    _previewRenderer.showFilterToast(getActivity(), MainApplication.getInstance().getMaskName(_currentMask), 1);
                }
                // A mask is always drawn over NATURAL, or NIGHT_VISION while the flash is on,
                // replacing any filter chosen earlier.
                if (_previewRenderer != null && CameraPreviewRenderer.isVideoEffectsSupported()) {
                    if (isFlashOn()) {
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.NIGHT_VISION);
                    } else {
                        _previewRenderer.setCurrentFilter(CameraPreviewRenderer.Filter.NATURAL);
                    }
                }
            }
        }
    }

    /**
     * True only when the caption holds at least one character.
     */
    public boolean isCaptionEnabled() {
        ActivityUtils.isMainThread();
        return (_captionTextView != null && _captionTextView.getText() != null && _captionTextView.getText().length() > 0);
    }

    public boolean isDoodleEnabled() {
        ActivityUtils.isMainThread();
        return (_doodleView != null && _doodleView.isEnabled());
    }

    public boolean isFlipSupported() {
        return CameraManager.getInstance().isFlipSupported();
    }

    public void flipCamera() {
        ActivityUtils.isMainThread();
        final CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager.isFlipSupported()) {
            // The front camera's simulated flash is turned off first, so the filter or overlay is
            // not left in place after switching cameras.
            if ((cameraManager.isFrontCameraOpen()) && (_flashOn)) {
                setFlashOn(false);
            }
            openCamera(true);
        }
    }

    public void toggleFlash() {
        ActivityUtils.isMainThread();
        setFlashOn(!_flashOn);
    }

    public CameraPreviewRenderer.Filter getCurrentFilter() {
        return _previewRenderer.getCurrentFilter();
    }

    /**
     * With masks supported, a mask index of 0 or above is reported by the mask's name and a
     * negative index by the current filter's name; without mask support, it is always the filter
     * name.
     */
    public String getVideoFilterName() {
        return MainApplication.getInstance().getFlow().supportsMasks() ? _currentMask >= 0 ? MainApplication.getInstance().getMaskName(_currentMask) : this
                .getString(getCurrentFilter()._nameRes) : this.getString(getCurrentFilter()._nameRes);
    }


    /**
     * Camera management
     */
    private static String getExceptionCause(final Throwable t) {
        // Returns the first non-null message found walking down the cause chain; for a
        // RuntimeException with no message wrapping an IOException("disk full") it returns "disk
        // full"; if no throwable in the chain has a message, it returns the outer class's simple
        // name.
        if (t == null) {
            return null;
        }
        Throwable cause = t;
        while (cause != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        if (cause != null) {
            return cause.getMessage();
        } else {
            return t.getClass().getSimpleName();
        }
    }

    /**
     * Synchronized so the recorder is not swapped or cleared by releaseRecorder while its video is
     * read; returns null when no recorder exists.
     */
    final synchronized Video getCurrentVideo() {
        if (_videoRecorder != null) {
            return _videoRecorder.getVideo();
        }
        return null;
    }

    final void openCamera() {
        openCamera(false);
    }

    public void openCamera(final boolean flip) {
        ActivityUtils.isMainThread();
        final CameraManager cameraManager = CameraManager.getInstance();
        // Disables the preview first, which hides the flip and flash controls until startPreview
        // enables them again.
        setPreviewEnabled(false);

        // The camera is opened on a background task rather than the main thread.
        new OpenCameraTask(this, flip, cameraManager).execute();
    }

    /**
     * Does nothing if the renderer has no input surface texture yet, leaving the preview disabled
     * so start() reports failure.
     */
    final void startPreview() {
        ActivityUtils.isMainThread();

        // configure preview texture
        final SurfaceTexture previewTexture = _previewRenderer.getInputSurfaceTexture();

        // display camera preview
        if (previewTexture != null) {
            final CameraManager cameraManager = CameraManager.getInstance();
            try {
                cameraManager.startPreview(previewTexture);
                final int previewHeight = cameraManager.getPreviewHeight();
                final int previewWidth = cameraManager.getPreviewWidth();
                // For example, a thumb aspect ratio of 0.75 gives 1.333 here; the renderer
                // receives height before width.
                final float inverseThumbAspectRatio = 1 / cameraManager.getThumbAspectRatio();
                _previewRenderer.setPreviewDimensions(previewHeight, previewWidth, inverseThumbAspectRatio);

                // Encoder dimensions come from the quality profile, not the camera, so the
                // recorded size can differ from the preview size.
                final VideoQualityProfile qualityProfile = ModelLibrary.getInstance().getVideoQualityProfile();
                _previewRenderer.setEncoderDimensions(qualityProfile.getVideoHeight(), qualityProfile.getVideoWidth());

                // The lock keeps the state check and recorder access consistent with the
                // background create, start and stop calls.
                synchronized (this) {
                    if (_videoRecorder != null) {
                        _videoRecorder.prepareForCamera();
                    }
                    if (_state == RecorderState.STOPPED) {
                        initializeRecorder();
                    }
                }
                // Reached only if nothing above threw; any Throwable leaves the preview disabled
                // and shows the camera error dialog.
                setPreviewEnabled(true);
            } catch (Throwable t) {
                handleCameraUnavailable(t);
            }
        }
    }

    /**
     * The recorder is built on a background task that calls the synchronized createRecorder.
     */
    final void initializeRecorder() {
        new CreateRecorderTask(this).execute();
    }

    final synchronized void createRecorder() {
        Log.debug("createRecorder() called in state: " + _state);

        // Any state but STOPPED means a recorder exists or is being built, so repeated calls
        // create no second recorder.
        if (_state == RecorderState.STOPPED) {
            _state = RecorderState.CREATING;

            final MainApplication app = MainApplication.getInstance();
            File videoDirectory = null;
            // FBM clips go to the public movies directory, created if absent; all other flows use
            // the app's private files directory.
            if (app.getFlow().getDefaultSendToMessenger() == Messenger.FBM) {
                // For Facebook Messenger, save video to the public movies directory
                videoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!videoDirectory.exists()) {
                    videoDirectory.mkdirs();
                }
            } else {
                // Internal directory for all others
                videoDirectory = app.getFilesDir();
            }
            Log.debug("Recorder directory: " + videoDirectory);

            VideoRecorder recorder = null;
            // An explicit flow setting forces the recorder type; the default picks the surface
            // recorder only when GL video effects are supported.
            switch (app.getFlow().recorderType()) {
            case SURFACE:
                // The surface recorder is given the preview renderer, while the callback recorder
                // gets only the directory.
                recorder = new SurfaceVideoRecorder(videoDirectory, _previewRenderer);
                Log.debug("Creating override Surface recorder");
                break;
            case CALLBACK:
                recorder = new CallbackVideoRecorder(videoDirectory);
                Log.debug("Creating override Callback recorder");
                break;
            default:
                // Pick the recorder by effect support
                if (CameraPreviewRenderer.isVideoEffectsSupported()) {
                    recorder = new SurfaceVideoRecorder(videoDirectory, _previewRenderer);
                    Log.debug("Creating default Surface recorder");
                } else {
                    recorder = new CallbackVideoRecorder(videoDirectory);
                    Log.debug("Creating default Callback recorder");
                }
                break;
            }

            // The recorder is initialized before it is published to the field, so getCurrentVideo
            // never sees one that is not yet initialized.
            recorder.init();
            _videoRecorder = recorder;
            // The fragment becomes the listener so onRecordingError receives failures;
            // releaseRecorder removes it again.
            _videoRecorder.setVideoRecorderListener(this);

            _state = RecorderState.READY;
            Log.trace("video recorder created");
        }
    }

    /**
     * Does nothing unless the state is READY and the fragment is attached to an activity; failures
     * are thrown for the caller to handle, leaving the state at STARTING.
     */
    final synchronized void startRecording(final Conversation conversation) throws Throwable {
        Log.debug("startRecording() called in state: " + _state);

        // Set even when recording does not start, so a later stopRecording reads the value from
        // the last attempt.
        _isTestBot = conversation != null && conversation.isTestBot();

        final Activity activity = getActivity();
        if (_state == RecorderState.READY && activity != null) {
            final MainApplication app = MainApplication.getInstance();
            final boolean sendToFB = app.getFlow().getDefaultSendToMessenger() == Messenger.FBM;
            // The flag is true for test bot conversations or when FBM is the default target.
            final Video video = Video.createEmpty(_isTestBot || sendToFB);
            if (video == null) {
                throw new VideoRecordError("Failed to create video");
            }

            _state = RecorderState.STARTING;
            video.setFrontCamera(CameraManager.getInstance().isFrontCameraOpen());

            // find out if our window is in landscape mode
            final Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            // Portrait only when the width is strictly less than the height, so a 1080 by 1080
            // display counts as landscape.
            final boolean inPortraitMode = displaySize.x < displaySize.y;

            // inform the video of whether it is in portrait or landscape mode
            video.setOrientation(inPortraitMode ? Video.Orientation.PORTRAIT : Video.Orientation.LANDSCAPE);
            video.update();

            _message = Message.create(conversation, ModelLibrary.getInstance().getUser(), null, video);
            if (_message == null) {
                throw new VideoRecordError(video.getID() + " - Failed to create message");
            }
            Log.trace("message created");

            // The start time is taken after the recorder starts, so elapsed time excludes the
            // recorder's startup.
            _videoRecorder.start(video, _previewRenderer);
            _startTime = System.currentTimeMillis();

            _state = RecorderState.RECORDING;
            Log.trace("video recorder started");

            // A new Timer is created for each recording and cancelled in stopRecording; its task
            // runs on the Timer's own thread.
            _timer = new Timer();
            _timer.schedule(new RecordingTimerTask(this, video), 0, BOUNCE_TASK_PERIOD);
        }
    }

    final synchronized void stopRecording() throws Throwable {
        Log.debug("stopRecording() called in state: " + _state);

        // Only a RECORDING state is stopped; if an exception is thrown below, the state stays
        // STOPPING until releaseRecorder resets it.
        if (_state == RecorderState.RECORDING) {
            _state = RecorderState.STOPPING;
            Video video = getCurrentVideo();
            String videoID = video != null ? video.getID() : null;
            if (_message == null) {
                throw new VideoRecordError(videoID + " - Stop called with null message");
            }

            // The progress timer is cancelled before the recorder stops, so no progress update
            // arrives for a stopped clip.
            if (_timer != null)
                _timer.cancel();

            if (!_videoRecorder.stop()) {
                throw new VideoRecordError(videoID + " - Failed to stop recording");
            }
            // The voice-effect analytics event is recorded only for conversations that are not
            // test bot ones.
            if (_videoRecorder.didUseVoiceEffect() && !_isTestBot) {
                Analytics.firstVoiceFxVideo();
            }
        }
    }

    final synchronized void releaseRecorder() {
        Log.debug("releaseRecorder() called in state: " + _state);

        // The state is set to STOPPED before releasing and even when no recorder exists, so
        // startPreview can build a new recorder afterward.
        _state = RecorderState.STOPPED;
        if (_videoRecorder != null) {
            try {
                // An interrupted release is ignored, and the listener is still detached and the
                // field cleared, so this recorder's callbacks no longer reach the fragment.
                _videoRecorder.release();
            } catch (InterruptedException ex) {
            }
            _videoRecorder.setVideoRecorderListener(null);
            _videoRecorder = null;
        }
    }

    /**
     * Display updates
     */
    private void setPreviewEnabled(final boolean previewEnabled) {
        ActivityUtils.isMainThread();
        // Acts only on a change, so repeated calls with the same value do not notify the listener
        // again.
        if (_previewEnabled != previewEnabled) {
            _previewEnabled = previewEnabled;
            CameraManager.getInstance();
            if (_previewEnabled) {
                // Enabling the preview clears the flash flag, so the control shows off after a
                // camera is opened or flipped.
                _flashOn = false;
                showFlipAndFlash();
            } else {
                hideFlipAndFlash();
            }
        }
    }

    public void showSwipeToast() {
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            final Preferences preferences = Preferences.getInstance();
            // The tip appears only after onboarding has been shown, while it has not been
            // dismissed, and when video effects are supported.
            final boolean isOnboarding = !preferences.getBoolean("FL_ONBOARDING_SHOWN");
            final boolean tipDismissed = preferences.getBoolean("FILTERS_TIP_DISMISSED");
            if (CameraPreviewRenderer.isVideoEffectsSupported() && !tipDismissed && _previewRenderer != null && !isOnboarding)
                _previewRenderer.showFilterToast(activity,
                        MainApplication.getInstance().getFlow().supportsVideoWithMasks() ? getString(R.string.camera_preview_swipe_for_fun) : getString(R.string.camera_preview_swipe_for_filters), 1);
        }
    }

    private void dismissSwipeToast() {
        final Preferences preferences = Preferences.getInstance();
        // Writes the preference only once; after that, showSwipeToast never shows the tip again.
        if (!preferences.getBoolean("FILTERS_TIP_DISMISSED")) {
            preferences.setBoolean("FILTERS_TIP_DISMISSED", true);
        }
    }


    final void showFlipAndFlash() {
        if (_listener != null) {
            CameraManager cameraManager = CameraManager.getInstance();
            _listener.onRecorderUpdateFlip(cameraManager.isFlipSupported());
            // The flash control is offered for any front camera as well, since setFlashOn
            // simulates flash there with a filter or the overlay.
            _listener.onRecorderUpdateFlash(cameraManager.isFlashAvailable() || cameraManager.isFrontCameraOpen(), _flashOn);
        }
    }

    final void hideFlipAndFlash() {
        if (_listener != null) {
            _listener.onRecorderUpdateFlip(false);
            _listener.onRecorderUpdateFlash(false, false);
        }
    }

    /**
     * Errors
     */
    private void checkAvailableFreeSpace() {
        ActivityUtils.isMainThread();
        final double freeSpaceMB = FileUtils.getFreeSpaceMB(MainApplication.getInstance().getFilesDir());
        // Below 20 MB of internal space the user is warned but may continue; with 15.5 MB free the
        // warning includes that amount.
        if (freeSpaceMB < 20.0f) {
            final LowSpaceConfirmListener onConfirm = new LowSpaceConfirmListener(this);
            DialogBuilder.showConfirm(
                    getString(R.string.activity_video_recorder_space_warning, freeSpaceMB),
                    getString(R.string.activity_video_recorder_space_warning_continue),
                    getString(R.string.common_cancel),
                    onConfirm
            );
        }
    }

    final void handleCameraUnavailable(final Throwable t) {
        ActivityUtils.isMainThread();

        final CameraManager cameraManager = CameraManager.getInstance();

        // Tell the user there was a problem accessing the camera
        final CameraErrorAlertListener onConfirm = new CameraErrorAlertListener(this, cameraManager);

        // The dialog carries CameraErrorProperties built from this fragment and the cause, and its
        // confirm action is CameraErrorAlertListener.
        DialogBuilder.showErrorAlert(
                new CameraUnavailableError(t),
                getString(R.string.activity_video_recorder_notification_title_error),
                getString(R.string.activity_video_recorder_notification_camera_error),
                onConfirm,
                null,
                new CameraErrorProperties(this, t)
        );
    }

    final void handleRecordError(final Video video, final Throwable t, final String msg) {
        ActivityUtils.isMainThread();

        final CameraManager cameraManager = CameraManager.getInstance();
        // The report body holds the reason, the file path when a video exists, which camera was
        // open and the frame rate, followed by a blank line.
        StringBuffer bodyBuffer = new StringBuffer();
        bodyBuffer.append("reason: " + msg + "\n");
        if (video != null) {
            bodyBuffer.append("filePath: " + video.getLocalPath() + "\n");
        }
        bodyBuffer.append("backCamera: " +
                cameraManager.isBackCameraOpen() + "\n");
        bodyBuffer.append("fps: " +
                cameraManager.getVideoFPS() + "\n");
        bodyBuffer.append("\n");

        String title = getString(R.string.activity_video_recorder_notification_title_error);
        String emailSubject = getString(R.string.activity_video_recorder_unable_to_record_email_subject, MainApplication.getInstance().getSupportEmailSubject());

        // A null video yields "null" in the error text, and the listener is still told about the
        // failure.
        String videoId = video != null ? video.getID() : null;
        String body = bodyBuffer.toString();
        DialogBuilder.showReportErrorAlert(new VideoRecordError(videoId + " - " + msg, t), title, msg,
                new ReportRecordErrorListener(this, emailSubject, videoId, body), null, null);
        if (_listener != null) {
            _listener.onRecorderFailedRecording(video);
        }
    }

}
