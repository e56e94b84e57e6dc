/*
 * Downloads the mp4 form of a video as a queued task. runTask checks in turn for an mp4 type, for
 * cancellation and for a network connection. It then calls downloadVideo on the VideoType only
 * while the video's download state is READY, and judges the outcome by the state that call leaves
 * behind. isQueueable lets VideoDownloadTaskChain decide whether a new task is worth creating.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.models.VideoType;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDownloadTask extends VideoTask {

    private static final Logger Log = LoggerFactory.getLogger(VideoDownloadTask.class);

    /**
     * Volatile so that a cancel made on another thread is seen by runTask; runTask reads it only
     * once, before the download starts.
     */
    private volatile boolean _cancelled;

    public VideoDownloadTask(Video video) {
        super(video);
    }

    public VideoTaskType getTaskType() {
        return VideoTaskType.VIDEO_DOWNLOAD;
    }

    public ScheduledFuture queue(long initialDelayMs) {
        return TaskManager.getInstance().queue(this, initialDelayMs);
    }

    protected ErrorCode runTask() {
        Log.trace("Video download for " + _video.getID());

        // A video with no mp4 type has nothing to fetch, so it is marked COMPLETE and reported as
        // success, which also makes isQueueable false from then on.
        final VideoType videoType = _video.getVideoType("mp4");
        if (videoType == null) {
            Log.trace("Download " + _video.getID() + " - no mp4 type");
            Log.trace("VIDEO_DOWNLOAD_STATE_COMPLETE");
            _video.setVideoDownloadState(Video.VideoDownloadState.COMPLETE);
            return ErrorCode.SUCCESS;
        }

        if (_cancelled) {
            Log.trace("Download " + _video.getID() + " - cancelled");
            return ErrorCode.CLIENT_ERROR;
        }

        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        if (!NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
            Log.trace("Download " + _video.getID() + " - no internet connection");
            return ErrorCode.CLIENT_ERROR;
        }

        // Any state other than READY falls through to SUCCESS without downloading; after
        // downloadVideo, success means that call moved the state to COMPLETE.
        if (_video.getVideoDownloadState() == Video.VideoDownloadState.READY) {
            videoType.downloadVideo();
            if (_video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        return ErrorCode.SUCCESS;
    }

    public synchronized void cancel() {
        _cancelled = true;
    }

    public static boolean isQueueable(Video video) {
        return video.isReadyForVideoDownload() &&
                video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE;
    }
}
