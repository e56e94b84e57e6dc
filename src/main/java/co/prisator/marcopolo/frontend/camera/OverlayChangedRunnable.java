package co.prisator.marcopolo.frontend.camera;

class CameraPreviewRendererClosure5 implements Runnable {
    final CameraPreviewRenderer renderer;

    CameraPreviewRendererClosure5(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.overlayChanged();
    }
}
