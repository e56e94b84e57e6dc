/*
 * Applies the renderer's stored initial filter as its current filter when run, so the call can be
 * handed to whatever executes this Runnable.
 */
package co.prisator.marcopolo.frontend.camera;

class InitialFilterRunnable implements Runnable {
    final CameraPreviewRenderer renderer;

    InitialFilterRunnable(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.setCurrentFilter(this.renderer._initialFilter);
    }
}
