package plugin;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.belnenex.client.core.BelneNexCorePlugin;

/**
 * Reports each network change to the plugin, which keeps the usable networks and pushes their DNS
 * servers to the core.
 */
public final class DnsNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final BelneNexCorePlugin plugin;

    public DnsNetworkCallback(final BelneNexCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onAvailable(final Network network) {
        BelneNexCorePlugin.onNetworkChanged(plugin, network, true);
    }

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
        BelneNexCorePlugin.onNetworkChanged(plugin, network, true);
    }

    @Override
    public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
        BelneNexCorePlugin.onNetworkChanged(plugin, network, true);
    }

    @Override
    public void onLost(final Network network) {
        BelneNexCorePlugin.onNetworkChanged(plugin, network, false);
    }
}
