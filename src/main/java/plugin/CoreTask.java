package plugin;

import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.Core;

import text.StringExtensions;

/**
 * A slow core call off the main thread: id 0 tests a proxy's delay, id 1 updates the geo data.
 */
public final class CoreTask implements Runnable {
    private final String payload;
    private final Invoke invoke;
    private final int id;

    public CoreTask(final String payload, final Invoke invoke, final int id) {
        this.payload = payload;
        this.invoke = invoke;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            switch (id) {
                case 0: {
                    final String answer = Core.INSTANCE.testDelay(payload);
                    if (StringExtensions.startsWith(StringExtensions.trimStart(answer).toString(), "{\"error\"")) {
                        Log.e("BelneNexCore", "核心测速失败 error=" + BelneNexCorePlugin.redactSecrets(answer));
                        invoke.reject(answer);
                        return;
                    }
                    invoke.resolve(new JSObject(answer));
                    return;
                }
                case 1: {
                    final String error = Core.INSTANCE.updateGeoData(payload);
                    if (StringExtensions.isBlank(error)) {
                        Log.i("BelneNexCore", "核心Geo数据更新完成 target=".concat(payload));
                        invoke.resolve(new JSObject().put("ok", true));
                        return;
                    }
                    Log.e("BelneNexCore", "核心Geo数据更新失败 error=" + BelneNexCorePlugin.redactSecrets(error));
                    invoke.reject(error);
                    return;
                }
                default:
                    throw new IllegalArgumentException("id=" + id);
            }
        } catch (Throwable e) {
            Log.e("BelneNexCore", "核心任务异常 " + BelneNexCorePlugin.describeError(e));
            final String message = e.getMessage();
            invoke.reject("核心任务异常：".concat(message == null ? "未知错误" : message));
        }
    }
}
