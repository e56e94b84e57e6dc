/*
 * Listener for download progress: newDataAvailable fires as bytes arrive, and downloadComplete
 * reports the outcome as an Error.
 */
package co.prisator.hbmx;

public abstract class DownloadStreamProgressIntf {
    /**
     * Callback called when new data becomes available
     */
    public abstract void newDataAvailable();

    /**
     * Callback called when download stream has finished
     */
    public abstract void downloadComplete(Error error);
}
