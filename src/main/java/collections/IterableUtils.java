package collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class IterableUtils {
    private IterableUtils() {
    }

    /**
     * Compares with equals, so a null element is found only in an Iterable that holds null.
     */
    public static boolean contains(final Iterable<?> items, final Object element) {
        for (final Object item : items) {
            if (Objects.equals(item, element)) {
                return true;
            }
        }
        return false;
    }

    public static <T> List<T> toList(final Iterable<T> items) {
        final ArrayList<T> list = new ArrayList<T>();
        for (final T item : items) {
            list.add(item);
        }
        return list;
    }
}
