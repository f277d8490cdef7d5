/*
 * Robolectric tests that drive plugin commands by name with JSON arguments and check what they
 * resolve or reject with. ok gives a command's resolved object and rejected its rejection text.
 * Commands that open a picker or a settings screen are started with host.call and settled by
 * host.result, which feeds back an activity result. Intents the commands start are read in order
 * through nextStarted, so each assertion consumes one.
 */
package com.belnenex.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Base64;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class CommandsTest extends PluginTestBase {
    /**
     * Each call takes the oldest started activity not yet read, so calls must follow the order in
     * which the commands started them.
     */
    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void setModeTrimsAndLowerCasesAndRejectsTheCoresError() throws Exception {
        setup();
        // The mode is trimmed and lower-cased before it reaches the core, "  GLOBAL " becoming
        // "global", and getProxyGroups shows the core took it.
        assertEquals("global", ok("setMode", "{\"mode\":\"  GLOBAL \"}").getString("mode"));
        assertTrue(ok("getProxyGroups", "{}").getString("groups").contains("\"mode\":\"global\""));
        // An unknown mode is rejected with the core's own message.
        assertEquals("invalid mode: fast", rejected("setMode", "{\"mode\":\"fast\"}"));
    }

    @Test
    public void updateConfigHandsTheConfigToTheCore() throws Exception {
        setup();
        // The mode inside the config object is what getProxyGroups reports afterwards.
        assertTrue(ok("updateConfig", "{\"config\":{\"mode\":\"direct\"}}").getBoolean("ok"));
        assertTrue(ok("getProxyGroups", "{}").getString("groups").contains("\"mode\":\"direct\""));
        // A config carrying a bad mode is rejected with the same message as setMode gives.
        assertEquals("invalid mode: fast", rejected("updateConfig", "{\"config\":{\"mode\":\"fast\"}}"));
    }

    @Test
    public void changeProxyIsReportedByGetProxyGroups() throws Exception {
        setup();
        // The Proxy group starts on HK, so the switch to JP is visible in the next listing.
        assertTrue(ok("getProxyGroups", "{}").getString("groups").contains("{\"name\":\"Proxy\",\"now\":\"HK\"}"));
        ok("changeProxy", "{\"groupName\":\"Proxy\",\"proxyName\":\"JP\"}");
        assertTrue(ok("getProxyGroups", "{}").getString("groups").contains("{\"name\":\"Proxy\",\"now\":\"JP\"}"));
        // Leaving out groupName rejects even when proxyName is present.
        assertEquals("group-name and proxy-name are required", rejected("changeProxy", "{\"proxyName\":\"JP\"}"));
    }

    @Test
    public void closeConnections() throws Exception {
        setup();
        assertTrue(ok("closeConnections", "{}").getBoolean("ok"));
    }

    @Test
    public void externalProvidersAreListedAndUpdated() throws Exception {
        setup();
        final JSONObject before = new JSONObject(ok("getExternalProviders", "{}").getString("providers"));
        // A provider never updated reports updatedAt 0, so any value above 0 afterwards shows the
        // update ran.
        assertEquals(0L, before.getJSONObject("airport").getLong("updatedAt"));
        ok("updateExternalProvider", "{\"providerName\":\"airport\"}");
        final JSONObject after = new JSONObject(ok("getExternalProviders", "{}").getString("providers"));
        assertTrue(after.getJSONObject("airport").getLong("updatedAt") > 0L);
        // An unknown provider name is rejected with the name in the message.
        assertEquals("provider not found: other", rejected("updateExternalProvider", "{\"providerName\":\"other\"}"));
    }

    @Test
    public void secureStorageEncryptsReadsAndRemoves() throws Exception {
        // Reads the backing preferences directly to check what is actually stored.
        final SharedPreferences prefs = host.app.getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        ok("secureStorageSet", "{\"key\":\"auth.token_v2\",\"value\":\"s3cret\"}");
        // The entry sits under the key itself but does not contain the plain value.
        assertFalse(prefs.getString("auth.token_v2", "").contains("s3cret"));
        assertEquals("s3cret", ok("secureStorageGet", "{\"key\":\"auth.token_v2\"}").getString("value"));
        ok("secureStorageRemove", "{\"key\":\"auth.token_v2\"}");
        // After removal, get still resolves, just without a value field.
        assertFalse(ok("secureStorageGet", "{\"key\":\"auth.token_v2\"}").has("value"));
        // A key with a slash and a 121-character key are both rejected, by set and get alike.
        assertEquals("安全存储 key 无效", rejected("secureStorageSet", "{\"key\":\"a/b\",\"value\":\"x\"}"));
        assertEquals("安全存储 key 无效", rejected("secureStorageGet", "{\"key\":\"" + "k".repeat(121) + "\"}"));
    }

    @Test
    public void secureStorageMigratesLegacyValues() throws Exception {
        final SharedPreferences prefs = host.app.getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        // Legacy entries sit under the key plus ".__fallback": one holds a JSON object whose data
        // is Base64 of the UTF-8 bytes, the other is plain text.
        final String wrapped = "{\"type\":\"fallback\",\"data\":\""
                + Base64.encodeToString("旧值".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
        prefs.edit().putString("legacy.__fallback", wrapped).putString("plain.__fallback", "text").commit();
        // The first read decodes the wrapped value, deletes the fallback entry and stores the
        // value under the bare key in a form that differs from the wrapped text.
        assertEquals("旧值", ok("secureStorageGet", "{\"key\":\"legacy\"}").getString("value"));
        assertNull(prefs.getString("legacy.__fallback", null));
        assertNotEquals(wrapped, prefs.getString("legacy", wrapped));
        // Reading again shows the migrated value still decodes from its new place.
        assertEquals("旧值", ok("secureStorageGet", "{\"key\":\"legacy\"}").getString("value"));
        // A plain-text fallback entry is returned as it is.
        assertEquals("text", ok("secureStorageGet", "{\"key\":\"plain\"}").getString("value"));
    }

    @Test
    public void openExternalUrlOpensLinksAndTelegramClients() throws Exception {
        // Surrounding spaces are trimmed before the link is opened.
        ok("openExternalUrl", "{\"url\":\" https://example.com/a \"}");
        assertEquals("https://example.com/a", nextStarted().getDataString());
        // A t.me username link, with the @ signs around it stripped, goes straight to the Telegram
        // client as a tg resolve URI.
        ok("openExternalUrl", "{\"url\":\"https://t.me/@durov@\"}");
        Intent intent = nextStarted();
        assertEquals("tg://resolve?domain=durov", intent.getDataString());
        assertEquals("org.telegram.messenger", intent.getPackage());
        // An invite link starting with + becomes a tg join URI; telegram.me is handled like t.me.
        ok("openExternalUrl", "{\"url\":\"https://telegram.me/+AbCd\"}");
        assertEquals("tg://join?invite=AbCd", nextStarted().getDataString());
        // The name ab is not taken as a username, so the link falls back to a chooser holding the
        // original URL.
        ok("openExternalUrl", "{\"url\":\"https://t.me/ab\"}");
        intent = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        assertEquals("https://t.me/ab", intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        // The scheme is lower-cased in the message, a text with no scheme reports unknown, and a
        // blank url is invalid.
        assertEquals("不支持打开此类链接：ftp", rejected("openExternalUrl", "{\"url\":\"FTP://example.com\"}"));
        assertEquals("不支持打开此类链接：unknown", rejected("openExternalUrl", "{\"url\":\"example.com\"}"));
        assertEquals("外部链接无效", rejected("openExternalUrl", "{\"url\":\"  \"}"));
    }

    @Test
    public void installApkAsksForTheGrantThenStartsTheInstaller() throws Exception {
        final File zip = new File(host.app.getFilesDir(), "update.zip");
        Files.write(zip.toPath(), new byte[]{1});
        // A zip is rejected for its extension and a missing path for not existing.
        assertEquals("更新包不是 APK 文件", rejected("installApk", "{\"path\":\"" + zip + "\"}"));
        assertEquals("APK 文件不存在", rejected("installApk", "{\"path\":\"/missing.apk\"}"));
        // The extension check ignores case, so update.APK passes.
        final File apk = new File(host.app.getExternalFilesDir(null), "update.APK");
        Files.write(apk.toPath(), new byte[]{1});
        final Invoke invoke = host.call("installApk", "{\"path\":\"" + apk + "\"}");
        // The call stays open while the unknown-sources settings screen is shown for a result.
        assertFalse(invoke.isSettled());
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        // The grant is set before the result arrives; the result code is RESULT_CANCELED, so the
        // command goes by the grant, not the code.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(host.result(Activity.RESULT_CANCELED, null).getResolved().getBoolean("ok"));
        final Intent installer = nextStarted();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Only the provider authority is compared; the regex strips the path ending in the file
        // name.
        assertEquals("content://com.belnenex.client.core.fileprovider", installer.getDataString().replaceAll("/[^/]*/update.APK$", ""));
        // The installer is given read permission on that URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installApkPermissionResultWithoutTheGrantRejects() throws Exception {
        final File apk = new File(host.app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        host.call("installApk", "{\"path\":\"" + apk + "\"}");
        // Without the grant the same cancel result rejects, asking the user to allow unknown
        // sources and tap update again.
        assertEquals("请允许安装未知来源应用后再次点击立即更新", host.result(Activity.RESULT_CANCELED, null).getRejected());
    }

    @Test
    public void saveTextFileWritesWhereThePickerSays() throws Exception {
        // Blank content is rejected before any picker opens.
        assertEquals("导出内容为空", rejected("saveTextFile", "{\"content\":\" \"}"));
        final File target = new File(host.app.getCacheDir(), "out.txt");
        // The target starts longer than the new content, so the read-back also shows the old bytes
        // are gone.
        Files.write(target.toPath(), "old and longer content".getBytes(StandardCharsets.UTF_8));
        host.call("saveTextFile", "{\"defaultFileName\":\"a/b:c.txt\",\"content\":\"规则\"}");
        // Slashes and colons in the suggested name become underscores.
        assertEquals("a_b_c.txt", shadowOf(host.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        final JSObject saved = host.result(Activity.RESULT_OK, "file://" + target).getResolved();
        assertEquals("file://" + target, saved.getString("uri"));
        assertEquals("规则", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        host.call("saveTextFile", "{\"content\":\"x\"}");
        // A cancel resolves with canceled true, while OK without a location rejects.
        assertTrue(host.result(Activity.RESULT_CANCELED, null).getResolved().getBoolean("canceled"));
        host.call("saveTextFile", "{\"content\":\"x\"}");
        assertEquals("保存位置无效", host.result(Activity.RESULT_OK, null).getRejected());
    }

    @Test
    public void writeClipboard() throws Exception {
        ok("writeClipboard", "{\"text\":\"订阅链接\"}");
        final ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        // The text is read back from the system clipboard.
        assertEquals("订阅链接", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Blank text is rejected.
        assertEquals("剪贴板内容为空", rejected("writeClipboard", "{\"text\":\"  \"}"));
    }

    @Test
    public void googleServicesStatusReportsInstalledApps() throws Exception {
        // Only the first of the two reported packages is installed; the second reports installed
        // false and an empty versionName.
        final PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionName = "40.1";
        store.setLongVersionCode(84011L);
        shadowOf(host.app.getPackageManager()).installPackage(store);
        final JSObject result = ok("googleServicesStatus", "{}");
        final JSONObject playStore = result.getJSONArray("services").getJSONObject(0);
        assertTrue(playStore.getBoolean("installed"));
        assertEquals("40.1", playStore.getString("versionName"));
        // The long version code set above comes back unchanged.
        assertEquals(84011L, playStore.getLong("versionCode"));
        final JSONObject playServices = result.getJSONArray("services").getJSONObject(1);
        assertFalse(playServices.getBoolean("installed"));
        assertEquals("", playServices.getString("versionName"));
    }

    @Test
    public void requestNotificationPermission() throws Exception {
        // Without the permission the command asks for it and reports requested; once granted it
        // reports granted.
        assertEquals("requested", ok("requestNotificationPermission", "{}").getString("status"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", ok("requestNotificationPermission", "{}").getString("status"));
    }

    @Test
    public void moveTaskToBack() throws Exception {
        assertTrue(ok("moveTaskToBack", "{}").getBoolean("ok"));
    }
}
