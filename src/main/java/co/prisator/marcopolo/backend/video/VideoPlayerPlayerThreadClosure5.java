package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure5 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerPlayerThreadClosure5(VideoPlayer.PlayerThread playerthread) {
        playerThread = playerthread;
    }

    public void run() {
        playerThread.videoPlayer._threadSyncRequested = false;
    }
}
