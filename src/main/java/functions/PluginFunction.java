package functions;

import android.net.ConnectivityManager;

import com.belnenex.client.core.BelneNexCorePlugin;

/**
 * A value computed from the plugin; the id picks the body.
 */
public final class PluginFunction {
    private final int id;
    private final BelneNexCorePlugin plugin;

    public PluginFunction(final int id, final BelneNexCorePlugin plugin) {
        this.id = id;
        this.plugin = plugin;
    }

    public Object invoke() {
        switch (id) {
            case 3:
                // May be null where the system has no connectivity service.
                return plugin.activity.getSystemService(ConnectivityManager.class);
            default:
                throw new IllegalArgumentException("id=" + id);
        }
    }
}
