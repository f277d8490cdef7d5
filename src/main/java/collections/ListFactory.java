package collections;

import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    public static List<String> of(final String[] items) {
        return List.of(items);
    }
}
