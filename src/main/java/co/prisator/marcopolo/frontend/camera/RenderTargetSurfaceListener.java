/*
 * Connects a TextureView's surface lifecycle to one render target of the camera preview renderer.
 * When the surface becomes available, the SurfaceTexture and its size are stored under the
 * target's lock, and then the target creates its render surface. When the surface is destroyed,
 * the target's render surface is released and cleared under the same lock. Size changes and frame
 * updates are ignored.
 */
package co.prisator.marcopolo.frontend.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class RenderTargetSurfaceListener implements TextureView.SurfaceTextureListener {
    final CameraPreviewRenderer.RenderTarget renderTarget;
    final CameraPreviewRenderer renderer;

    RenderTargetSurfaceListener(CameraPreviewRenderer.RenderTarget renderTarget, CameraPreviewRenderer cameraPreviewRenderer) {
        this.renderTarget = renderTarget;
        this.renderer = cameraPreviewRenderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (this.renderTarget) {
            this.renderTarget._renderTargetSurfaceTexture = surface;
            this.renderTarget._renderTargetSurfaceWidth = width;
            this.renderTarget._renderTargetSurfaceHeight = height;
        }
        // createRenderSurface is called after the synchronized block, once the texture and size
        // fields have been set.
        this.renderTarget.createRenderSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this.renderTarget) {
            if (this.renderTarget._renderTargetRenderTarget != null) {
                this.renderTarget._renderTargetRenderTarget.release();
                this.renderTarget._renderTargetRenderTarget = null;
            }
            // Returning false tells TextureView not to release the SurfaceTexture itself, which
            // leaves releasing it to other code.
            return false;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
