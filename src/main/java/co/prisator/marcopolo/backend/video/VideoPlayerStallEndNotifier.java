/*
 * Runnable that, if the player has a listener, reports that a stall has ended by calling
 * onStallStateChanged with false for the current video.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerStallEndNotifier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerStallEndNotifier(VideoPlayer.PlayerThread playerThread) {
        this.playerThread = playerThread;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onStallStateChanged(playerThread.videoPlayer._video, false);
        }
    }
}
