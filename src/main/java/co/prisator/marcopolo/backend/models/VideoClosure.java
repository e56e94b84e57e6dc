package co.prisator.marcopolo.backend.models;

class VideoClosure implements Runnable {
    final Video video;

    VideoClosure(Video video) {
        this.video = video;
    }

    @Override
    public void run() {
        video.update();
    }
}
