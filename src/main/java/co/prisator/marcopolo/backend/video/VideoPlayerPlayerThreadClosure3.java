package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure3 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerPlayerThreadClosure3(VideoPlayer.PlayerThread playerthread) {
        playerThread = playerthread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onBufferingComplete(playerThread.videoPlayer._video);
        }
    }
}
