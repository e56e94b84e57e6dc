package co.prisator.marcopolo.backend.video;

class VideoPlayerPlayerThreadClosure2 implements Runnable {
    final VideoPlayer.PlayerThread playerThread;
    final boolean playedToEnd;

    VideoPlayerPlayerThreadClosure2(VideoPlayer.PlayerThread playerthread, boolean playedToEnd) {
        playerThread = playerthread;
        this.playedToEnd = playedToEnd;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onPlaybackComplete(playerThread.videoPlayer._video, playedToEnd);
        }
    }
}
