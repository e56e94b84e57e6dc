/*
 * Uploads a video's JPEG thumbnail and advances its thumbnail upload state from READY through
 * UPLOAD to COMPLETE. In READY, a thumbnail is generated with ImageUtils when the video is not
 * from the recorder and no thumb file exists; that step needs no network. In UPLOAD, the task
 * requires a connection and a video key, then runs an AzureUploadTask synchronously for the file
 * named key plus ".jpg". A failure that cannot be retried sets the state to UNRECOVERABLE, which
 * isQueueable then excludes.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbUploadTask extends VideoTask {

    private static final Logger Log = LoggerFactory.getLogger(ThumbUploadTask.class);

    private final String _thumbExtension;
    private final String _thumbContentType;

    public ThumbUploadTask(Video video) {
        super(video);
        _thumbExtension = ".jpg";
        _thumbContentType = "image/jpeg";
    }

    @Override
    public ScheduledFuture<?> queue(long delayMillis) {
        return TaskManager.getInstance().queue(this, delayMillis);
    }

    @Override
    public VideoTaskType getTaskType() {
        return VideoTaskType.THUMB_UPLOAD;
    }

    @Override
    protected ErrorCode runTask() {
        Log.trace("Thumbnail upload for " + _video.getID());
        if (_video.getThumbUploadState() == Video.ThumbUploadState.READY) {
            // Recorder videos skip thumbnail generation and go straight to UPLOAD.
            if (!_video.isFromRecorder()) {
                try {
                    File thumb = new File(_video.getThumbPath());
                    if (!thumb.exists()) {
                        // Both a false result here and an IOException mark the thumbnail
                        // UNRECOVERABLE instead of returning a retryable error.
                        if (!ImageUtils.createThumbnail(_video)) {

                            String msg = "cannot generate thumbnail for: " + _video.getLocalPath();
                            Log.error(msg, new Throwable(msg));
                            _video.setThumbUploadState(Video.ThumbUploadState.UNRECOVERABLE);
                            _video.update();
                            return ErrorCode.UNRECOVERABLE_ERROR;
                        }
                        Log.trace("wrote thumb: ", thumb.getPath());
                    }
                    else {
                        Log.trace("using thumb: ", thumb.getPath());
                    }
                } catch (IOException e) {
                    Log.error("Failed creating thumbnail", e);
                    _video.setThumbUploadState(Video.ThumbUploadState.UNRECOVERABLE);
                    _video.update();
                    return ErrorCode.UNRECOVERABLE_ERROR;
                }
            }

            _video.setThumbUploadState(Video.ThumbUploadState.UPLOAD);
            _video.update();
        }
        // The connection check comes after the READY step, so an offline device still prepares the
        // thumbnail and moves to UPLOAD, and the upload itself waits for a later run.
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
            Log.trace("No internet connection");
            return ErrorCode.CLIENT_ERROR;
        }
        Log.trace("THUMB_UPLOAD_STATE_UPLOAD " + _video.getThumbUploadState());
        if (_video.getThumbUploadState() == Video.ThumbUploadState.UPLOAD) {
            final String videoKey = _video.getKey();
            // A missing key leaves no name to upload under, so the state becomes UNRECOVERABLE.
            if (videoKey == null) {
                Log.debug(_video.getID() + " Could not find local key for video");
                _video.setThumbUploadState(Video.ThumbUploadState.UNRECOVERABLE);
                _video.update();
                return ErrorCode.UNRECOVERABLE_ERROR;
            }

            AzureUploadTask azureTask = new AzureUploadTask(videoKey + _thumbExtension, _video.getThumbUploadURL(), _thumbContentType);
            ErrorCode result = azureTask.runSynchronous();
            if (result != ErrorCode.SUCCESS) {
                Log.trace("thumb result: " + result);
                // Only UNRECOVERABLE_ERROR changes the state; other failures leave it at UPLOAD,
                // so the next run retries the upload without regenerating the thumbnail.
                if (result == ErrorCode.UNRECOVERABLE_ERROR) {
                    Log.debug(_video.getID() + " Unrecoverable error uploading thumb");
                    _video.setThumbUploadState(Video.ThumbUploadState.UNRECOVERABLE);
                    _video.update();
                }
                return result;
            }
            Log.trace("THUMB_UPLOAD_STATE_COMPLETE");
            _video.setThumbUploadState(Video.ThumbUploadState.COMPLETE);
            _video.update();
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * The video must be ready for upload and posted; thumbnails that are COMPLETE or UNRECOVERABLE
     * are not queued again.
     */
    public static boolean isQueueable(Video video) {
        return video.isReadyForUpload() &&
                video.isPosted() &&
                video.getThumbUploadState() != Video.ThumbUploadState.COMPLETE &&
                video.getThumbUploadState() != Video.ThumbUploadState.UNRECOVERABLE;
    }
}
