/*
 * Receives native player events: play and stall state changes, buffering completion, position
 * updates and the finish result.
 */
package co.prisator.hbmx;

public abstract class VideoPlayerCallbackIntf
{
    public abstract void playerPlayStateChanged(boolean isPlaying);

    public abstract void playerStallStateChanged(boolean isStalled);

    public abstract void playerBufferingComplete();

    public abstract void playerDidUpdatePosition(double position, double duration);

    public abstract void playerDidFinish(Error err);
}
