/*
 * Tags account failures that wrap a cause with the code "account_error".
 */
package co.prisator.marcopolo.backend.errors;

public class AccountError extends UserError {

    {
        _errorClass = "account_error";
    }

    public AccountError(Throwable t) {
        super(t);
    }
}
