/*
 * Runnable that, when run, resets the owning player's _timeSyncRequested flag to false and sets
 * its _timeSyncBarrier reference to null.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerTimeSyncBarrier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerTimeSyncBarrier(VideoPlayer.PlayerThread playerThread) {
        this.playerThread = playerThread;
    }

    public void run() {
        playerThread.videoPlayer._timeSyncRequested = false;
        playerThread.videoPlayer._timeSyncBarrier = null;
    }
}
