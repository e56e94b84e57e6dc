/*
 * Dialog button handler that, if a recorder listener is set, reports recording of the fragment's
 * current video as failed; with no listener the click does nothing.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.DialogInterface;

class LowSpaceConfirmListener implements android.content.DialogInterface.OnClickListener {
    final VideoRecorderFragment fragment;

    LowSpaceConfirmListener(VideoRecorderFragment videoRecorderFragment) {
        fragment = videoRecorderFragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (fragment._listener != null) {
            fragment._listener.onRecorderFailedRecording(fragment.getCurrentVideo());
        }
    }
}
