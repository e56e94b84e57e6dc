/*
 * Holds a local video's resource id, thumbnail path and video url.
 */
package co.prisator.marcopolo.backend.video;

public class LocalVideo {
    public int _resourceID;
    public String _thumbPath;
    public String _videoUrl;
}
