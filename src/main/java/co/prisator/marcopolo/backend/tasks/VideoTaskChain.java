/*
 * Ties a task chain to a single Video and refuses to queue anything for a video that has been
 * deleted; subclasses pick each next task.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Video;

public abstract class VideoTaskChain extends QueueableTaskChain {

    protected final Video _video;

    public VideoTaskChain(Video video) {
        _video = video;
    }

    @Override
    public synchronized void queueTask(long initialDelayMs) {
        if (!_video.isDeleted()) {
            super.queueTask(initialDelayMs);
        }
    }
}
