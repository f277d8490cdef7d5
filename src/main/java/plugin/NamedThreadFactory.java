package plugin;

import com.belnenex.client.core.BelneNexCorePlugin;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads: id 0 for the log executor, id 1 for the delay test pool.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final int id;

    public NamedThreadFactory(final int id) {
        this.id = id;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        switch (id) {
            case 0:
                thread.setName("BelneNexLogThread-" + BelneNexCorePlugin.singleThreadCount.getAndIncrement());
                break;
            case 1:
                thread.setName("BelneNexWorkerThread-" + BelneNexCorePlugin.workerThreadCount.getAndIncrement());
                break;
            default:
                throw new IllegalArgumentException("id=" + id);
        }
        thread.setDaemon(true);
        return thread;
    }
}
