/*
 * Holds the last tile snapshot in a static field guarded by LOCK and mirrors it in a private
 * SharedPreferences file. init loads the stored fields into memory. save swaps the in-memory
 * snapshot, writes every field with apply and asks the system to bind the tile service so it can
 * show the change. setRunning derives a new snapshot from the current one and routes it through
 * save, while statusText and detailText turn a snapshot into the tile's two lines of text.
 */
package plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;

import com.belnenex.client.core.BelneNexTileService;

import java.util.Locale;

import text.StringExtensions;

/**
 * The last tile snapshot, kept in memory under LOCK and in SharedPreferences, so the tile shows it
 * even when the app is not running.
 */
public final class TileStateStore {
    /**
     * Every read and write of snapshot in this class happens inside a block on this lock.
     */
    public static final Object LOCK = new Object();
    /**
     * Starts empty, with not running, not starting, no node and zero traffic, until init or save
     * replaces it.
     */
    public static TileSnapshot snapshot = new TileSnapshot(false, false, "", 0.0, 0.0);

    private TileStateStore() {
    }

    private static SharedPreferences preferences(final Context context) {
        // Going through the application context reaches the same preferences file whichever
        // context the caller passes.
        return context.getApplicationContext().getSharedPreferences("belnenex_tile_state", Context.MODE_PRIVATE);
    }

    public static void init(final Context context) {
        final SharedPreferences prefs = preferences(context);
        synchronized (LOCK) {
            // Traffic is stored as float, so values read back carry float precision; missing keys
            // fall back to the same empty defaults as the initial snapshot.
            snapshot = new TileSnapshot(prefs.getBoolean("running", false), prefs.getBoolean("starting", false),
                    prefs.getString("nodeName", ""), prefs.getFloat("trafficUsedGb", 0f), prefs.getFloat("trafficTotalGb", 0f));
        }
    }

    public static void save(final Context context, final TileSnapshot value) {
        synchronized (LOCK) {
            // Only the reference swap is locked; the preference write and the tile request below
            // run outside the lock.
            snapshot = value;
        }
        preferences(context).edit().putBoolean("running", value.running).putBoolean("starting", value.starting)
                .putString("nodeName", value.nodeName).putFloat("trafficUsedGb", (float) value.trafficUsedGb)
                .putFloat("trafficTotalGb", (float) value.trafficTotalGb).apply();
        // Asks the system to bind the tile service so it can pick up the snapshot just stored.
        TileService.requestListeningState(context, new ComponentName(context, BelneNexTileService.class));
    }

    public static void setRunning(final Context context, final boolean running) {
        TileSnapshot current;
        synchronized (LOCK) {
            current = snapshot;
        }
        // Builds on the snapshot read under the lock and passes the result through save, so
        // memory, preferences and the tile update together.
        save(context, TileSnapshot.copy(current, running, false, null, 0.0, 0.0, 28));
    }

    public static String statusText(final TileSnapshot value) {
        // Running is checked first, so a snapshot with both flags set reads as started.
        if (value.running) {
            return "加速已开启";
        }
        return value.starting ? "加速启动中" : "加速未开启";
    }

    /**
     * The node name and the traffic used of total in GB, each where known, else "".
     */
    public static String detailText(final TileSnapshot value) {
        final StringBuilder sb = new StringBuilder();
        if (value.nodeName != null && !StringExtensions.isBlank(value.nodeName)) {
            sb.append(value.nodeName);
        }
        // Traffic is shown only when a total above zero is known; node "HK" with 1.5 of 100 gives
        // "HK · 已用 1.50 / 100.00 GB", and Locale.US keeps the dot as decimal separator.
        if (value.trafficTotalGb > 0.0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(String.format(Locale.US, "已用 %.2f / %.2f GB", value.trafficUsedGb, value.trafficTotalGb));
        }
        return sb.toString();
    }
}
