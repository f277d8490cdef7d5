package lang;

/**
 * A failed result. A block that may throw returns either its value or a Failure holding the
 * throwable, and callers tell the two apart with instanceof.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(final Throwable exception) {
        this.exception = exception;
    }
}
