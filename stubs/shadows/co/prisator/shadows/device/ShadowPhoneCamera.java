/*
 * Device stand-in: Robolectric's Camera shadow with what a phone camera gives and Robolectric's lacks: the
 * parameters it reports (JPEG thumbnail size, 720p preview sizes, fps range in thousandths), and preview frames
 * arriving at the preview SurfaceTexture at 30 fps while previewing (frame-available events, no pixels), and
 * auto-focus that succeeds 100 ms after it is asked for, reported on the main looper.
 */
package co.prisator.shadows.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    @RealObject
    private Camera _camera;
    private SurfaceTexture _previewTexture;
    private Timer _frames;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("jpeg-thumbnail-width") == null) {
            parameters.set("jpeg-thumbnail-width", 320);
            parameters.set("jpeg-thumbnail-height", 240);
            parameters.set("jpeg-thumbnail-size-values", "320x240,0x0");
            parameters.set("preview-size-values", "1280x720,960x540,640x480,320x240");
            parameters.set("preview-fps-range", "10000,30000");
            parameters.set("preview-fps-range-values", "(15000,15000),(10000,30000)");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> invokeAutoFocusCallback(true, _camera), 100);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        _previewTexture = surfaceTexture;
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        final SurfaceTexture texture = _previewTexture;
        if (_frames != null || texture == null) {
            return;
        }
        _frames = new Timer("camera preview", true);
        _frames.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }, 33, 33);
    }

    @Implementation
    @Override
    protected synchronized void stopPreview() {
        if (_frames != null) {
            _frames.cancel();
            _frames = null;
        }
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }
}
