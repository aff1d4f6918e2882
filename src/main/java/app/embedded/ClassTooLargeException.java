package app.embedded;

/**
 * Exception thrown when a class is too large.
 */
public final class ClassTooLargeException extends IndexOutOfBoundsException {
    private final String className;
    private final int constantPoolCount;

    /**
     * Constructs a new ClassTooLargeException.
     */
    public ClassTooLargeException(final String className, final int constantPoolCount) {
        // Only the class name goes into the message; the constant pool count stays in the field.
        super("Class too large: " + className);
        this.className = className;
        this.constantPoolCount = constantPoolCount;
    }

}
