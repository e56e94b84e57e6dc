package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure4 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerPlayerThreadClosure4(VideoPlayer.PlayerThread playerthread) {
        playerThread = playerthread;
    }

    public void run() {
        playerThread.videoPlayer._timeSyncRequested = false;
        playerThread.videoPlayer._timeSyncBarrier = null;
    }
}
