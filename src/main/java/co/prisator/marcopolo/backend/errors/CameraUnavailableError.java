/*
 * Marks camera failures with the code "camera_unavailable", built from either a message or a
 * wrapped cause.
 */
package co.prisator.marcopolo.backend.errors;

public class CameraUnavailableError extends UserError {

    {
        _errorClass = "camera_unavailable";
    }

    public CameraUnavailableError(String message) {
        super(message);
    }

    public CameraUnavailableError(Throwable cause) {
        super(cause);
    }
}
