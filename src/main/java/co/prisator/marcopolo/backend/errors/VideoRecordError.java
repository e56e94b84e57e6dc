/*
 * Recording failure tagged "video_record". Callers give a message, optionally with the underlying
 * cause.
 */
package co.prisator.marcopolo.backend.errors;

public class VideoRecordError extends UserError {

    {
        _errorClass = "video_record";
    }

    public VideoRecordError(String detailMessage) {
        super(detailMessage);
    }

    public VideoRecordError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
