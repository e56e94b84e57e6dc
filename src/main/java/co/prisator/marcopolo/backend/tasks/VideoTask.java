/*
 * Base for tasks that work on one Video: each subclass supplies its VideoTaskType and runTask,
 * while this class wraps every synchronous run and each progress report in broadcasts through the
 * model broadcast manager. Each intent carries the video ID and task type: START before the run,
 * PROGRESS with a percentage, and COMPLETE with the ErrorCode result. No broadcast is sent for a
 * video already marked deleted.
 */
package co.prisator.marcopolo.backend.tasks;

import android.content.Intent;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;

public abstract class VideoTask extends QueueableBaseTask {

    protected final Video _video;

    public VideoTask(Video video) {
        super("Video Task");
        _video = video;
    }

    public Video getVideo() {
        return _video;
    }

    public abstract VideoTaskType getTaskType();

    /**
     * The complete broadcast carries whatever code the base run returned, so failures are
     * announced as well as successes.
     */
    public ErrorCode runSynchronous() {
        sendVideoTaskStartBroadcast();
        ErrorCode errorCode = super.runSynchronous();
        sendVideoTaskCompleteBroadcast(errorCode);
        return errorCode;
    }

    /**
     * Base progress handling runs first, then the broadcast with the same value.
     */
    protected void notifyTaskProgress(int percentComplete) {
        super.notifyTaskProgress(percentComplete);
        sendVideoTaskProgressBroadcast(percentComplete);
    }

    private void sendVideoTaskStartBroadcast() {
        if (!_video.isDeleted()) {
            Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_TASK_START");
            intent.putExtra("ID", _video.getID());
            intent.putExtra("TASK", getTaskType());
            ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
        }
    }

    private void sendVideoTaskProgressBroadcast(int percentComplete) {
        if (!_video.isDeleted()) {
            Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_TASK_PROGRESS");
            intent.putExtra("ID", _video.getID());
            intent.putExtra("TASK", getTaskType());
            intent.putExtra("PROGRESS", percentComplete);
            ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
        }
    }

    private void sendVideoTaskCompleteBroadcast(ErrorCode status) {
        if (!_video.isDeleted()) {
            Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_TASK_COMPLETE");
            intent.putExtra("ID", _video.getID());
            intent.putExtra("TASK", getTaskType());
            intent.putExtra("RESULT", status);
            ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
        }
    }
}
