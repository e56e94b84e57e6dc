/*
 * Downloads a video's thumbnail image and advances the video's thumbnail download state. Nothing
 * happens without an internet connection. From READY, a thumbnail file already in the files
 * directory moves the state straight to COMPLETE. A missing one is fetched by a DownloadTask run
 * synchronously, which moves the state to CREATE_THUMB, and the second step then turns that into
 * COMPLETE. The running DownloadTask is kept in _subtask so cancel can stop it.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbDownloadTask extends VideoTask {

    private static final Logger Log = LoggerFactory.getLogger(ThumbDownloadTask.class);

    private final String _extension;

    /**
     * Set only while a DownloadTask runs; volatile and cleared under the object lock, so the
     * synchronized cancel sees either the running subtask or null.
     */
    private volatile BaseTask _subtask;

    public ThumbDownloadTask(final Video video, final String extension) {
        super(video);
        _extension = extension;
    }

    @Override
    public VideoTaskType getTaskType() {
        return VideoTaskType.THUMB_DOWNLOAD;
    }

    @Override
    public ScheduledFuture<?> queue(long delayMillis) {
        return TaskManager.getInstance().queue(this, delayMillis);
    }

    @Override
    protected ErrorCode runTask() {
        Log.trace("Thumb download for " + _video.getID());

        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        // Checked before any state is read, so no state changes while offline.
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
            Log.trace("No internet connection");
            return ErrorCode.CLIENT_ERROR;
        }

        if (_video.getThumbDownloadState() == Video.ThumbDownloadState.READY) {
            boolean thumbMissing = false;
            final File destDir = modelLibrary.getFilesDir();
            final String destName = FileUtils.getFilenameFromKey(_video.getKey() + _extension);
            File destFile = new File(destDir, destName);
            thumbMissing  = !destFile.exists();
            if (thumbMissing)  {
                DownloadTask task = new DownloadTask(_video.getThumbURL(), destName);
                _subtask = task;
                ErrorCode result = task.runSynchronous();
                int responseCode = task.getResponseCode();
                synchronized (this) {
                    _subtask = null;
                }
                // A failed download leaves the state at READY so the task can run again; 404
                // responses are returned without being logged.
                if (result != ErrorCode.SUCCESS) {
                    if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.debug("Thumb download: " + _video.getID() + " result: " + result + " response code: " + responseCode);
                    }
                    return result;
                }
                _video.setThumbDownloadState(Video.ThumbDownloadState.CREATE_THUMB);
            } else {
                Log.trace("THUMB_DOWNLOAD_STATE_COMPLETE");
                _video.setThumbDownloadState(Video.ThumbDownloadState.COMPLETE);
            }
            _video.update();
        }

        Log.trace("THUMB_DOWNLOAD_STATE_CREATE_THUMB " + _video.getThumbDownloadState());
        // Also reached by a video left in CREATE_THUMB by an earlier run, which is finished here
        // without downloading.
        if (_video.getThumbDownloadState() == Video.ThumbDownloadState.CREATE_THUMB) {
            Log.trace("THUMB_DOWNLOAD_STATE_COMPLETE");
            _video.setThumbDownloadState(Video.ThumbDownloadState.COMPLETE);
            _video.update();
        }
        return ErrorCode.SUCCESS;
    }

    @Override
    public synchronized void cancel() {
        if (_subtask != null) {
            _subtask.cancel();
        }
    }

    public static boolean isQueueable(final Video video) {
        return video.isReadyForThumbDownload() &&
                video.getThumbDownloadState() != Video.ThumbDownloadState.COMPLETE;
    }
}
