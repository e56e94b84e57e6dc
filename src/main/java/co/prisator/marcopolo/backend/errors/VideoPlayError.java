/*
 * Video playback failure, always built with both a message and a cause, tagged "video_play".
 */
package co.prisator.marcopolo.backend.errors;

public class VideoPlayError extends UserError {

    {
        _errorClass = "video_play";
    }

    public VideoPlayError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
