/*
 * Runnable that, if the player has a listener, reports that a stall has begun by calling
 * onStallStateChanged with true for the current video.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerStallStartNotifier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerStallStartNotifier(VideoPlayer.PlayerThread playerThread) {
        this.playerThread = playerThread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onStallStateChanged(playerThread.videoPlayer._video, true);
        }
    }
}
