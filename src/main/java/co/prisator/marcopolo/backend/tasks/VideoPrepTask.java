/*
 * Prepares a video for upload by moving its prep state from READY to COMPLETE and saving it; no
 * file work is done here. VideoUploadTaskChain offers this task before the upload task, so an
 * upload is only built once prep is COMPLETE.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.models.Video;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPrepTask extends VideoTask {

    private static final Logger Log = LoggerFactory.getLogger(VideoPrepTask.class);

    protected final String _videoExtension;

    public VideoPrepTask(Video video, final String videoExtension) {
        super(video);
        _videoExtension = videoExtension;
    }

    public VideoTaskType getTaskType() {
        return VideoTaskType.VIDEO_PREP;
    }

    public ScheduledFuture queue(long initialDelayMs) {
        return TaskManager.getInstance().queue(this, initialDelayMs);
    }

    protected ErrorCode runTask() {
        Log.trace(formatLogEntry("Video prep"));

        // Any other prep state leaves the video untouched and still returns SUCCESS.
        if (_video.getVideoPrepState() == Video.VideoPrepState.READY) {
            Log.trace(formatLogEntry("VIDEO_PREP_STATE_COMPLETE"));
            _video.setVideoPrepState(Video.VideoPrepState.COMPLETE);
            _video.update();
        }

        return ErrorCode.SUCCESS;
    }

    private String formatLogEntry(String message) {
        return "videoID=" + _video.getID() + " " + message;
    }

    /**
     * Ready for upload with prep not yet COMPLETE; once runTask has stored COMPLETE this turns
     * false.
     */
    public static boolean isQueueable(Video video) {
        return video.isReadyForUpload() && video.getVideoPrepState() != Video.VideoPrepState.COMPLETE;
    }
}
