package helpers;

import lang.Failure;

public final class ResultUtils {
    private ResultUtils() {
    }

    /**
     * The throwable of a Failure, or null for any other value.
     */
    public static Throwable exceptionOrNull(final Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
