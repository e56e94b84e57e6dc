/*
 * Runnable that saves its VideoType by calling update() when run; VideoType uses it for queued
 * updates.
 */
package co.prisator.marcopolo.backend.models;

class UpdateVideoTypeRunnable implements Runnable {
    final VideoType videoType;

    UpdateVideoTypeRunnable(VideoType videoType) {
        this.videoType = videoType;
    }

    @Override
    public void run() {
        videoType.update();
    }
}
