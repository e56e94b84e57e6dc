/*
 * Runnable that, if the player has a listener, hands it the exception captured at construction
 * together with the player's current video; otherwise it drops the error.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerErrorNotifier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;
    final Exception exception;

    VideoPlayerErrorNotifier(VideoPlayer.PlayerThread playerThread, Exception exception) {
        this.playerThread = playerThread;
        this.exception = exception;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onPlaybackError(playerThread.videoPlayer._video, exception);
        }
    }
}
