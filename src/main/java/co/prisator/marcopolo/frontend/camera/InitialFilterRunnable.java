package co.prisator.marcopolo.frontend.camera;

class CameraPreviewRendererClosure implements Runnable {
    final CameraPreviewRenderer renderer;

    CameraPreviewRendererClosure(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.setCurrentFilter(this.renderer._initialFilter);
    }
}
