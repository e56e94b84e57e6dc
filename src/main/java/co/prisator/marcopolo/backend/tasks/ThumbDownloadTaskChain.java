/*
 * Chain of thumbnail downloads for one video: nextTask yields a new ThumbDownloadTask for a ".jpg"
 * thumbnail while the video still qualifies, and null once it does not.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Video;

public class ThumbDownloadTaskChain extends VideoTaskChain {
    public ThumbDownloadTaskChain(final Video video) {
        super(video);
    }

    @Override
    protected synchronized  QueueableBaseTask nextTask() {
        return ThumbDownloadTask.isQueueable(_video) ? new ThumbDownloadTask(_video, ".jpg") : null;
    }

    public static boolean isQueueable(final Video video) {
        return ThumbDownloadTask.isQueueable(video);
    }
}
