package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure6 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerPlayerThreadClosure6(VideoPlayer.PlayerThread playerthread) {
        playerThread = playerthread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onStallStateChanged(playerThread.videoPlayer._video, true);
        }
    }
}
