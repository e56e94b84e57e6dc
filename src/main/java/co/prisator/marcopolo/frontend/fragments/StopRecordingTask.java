/*
 * Stops the recording in a background step, logging and recording any failure. The post step goes
 * on only if the fragment is still in STOPPING. It clears the fragment's message, turns off
 * front-camera flash, reports the stop and its duration to the listener, and shows an error if the
 * stop threw. After a failure it deletes the message when its video file is under 50000 bytes,
 * then rebuilds the recorder.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.errors.VideoRecordError;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.io.File;

class StopRecordingTask extends SimpleAsyncTask {
    /**
     * Null when stopRecording returned normally; it sets the success flag given to the listener.
     */
    private java.lang.Throwable _throwable;

    /**
     * Only passed on to onRecorderStoppedRecording.
     */
    final boolean multipleStop;
    /**
     * Set by the caller when the recording already failed; with a thrown stop it enables the
     * small-file cleanup.
     */
    final boolean error;
    final VideoRecorderFragment fragment;

    StopRecordingTask(VideoRecorderFragment videoRecorderFragment, boolean multipleStop, boolean error) {
        super();
        fragment = videoRecorderFragment;
        this.multipleStop = multipleStop;
        this.error = error;
    }

    protected void doInBackground() {
        try {
            fragment.stopRecording();
        } catch (Throwable throwable) {
            Video video = fragment.getCurrentVideo();
            String videoId = null;
            if (video != null) {
                videoId = video.getID();
            }

            VideoRecorderFragment.Log.error(videoId + " failed to record - error stopping recording", throwable);
            Analytics.recordError(video, "Error stopping recording: " + throwable.getMessage());
            FlurryAnalytics.recordError(false, false);
            _throwable = throwable;
        }
    }

    protected void onPostExecute() {
        final Message message = fragment._message;
        // Locking on the fragment pairs the state check with clearing _message. In any state other
        // than STOPPING the task returns here, leaving _initiatedStop, the recorder and the
        // message as they were.
        synchronized (fragment) {
            VideoRecorderFragment.Log.debug("stop() onPostExecute() reached in state: " + fragment._state);
            if (fragment._state != VideoRecorderFragment.RecorderState.STOPPING) {
                return;
            }
            // The message was read into a local first, so the rest of this method still uses it
            // after the fragment's field is cleared.
            fragment._message = null;
        }

        // Flash is turned off only when the front camera is open and the flash is on.
        if (CameraManager.getInstance().isFrontCameraOpen() && fragment._flashOn) {
            fragment.setFlashOn(false);
        }

        if (fragment._listener != null && message != null) {
            fragment.showFlipAndFlash();
            // Example: stop initiated at 10000 ms and finished at 10750 ms gives 750 ms.
            long milliSeconds = System.currentTimeMillis() - fragment._initiatedStop;
            boolean success = _throwable == null;
            fragment._listener.onRecorderStoppedRecording(message, success, milliSeconds, multipleStop);
        }

        // -1 marks that no stop is in progress.
        fragment._initiatedStop = -1L;
        if (_throwable != null) {
            Video video = fragment.getCurrentVideo();
            String videoId = null;
            if (video != null) {
                videoId = video.getID();
            }
            // The listener gets a new VideoRecordError carrying the video id instead of the caught
            // throwable.
            fragment.handleRecordError(video, new VideoRecordError(videoId + " - Unable to stop recording"), fragment.getString(R.string.activity_video_recorder_notification_stop_error));
        }

        // After a failed recording, drop the message if its video file is too small to be usable
        if ((_throwable != null || error) && message != null) {
            // The video is looked up with ModelGet.QUERY; a null video or null path skips the
            // cleanup.
            final Video video = message.getVideo(ModelGet.QUERY);
            if (video != null && video.getLocalPath() != null) {
                File file = new File(video.getLocalPath());
                // Example: a 42000-byte file is deleted with its message and a 60000-byte file is
                // kept; a missing file is kept.
                if (file.exists() && file.length() < 50000L) {
                    // The delete runs in its own task, so this method does not wait for it.
                    new SimpleAsyncTask() {
                        protected void doInBackground() {
                            if (video != null) {
                                message.delete();
                            }
                        }
                    }.execute();
                }
            }
        }

        // Every stop that passes the STOPPING check ends here, whether it succeeded or failed.
        fragment.releaseRecorder();
        fragment.initializeRecorder();
    }
}
