/*
 * Runnable whose only effect, when run, is to reset the owning player's _threadSyncRequested flag
 * to false.
 */
package co.prisator.marcopolo.backend.video;

class VideoPlayerThreadSyncBarrier implements Runnable {
    final VideoPlayer.PlayerThread playerThread;

    VideoPlayerThreadSyncBarrier(VideoPlayer.PlayerThread playerThread) {
        this.playerThread = playerThread;
    }

    public void run() {
        playerThread.videoPlayer._threadSyncRequested = false;
    }
}
