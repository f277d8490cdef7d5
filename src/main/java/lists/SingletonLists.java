package lists;

import java.util.Collections;
import java.util.List;

public final class SingletonLists {
    private SingletonLists() {
    }

    public static <T> List<T> of(final T item) {
        return Collections.singletonList(item);
    }
}
