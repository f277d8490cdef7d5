package compat;

import java.util.WeakHashMap;

public final class ViewRegistry {
    public static final WeakHashMap tags = new WeakHashMap();

    private ViewRegistry() {
    }
}
