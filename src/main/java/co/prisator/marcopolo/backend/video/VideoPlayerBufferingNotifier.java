/*
 * Runnable that, if the owning player has a listener, reports that buffering has finished for the
 * player's current video; otherwise it does nothing.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerBufferingNotifier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerBufferingNotifier(VideoPlayer.PlayerThread playerThread) {
        this.playerThread = playerThread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onBufferingComplete(playerThread.videoPlayer._video);
        }
    }
}
