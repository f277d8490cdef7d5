/*
 * The example host: does the hosts' part for BelneNexCorePlugin under Robolectric, as Tauri and
 * Android do in the app. It builds an Activity, creates the plugin, creates BelneNexVpnService and
 * registers its binder for bindService, takes the VPN consent as given, starts the service where the plugin asks for it, answers
 * the VPN consent screen as the user would, calls commands and waits until their invoke settles.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.belnenex.client.core.BelneNexCorePlugin;
import com.belnenex.client.core.BelneNexVpnService;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

public final class PluginHost {
    public static final ComponentName CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Application app = activity.getApplication();
    public final BelneNexVpnService service = Robolectric.buildService(BelneNexVpnService.class).create().get();
    public final BelneNexCorePlugin plugin;

    public PluginHost() {
        final Intent intent = new Intent(app, BelneNexVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        plugin = new BelneNexCorePlugin(activity);
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * VPN consent not given yet: VpnService.prepare hands out the system's consent screen.
     */
    public void requireConsent() {
        final ActivityInfo info = new ActivityInfo();
        info.packageName = CONSENT.getPackageName();
        info.name = CONSENT.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        ShadowVpnService.setPrepareResult(new Intent().setComponent(CONSENT));
    }

    public Invoke call(final String command, final String args) throws JSONException {
        final Invoke invoke = new Invoke(new JSObject(args));
        plugin.runCommand(command, invoke);
        return await(invoke);
    }

    /**
     * Answers the activity last started for a result; RESULT_OK (-1) on the consent screen gives
     * the consent.
     */
    public Invoke result(final int resultCode, final String uri) {
        final Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (resultCode == Activity.RESULT_OK && CONSENT.equals(started.getComponent())) {
            ShadowVpnService.setPrepareResult(null);
        }
        return await(plugin.handleActivityResult(resultCode, uri == null ? null : new Intent().setData(Uri.parse(uri))));
    }

    /**
     * Runs the main looper and delivers service starts until the invoke settles, 20 s at most; an
     * invoke that waits for an activity's result is left open.
     */
    public Invoke await(final Invoke invoke) {
        final long end = System.currentTimeMillis() + 20000L;
        while (!invoke.isSettled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, 1);
            }
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                break;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                break;
            }
        }
        return invoke;
    }

    public static String describe(final Invoke invoke) {
        if (!invoke.isSettled()) {
            return "waiting for an activity result";
        }
        return invoke.getResolved() != null ? invoke.getResolved().toString() : "rejected: " + invoke.getRejected();
    }
}
