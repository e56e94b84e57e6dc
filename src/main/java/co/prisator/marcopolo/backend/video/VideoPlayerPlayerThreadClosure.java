package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure implements Runnable {
    final VideoPlayer.PlayerThread playerThread;
    final Exception exception;

    VideoPlayerPlayerThreadClosure(VideoPlayer.PlayerThread playerthread, Exception exception) {
        playerThread = playerthread;
        this.exception = exception;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onPlaybackError(playerThread.videoPlayer._video, exception);
        }
    }
}
