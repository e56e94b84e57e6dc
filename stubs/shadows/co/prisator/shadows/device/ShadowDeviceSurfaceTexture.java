/*
 * Device stand-in: keeps each live SurfaceTexture under the name that a Surface made from it carries (Surface's
 * constructor names it after the texture's toString() in both of Robolectric's graphics modes), so that a decoder's
 * rendered output (ShadowSurfaceEncoder) reaches the SurfaceTexture behind its output Surface.
 */
package co.prisator.shadows.device;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

@Implements(SurfaceTexture.class)
public class ShadowDeviceSurfaceTexture extends ShadowSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> _textures = new ConcurrentHashMap<>();
    @RealObject
    private SurfaceTexture _texture;

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
        _textures.put(_texture.toString(), weakSelf);
    }

    @Implementation
    protected void nativeRelease() {
        _textures.remove(_texture.toString());
    }

    /** The SurfaceTexture that the surface was made from (as a weak reference, the way its native side posts frames), or null. */
    static WeakReference<SurfaceTexture> behind(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        return name == null ? null : _textures.get(name);
    }
}
