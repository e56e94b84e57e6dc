/*
 * Checked Throwable that carries a short code string, which subclasses replace with their own.
 */
package co.prisator.marcopolo.backend.errors;

public class UserError extends Throwable {

    /**
     * Assigned before subclass instance initializers run, so their value overwrites this default.
     */
    protected String _errorClass = "unclassified_error";

    public UserError(String detailMessage) {
        super(detailMessage);
    }

    public UserError(Throwable throwable) {
        super(throwable);
    }

    public UserError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public String getErrorClass(){
        return _errorClass;
    }
}
