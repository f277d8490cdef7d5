package plugin;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.Core;

/**
 * Reports the state that status captured, with the core's runtime report while it runs.
 */
public final class StatusTask implements Runnable {
    private final boolean coreRunning;
    private final Invoke invoke;
    private final long startedAt;
    private final String vpnOptions;

    public StatusTask(final boolean coreRunning, final Invoke invoke, final long startedAt, final String vpnOptions) {
        this.coreRunning = coreRunning;
        this.invoke = invoke;
        this.startedAt = startedAt;
        this.vpnOptions = vpnOptions;
    }

    @Override
    public void run() {
        final String runtime = coreRunning ? Core.INSTANCE.getRuntime() : "";
        invoke.resolve(BelneNexCorePlugin.buildStatus(coreRunning, runtime, startedAt, vpnOptions));
    }
}
