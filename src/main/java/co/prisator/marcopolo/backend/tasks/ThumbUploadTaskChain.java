/*
 * Chain of thumbnail uploads for one video: nextTask returns a new ThumbUploadTask while the video
 * still qualifies, and otherwise null.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Video;

public class ThumbUploadTaskChain extends VideoTaskChain {
    public ThumbUploadTaskChain(final Video video) {
        super(video);
    }

    @Override
    protected synchronized QueueableBaseTask nextTask() {
        return ThumbUploadTask.isQueueable(_video) ? new ThumbUploadTask(_video) : null;
    }

    public static boolean isQueueable(final Video video) {
        return ThumbUploadTask.isQueueable(video);
    }

}
