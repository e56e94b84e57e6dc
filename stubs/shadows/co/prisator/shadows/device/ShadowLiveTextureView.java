/*
 * Device stand-in: a TextureView whose SurfaceTexture becomes available once the view is attached and laid out
 * with a size, as on a phone's hardware-accelerated window (Robolectric draws no hardware layer, so it never does).
 * Size changes reach the listener; detaching destroys the surface through TextureView's own code.
 */
package co.prisator.shadows.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowLiveTextureView extends ShadowTextureView {
    @RealObject
    private TextureView _view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, _view).onSizeChanged(width, height, oldWidth, oldHeight);
        makeAvailable();
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, _view).onAttachedToWindow();
        makeAvailable();
    }

    private void makeAvailable() {
        int width = _view.getWidth();
        int height = _view.getHeight();
        if (_view.getSurfaceTexture() != null || width <= 0 || height <= 0 || !_view.isAttachedToWindow()) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(_view, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = _view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void onAttachedToWindow();
    }
}
