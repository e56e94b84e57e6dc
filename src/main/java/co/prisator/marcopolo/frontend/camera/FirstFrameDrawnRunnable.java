/*
 * Clears the renderer's first-frame flag and then broadcasts "FIRST_FRAME_DRAWN" through the model
 * broadcast manager, so the flag is already false when listeners react.
 */
package co.prisator.marcopolo.frontend.camera;

import co.prisator.marcopolo.backend.ModelLibrary;

class FirstFrameDrawnRunnable implements Runnable {
    final CameraPreviewRenderer renderer;

    FirstFrameDrawnRunnable(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer._isFirstFrame = false;
        ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast("FIRST_FRAME_DRAWN");
    }
}
