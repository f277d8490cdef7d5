package plugin;

import android.util.Log;

import com.belnenex.client.core.BelneNexCorePlugin;

/**
 * A check posted for later on the main thread; the id picks the body. 3: the start time-out,
 * which gives up on a start that is still held without a running core.
 */
public final class DelayedCheck implements Runnable {
    private final BelneNexCorePlugin plugin;
    private final int id;

    public DelayedCheck(final BelneNexCorePlugin plugin, final int id) {
        this.plugin = plugin;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 3:
                if (plugin.pendingStart != null && !plugin.coreRunning) {
                    Log.e("BelneNexCore", "核心启动超时");
                    plugin.rejectPending(null, "核心启动超时，请重试");
                    plugin.resetCore();
                }
                break;
            default:
                throw new IllegalArgumentException("id=" + id);
        }
    }
}
