/*
 * Drives a GL camera preview pipeline: each camera frame arriving on a SurfaceTexture triggers a
 * render request. onDrawFrame then pulls the frame through an external-texture filter, an optional
 * effect graph chosen by the Filter enum, an encoder pass that may alpha-blend an overlay, and a
 * final pass to the screen. The encoder-pass texture goes to a listener, while extra TextureView
 * render targets each run their own effect at half preview size through a separate EGL surface.
 * Overlay content (background image, doodle, caption) is composed on the UI thread into a bitmap
 * that the GL thread uploads every frame. Setters only store values and flag re-initialisation,
 * and filters are rebuilt on the GL thread at the next frame; _offscreenRenderLock, the object
 * monitor and _overlayBitmapLock split the shared state between threads.
 */
package co.prisator.marcopolo.frontend.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.ScrollView;
import android.widget.Toast;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.gl.EGL10RenderTarget;
import co.prisator.marcopolo.backend.video.gl.EGL14RenderSurface;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterGraph;
import co.prisator.marcopolo.backend.video.gl.GPUImageFilterNode;
import co.prisator.marcopolo.backend.video.gl.GPUImageOESFilter;
import co.prisator.marcopolo.backend.video.gl.GPUImageUtils;
import co.prisator.marcopolo.backend.video.gl.RenderTexture;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageAmericaFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageAnonymousFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageEtchFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageFishEyeFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageMovieStarFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageNaturalFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageNightVisionFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImagePopArtFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageSepiaFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageSketchFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageStretchFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageSuperheroFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageSwirlFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageToonFilterGraph;
import co.prisator.marcopolo.backend.video.gl.filters.GPUImageZombieFilterGraph;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.views.CaptionTextView;
import co.prisator.marcopolo.frontend.views.DoodleView;
import co.prisator.marcopolo.frontend.views.GLTextureView;
import co.prisator.marcopolo.frontend.views.MaskView;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so a subclass can react through onSurfaceCreated() and onSurfaceDestroyed(), which this
 * class calls after building or tearing down its own GL objects. Render targets must be added
 * before start, and the renderer draws nothing until both preview and encoder sizes have been set
 * positive.
 */
public abstract class CameraPreviewRenderer
    implements SurfaceTexture.OnFrameAvailableListener,
    CaptionTextView.CaptionTextViewListener,
    DoodleView.DoodleViewListener,
    GLTextureView.Renderer,
    MaskView.MaskViewListener {

    /**
     * Receives the texture id of each encoder-pass output. It is called after the offscreen lock
     * is released, and only when primary rendering produced output; the id belongs to the
     * renderer's GL context.
     */
    public interface CameraPreviewRendererListener {
        void onFrameAvailable(int textureID);
    }

    static final Logger Log = LoggerFactory.getLogger(CameraPreviewRenderer.class);

    private ScrollView _renderTargetScrollView;
    /**
     * Volatile because onFrameAvailable may read it on a different thread from the one start sets
     * it on.
     */
    private volatile GLTextureView _glTextureView;
    private CameraPreviewRendererListener _listener;
    /**
     * Guards preview, encoder and surface sizes, the enable and init flags, the effect filters,
     * the listener and the render-target list, which UI-thread setters and onDrawFrame share.
     */
    private final Object _offscreenRenderLock = new Object();
    private int _previewWidth;
    private int _previewHeight;
    /**
     * Only used when isAspectRatioCorrectionNeeded() is true, to build the offscreen texture
     * coordinates.
     */
    private float _actualPreviewAspectRatio;
    private int _encoderWidth;
    private int _encoderHeight;
    private int _surfaceWidth;
    private int _surfaceHeight;
    private GPUImageFilter _renderFilter;

    /**
     * Set true by start, onResume and surface creation. While it is true, onDrawFrame posts
     * FirstFrameDrawnRunnable every frame and checkToShowFilterToast defers to the
     * FIRST_FRAME_DRAWN broadcast; nothing in this class sets it false.
     */
    boolean _isFirstFrame = true;

    /**
     * Set by onSurfaceChanged so the next frame recomputes the screen texture coordinates.
     */
    private boolean _surfaceDimensionsChanged;
    private boolean _renderingEnabled = true;
    private boolean _primaryRenderingEnabled = true;
    private boolean _renderTargetRenderingEnabled = true;
    /**
     * Set by either dimension setter or by addRenderTarget; the next onDrawFrame rebuilds the
     * texture coordinate buffers and calls init on every filter, then clears it.
     */
    private boolean _offscreenFilterInitNeeded;
    private SurfaceTexture _inputSurfaceTexture;
    /**
     * EGL10 handles of the view's context, kept under this object's monitor so
     * RenderTarget.createRenderSurface can build surfaces from them.
     */
    private EGLContext _sharedEGL10Context;
    private EGLDisplay _sharedEGL10Display;
    private EGLConfig _sharedEGL10Config;
    /**
     * Created from the current EGL14 context on API 18+ and exposed through
     * getSharedRenderSurface.
     */
    private EGL14RenderSurface _sharedEGL14RenderSurface;
    /**
     * Effect drawn after the camera pass; null means the camera image goes to the encoder and
     * screen passes unchanged.
     */
    private GPUImageFilterGraph _offscreenEffectFilter;
    /**
     * One graph per Filter, indexed by Filter.ordinal(), so its element order must match the enum
     * order.
     */
    private GPUImageFilterGraph[] _offscreenEffectsFilters;
    /**
     * Root node that draws the external camera texture into a preview-size texture, which every
     * effect graph and render target reads.
     */
    private GPUImageFilterNode _previewSurfaceFilter;
    private FloatBuffer _texCoordBuffer;
    private FloatBuffer _positionBuffer;
    private RenderTexture _renderTexture;
    private Filter _currentFilter;
    Filter _initialFilter;
    private Toast _filterToast;
    /**
     * Incremented once per drawn frame under the offscreen lock and reset by collectStatistics;
     * volatile so a reader on another thread, such as the Timer thread, sees updates.
     */
    volatile int _rateCheckFrameCount;
    private Timer _rateCheckTimer;
    /**
     * Alpha blend whose second input is the overlay texture; it stays null when overlays are
     * unsupported, and the encoder node is then a plain copy.
     */
    private GPUImageTwoInputFilter _encoderBlendFilter;
    private GPUImageFilterNode _encoderEffectsFilter;
    /**
     * Maps the preview-size output onto the screen surface; rebuilt on init or on a surface size
     * change.
     */
    private FloatBuffer _renderTexCoordBuffer;
    /**
     * Samples the camera texture, with aspect correction on the one device that needs it.
     */
    private FloatBuffer _offscreenTexCoordBuffer;
    /**
     * Maps preview size to encoder size for the encoder pass.
     */
    private FloatBuffer _encoderTexCoordBuffer;
    /**
     * Guards _overlayBitmap and its canvas between UI-thread drawing and the GL-thread upload.
     */
    private final Object _overlayBitmapLock = new Object();
    private Bitmap _overlayBitmap;
    /**
     * -1 means no overlay texture yet; the first upload creates one, and later uploads reuse the
     * id.
     */
    private int _overlayTextureID = -1;
    private Bitmap _doodleDrawingCache;
    private Bitmap _captionTextDrawingCache;
    private Bitmap _backgroundBitmap;
    private Canvas _overlayCanvas;
    private boolean _filterToastEnabled = true;

    private final Matrix _backgroundMatrix = new Matrix();
    private final Matrix _doodleCaptionMatrix = new Matrix();

    /**
     * Filled only before start; each entry draws to its own TextureView.
     */
    private final List<RenderTarget> _renderTargets = new ArrayList<>();

    /**
     * Builds every GL object for a fresh context: camera texture, shared EGL handles, camera node,
     * effect graphs, and the encoder and screen filters. None of them is initialised here; init
     * runs in onDrawFrame once _offscreenFilterInitNeeded is set. The method ends by calling the
     * subclass hook and posting InitialFilterRunnable to the UI thread.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.debug("onSurfaceCreated " + gl10 + " " + eglConfig);

        _renderTexture = new RenderTexture();
        // A new context means nothing has been drawn yet, so first-frame handling starts over.
        _isFirstFrame = true;

        // Filled under this monitor so getInputSurfaceTexture, getSharedRenderSurface and
        // createRenderSurface never see a half-filled set.
        synchronized (this) {
            _inputSurfaceTexture = _renderTexture.getSurfaceTexture();
            // Each new camera frame then calls onFrameAvailable, which requests a render.
            _inputSurfaceTexture.setOnFrameAvailableListener(this);
            _sharedEGL10Context = _glTextureView.getEGLContext();
            _sharedEGL10Display = _glTextureView.getEGLDisplay();
            _sharedEGL10Config = _glTextureView.getEGLConfig();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _sharedEGL14RenderSurface = createSharedEGL14RenderSurface();
            }
        }

        // Full-screen quad positions and default texture coordinates, used by the effect graphs
        // and render targets.
        _positionBuffer = GPUImageUtils.createPositionBuffer();
        _texCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);

        // The OES filter samples the SurfaceTexture's external texture; wrapping it in a node
        // gives all effect graphs one shared input.
        final GPUImageOESFilter OESFilter = new GPUImageOESFilter(_renderTexture.getSurfaceTexture());
        _previewSurfaceFilter = new GPUImageFilterNode();
        _previewSurfaceFilter.addFilter(OESFilter);

        if (isVideoEffectsSupported()) {
            synchronized (_offscreenRenderLock) {
                // The order must match Filter so that ordinal() picks the right graph: POP_ART is
                // 0 and NIGHT_VISION is 14.
                _offscreenEffectsFilters = new GPUImageFilterGraph[] {
                    new GPUImagePopArtFilterGraph(_previewSurfaceFilter),
                    new GPUImageAmericaFilterGraph(_previewSurfaceFilter),
                    new GPUImageZombieFilterGraph(_previewSurfaceFilter),
                    new GPUImageToonFilterGraph(_previewSurfaceFilter),
                    new GPUImageFishEyeFilterGraph(_previewSurfaceFilter),
                    new GPUImageStretchFilterGraph(_previewSurfaceFilter),
                    new GPUImageMovieStarFilterGraph(_previewSurfaceFilter),
                    new GPUImageSuperheroFilterGraph(_previewSurfaceFilter),
                    new GPUImageAnonymousFilterGraph(_previewSurfaceFilter),
                    new GPUImageSwirlFilterGraph(_previewSurfaceFilter),
                    new GPUImageSketchFilterGraph(_previewSurfaceFilter),
                    new GPUImageEtchFilterGraph(_previewSurfaceFilter),
                    new GPUImageSepiaFilterGraph(_previewSurfaceFilter),
                    new GPUImageNaturalFilterGraph(_previewSurfaceFilter),
                    new GPUImageNightVisionFilterGraph(_previewSurfaceFilter)
                };

                // Render targets added before the surface existed get their filter graph here, and
                // an EGL surface too when their surface texture is ready.
                for (RenderTarget renderTarget : _renderTargets) {
                    renderTarget.createFilter(_previewSurfaceFilter);
                }

                // Restores the effect chosen before a context loss, because setCurrentFilter only
                // stores the enum when no graph array exists.
                if (_currentFilter != null) {
                    _offscreenEffectFilter = _offscreenEffectsFilters[_currentFilter.ordinal()];
                }
            }
        }

        _encoderEffectsFilter = new GPUImageFilterNode();
        if (isOverlaySupported()) {
            // With mix 1.0 the overlay covers the frame according to its own alpha.
            _encoderBlendFilter = new GPUImageAlphaBlendFilter(1.0f);
            _encoderBlendFilter.setRotation(Rotation.NORMAL);
            _encoderEffectsFilter.addFilter(_encoderBlendFilter);
        } else {
            // A plain copy keeps the encoder pass in place when overlays are off.
            _encoderEffectsFilter.addFilter(new GPUImageFilter());
        }

        _renderFilter = new GPUImageFilter();
        // The subclass hook runs only after this class has created its GL objects.
        onSurfaceCreated();

        ActivityUtils.runOnUiThread(new InitialFilterRunnable(this));
    }

    /**
     * Records the screen size for the next frame's texture coordinates and resizes the overlay
     * bitmap. overlayChanged also uses the new surface size to scale the doodle and caption.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, final int width, final int height) {
        Log.debug("onSurfaceChanged " + gl10 + " " + width + " " + height);

        synchronized (_offscreenRenderLock) {
            _surfaceWidth = width;
            _surfaceHeight = height;
            _surfaceDimensionsChanged = true;
        }

        createOverlayBitmap();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onSurfaceDestroyed(GL10 gl10) {
        Log.debug("onSurfaceDestroyed " + gl10);

        if (_previewSurfaceFilter != null) {
            _previewSurfaceFilter.destroy();
            _previewSurfaceFilter = null;
        }

        synchronized (_offscreenRenderLock) {
            if (_offscreenEffectsFilters != null) {
                for (GPUImageFilterGraph offscreenFilter : _offscreenEffectsFilters) {
                    offscreenFilter.destroy();
                }

                _offscreenEffectsFilters = null;
            }
        }

        if (_encoderEffectsFilter != null) {
            _encoderEffectsFilter.destroy();
            _encoderEffectsFilter = null;
        }

        // -1 marks "no texture", so a second destroy is skipped.
        if (_overlayTextureID != -1) {
            GPUImageUtils.destroyTexture(_overlayTextureID);
            _overlayTextureID = -1;
        }

        if (_renderFilter != null) {
            _renderFilter.destroy();
            _renderFilter = null;
        }

        synchronized (this) {
            // The listener is detached before release so no further frame callback requests a
            // render on a released texture.
            if (_inputSurfaceTexture != null) {
                _inputSurfaceTexture.setOnFrameAvailableListener(null);
                _inputSurfaceTexture.release();
                _inputSurfaceTexture = null;
            }
        }

        if (_renderTexture != null) {
            _renderTexture.release();
            _renderTexture = null;
        }

        // Same monitor as getSharedRenderSurface, so callers get either the live surface or null.
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (_sharedEGL14RenderSurface != null) {
                    _sharedEGL14RenderSurface.releaseSurface();
                    _sharedEGL14RenderSurface.release();
                    _sharedEGL14RenderSurface = null;
                }
            }
        }

        onSurfaceDestroyed();
    }

    public abstract void onSurfaceCreated();
    public abstract void onSurfaceDestroyed();

    /**
     * Draws one frame. It latches the camera image and uploads the overlay, then, under the
     * offscreen lock, runs init if flagged and draws camera to effect to encoder texture to
     * screen, followed by each visible render target. Outside the lock, the encoder texture goes
     * to the listener and a first-frame notice is posted.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        // Any of these being null means the surface is not yet created or is already destroyed, so
        // nothing is drawn.
        if (_inputSurfaceTexture == null  ) {
            return;
        } else if (_renderTexture == null) {
            return;
        } else if (_renderFilter == null) {
            return;
        }

        // Latches the newest camera frame into the external texture; this must happen before the
        // OES filter samples it.
        _inputSurfaceTexture.updateTexImage();

        if (isOverlaySupported()) {
            synchronized (_overlayBitmapLock) {
                if (_overlayBitmap != null) {
                    // Passing the old id lets the existing texture be updated, and false keeps the
                    // bitmap, which the UI thread keeps drawing into.
                    _overlayTextureID = OpenGlUtils.loadTexture(_overlayBitmap, _overlayTextureID, false);
                }
            }
        }

        final int outputTextureID;

        synchronized (_offscreenRenderLock) {
            // Sizes default to 0, so nothing is drawn until setPreviewDimensions and
            // setEncoderDimensions have both run with positive values; the camera frame is still
            // consumed above.
            if (!_renderingEnabled || _previewWidth <= 0 || _previewHeight <= 0 ||
                _encoderWidth <= 0 || _encoderHeight <= 0) {
                return;
            }

            // The screen mapping depends on preview, encoder and surface sizes, so it is rebuilt
            // when any of them changes.
            if (_offscreenFilterInitNeeded || _surfaceDimensionsChanged) {
                _renderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                    false, true,
                    _previewWidth, _previewHeight,
                    _encoderWidth, _encoderHeight,
                    _surfaceWidth, _surfaceHeight);
                _surfaceDimensionsChanged = false;
            }

            // Rebuilds the remaining buffers and calls init and onOutputSizeChanged on each filter
            // in the current GL context. Effect graphs and render targets work at preview size,
            // and the encoder node works at encoder size.
            if (_offscreenFilterInitNeeded) {
                if (isAspectRatioCorrectionNeeded()) {
                    Log.debug("Using corrected aspect ratio: " + _actualPreviewAspectRatio);
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true,
                        _actualPreviewAspectRatio, _previewWidth, _previewHeight);
                }
                else {
                    _offscreenTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true);
                }

                _encoderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(false, true,
                    _previewWidth, _previewHeight,
                    _encoderWidth, _encoderHeight);

                _previewSurfaceFilter.init();
                _previewSurfaceFilter.onOutputSizeChanged(_previewWidth, _previewHeight);

                if (isVideoEffectsSupported()) {
                    for (final GPUImageFilterGraph offscreenFilter : _offscreenEffectsFilters) {
                        offscreenFilter.init();
                        offscreenFilter.onOutputSizeChanged(_previewWidth, _previewHeight);
                    }
                }

                if (_encoderEffectsFilter != null) {
                    _encoderEffectsFilter.init();
                    _encoderEffectsFilter.onOutputSizeChanged(_encoderWidth, _encoderHeight);
                }

                _renderFilter.init();

                // Targets only record their half size and a flag here; their graphs are
                // initialised inside RenderTarget.onDraw.
                for (RenderTarget renderTarget : _renderTargets) {
                    renderTarget.onOutputSizeChanged(_previewWidth, _previewHeight);
                }

                _offscreenFilterInitNeeded = false;
            }

            // The camera pass writes a preview-size texture, so the viewport must match before
            // drawing.
            GLES20.glViewport(0, 0, _previewWidth, _previewHeight);
            _previewSurfaceFilter.onDraw(_renderTexture.getTextureID(), _positionBuffer,
                _offscreenTexCoordBuffer);

            if (_primaryRenderingEnabled) {
                int offscreenTextureID;

                // The effect reads the camera node's output through the graph it was built on, so
                // no texture id is passed here.
                if (_offscreenEffectFilter != null) {
                    _offscreenEffectFilter.onDraw(_positionBuffer, _texCoordBuffer);
                    offscreenTextureID = _offscreenEffectFilter.getOutputTextureID();
                } else {
                    offscreenTextureID = _previewSurfaceFilter.getOutputTextureID();
                }

                // Only set once an overlay texture exists.
                if (_encoderBlendFilter != null && _overlayTextureID != -1) {
                    _encoderBlendFilter.mFilterSourceTexture2 = _overlayTextureID;
                }

                GLES20.glViewport(0, 0, _encoderWidth, _encoderHeight);
                // The encoder output includes the overlay, but the screen pass below draws
                // offscreenTextureID, so the on-screen preview shows the effect without the
                // overlay.
                _encoderEffectsFilter.onDraw(offscreenTextureID, _positionBuffer, _encoderTexCoordBuffer);
                outputTextureID = _encoderEffectsFilter.getOutputTextureID();

                GLES20.glViewport(0, 0, _surfaceWidth, _surfaceHeight);
                _renderFilter.onDraw(offscreenTextureID, _positionBuffer, _renderTexCoordBuffer);
            } else {
                // 0 marks "no encoder output", which suppresses the listener call below.
                outputTextureID = 0;
            }

            // Render targets draw only when a scroll view is set and target rendering is enabled.
            if (!_renderTargets.isEmpty() && _renderTargetScrollView != null && _renderTargetRenderingEnabled) {
                final Rect clipRect = new Rect();

                for (RenderTarget renderTarget : _renderTargets) {
                    _renderTargetScrollView.getHitRect(clipRect);
                    // getLocalVisibleRect returns whether any part of the TextureView is visible,
                    // so hidden targets are skipped.
                    if (renderTarget.getTextureView().getLocalVisibleRect(clipRect)) {
                        renderTarget.onDraw(_positionBuffer, _texCoordBuffer);
                    }
                }

                // Render targets change the EGL context, so make sure to change the current context back.
                _glTextureView.makeCurrent();
            }

            _rateCheckFrameCount++;
        }

        // Called outside the lock so the listener's work does not block setters on other threads.
        if (_listener != null && outputTextureID != 0) {
            _listener.onFrameAvailable(outputTextureID);
        }

        if (_isFirstFrame) {
            // Posted for every frame until something clears _isFirstFrame.
            ActivityUtils.runOnUiThread(new FirstFrameDrawnRunnable(this));
        }
    }

    /**
     * start sets render-when-dirty mode, so each new camera frame asks for exactly one draw here.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        _glTextureView.requestRender();
    }

    @Override
    public void onDoodleDrawingCacheChanged(Bitmap drawingCache) {
        ActivityUtils.isMainThread();
        _doodleDrawingCache = drawingCache;
        overlayChanged();
    }

    @Override
    public void onCaptionTextDrawingCacheChanged(Bitmap drawingCache) {
        ActivityUtils.isMainThread();
        _captionTextDrawingCache = drawingCache;
        overlayChanged();
    }

    @Override
    public void onMaskBackgroundImageChanged(Bitmap bitmap) {
        ActivityUtils.isMainThread();
        _backgroundBitmap = bitmap;
        overlayChanged();
    }

    /**
     * Makes the next frame count as first again, so first-frame handling and the deferred toast
     * repeat after a resume.
     */
    public void onResume() {
        _isFirstFrame = true;
    }

    /**
     * Null before onSurfaceCreated, below API 18, and after onSurfaceDestroyed.
     */
    public synchronized EGL14RenderSurface getSharedRenderSurface() {
        return _sharedEGL14RenderSurface;
    }

    /**
     * Null outside the surface's lifetime; synchronized with creation and release.
     */
    public synchronized SurfaceTexture getInputSurfaceTexture() {
        return _inputSurfaceTexture;
    }

    /**
     * When false, onDrawFrame still latches camera frames but draws nothing.
     */
    public void setRenderingEnabled(final boolean enabled) {
        synchronized (_offscreenRenderLock) {
            _renderingEnabled = enabled;
        }
    }

    /**
     * When false, the effect, encoder and screen passes are skipped, the listener gets nothing,
     * and non-forced filter toasts are suppressed; render targets still draw.
     */
    public void setPrimaryRenderingEnabled(final boolean enabled) {
        synchronized (_offscreenRenderLock) {
            _primaryRenderingEnabled = enabled;
        }
    }

    public void setRenderTargetRenderingEnabled(final boolean enabled) {
        synchronized (_offscreenRenderLock) {
            _renderTargetRenderingEnabled = enabled;
        }
    }

    /**
     * Only records the values and flags re-init; the GL work happens on the next frame. It does
     * not resize the overlay bitmap, which is resized from onSurfaceChanged and
     * setEncoderDimensions.
     */
    public void setPreviewDimensions(final int width, final int height, final float actualPreviewAspectRatio) {
        Log.debug("setPreviewDimensions " + width + " " + height + " " + actualPreviewAspectRatio);

        synchronized (_offscreenRenderLock) {
            _previewWidth = width;
            _previewHeight = height;
            _actualPreviewAspectRatio = actualPreviewAspectRatio;
            _offscreenFilterInitNeeded = true;
        }
    }

    /**
     * Flags re-init and then resizes the overlay bitmap to the current preview size.
     */
    public void setEncoderDimensions(final int width, final int height) {
        Log.debug("setEncoderDimensions " + width + " " + height);

        synchronized (_offscreenRenderLock) {
            _encoderWidth = width;
            _encoderHeight = height;
            _offscreenFilterInitNeeded = true;
        }

        createOverlayBitmap();
    }

    public void setCameraPreviewRendererListener(final CameraPreviewRendererListener listener) {
        synchronized (_offscreenRenderLock) {
            _listener = listener;
        }
    }

    /**
     * Render targets draw only while this is non-null.
     */
    public void setRenderTargetScrollView(final ScrollView scrollView) {
        synchronized (_offscreenRenderLock) {
            _renderTargetScrollView = scrollView;
        }
    }

    public Filter getCurrentFilter() { return _currentFilter; }

    /**
     * Swaps in the effect graph for the given enum, which must be non-null when graphs exist
     * because its ordinal is the array index. Without graphs (no surface yet), only the enum is
     * stored and onSurfaceCreated picks it up. Setting the same filter again does nothing, not
     * even a toast.
     */
    public void setCurrentFilter(final Filter currentFilter) {
        ActivityUtils.isMainThread();
        if (_currentFilter != currentFilter) {
            synchronized (_offscreenRenderLock) {
                if (_offscreenEffectsFilters != null && isVideoEffectsSupported()) {
                    _offscreenEffectFilter = _offscreenEffectsFilters[currentFilter.ordinal()];
                }
            }

            _currentFilter = currentFilter;
            checkToShowFilterToast();
        }
    }

    /**
     * Shows the filter's name as a toast only after the first frame; before that, each call
     * registers a new FIRST_FRAME_DRAWN receiver instead. The toast appears when toasts are
     * enabled, the filter is not NIGHT_VISION unless the flow isVideoKik, effects are supported,
     * the flow supports filters or masks, and the FILTERS_TIP_DISMISSED preference is true.
     */
    final void checkToShowFilterToast() {
        if (!_isFirstFrame) {
            if (_filterToastEnabled &&
                (MainApplication.getInstance().getFlow().isVideoKik() || (_currentFilter != Filter.NIGHT_VISION)) &&
                isVideoEffectsSupported() && (MainApplication.getInstance().getFlow().supportsVideoFilters() ||
                MainApplication.getInstance().getFlow().supportsMasks()) &&
                (Preferences.getInstance().getBoolean("FILTERS_TIP_DISMISSED"))) {
                // Cancels any toast still showing so that rapid changes show only the newest name.
                cancelFilterToast();

                final Context applicationContext = MainApplication.getInstance();
                showFilterToast(applicationContext, applicationContext.getString(_currentFilter._nameRes), Toast.LENGTH_SHORT);
            }
        } else {
            // Wait for the first frame before showing the toast.
            FirstFrameDrawnReceiver firstFrameDrawnReceiver = new FirstFrameDrawnReceiver(this);
            ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(firstFrameDrawnReceiver,
                "FIRST_FRAME_DRAWN");
        }
    }

    /**
     * Steps forward through Filter order with wrap-around, skipping NIGHT_VISION when the flow
     * isCleo. For example, from NATURAL (13) the next index 14 is NIGHT_VISION, so on isCleo it
     * moves to 15, wraps to 0, and POP_ART is chosen. It does nothing when effects are unsupported
     * or no filter is set.
     */
    public void nextFilter() {
        ActivityUtils.isMainThread();
        if (isVideoEffectsSupported() && _currentFilter != null) {
            final int currentFilterIndex = _currentFilter.ordinal();
            final Filter[] filters = Filter.values();
            int newFilterIndex = currentFilterIndex + 1;
            if (newFilterIndex == filters.length) {
                newFilterIndex = 0;
            }

            if (MainApplication.getInstance().getFlow().isCleo() && filters[newFilterIndex] == Filter.NIGHT_VISION) {
                ++newFilterIndex;
                if (newFilterIndex == filters.length) {
                    newFilterIndex = 0;
                }
            }

            setCurrentFilter(filters[newFilterIndex]);
        }
    }

    /**
     * Mirror of nextFilter. For example, from POP_ART (0) the index -1 wraps to 14, NIGHT_VISION;
     * on isCleo it steps on to 13, NATURAL.
     */
    public void previousFilter() {
        ActivityUtils.isMainThread();
        if (isVideoEffectsSupported() && _currentFilter != null) {
            final int currentFilterIndex = _currentFilter.ordinal();
            final Filter[] filters = Filter.values();
            int newFilterIndex = currentFilterIndex - 1;
            if (newFilterIndex == -1) {
                newFilterIndex = filters.length - 1;
            }

            if (MainApplication.getInstance().getFlow().isCleo() && filters[newFilterIndex] == Filter.NIGHT_VISION) {
                --newFilterIndex;
                if (newFilterIndex == -1) {
                    newFilterIndex = filters.length - 1;
                }
            }

            setCurrentFilter(filters[newFilterIndex]);
        }
    }

    /**
     * Only allowed before start, because the targets are read when the GL surface is created; the
     * RenderTarget constructor registers a listener on the TextureView.
     */
    public void addRenderTarget(final TextureView textureView, final Filter filter) {
        ActivityUtils.isMainThread();
        if (_glTextureView != null) {
            throw new IllegalStateException("Can't add preview after renderer is started.");
        }

        synchronized (_offscreenRenderLock) {
            _renderTargets.add(new RenderTarget(textureView, filter));
            _offscreenFilterInitNeeded = true;
        }
    }

    /**
     * Wires this renderer into the GL view with a GLES 2 context, drawing only on request and
     * keeping the context across pause. The fields are assigned before the null check, and
     * frame-rate sampling starts at once.
     */
    public void start(final GLTextureView glTextureView, final Filter initialFilter) {
        _isFirstFrame = true;

        ActivityUtils.isMainThread();
        _glTextureView = glTextureView;
        _initialFilter = initialFilter;

        if (_glTextureView == null) {
            throw new IllegalArgumentException("_glTextureView is null");
        }

        _glTextureView.setEGLContextClientVersion(2);
        _glTextureView.setEGLConfigChooser(false);
        _glTextureView.setRenderer(this);
        _glTextureView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _glTextureView.setPreserveEGLContextOnPause(true);

        collectStatistics();
    }

    /**
     * Stops the frame-rate check; GL teardown goes through onSurfaceDestroyed instead.
     */
    public void stop() {
        ActivityUtils.isMainThread();
        if (_rateCheckTimer != null) {
            _rateCheckTimer.cancel();
        }
    }

    /**
     * Shows only when primary rendering is on or forceShow is set. The toast is centred and
     * shifted by 2% of the display height: a display 1920 pixels high gives 38.4, truncated to 38.
     */
    public void showFilterToast(final Context context, final String message, final int duration, final boolean forceShow) {
        ActivityUtils.isMainThread();
        if (_primaryRenderingEnabled || forceShow) {
            _filterToast = Toast.makeText(context, message, duration);
            final Point size = MainApplication.getInstance().getDisplaySize();
            final float YOffset = size.y * 0.02f;
            _filterToast.setGravity(Gravity.CENTER, 0, (int)YOffset);
            _filterToast.show();
        }
    }

    public void showFilterToast(final Context context, final String message, final int duration) {
        showFilterToast(context, message, duration, false);
    }

    public void cancelFilterToast() {
        ActivityUtils.isMainThread();
        if (_filterToast != null) {
            _filterToast.cancel();
            _filterToast = null;
        }
    }

    /**
     * Starts a fresh sample: the count is reset, any earlier timer is cancelled, and a new Timer
     * is built, because a cancelled Timer cannot schedule again.
     */
    public void collectStatistics() {
        _rateCheckFrameCount = 0;
        if (_rateCheckTimer != null) {
            _rateCheckTimer.cancel();
        }
        _rateCheckTimer = new Timer();
        _rateCheckTimer.schedule(new FrameRateCheckTask(this), 20 * 1000L); // Check frame rate after 20 seconds
    }

    /**
     * Sizes the overlay bitmap to the preview, not the encoder, and recreates it only when the
     * size differs. The old bitmap is recycled and replaced inside the same lock the GL thread
     * uploads under, and the canvas is reused and retargeted. Composition is then posted to the UI
     * thread. Nothing happens until the preview size is positive.
     */
    private void createOverlayBitmap() {
        if (isOverlaySupported()) {
            final int overlayWidth;
            final int overlayHeight;

            synchronized (_offscreenRenderLock) {
                overlayWidth = _previewWidth;
                overlayHeight = _previewHeight;
            }

            if (overlayWidth > 0 && overlayHeight > 0) {
                synchronized (_overlayBitmapLock) {
                    if (_overlayBitmap == null || _overlayBitmap.getWidth() != overlayWidth || _overlayBitmap.getHeight() != overlayHeight) {
                        if (_overlayBitmap != null) {
                            _overlayBitmap.recycle();
                        }

                        _overlayBitmap = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);
                        Log.debug("Overlay bitmap dimensions: " + overlayWidth + " " + overlayHeight);

                        if (_overlayCanvas == null) {
                            _overlayCanvas = new Canvas();
                        }
                        _overlayCanvas.setBitmap(_overlayBitmap);
                    }
                }

                ActivityUtils.runOnUiThread(new OverlayChangedRunnable(this));
            }
        }
    }

    /**
     * Redraws the whole overlay from scratch: it clears the bitmap, stretches the background to
     * fill it, then draws the doodle and caption with one uniform fit-and-centre transform based
     * on the surface size.
     */
    final void overlayChanged() {
        ActivityUtils.isMainThread();
        synchronized (_overlayBitmapLock) {
            if (_overlayBitmap != null) {
                _overlayBitmap.eraseColor(Color.TRANSPARENT);
                final int bitmapWidth = _overlayBitmap.getWidth();
                final int bitmapHeight = _overlayBitmap.getHeight();
                if (_backgroundBitmap != null) {
                    _backgroundMatrix.reset();
                    // Non-uniform scale so the background exactly fills the bitmap whatever its
                    // own aspect ratio.
                    _backgroundMatrix.postScale(1.0f * bitmapWidth / _backgroundBitmap.getWidth(), 1.0f * bitmapHeight / _backgroundBitmap.getHeight());
                    _overlayCanvas.drawBitmap(_backgroundBitmap, _backgroundMatrix, null);
                }

                if (_doodleDrawingCache != null || _captionTextDrawingCache != null) {
                    _doodleCaptionMatrix.reset();
                    // The doodle and caption caches are treated as surface-size and fitted inside
                    // the bitmap keeping their aspect ratio. For example, a 1280x720 bitmap and a
                    // 1080x1920 surface give scale min(1.185, 0.375) = 0.375, a 405x720 result, tx
                    // = (1280 - 405) / 2 = 437 and ty = 0.
                    final float scale = Math.min(1.0f * bitmapWidth / _surfaceWidth, 1.0f * bitmapHeight / _surfaceHeight);
                    _doodleCaptionMatrix.postScale(scale, scale);
                    final int tx = (bitmapWidth - (int)(_surfaceWidth * scale)) / 2;
                    final int ty = (bitmapHeight - (int)(_surfaceHeight * scale)) / 2;
                    _doodleCaptionMatrix.postTranslate(tx, ty);

                    if (_doodleDrawingCache != null) {
                        _overlayCanvas.drawBitmap(_doodleDrawingCache, _doodleCaptionMatrix, null);
                    }
                    if (_captionTextDrawingCache != null) {
                        _overlayCanvas.drawBitmap(_captionTextDrawingCache, _doodleCaptionMatrix, null);
                    }
                }
            }
        }
    }

    /**
     * Wraps the EGL14 context current on this thread, which is the view's context when called from
     * onSurfaceCreated.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private EGL14RenderSurface createSharedEGL14RenderSurface() {
        return new EGL14RenderSurface(EGL14.eglGetCurrentContext());
    }

    /**
     * True only on API 18+ with hardware video encoding and a recorder type other than CALLBACK.
     */
    public static boolean isVideoEffectsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            CodecFactory.isHardwareVideoEncodingSupported() &&
            MainApplication.getInstance().getFlow().recorderType() != FlowManager.RecorderType.CALLBACK;
    }

    /**
     * Overlays need effects support and are off when the flow isCleo.
     */
    public static boolean isOverlaySupported() {
        final FlowManager flow = MainApplication.getInstance().getFlow();
        return isVideoEffectsSupported() && !flow.isCleo();
    }

    /**
     * Matches one device by manufacturer, model and device name; only then is the camera texture
     * mapped with _actualPreviewAspectRatio.
     */
    public static boolean isAspectRatioCorrectionNeeded() {
        return Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("Nexus 7") &&
            Build.DEVICE.equals("flo");
    }

    /**
     * Builds one graph for a render target, fed by inputNode; a constant without a case yields
     * null, and RenderTarget.onDraw then skips drawing.
     */
    private static GPUImageFilterGraph createFilterGraph(final Filter filter,
                                                         final GPUImageFilterNode inputNode) {
        GPUImageFilterGraph filterGraph = null;

        switch (filter) {
            case POP_ART:
                filterGraph = new GPUImagePopArtFilterGraph(inputNode);
                break;
            case AMERICA:
                filterGraph = new GPUImageAmericaFilterGraph(inputNode);
                break;
            case SUPERHERO:
                filterGraph = new GPUImageSuperheroFilterGraph(inputNode);
                break;
            case TOON:
                filterGraph = new GPUImageToonFilterGraph(inputNode);
                break;
            case FISH_EYE:
                filterGraph = new GPUImageFishEyeFilterGraph(inputNode);
                break;
            case STRETCH:
                filterGraph = new GPUImageStretchFilterGraph(inputNode);
                break;
            case MOVIE_STAR:
                filterGraph = new GPUImageMovieStarFilterGraph(inputNode);
                break;
            case ZOMBIE:
                filterGraph = new GPUImageZombieFilterGraph(inputNode);
                break;
            case ANONYMOUS:
                filterGraph = new GPUImageAnonymousFilterGraph(inputNode);
                break;
            case SWIRL:
                filterGraph = new GPUImageSwirlFilterGraph(inputNode);
                break;
            case SKETCH:
                filterGraph = new GPUImageSketchFilterGraph(inputNode);
                break;
            case ETCH:
                filterGraph = new GPUImageEtchFilterGraph(inputNode);
                break;
            case SEPIA:
                filterGraph = new GPUImageSepiaFilterGraph(inputNode);
                break;
            case NATURAL:
                filterGraph = new GPUImageNaturalFilterGraph(inputNode);
                break;
            case NIGHT_VISION:
                filterGraph = new GPUImageNightVisionFilterGraph(inputNode);
                break;
        }

        return filterGraph;
    }

    /**
     * Selectable effects. Declaration order is the index into _offscreenEffectsFilters and the
     * cycling order of nextFilter and previousFilter, and _nameRes is the string resource shown in
     * the filter toast.
     */
    public enum Filter {
        POP_ART(R.string.camera_preview_filter_pop_art),
        AMERICA(R.string.camera_preview_filter_america),
        ZOMBIE(R.string.camera_preview_filter_zombie),
        TOON(R.string.camera_preview_filter_toon),
        FISH_EYE(R.string.camera_preview_filter_fish_eye),
        STRETCH(R.string.camera_preview_filter_stretch),
        MOVIE_STAR(R.string.camera_preview_filter_movie_star),
        SUPERHERO(R.string.camera_preview_filter_superhero),
        ANONYMOUS(R.string.camera_preview_filter_anonymous),
        SWIRL(R.string.camera_preview_filter_swirl),
        SKETCH(R.string.camera_preview_filter_sketch),
        ETCH(R.string.camera_preview_filter_etch),
        SEPIA(R.string.camera_preview_filter_sepia),
        NATURAL(R.string.camera_preview_filter_natural),
        NIGHT_VISION(R.string.camera_preview_filter_night_vision);

        public final int _nameRes;

        Filter(final int nameRes) {
            _nameRes = nameRes;
        }
    }

    /**
     * One extra TextureView that shows its own fixed effect, drawn through its own EGL surface
     * during onDrawFrame. It draws only once the surface texture and the shared EGL context both
     * exist and all its sizes are positive.
     */
    class RenderTarget {
        private final TextureView _renderTargetTextureView;
        private final Filter _renderTargetFilter;
        EGL10RenderTarget _renderTargetRenderTarget;
        SurfaceTexture _renderTargetSurfaceTexture;
        private GPUImageFilterGraph _renderTargetFilterGraph;
        private FloatBuffer _renderTargetFilterTexCoordBuffer;
        private FloatBuffer _renderTargetRenderTexCoordBuffer;
        private int _renderTargetFilterWidth;
        private int _renderTargetFilterHeight;
        private boolean _renderTargetFilterInitNeeded;
        int _renderTargetSurfaceWidth;
        int _renderTargetSurfaceHeight;

        /**
         * The registered RenderTargetSurfaceListener holds both this target and the renderer.
         */
        public RenderTarget(final TextureView textureView, final Filter filter) {
            _renderTargetTextureView = textureView;
            _renderTargetFilter = filter;
            _renderTargetTextureView.setSurfaceTextureListener(new RenderTargetSurfaceListener(this,
                CameraPreviewRenderer.this));
        }

        public TextureView getTextureView() {
            return _renderTargetTextureView;
        }

        /**
         * Builds this target's effect graph on the shared camera node and tries to create its EGL
         * surface; called from onSurfaceCreated.
         */
        public void createFilter(final GPUImageFilterNode previewSurfaceFilter) {
            _renderTargetFilterGraph = CameraPreviewRenderer.createFilterGraph(_renderTargetFilter,
                previewSurfaceFilter);
            createRenderSurface();
        }

        /**
         * For example, a 1280x720 preview gives a 640x360 filter size, and odd sizes round down,
         * so 721 becomes 360. The flag makes onDraw rebuild its buffers and init the graph.
         */
        public synchronized void onOutputSizeChanged(final int previewWidth, final int previewHeight) {
            // Render target filters run at half the preview size.
            _renderTargetFilterWidth = previewWidth / 2;
            _renderTargetFilterHeight = previewHeight / 2;
            _renderTargetFilterInitNeeded = true;
        }

        /**
         * Called inside onDrawFrame's lock, so taking _offscreenRenderLock again is reentrant. It
         * draws the effect in the main context, then switches to this target's surface and draws
         * with the renderer's shared _renderFilter.
         */
        public synchronized void onDraw(final FloatBuffer positionBuffer, final FloatBuffer texCoordBuffer) {
            synchronized (_offscreenRenderLock) {
                if (_renderTargetRenderTarget != null && _renderTargetFilterGraph != null &&
                    CameraPreviewRenderer.this._renderFilter != null) {
                    if (_renderTargetFilterWidth > 0 && _renderTargetFilterHeight > 0 &&
                        _renderTargetSurfaceWidth > 0 && _renderTargetSurfaceHeight > 0) {
                        // Init happens here rather than in onOutputSizeChanged because it needs
                        // the GL context and the surface size.
                        if (_renderTargetFilterInitNeeded) {
                            _renderTargetFilterTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                                false, true,
                                CameraPreviewRenderer.this._previewWidth, CameraPreviewRenderer.this._previewHeight,
                                _renderTargetFilterWidth, _renderTargetFilterHeight);
                            _renderTargetRenderTexCoordBuffer = GPUImageUtils.createTexCoordBuffer(
                                false, true,
                                _renderTargetFilterWidth, _renderTargetFilterHeight,
                                _renderTargetSurfaceWidth, _renderTargetSurfaceHeight);
                            _renderTargetFilterGraph.init();
                            _renderTargetFilterGraph.onOutputSizeChanged(_renderTargetFilterWidth, _renderTargetFilterHeight);
                            _renderTargetFilterInitNeeded = false;
                            Log.debug("Configured: " + _renderTargetFilter + " preview: " +
                                CameraPreviewRenderer.this._previewWidth + " " + CameraPreviewRenderer.this._previewHeight +
                                " filter: " + _renderTargetFilterWidth + " " + _renderTargetFilterHeight +
                                " surface: " + _renderTargetSurfaceWidth + " " + _renderTargetSurfaceHeight);
                        }

                        GLES20.glViewport(0, 0, _renderTargetFilterWidth, _renderTargetFilterHeight);

                        // Draws into the graph's own texture while the main context is still
                        // current.
                        _renderTargetFilterGraph.onDraw(positionBuffer, _renderTargetFilterTexCoordBuffer);

                        // From here on, GL calls go to this target's surface until the caller
                        // switches back.
                        _renderTargetRenderTarget.makeCurrent();

                        GLES20.glViewport(0, 0, _renderTargetSurfaceWidth, _renderTargetSurfaceHeight);

                        CameraPreviewRenderer.this._renderFilter.onDraw(_renderTargetFilterGraph.getOutputTextureID(), positionBuffer, _renderTargetRenderTexCoordBuffer);
                        // Presents the frame to the TextureView.
                        _renderTargetRenderTarget.swapBuffers();
                    }
                }
            }
        }

        /**
         * Builds the EGL surface once, when the surface texture and the shared context are both
         * present; otherwise it does nothing and can be called again later. It reads the
         * renderer's EGL handles under the renderer's monitor and builds under this target's
         * monitor, the same one onDraw holds.
         */
        final void createRenderSurface() {
            final EGLContext eglContext;
            final EGLDisplay eglDisplay;
            final EGLConfig eglConfig;

            synchronized (CameraPreviewRenderer.this) {
                eglContext = CameraPreviewRenderer.this._sharedEGL10Context;
                eglDisplay = CameraPreviewRenderer.this._sharedEGL10Display;
                eglConfig = CameraPreviewRenderer.this._sharedEGL10Config;
            }

            synchronized (this) {
                if (_renderTargetRenderTarget == null && _renderTargetSurfaceTexture != null && eglContext != null) {
                    _renderTargetRenderTarget = new EGL10RenderTarget(eglContext, eglDisplay, eglConfig, _renderTargetSurfaceTexture);
                    // A new surface needs the graph re-initialised before the next draw.
                    _renderTargetFilterInitNeeded = true;
                }
            }
        }
    }
}
