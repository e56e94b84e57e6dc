/*
 * Checked exception with a message, declared by badge-count setters.
 */
package app.badge;

public final class BadgeException extends Exception {

    public BadgeException(String message) {
        super(message);
    }
}
