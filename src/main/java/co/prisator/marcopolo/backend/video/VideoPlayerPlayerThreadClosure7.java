package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure7 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerPlayerThreadClosure7(VideoPlayer.PlayerThread playerthread) {
        playerThread = playerthread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onStallStateChanged(playerThread.videoPlayer._video, false);
        }
    }
}
