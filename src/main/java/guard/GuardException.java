/*
 * Unchecked, so it passes through runGuarded without being declared; it keeps the cause.
 */
package guard;

public final class GuardException extends RuntimeException {
    public GuardException(String message, Throwable cause) {
        super(message, cause);
    }
}
