/*
 * Runnable that, if the player has a listener, reports the end of playback for the player's
 * current video, along with the flag given at construction.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerCompletionNotifier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;
    /**
     * Passed unchanged to onPlaybackComplete as its second argument.
     */
    final boolean playedToEnd;

    VideoPlayerCompletionNotifier(VideoPlayer.PlayerThread playerThread, boolean playedToEnd) {
        this.playerThread = playerThread;
        this.playedToEnd = playedToEnd;
    }

    public void run() {
        if (playerThread.videoPlayer._listener != null) {
            playerThread.videoPlayer._listener.onPlaybackComplete(playerThread.videoPlayer._video, playedToEnd);
        }
    }
}
