package app.embedded;

/**
 * An update manifest whose signature does not verify. It is unchecked: UpdateClient catches it
 * around calls that declare no checked exception of this kind.
 */
public final class SignatureException extends RuntimeException {
    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
