package compat;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

import support.InsetValues;

public final class InsetsSnapshot {
    public final Impl impl;

    public InsetsSnapshot(final WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        private final WindowInsets insets;

        Impl(final WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * The insets of the WindowInsets type bits in typeMask, from the platform on API 30 and
         * up; below that, the system window insets stand for every type.
         */
        public InsetValues getInsets(final int typeMask) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets values = insets.getInsets(typeMask);
                return new InsetValues(values.left, values.top, values.right, values.bottom);
            }
            return new InsetValues(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
