package shared;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StdUtils {
    private StdUtils() {
    }

    public static Set<String> setOf(final String[] items) {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(List.of(items)));
    }

    /**
     * Closes the resource after a block ended, a null resource being skipped. When the block
     * failed with cause, a failure to close is added to it as suppressed instead of replacing it.
     */
    public static void closeFinally(final Closeable closeable, final Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
