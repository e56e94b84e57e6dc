/*
 * Dialog button handler for a camera error. It tells the recorder listener, if one is set, that
 * recording of the fragment's current video failed, then resets the camera through CameraManager
 * and reopens it in the fragment. The reset always runs before openCamera, and both run even when
 * no listener is set.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.DialogInterface;

import co.prisator.marcopolo.frontend.camera.CameraManager;

class CameraErrorAlertListener implements android.content.DialogInterface.OnClickListener {

    final CameraManager cameraManager;
    final VideoRecorderFragment fragment;

    CameraErrorAlertListener(VideoRecorderFragment videoRecorderFragment, CameraManager cameraManager) {
        fragment = videoRecorderFragment;
        this.cameraManager = cameraManager;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (fragment._listener != null) {
            fragment._listener.onRecorderFailedRecording(fragment.getCurrentVideo());
        }
        cameraManager.resetCamera();
        fragment.openCamera();
    }
}
