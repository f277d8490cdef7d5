/*
 * Reacts to the VPN service binding. On connect it stores the service on the plugin, marks it
 * bound, refreshes the tile notification and, if a start is waiting on the service, starts the
 * core thread. On disconnect it only clears the service reference.
 */
package plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;

/**
 * The plugin's binding to its VPN service. A start that waits for the service goes on once it is
 * connected.
 */
public final class VpnServiceConnection implements ServiceConnection {
    private final BelneNexCorePlugin plugin;

    public VpnServiceConnection(final BelneNexCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        Log.i("BelneNexCore", "VPN服务已连接");
        final BelneNexVpnService service = ((BelneNexVpnService.LocalBinder) binder).service;
        plugin.vpnService = service;
        plugin.serviceBound = true;
        plugin.updateTileNotification(service);
        if (plugin.vpnStarting) {
            plugin.startCoreThread();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log.w("BelneNexCore", "VPN服务已断开");
        // serviceBound is not reset here.
        plugin.vpnService = null;
    }
}
