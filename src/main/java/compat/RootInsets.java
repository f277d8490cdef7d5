package compat;

import android.view.View;
import android.view.WindowInsets;

public final class RootInsets {
    private RootInsets() {
    }

    /**
     * The view's root window insets, or null while it has none (before it is attached).
     */
    public static InsetsSnapshot get(final View view) {
        final WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new InsetsSnapshot(insets);
    }
}
