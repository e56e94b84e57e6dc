/*
 * Opens the camera, or switches between cameras when flip is set, for a VideoRecorderFragment and
 * then collects preview statistics. doInBackground keeps any failure in _throwable, and
 * onPostExecute reads it to choose between handleCameraUnavailable and startPreview.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

class OpenCameraTask extends SimpleAsyncTask {
    /**
     * Stays null only when the open or flip and collectStatistics all finished without throwing.
     */
    private java.lang.Throwable _throwable;

    final boolean flip;
    final VideoRecorderFragment fragment;
    final CameraManager cameraManager;

    OpenCameraTask(VideoRecorderFragment videoRecorderFragment, boolean flip, CameraManager cameraManager) {
        super();
        fragment = videoRecorderFragment;
        this.flip = flip;
        this.cameraManager = cameraManager;
    }

    protected void doInBackground() {
        try {
            if (!flip) {
                cameraManager.openCamera();
            } else {
                cameraManager.flipCamera();
            }

            // Reached only if the open or flip succeeded; a failure here is kept the same way.
            fragment._previewRenderer.collectStatistics();
        } catch (Throwable throwable) {
            _throwable = throwable;
        }
    }

    public void onPostExecute() {
        // Once the fragment has no activity, neither outcome is shown.
        if (fragment.getActivity() != null) {
            if (_throwable != null) {
                fragment.handleCameraUnavailable(_throwable);
            } else {
                fragment.startPreview();
            }
        }
    }
}
