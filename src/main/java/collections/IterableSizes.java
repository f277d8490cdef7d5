package collections;

import java.util.Collection;

public final class IterableSizes {
    private IterableSizes() {
    }

    /**
     * The size of a Collection, or a default capacity of 10 for any other Iterable.
     */
    public static int sizeOrDefault(final Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
