/*
 * Camera preview renderer for the recorder fragment: it starts the preview once its surface exists
 * and, when the surface goes, releases the recorder, stops itself and frees the shared camera.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

class RecorderPreviewRenderer extends CameraPreviewRenderer {

    final VideoRecorderFragment fragment;

    RecorderPreviewRenderer(VideoRecorderFragment videoRecorderFragment) {
        fragment = videoRecorderFragment;
    }

    /**
     * startPreview is posted to the UI thread through ActivityUtils.
     */
    public void onSurfaceCreated() {
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                fragment.startPreview();
            }
        });
    }

    public void onSurfaceDestroyed() {
        // The recorder is released on the calling thread at once, before the posted stop and
        // camera release run.
        fragment.releaseRecorder();
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                RecorderPreviewRenderer.this.stop();
                CameraManager.getInstance().releaseCamera();
            }
        });
    }
}
