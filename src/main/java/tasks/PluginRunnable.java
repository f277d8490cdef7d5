package tasks;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;
import com.belnenex.client.core.Core;

import java.io.File;
import java.io.FileOutputStream;

import plugin.TileStateStore;

import text.StringExtensions;
import text.TextCharsets;

/**
 * Background work of the plugin; the id picks the body: 5 appends a line to the log file, 6 is
 * the core start thread.
 */
public final class PluginRunnable implements Runnable {
    private final int id;
    private final BelneNexCorePlugin plugin;
    private final Object argument;

    public PluginRunnable(final int id, final BelneNexCorePlugin plugin, final Object argument) {
        this.id = id;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (id) {
            case 5:
                try {
                    final File file = plugin.logFile();
                    file.getParentFile().mkdirs();
                    BelneNexCorePlugin.rotateLogs(file);
                    try (FileOutputStream output = new FileOutputStream(file, true)) {
                        output.write(((String) argument).getBytes(TextCharsets.DEFAULT));
                    }
                } catch (Throwable e) {
                    Log.w("BelneNexCore", "日志写入失败 " + BelneNexCorePlugin.describeError(e));
                }
                break;
            case 6:
                startCore((BelneNexVpnService) argument);
                break;
            default:
                throw new IllegalArgumentException("id=" + id);
        }
    }

    /**
     * Opens the TUN through the service and hands it with the options to the core. A start that
     * fails resets the core and is then rejected with its reason.
     */
    private void startCore(final BelneNexVpnService service) {
        String error;
        try {
            final ParcelFileDescriptor tun = service.openTun();
            error = tun == null ? "VPN 隧道建立失败" : Core.INSTANCE.startTun(tun.getFd(), plugin.vpnOptions);
        } catch (Throwable e) {
            error = "核心启动异常：" + e.getMessage();
        }
        if (!StringExtensions.isBlank(error)) {
            Log.e("BelneNexCore", "核心启动失败 error=" + BelneNexCorePlugin.redactSecrets(error));
            // The start is settled only once the core is reset, so a retry can't race the reset.
            final Invoke failed = plugin.pendingStart;
            plugin.pendingStart = null;
            plugin.resetCore();
            plugin.rejectPending(failed, error);
            return;
        }
        final Invoke pending = plugin.pendingStart;
        if (pending == null) {
            // The start was given up (stopped or timed out) while the core came up.
            Core.INSTANCE.stopTun();
            return;
        }
        plugin.coreRunning = true;
        plugin.startedAt = System.currentTimeMillis();
        plugin.runtimeThread = Thread.currentThread();
        TileStateStore.setRunning(plugin.activity, true);
        plugin.updateTileNotification(service);
        Log.i("BelneNexCore", "核心启动完成");
        plugin.pendingStart = null;
        pending.resolve(plugin.statusObject(true));
    }
}
