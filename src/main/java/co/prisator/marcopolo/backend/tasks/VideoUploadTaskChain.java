/*
 * Chains the upload steps for a video: prep comes first, and the upload task is built only once
 * prep no longer qualifies; null means neither step has work left.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Video;

public class VideoUploadTaskChain extends VideoTaskChain {

    public VideoUploadTaskChain(Video video) {
        super(video);
    }

    @Override
    protected synchronized QueueableBaseTask nextTask() {
        QueueableBaseTask videoUploadTask = null;
        if (VideoPrepTask.isQueueable(_video)) {
            videoUploadTask = new VideoPrepTask(_video, ".mp4");
        } else if (VideoUploadTask.isQueueable(_video)) {
            // The upload task gets the mp4 VideoType, which may be null; VideoUploadTask then
            // marks the upload COMPLETE without sending anything.
            videoUploadTask = new VideoUploadTask(_video, _video.getVideoType("mp4"), ".mp4", "video/mp4");
        }

        return videoUploadTask;
    }

    public static boolean isQueueable(Video video) {
        // True while either step still has work.
        return VideoPrepTask.isQueueable(video) || VideoUploadTask.isQueueable(video);
    }
}
