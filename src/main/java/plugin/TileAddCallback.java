package plugin;

import android.app.StatusBarManager;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.BelneNexCorePlugin;

import java.util.function.Consumer;

/**
 * Settles requestAddTile with the code that StatusBarManager answers: added, already added, not
 * added, anything else an error.
 */
public final class TileAddCallback implements Consumer<Integer> {
    private final Invoke invoke;

    public TileAddCallback(final Invoke invoke) {
        this.invoke = invoke;
    }

    @Override
    public void accept(final Integer code) {
        switch (code) {
            case StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED:
                invoke.resolve(BelneNexCorePlugin.buildResult("added", "快捷磁贴已添加"));
                break;
            case StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED:
                invoke.resolve(BelneNexCorePlugin.buildResult("already_added", "快捷磁贴已在控制中心"));
                break;
            case StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED:
                invoke.resolve(BelneNexCorePlugin.buildResult("not_added", "未添加快捷磁贴"));
                break;
            default:
                invoke.resolve(BelneNexCorePlugin.buildResult("error", "快捷磁贴添加失败 code=" + code));
                break;
        }
    }
}
