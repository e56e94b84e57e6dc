/*
 * Timer task that logs a preview frame rate computed from the renderer's frame counter each time
 * it runs.
 */
package co.prisator.marcopolo.frontend.camera;

import java.util.TimerTask;

class FrameRateCheckTask extends TimerTask {
    final CameraPreviewRenderer renderer;

    FrameRateCheckTask(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        // The counter is multiplied by 1000 and divided by 20000, so 600 counted frames logs 30.0;
        // the counter is read here but never reset.
        float previewFramesPerSecond = (this.renderer._rateCheckFrameCount * 1000.0f) / 20000.0f;
        CameraPreviewRenderer.Log.debug("PREVIEW FRAME RATE " + previewFramesPerSecond);
    }
}
