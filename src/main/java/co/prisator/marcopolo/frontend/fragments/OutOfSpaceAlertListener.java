/*
 * Dialog click handler for the out-of-space alert that reports the given video as a failed
 * recording to the recorder fragment's listener, whichever button was pressed.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.DialogInterface;

import co.prisator.marcopolo.backend.models.Video;

class OutOfSpaceAlertListener implements android.content.DialogInterface.OnClickListener {

    final Video video;
    final VideoRecorderFragment fragment;

    OutOfSpaceAlertListener(VideoRecorderFragment videoRecorderFragment, Video video) {
        fragment = videoRecorderFragment;
        this.video = video;
    }

    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, the click does nothing.
        if (fragment._listener != null) {
            fragment._listener.onRecorderFailedRecording(video);
        }
    }
}
