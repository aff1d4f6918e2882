package app.embedded;

/**
 * A refused or failed sign-in or update step. The message is shown to the user as it is.
 * It is unchecked because LoginWorker calls AuthClient.login without a throws clause.
 */
public final class AuthException extends RuntimeException {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
