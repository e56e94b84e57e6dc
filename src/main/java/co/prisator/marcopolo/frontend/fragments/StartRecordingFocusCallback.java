package co.prisator.marcopolo.frontend.fragments;

import android.hardware.Camera;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

/**
 * Autofocus callback that starts recording for a conversation once focusing ends. A
 * SimpleAsyncTask calls startRecording and, on failure, logs it and records it in Analytics and
 * Flurry. Its post step then either rebuilds the recorder and shows the start error, or hides the
 * flip and flash controls and tells the listener recording began.
 */
class StartRecordingFocusCallback implements android.hardware.Camera.AutoFocusCallback {
    final Conversation conversation;
    final VideoRecorderFragment fragment;

    StartRecordingFocusCallback(VideoRecorderFragment videoRecorderFragment, Conversation conversation) {
        fragment = videoRecorderFragment;
        this.conversation = conversation;
    }

    /**
     * success is not checked, so recording starts whether or not focus was reached.
     */
    public void onAutoFocus(boolean success, Camera camera) {
        (new SimpleAsyncTask() {
            private java.lang.Throwable _throwable;

            protected void doInBackground() {
                try {
                    fragment.startRecording(conversation);
                } catch (Throwable throwable) {
                    // The current video may be null; the logged id is then "null".
                    Video video = fragment.getCurrentVideo();
                    String videoId = null;
                    if (video != null) {
                        videoId = video.getID();
                    }

                    VideoRecorderFragment.Log.error(videoId + " failed to record - error starting recording", throwable);
                    Analytics.recordError(video, "Error starting recording: " + throwable.getMessage());
                    FlurryAnalytics.recordError(false, false);
                    _throwable = throwable;
                }
            }

            protected void onPostExecute() {
                Message message = fragment._message;
                Video video = fragment.getCurrentVideo();
                if (_throwable != null) {
                    // Releasing and then initializing the recorder leaves a fresh one for the next
                    // attempt.
                    fragment.releaseRecorder();
                    fragment.initializeRecorder();
                    fragment.handleRecordError(video, _throwable, fragment.getString(R.string.activity_video_recorder_notification_start_error));
                } else if (fragment._listener != null && message != null) {
                    fragment.hideFlipAndFlash();
                    fragment._listener.onRecorderStartedRecording(message.getVideo(ModelGet.QUERY), fragment._isTestBot);
                }
            }
        }).execute();
    }
}
