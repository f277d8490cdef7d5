package plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;

import org.json.JSONArray;

/**
 * A command's work on the main thread or the log executor; the id picks the body: 0 status,
 * 1 safe area insets, 2 read logs, 3 device diagnostics, 4 copy logs.
 */
public final class PluginTask implements Runnable {
    private static final String[] FAILURES = {"读取状态失败", "读取安全区域失败", "读取日志失败", "读取设备诊断失败", "复制日志失败"};

    private final BelneNexCorePlugin plugin;
    private final Invoke invoke;
    private final int id;

    public PluginTask(final BelneNexCorePlugin plugin, final Invoke invoke, final int id) {
        this.plugin = plugin;
        this.invoke = invoke;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            switch (id) {
                case 0:
                    invoke.resolve(plugin.statusObject(plugin.coreRunning));
                    break;
                case 1:
                    invoke.resolve(plugin.buildSafeAreaInsets());
                    break;
                case 2:
                    invoke.resolve(new JSObject().put("logs", BelneNexCorePlugin.readLogTail(plugin.logFile())));
                    break;
                case 3: {
                    final JSONArray webViews = new JSONArray();
                    for (final String packageName : BelneNexCorePlugin.webViewPackages) {
                        webViews.put(plugin.buildAppInfo(packageName, packageName, packageName));
                    }
                    invoke.resolve(new JSObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                            .put("release", Build.VERSION.RELEASE).put("sdkInt", Build.VERSION.SDK_INT).put("webViews", webViews));
                    break;
                }
                case 4: {
                    final String logs = BelneNexCorePlugin.readLogTail(plugin.logFile());
                    final ClipboardManager clipboardManager = plugin.activity.getApplicationContext()
                            .getSystemService(ClipboardManager.class);
                    if (clipboardManager == null) {
                        throw new IllegalStateException("系统剪贴板不可用");
                    }
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("BelneNex", logs));
                    invoke.resolve(new JSObject().put("ok", true));
                    break;
                }
                default:
                    throw new IllegalArgumentException("id=" + id);
            }
        } catch (Throwable e) {
            Log.e("BelneNexCore", FAILURES[id] + " " + BelneNexCorePlugin.describeError(e));
            final String message = e.getMessage();
            invoke.reject(FAILURES[id] + "：" + (message == null ? "未知错误" : message));
        }
    }
}
