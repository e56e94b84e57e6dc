/*
 * Supplies the next step of a video's download chain: a fresh VideoDownloadTask while the video
 * still qualifies, or null once it does not.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Video;

public class VideoDownloadTaskChain extends VideoTaskChain {

    public VideoDownloadTaskChain(Video video) {
        super(video);
    }

    @Override
    protected synchronized QueueableBaseTask nextTask() {
        QueueableBaseTask videoDownloadTask = null;
        if (VideoDownloadTask.isQueueable(_video)) {
            videoDownloadTask = new VideoDownloadTask(_video);
        }

        return videoDownloadTask;
    }

    public static boolean isQueueable(Video video) {
        return VideoDownloadTask.isQueueable(video);
    }
}
