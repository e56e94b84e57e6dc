/*
 * Runnable that calls update() on the video it was built with.
 */
package co.prisator.marcopolo.backend.models;

class VideoUpdateRunnable implements Runnable {
    final Video video;

    VideoUpdateRunnable(Video video) {
        this.video = video;
    }

    @Override
    public void run() {
        video.update();
    }
}
