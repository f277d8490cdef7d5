package lang;

import functions.PluginFunction;

/**
 * Computes its value once, on the first getValue call, and keeps it, null included.
 */
public final class LazyValue {
    private PluginFunction initializer;
    private Object value;

    public LazyValue(final PluginFunction initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
