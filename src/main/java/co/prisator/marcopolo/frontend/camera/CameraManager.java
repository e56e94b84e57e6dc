/*
 * Wraps the legacy android.hardware.Camera API as a lazily created singleton that finds the front
 * and back cameras, opens one at a time, and configures its preview, focus, flash and orientation.
 * Camera indices and per-camera settings are cached in Preferences, so later runs reuse them
 * instead of probing the hardware, and resetCamera clears that cache. openCamera must run before
 * any preview, buffer, focus or flash call, because those calls do nothing while no camera is open
 * and the getters need the current details it selects. Most methods lock the manager, and the
 * helpers at the end turn NV21 preview frames or RGBA buffers into small JPEG thumbnails.
 */
package co.prisator.marcopolo.frontend.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Pair;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.errors.CameraUnavailableError;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assumes only 2 cameras, front and back
 */
public class CameraManager {
    private final static Logger Log = LoggerFactory.getLogger(CameraManager.class);

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static CameraManager _instance;


    /**
     * The single open camera, or null after releaseCamera. Methods that use it lock the manager
     * and skip their work while it is null.
     */
    private Camera _camera;

    /**
     * -1 means no camera of that facing was found. The indices are volatile because hasBackCamera,
     * isFrontCameraOpen and getRotation read them without taking the lock.
     */
    private volatile int _frontCameraIndex = -1;
    private volatile int _backCameraIndex = -1;
    private volatile int _currentCameraIndex = -1;

    /**
     * Created by openCamera the first time each facing is opened, then reused on later flips so
     * their cached values are not derived again.
     */
    private CameraDetails _frontCameraDetails;
    private CameraDetails _backCameraDetails;
    private CameraDetails _currentCameraDetails;

    /**
     * Set by initCameras and cleared by resetCamera. openCamera checks it to decide whether
     * cameras must be discovered first.
     */
    private boolean _initted;

    /**
     * Settings for one camera, derived once from its Camera.Parameters and stored in Preferences
     * under keys that end with the camera index, so each physical camera keeps its own values.
     */
    private class CameraDetails {
        private boolean _initted;
        private int _index;

        /**
         * Volatile so the getters can read them without the lock that init holds.
         */
        private volatile int _previewWidth;
        private volatile int _previewHeight;
        private volatile int _videoFPS;
        private volatile String _focusMode;
        private volatile boolean _autoFocusNeeded;
        private volatile boolean _flashAvailable;
        private volatile float _thumbAspectRatio;
        private volatile int _displayRotation;

        public CameraDetails(int index) {
            _initted = false;
            _index = index;
        }

        /**
         * May be called from multiple threads
         */
        public float getThumbAspectRatio() {
            return _thumbAspectRatio;
        }

        public String getFocusMode() {
            return _focusMode;
        }

        public int getPreviewWidth() {
            return _previewWidth;
        }

        public int getPreviewHeight() {
            return _previewHeight;
        }

        public int getVideoFPS() {
            return _videoFPS;
        }

        public int getDisplayRotation() {
            return _displayRotation;
        }

        public boolean isFlashAvailable() {
            return _flashAvailable;
        }

        public boolean isAutoFocusNeeded() {
            return _autoFocusNeeded;
        }

        /**
         * Runs once until reset. Each value is read from Preferences when present, otherwise
         * derived from the parameters and stored. The flash step calls isFrontCameraOpen, so the
         * current camera index must already be this camera's index, which openCamera ensures.
         */
        public synchronized void init(Camera.Parameters parameters) {
            if (!_initted) {
                VideoQualityProfile profile = ModelLibrary.getInstance().getVideoQualityProfile();
                Pair<Integer, Integer> desiredPreviewSize = ModelLibrary.getInstance().getTargetPreviewDimensions();
                Preferences prefs = Preferences.getInstance();

                // Both keys must exist. With only one stored, the size is derived again and both
                // are overwritten.
                if (prefs.contains("CAMERA_PREVIEW_WIDTH"+_index) && prefs.contains("CAMERA_PREVIEW_HEIGHT"+_index)) {
                    _previewWidth = prefs.getInteger("CAMERA_PREVIEW_WIDTH" +_index);
                    _previewHeight = prefs.getInteger("CAMERA_PREVIEW_HEIGHT"+_index);
                } else {
                    Pair<Integer, Integer> bestSize = getBestSize(parameters.getSupportedPreviewSizes(), desiredPreviewSize);
                    _previewWidth = bestSize.first;
                    _previewHeight = bestSize.second;
                    Log.trace("Desired preview size: " + desiredPreviewSize.first + "x" + desiredPreviewSize.second);
                    Log.trace("Best supported preview size: " + _previewWidth + "x" + _previewHeight);
                    prefs.setInteger("CAMERA_PREVIEW_WIDTH"+_index, _previewWidth);
                    prefs.setInteger("CAMERA_PREVIEW_HEIGHT"+_index, _previewHeight);
                }

                // getPreviewFpsRange fills min and max in frames per second multiplied by 1000.
                int[] range = new int[2];
                parameters.getPreviewFpsRange(range);

                // Clamps the profile rate to the supported range. With a profile of 30 and a range
                // of 15000 to 24000, ts is 30000, which is above the max, so the rate becomes 24.
                // A range of 7000 to 30000 keeps 30.
                int temp = profile.getVideoFrameRate();
                int ts = temp * 1000;  // thousand scale
                if (ts < range[0]) {
                    _videoFPS = range[0] / 1000;
                    temp = range[0] / 1000;
                } else if (ts > range[1])  {
                    _videoFPS = range[1] / 1000;
                    temp = range[1] / 1000;
                } else {
                    _videoFPS = temp;
                }
                // Unlike the other values, the frame rate is recomputed on every init, and its
                // preference is only written here.
                prefs.setInteger("CAMERA_VIDEO_FPS"+_index, temp);

                // The front camera is always reported as having flash. The back camera needs
                // FLASH_MODE_ON among its supported modes, and a null mode list leaves it false.
                if (prefs.contains("CAMERA_FLASH_AVAILABLE"+_index)) {
                    _flashAvailable = prefs.getBoolean("CAMERA_FLASH_AVAILABLE"+_index);
                } else {
                    _flashAvailable = false;
                    if (CameraManager.this.isFrontCameraOpen()) {
                        _flashAvailable = true;
                    } else {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        if (flashModes != null) {
                            for (String mode : flashModes) {
                                if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                                    _flashAvailable = true;
                                    break;
                                }
                            }
                        }
                    }
                    prefs.setBoolean("CAMERA_FLASH_AVAILABLE"+_index, _flashAvailable);
                }

                // Continuous video focus is preferred because it needs no explicit autoFocus
                // calls. Otherwise single autofocus is used, and autoFocus must then trigger it.
                // If neither mode is supported, the fields keep their earlier values, which are
                // null and false on a first init.
                if (prefs.contains("CAMERA_FOCUS_MODE"+_index) &&
                        prefs.contains("CAMERA_AUTOFOCUS_NEEDED"+_index)) {
                    _focusMode = prefs.getString("CAMERA_FOCUS_MODE"+_index);
                    _autoFocusNeeded = prefs.getBoolean("CAMERA_AUTOFOCUS_NEEDED"+_index);
                } else {
                    List<String> modes = parameters.getSupportedFocusModes();
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        Log.trace("Setting camera to continuous auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        _autoFocusNeeded = false;
                    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        Log.trace("Setting camera to single auto-focus");
                        _focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        _autoFocusNeeded = true;
                    }
                    prefs.setString("CAMERA_FOCUS_MODE"+_index, _focusMode);
                    prefs.setBoolean("CAMERA_AUTOFOCUS_NEEDED"+_index, _autoFocusNeeded);
                }

                // Width divided by height of the JPEG thumbnail size; for example, 320x240 gives
                // about 1.333.
                if (prefs.contains("CAMERA_THUMB_ASPECT_RATIO"+_index)) {
                    _thumbAspectRatio = prefs.getFloat("CAMERA_THUMB_ASPECT_RATIO"+_index);
                } else {
                    Camera.Size thumbsize = parameters.getJpegThumbnailSize();
                    _thumbAspectRatio = (float)thumbsize.width / thumbsize.height;
                    prefs.setFloat("CAMERA_THUMB_ASPECT_RATIO"+_index, _thumbAspectRatio);
                }

                // Nexus 6 uses the camera's reported orientation
                if (Build.MANUFACTURER.equals("motorola") && Build.MODEL.equals("Nexus 6")) {
                    // The modulo keeps 0 at 0. A front orientation of 90 becomes (360 - 90) % 360
                    // = 270.
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(_index, info);
                    _displayRotation = info.orientation;
                    if (_index == _frontCameraIndex) {
                        _displayRotation = (360 - _displayRotation) % 360;  // compensate the mirror
                    }
                } else {
                    // All other devices use a fixed 90 degrees.
                    _displayRotation = 90;
                }

                _initted = true;
            }
        }

        /**
         * Only removes the persisted values and clears the flag. The fields keep their old values
         * until the next init derives new ones from the hardware.
         */
        public synchronized void reset() {
            _initted = false;
            Preferences prefs = Preferences.getInstance();

            prefs.remove("CAMERA_PREVIEW_WIDTH"+_index);
            prefs.remove("CAMERA_PREVIEW_HEIGHT"+_index);

            prefs.remove("CAMERA_VIDEO_FPS"+_index);

            prefs.remove("CAMERA_FLASH_AVAILABLE"+_index);

            prefs.remove("CAMERA_FOCUS_MODE"+_index);
            prefs.remove("CAMERA_AUTOFOCUS_NEEDED"+_index);
            prefs.remove("CAMERA_THUMB_ASPECT_RATIO"+_index);
        }
    }

    /**
     * We cache camera setup values as an optimization
     * These have to be valid for the camera index to be used
     * (And the current camera index for some of those cases, e.g. camera rotation)
     */
    private CameraManager() {}

    /**
     * Current details stay null until the first openCamera. The getters then log with a Throwable
     * to record the caller's stack and return 0 or false.
     */
    public synchronized float getThumbAspectRatio() {
        if (_currentCameraDetails == null) {
            Log.error("getThumbAspectRatio() called with null camera details", new Throwable("null camera details"));
            return 0f;
        }
        return _currentCameraDetails.getThumbAspectRatio();
    }

    public synchronized int getPreviewWidth() {
        if (_currentCameraDetails == null) {
            Log.error("getPreviewWidth() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getPreviewWidth();
    }

    public synchronized int getPreviewHeight() {
        if (_currentCameraDetails == null) {
            Log.error("getPreviewHeight() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getPreviewHeight();
    }

    public synchronized int getVideoFPS() {
        if (_currentCameraDetails == null) {
            Log.error("getVideoFPS() called with null camera details", new Throwable("null camera details"));
            return 0;
        }
        return _currentCameraDetails.getVideoFPS();
    }

    public synchronized boolean isFlashAvailable() {
        if (_currentCameraDetails == null) {
            Log.error("isFlashAvailable() called with null camera details", new Throwable("null camera details"));
            return false;
        }
        return _currentCameraDetails.isFlashAvailable();
    }

    /**
     * An index of -1, set when discovery finds no camera of that facing, means the camera is
     * absent.
     */
    public boolean hasBackCamera() {
        return _backCameraIndex != -1;
    }

    public boolean hasFrontCamera() {
        return _frontCameraIndex != -1;
    }

    public boolean isFlipSupported() {
        return hasBackCamera() && hasFrontCamera();
    }

    public boolean isFrontCameraOpen() {
        return _currentCameraIndex == _frontCameraIndex;
    }

    public boolean isBackCameraOpen() {
        return _currentCameraIndex == _backCameraIndex;
    }

    /**
     * A fixed 270 for the front camera and 90 otherwise, independent of the device-specific
     * display rotation kept in the details.
     */
    public int getRotation() {
        return _currentCameraIndex == _frontCameraIndex ? 270 : 90;
    }

    /**
     * Torch mode keeps the light on continuously. Failures are logged, not thrown, and nothing
     * happens while no camera is open.
     */
    public synchronized void setFlashEnabled(boolean enabled) {
        if (_camera != null) {
            try {
                Camera.Parameters parameters = _camera.getParameters();
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );
                _camera.setParameters(parameters);
            } catch (Throwable t) {
                Log.warn("Failed to enable/disable flash", t);
            }
        }
    }

    public synchronized void openCamera() throws Throwable {
        // Discovery runs lazily on the first open or after resetCamera.
        if (!_initted) {
            initCameras();
        }

        // When no camera was found, the method returns without opening anything or throwing.
        if (_currentCameraIndex == -1) {
            return;
        }

        // Any camera already held is released first, so only one Camera object is ever held.
        releaseCamera();

        _camera = Camera.open(_currentCameraIndex);

        if (_camera == null) {
            throw new CameraUnavailableError("camera open failed");
        }

        // The details are chosen by facing. Each CameraDetails object is bound to the index that
        // was current when it was created.
        if (isFrontCameraOpen()) {
            if (_frontCameraDetails == null) {
                _frontCameraDetails = new CameraDetails(_currentCameraIndex);
            }
            _currentCameraDetails = _frontCameraDetails;
        } else {
            if (_backCameraDetails == null) {
                _backCameraDetails = new CameraDetails(_currentCameraIndex);
            }
            _currentCameraDetails = _backCameraDetails;
        }

        Camera.Parameters parameters = _camera.getParameters();

        // init must run before the preview size is set, because it supplies the width and height.
        _currentCameraDetails.init(parameters);

        parameters.setPreviewSize(_currentCameraDetails.getPreviewWidth(), _currentCameraDetails.getPreviewHeight());
        // NV21 matches the buffer size computed in addCallbackBuffers and the YuvImage built in
        // saveFromPreviewCallback.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setRecordingHint(true);

        Log.info("Camera parameters:\n" + parameters.flatten());

        // The base settings are applied before the focus mode. A device that rejects the focus
        // mode then still keeps the preview size and format.
        _camera.setParameters(parameters);

        // setting the focus mode may fail on some devices
        try {
            String focusMode = _currentCameraDetails.getFocusMode();
            // A null focus mode means neither supported mode was found, so the device default is
            // kept.
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
                _camera.setParameters(parameters);
            }
        } catch (Throwable t) {
            Log.warn("Failed attempting to set focus mode", t);
        }

        try {
            _camera.setDisplayOrientation(_currentCameraDetails.getDisplayRotation());
        } catch (Throwable t) {
            Log.warn("Failed setting display orientation", t);
        }
    }

    public synchronized void flipCamera() throws Throwable {
        // Toggles to the back camera when the front one is current, otherwise to the front. With
        // only one camera, the target index is -1, and openCamera then returns early.
        _currentCameraIndex = _currentCameraIndex == _frontCameraIndex ? _backCameraIndex : _frontCameraIndex;
        openCamera();
    }

    public synchronized void releaseCamera() {
        // The preview is stopped and its callback cleared before release. After release, _camera
        // is null, so the other methods do nothing.
        stopPreview();
        if (_camera != null) {
            _camera.release();
            _camera = null;
        }
    }

    /**
     * Resets the settings related to a camera implementation
     */
    public synchronized void resetCamera() {
        // Clears the persisted indices and every cached camera setting so the next openCamera
        // discovers cameras and derives settings again. It does not release an open camera.
        Preferences prefs = Preferences.getInstance();

        prefs.remove("FRONT_CAMERA_INDEX");
        prefs.remove("BACK_CAMERA_INDEX");
        prefs.remove("CURRENT_CAMERA_INDEX");

        if (_frontCameraDetails != null) {
            _frontCameraDetails.reset();
        }

        if (_backCameraDetails != null) {
            _backCameraDetails.reset();
        }

        _initted = false;
    }

    public synchronized void startPreview(SurfaceTexture surface) throws Throwable {
        if (_camera != null) {
            // Stopping first allows the texture to be swapped while a preview is running.
            stopPreview();
            _camera.setPreviewTexture(surface);
            _camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (_camera != null) {
            _camera.stopPreview();
            // Removes whatever preview callback was registered, so no frames arrive while stopped.
            _camera.setPreviewCallback(null);
        }
    }

    public void autoFocus(Camera.AutoFocusCallback c) {
        // With continuous focus, no hardware call is made and the callback is invoked at once with
        // success true. With single autofocus, the camera calls back itself, unless autoFocus
        // throws, in which case the callback gets false.
        boolean callCb = true;
        boolean success = true;
        synchronized (this) {
            if (_camera == null) {
                return;
            }
            boolean needed = _currentCameraDetails.isAutoFocusNeeded();
            if (needed) {
                //only do the call if continuous focus isn't being used
                callCb = false;
                try {
                    _camera.autoFocus(c);
                } catch (Exception e) {
                    Log.warn("autofocus failed", e);
                    success = false;
                }
            }
        }
        // Runs after the synchronized block, so the callback is invoked without the manager's
        // lock.
        if (callCb || !success) {
            c.onAutoFocus(success, _camera);
        }
    }

    public synchronized  void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (_camera != null) {
            // Frames are delivered only into buffers queued with addCallbackBuffer(s), so each
            // buffer must be returned through addCallbackBuffer to keep frames coming.
            _camera.setPreviewCallbackWithBuffer(previewCallback);
        }
    }

    public synchronized void addCallbackBuffers(int numBuffers) {
        if (_camera != null) {
            int width = _currentCameraDetails.getPreviewWidth();
            int height = _currentCameraDetails.getPreviewHeight();
            // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640 * 480 * 12 / 8 = 460800
            // bytes. The size comes from the current details, so these buffers fit only the camera
            // that is open now.
            int bufferSize = (width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21)) / 8;

            byte[] pixelBuffer;
            for (int i = 0; i < numBuffers; i++) {
                pixelBuffer = new byte[bufferSize];
                _camera.addCallbackBuffer(pixelBuffer);
            }
        }
    }

    public synchronized  void addCallbackBuffer(byte[] data) {
        if (_camera != null) {
            _camera.addCallbackBuffer(data);
        }
    }

    /**
     * Saves a rotated thumbnail of an NV21 preview frame as a JPEG
     */
    public void saveFromPreviewCallback(byte[] data, String path) {
        try {
            int width = getPreviewWidth();
            int height = getPreviewHeight();

            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            byte[] newData = baos.toByteArray();

            Bitmap bm = BitmapFactory.decodeByteArray(newData, 0, newData.length);
            Bitmap newBm;


            // fliplip uses square thumbnails
            boolean fliplip = MainApplication.getInstance().getFlow().isFliplip();
            // The target is landscape like the preview frame. After the 90-degree rotation, the
            // saved image is 240x320, or 320x320 for the square case.
            int targetWidth = 320;
            int targetHeight = fliplip ? 320 : 240;

            newBm = ThumbnailUtils.extractThumbnail(bm, targetWidth, targetHeight);

            Matrix matrix = new Matrix();
            // Rotating -90 and then mirroring horizontally also undoes the front camera's mirror
            // image.
            if (isFrontCameraOpen()) {
                // front cam: rotate -90 & mirror the image
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
            } else {
                matrix.postRotate(90.0f);
            }

            // The matrix is applied to the whole 320x240 crop, and the returned bitmap takes the
            // rotated dimensions.
            bm = Bitmap.createBitmap(newBm, 0, 0, targetWidth, targetHeight, matrix, true);


            File file = new File(path);
            FileOutputStream fout = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        }
        catch(IOException e) {
            Log.error("Unable to write frame", e);
        }
    }

    /**
     * Saves a vertically flipped thumbnail of an RGBA frame as a JPEG
     */
    public void saveFromRGBABuffer(ByteBuffer buffer, String path, int width, int height) {
        try {
            Bitmap bm;
            Bitmap newBm;

            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(buffer);

            // fliplip uses square thumbnails
            boolean fliplip = MainApplication.getInstance().getFlow().isFliplip();
            int targetWidth = 240;
            int targetHeight = fliplip ? 240 : 320;

            newBm = ThumbnailUtils.extractThumbnail(bm, targetWidth, targetHeight);

            // flip vertically
            Matrix matrix = new Matrix();
            // A scale of -1 on y reverses the row order of the thumbnail.
            matrix.postScale(1, -1);
            bm = Bitmap.createBitmap(newBm, 0, 0, targetWidth, targetHeight, matrix, true);

            File file = new File(path);
            FileOutputStream fout = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        }
        catch(IOException e) {
            Log.error("Unable to write frame", e);
        }
    }

    public synchronized boolean isInitted() {
        return _initted;
    }

    public synchronized void initCameras() {
        // Cached indices are used only if all three keys exist. Otherwise every camera is scanned,
        // and the last camera of each facing wins.
        Preferences prefs = Preferences.getInstance();
        if (prefs.contains("FRONT_CAMERA_INDEX") && prefs.contains("BACK_CAMERA_INDEX") && prefs.contains("CURRENT_CAMERA_INDEX")) {
            _frontCameraIndex = prefs.getInteger("FRONT_CAMERA_INDEX");
            _backCameraIndex = prefs.getInteger("BACK_CAMERA_INDEX");
            _currentCameraIndex = prefs.getInteger("CURRENT_CAMERA_INDEX");
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int cameraId = 0; cameraId < numCameras; cameraId++) {
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    _frontCameraIndex = cameraId;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    _backCameraIndex = cameraId;
                }
            }

            // The front camera is preferred as the starting camera, falling back to the back
            // camera.
            if (_frontCameraIndex != -1) {
                _currentCameraIndex = _frontCameraIndex;
            } else if (_backCameraIndex != -1) {
                _currentCameraIndex = _backCameraIndex;
            }

            // The values are stored even when they are -1, so a device without one of the cameras
            // is not scanned again.
            prefs.setInteger("FRONT_CAMERA_INDEX", _frontCameraIndex);
            prefs.setInteger("BACK_CAMERA_INDEX", _backCameraIndex);
            prefs.setInteger("CURRENT_CAMERA_INDEX", _currentCameraIndex);
        }
        _initted = true;
    }

    public static synchronized CameraManager getInstance() {
        if (_instance == null) {
            _instance = new CameraManager();
        }
        return _instance;
    }

    /**
     * Picks the supported size whose area is closest to the desired area, and the strict less-than
     * keeps the first of any ties. For example, a desired 1280x720 (921600) prefers 960x720 (diff
     * 230400) to 1280x960 (diff 307200).
     */
    private static Pair<Integer, Integer> getBestSize(List<Camera.Size> sizes, Pair<Integer, Integer> desiredSize) {
        Camera.Size retval = null;
        if (sizes != null) {
            float mindiff = Float.MAX_VALUE;
            float desiredArea = desiredSize.first * desiredSize.second;
            for (Camera.Size s : sizes) {
                float area = s.width * s.height;
                float diff = Math.abs(area - desiredArea);
                if (diff < mindiff) {
                    retval = s;
                    mindiff = diff;
                }
            }
        }

        //filter out sizes larger than the display
        Point size = ModelLibrary.getInstance().getDisplaySize();
        Pair<Integer, Integer> finalSize;

        // A null or empty size list falls back to 640x480.
        if (retval == null) {
            Log.warn("No preview sizes found, using: 640 480");
            finalSize = new Pair<>(640, 480);
        } else if (retval.width >= size.y || retval.height >= size.x) {
            Log.warn("Best preview size >= screen size, using: 640 480");
            finalSize = new Pair<>(640, 480);
        } else {
            Log.trace("Best preview found: " + retval.width + " " + retval.height);
            finalSize = new Pair<>(retval.width, retval.height);
        }
        return finalSize;
    }
}
