/*
 * Contract for the OpenGL surface that a video player draws into; it is passed to
 * ApiIntf.videoPlayer. Use follows the order configure for the video, setContext before any GL
 * work, then render. The backing size and projection matrix describe how the frame fits the view,
 * and destroy must undo configure and setContext.
 */
package co.prisator.hbmx;

import java.util.ArrayList;

public abstract class GLViewIntf {
    // The projection matrix used to render the video
    public abstract ArrayList<Double> getProjectionMatrix();

    // True if the view mode is fit, false if fill
    public abstract boolean isViewModeFit();

    /**
     * Configures the view for the given video settings
     */
    public abstract Error configure(VideoSettings videoSettings);

    /**
     * Makes this view's GL context current; GL calls made without it have no valid target.
     */
    public abstract void setContext();

    public abstract int getBackingWidth();

    public abstract int getBackingHeight();

    public abstract void render();

    /**
     * Cleans up rendering resources. Should reverse any configure, clear setContext
     * and any other objects that could have been allocated to render the Mp4
     */
    public abstract void destroy();
}
