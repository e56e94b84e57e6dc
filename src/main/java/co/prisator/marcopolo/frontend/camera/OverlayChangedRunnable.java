/*
 * Calls the renderer's overlayChanged when run, so the call can be handed to whatever executes
 * this Runnable.
 */
package co.prisator.marcopolo.frontend.camera;

class OverlayChangedRunnable implements Runnable {
    final CameraPreviewRenderer renderer;

    OverlayChangedRunnable(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.overlayChanged();
    }
}
