package plugin;

import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.Core;

import java.io.File;

import text.StringExtensions;

/**
 * Syncs the geo data into the home folder, then sets the core up. The options are kept only when
 * the core accepts them.
 */
public final class SetupTask implements Runnable {
    private final String configYaml;
    private final BelneNexCorePlugin plugin;
    private final File homeDir;
    private final String absolutePath;
    private final String externalController;
    private final String options;
    private final Invoke invoke;

    public SetupTask(final String configYaml, final BelneNexCorePlugin plugin, final File homeDir, final String absolutePath,
            final String externalController, final String options, final Invoke invoke) {
        this.configYaml = configYaml;
        this.plugin = plugin;
        this.homeDir = homeDir;
        this.absolutePath = absolutePath;
        this.externalController = externalController;
        this.options = options;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        try {
            plugin.syncGeoData(homeDir);
            final String error = Core.INSTANCE.setup(absolutePath, configYaml, externalController, options);
            if (StringExtensions.isBlank(error)) {
                plugin.vpnOptions = options;
                Log.i("BelneNexCore", "核心初始化完成");
                invoke.resolve(new JSObject().put("ok", true));
                return;
            }
            Log.e("BelneNexCore", "核心初始化失败 error=" + BelneNexCorePlugin.redactSecrets(error));
            invoke.reject(error);
        } catch (Throwable e) {
            Log.e("BelneNexCore", "核心初始化异常 " + BelneNexCorePlugin.describeError(e));
            final String message = e.getMessage();
            invoke.reject("核心初始化异常：".concat(message == null ? "未知错误" : message));
        }
    }
}
