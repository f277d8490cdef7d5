/*
 * Bridges a Tauri web front end to the Android side of a VPN client. Each @Command method reads
 * its arguments from an Invoke; most settle it directly with resolve or reject, and others hand it
 * to a task on an executor, a new thread or the main handler. @ActivityCallback methods finish
 * commands that first had to open a system screen. Starting the tunnel runs start, then
 * vpnPermissionResult when consent is needed, then beginVpnStart and startCoreThread;
 * pendingStart, vpnStarting, coreRunning and startedAt hold the shared state that resetCore
 * clears. A network callback maintains activeNetworks under networkLock, and syncDnsServers
 * forwards the underlying networks' DNS servers to Core whenever the joined list changes.
 */
package com.belnenex.client.core;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import callbacks.ActivityOutcome;

import collections.EmptyLists;
import collections.IterableSizes;
import collections.IterableUtils;
import collections.ListFactory;

import compat.InsetsSnapshot;
import compat.RootInsets;

import files.FileUtils;

import functions.PluginFunction;

import helpers.NumberUtils;
import helpers.ResultUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lang.Failure;
import lang.LazyValue;
import lang.UnitValue;
import lang.ValuePair;

import lists.SingletonLists;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.CoreTask;
import plugin.DelayedCheck;
import plugin.DnsNetworkCallback;
import plugin.NamedThreadFactory;
import plugin.PluginTask;
import plugin.RedactionReplacers;
import plugin.SetupTask;
import plugin.StatusTask;
import plugin.TileAddCallback;
import plugin.TileSnapshot;
import plugin.TileStateStore;
import plugin.VpnServiceConnection;

import ranges.IntStepRange;

import regex.TextRegex;

import shared.StdUtils;

import support.InsetValues;

import tasks.PluginRunnable;

import text.StringExtensions;
import text.TextCharsets;

/**
 * Plugin instance bound to one Activity. Besides the VPN lifecycle, it keeps an AES-GCM encrypted
 * key-value store in SharedPreferences, writes and reads rotated log files with secrets redacted,
 * opens external links and the APK installer, and mirrors quick-settings tile state through
 * TileStateStore. Fields without volatile are read and written from command handlers and callbacks
 * with no lock of their own.
 */
@TauriPlugin
public final class BelneNexCorePlugin extends Plugin {
    /**
     * Each constructor call overwrites this with the newest instance. Because the reference is
     * weak, it does not keep a destroyed Activity's plugin alive, and readers must handle a
     * cleared reference.
     */
    public static volatile WeakReference<BelneNexCorePlugin> pluginRef;

    /**
     * openExternalUrl lower-cases a link's scheme before checking it against this set. A link
     * whose scheme is missing or not listed is rejected without any intent being started.
     */
    public static final Set<String> allowedSchemes = StdUtils.setOf(new String[]{"http", "https", "tg", "alipay", "weixin", "mailto", "tel"});

    /**
     * Only lower-cased hosts are stored, and isTelegramLink lower-cases the URI host before the
     * lookup, so "T.ME" also matches.
     */
    public static final Set<String> telegramHosts = StdUtils.setOf(new String[]{"t.me", "telegram.me", "telegram.dog"});

    /**
     * openExternalUrl tries these packages in list order. The first one whose activity starts
     * without throwing wins, so the order sets which client is preferred.
     */
    public static final List<String> telegramPackages = ListFactory.of(new String[]{
        "org.telegram.messenger",
        "org.thunderdog.challegram"
    });

    public static final List<String> webViewPackages = ListFactory.of(new String[]{
        "com.google.android.webview",
        "com.android.webview",
        "com.android.chrome",
        "com.google.android.webview.beta",
        "com.google.android.webview.dev"
    });

    public static final TextRegex telegramUsernamePattern = new TextRegex(1);
    public static final AtomicInteger singleThreadCount = new AtomicInteger(1);
    /**
     * All work passed to this executor runs on one thread, one task at a time, in submission
     * order. copyLogs, readLogs and the log-line writes from log therefore never run at the same
     * time as each other.
     */
    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final AtomicInteger workerThreadCount = new AtomicInteger(1);
    /**
     * Fixed pool of 50 threads used by testDelay. A 51st concurrent delay test waits in the
     * executor's queue until a thread is free.
     */
    public static final ExecutorService workerPool = Executors.newFixedThreadPool(50, new NamedThreadFactory(1));
    /**
     * Each pair is an asset path (first) and the file name to write in the core directory
     * (second). syncGeoData reads both fields as Strings.
     */
    public static final ValuePair[] geoDataFiles = {
        new ValuePair("geodata/geoip.metadb", "geoip.metadb"),
        new ValuePair("geodata/ASN.mmdb", "ASN.mmdb"),
        new ValuePair("geodata/GeoIP.dat", "GeoIP.dat"),
        new ValuePair("geodata/GeoSite.dat", "GeoSite.dat")
    };

    public BelneNexVpnService vpnService;
    /**
     * Set while a start is between beginVpnStart and startCoreThread. start refuses a second
     * request while it is true, and updateTileNotification reports "starting" only while it is
     * true and coreRunning is false.
     */
    public boolean vpnStarting;
    /**
     * The Invoke from start, held until the start succeeds or rejectPending settles it. While it
     * is non-null, start rejects any new start request.
     */
    public Invoke pendingStart;
    public Thread runtimeThread;
    public boolean serviceBound;
    public volatile boolean coreRunning;
    public volatile boolean runtimeFlag;
    /**
     * Zero means no start time. buildStatus emits an empty runtimeStartedAt unless the core is
     * running and this is positive.
     */
    public volatile long startedAt;
    /**
     * Last comma-joined DNS list sent to Core, guarded by networkLock. It starts null, so the
     * first sync always calls Core, even with an empty list.
     */
    public String lastDnsServers;
    public final Activity activity;
    public String vpnOptions;
    public final Handler mainHandler;
    public final LazyValue connectivityHolder;
    /**
     * Networks that passed isUsableNetwork, kept in insertion order so syncDnsServers lists their
     * DNS servers in a stable order. Every access holds networkLock.
     */
    public final LinkedHashSet<Network> activeNetworks;
    public final Object networkLock;
    public final VpnServiceConnection vpnConnection;
    public final DnsNetworkCallback networkCallback;

    /**
     * The order matters here. pluginRef is published first. The callback is registered before
     * getAllNetworks is read, so a network that appears during the scan is still reported to the
     * callback. A failure in registration or the first DNS sync is only logged, and construction
     * continues. When the lazy value yields no ConnectivityManager, DNS tracking is skipped
     * entirely.
     */
    public BelneNexCorePlugin(final Activity activity) {
        super(activity);
        this.activity = activity;
        this.vpnOptions = "";
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.connectivityHolder = new LazyValue(new PluginFunction(3, this));
        this.activeNetworks = new LinkedHashSet<Network>();
        this.networkLock = new Object();
        this.networkCallback = new DnsNetworkCallback(this);
        // Because VPN networks, including this app's own tunnel, are excluded, the DNS servers
        // come only from the underlying networks. isUsableNetwork must test the same three
        // capabilities.
        final NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
        BelneNexCorePlugin.pluginRef = new WeakReference<BelneNexCorePlugin>(this);
        final ConnectivityManager connectivityManager = (ConnectivityManager) connectivityHolder.getValue();
        if (connectivityManager != null) {
            Object result;
            try {
                connectivityManager.registerNetworkCallback(request, networkCallback);
                // The set is rebuilt under the lock so it matches the system's current usable
                // networks. The filtered list is built first and then added in one step.
                synchronized (this.networkLock) {
                    this.activeNetworks.clear();
                    final Network[] allNetworks = connectivityManager.getAllNetworks();
                    final ArrayList<Network> list = new ArrayList<Network>();
                    for (final Network network : allNetworks) {
                        if (this.isUsableNetwork(network)) {
                            list.add(network);
                        }
                    }
                    this.activeNetworks.addAll(list);
                }
                // Pushes the starting DNS list to Core at once, instead of waiting for the first
                // network change.
                syncDnsServers();
                result = UnitValue.INSTANCE;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            final Throwable error = ResultUtils.exceptionOrNull(result);
            if (error != null) {
                Log.w("BelneNexCore", "系统DNS监听注册失败 error=".concat(error.getClass().getSimpleName()));
            }
        }
        Log.i("BelneNexCore", "核心插件初始化");
        // Tile state is set up before vpnConnection exists. Code that runs from the connection can
        // therefore rely on TileStateStore already being ready.
        TileStateStore.init(activity);
        this.vpnConnection = new VpnServiceConnection(this);
    }

    /**
     * Builds one row for googleServicesStatus. Any throw from getPackageInfo, such as a package
     * that is not found, is caught and reported as installed false, enabled false, versionName ""
     * and versionCode 0.
     */
    public final JSObject buildAppInfo(final String key, final String label, final String packageName) {
        boolean enabled = false;
        Object packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            packageInfo = new Failure(e);
        }
        final boolean failed = packageInfo instanceof Failure;
        String versionName = null;
        final PackageInfo info = (PackageInfo) (failed ? null : packageInfo);
        final JSObject appInfo = new JSObject().put("key", key).put("label", label).put("packageName", packageName)
                .put("installed", info != null);
        if (info != null) {
            final ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null && applicationInfo.enabled) {
                enabled = true;
            }
        }
        final JSObject withEnabled = appInfo.put("enabled", enabled);
        if (info != null) {
            versionName = info.versionName;
        }
        // On API 28 and up, the long version code is used. Older releases widen the int
        // versionCode to long, so the JSON field always holds a long.
        return withEnabled.put("versionName", versionName == null ? "" : versionName)
                .put("versionCode",
                info != null ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode : 0L);
    }

    /**
     * ok is false only for the "unavailable" status. "granted" and "requested" both count as ok,
     * even though "requested" only means the dialog was shown.
     */
    public static JSObject buildAvailability(final String status, final String message) {
        return new JSObject().put("ok", !status.equals("unavailable")).put("status", status).put("message", message);
    }

    /**
     * ok is true only for "added" and "already_added". Every other status, including
     * "unsupported", gives ok false.
     */
    public static JSObject buildResult(final String status, final String message) {
        return new JSObject().put("ok", status.equals("added") || status.equals("already_added")).put("status", status).put("message", message);
    }

    /**
     * Returns insets in physical pixels, plus density, so the caller can divide; for example, 84
     * px at density 2.625 is 32 dp. The compat snapshot is always read. Platform WindowInsets are
     * read only on API 30 and up, so on older devices only the compat values count. Every missing
     * source counts as 0.
     */
    public final JSObject buildSafeAreaInsets() {
        final Activity context = this.activity;
        final float density = context.getResources().getDisplayMetrics().density;
        final View decorView = context.getWindow().getDecorView();
        final InsetsSnapshot snapshot = RootInsets.get(decorView);
        Insets systemGestures = null;
        final InsetValues safeInsets = snapshot != null ? snapshot.impl.getInsets(519) : null;
        final InsetValues statusInsets = snapshot != null ? snapshot.impl.getInsets(1) : null;
        final InsetValues navigationInsets = snapshot != null ? snapshot.impl.getInsets(2) : null;
        final InsetValues gestureInsets = snapshot != null ? snapshot.impl.getInsets(16) : null;
        WindowInsets rootWindowInsets;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootWindowInsets = decorView.getRootWindowInsets();
        }
        else {
            rootWindowInsets = null;
        }
        Insets systemBars;
        if (rootWindowInsets != null) {
            systemBars = rootWindowInsets.getInsets(WindowInsets.Type.systemBars());
        }
        else {
            systemBars = null;
        }
        Insets statusBars;
        if (rootWindowInsets != null) {
            statusBars = rootWindowInsets.getInsets(WindowInsets.Type.statusBars());
        }
        else {
            statusBars = null;
        }
        Insets navigationBars;
        if (rootWindowInsets != null) {
            navigationBars = rootWindowInsets.getInsets(WindowInsets.Type.navigationBars());
        }
        else {
            navigationBars = null;
        }
        if (rootWindowInsets != null) {
            systemGestures = rootWindowInsets.getInsets(WindowInsets.Type.systemGestures());
        }
        // Each edge takes the largest value reported by the compat and platform insets.
        final int safeTop = safeInsets != null ? safeInsets.top : 0;
        // Example: compat status 63, system bars 63, status bars 63 and safe-area top 80 give top
        // 80. The safe-area value is passed separately to maxOf, so it is always one of the values
        // compared.
        final int top = NumberUtils.maxOf(new int[]{statusInsets != null ? statusInsets.top : 0,
                systemBars != null ? systemBars.top : 0, statusBars != null ? statusBars.top : 0}, safeTop);
        final int safeRight = safeInsets != null ? safeInsets.right : 0;
        final int right = NumberUtils.maxOf(new int[]{navigationInsets != null ? navigationInsets.right : 0,
                gestureInsets != null ? gestureInsets.right : 0, systemBars != null ? systemBars.right : 0,
                navigationBars != null ? navigationBars.right : 0, systemGestures != null ? systemGestures.right : 0},
                safeRight);
        final int safeBottom = safeInsets != null ? safeInsets.bottom : 0;
        final int navigationBottom = navigationInsets != null ? navigationInsets.bottom : 0;
        final int gestureBottom = gestureInsets != null ? gestureInsets.bottom : 0;
        final int systemBarsBottom = systemBars != null ? systemBars.bottom : 0;
        final int navigationBarsBottom = navigationBars != null ? navigationBars.bottom : 0;
        int systemGesturesBottom;
        if (systemGestures != null) {
            systemGesturesBottom = systemGestures.bottom;
        }
        else {
            systemGesturesBottom = 0;
        }
        final int bottom = NumberUtils.maxOf(new int[]{navigationBottom, gestureBottom, systemBarsBottom,
                navigationBarsBottom, systemGesturesBottom}, safeBottom);
        final int safeLeft = safeInsets != null ? safeInsets.left : 0;
        final int left = NumberUtils.maxOf(new int[]{navigationInsets != null ? navigationInsets.left : 0,
                gestureInsets != null ? gestureInsets.left : 0, systemBars != null ? systemBars.left : 0,
                navigationBars != null ? navigationBars.left : 0, systemGestures != null ? systemGestures.left : 0},
                safeLeft);
        // Unlike top, this ignores the safe-area and system-bar values and takes only the
        // status-bar sources, so it can be smaller than topPx.
        final int statusBarTop = Math.max(statusInsets != null ? statusInsets.top : 0, statusBars != null ? statusBars.top : 0);
        final int navigationInsetBottom = navigationInsets != null ? navigationInsets.bottom : 0;
        final int navigationBarBottom = NumberUtils.maxOf(new int[]{gestureInsets != null ? gestureInsets.bottom : 0,
                navigationBars != null ? navigationBars.bottom : 0, systemGestures != null ? systemGestures.bottom : 0},
                navigationInsetBottom);
        return new JSObject().put("topPx", top).put("rightPx", right).put("bottomPx", bottom).put("leftPx", left)
                .put("statusBarTopPx", statusBarTop).put("navigationBarBottomPx", navigationBarBottom).put("density", density);
    }

    /**
     * startedAt is sent as a decimal string, not a number. It is sent only when running is true
     * and startedAt is positive; every other case gives "".
     */
    public static JSObject buildStatus(final boolean running, final String runtime, final long startedAt, final String vpnOptions) {
        return new JSObject().put("running", running).put("runtime", runtime).put("runtimeStartedAt", (running && startedAt > 0L) ? String.valueOf(startedAt) : "").put("vpnOptions", vpnOptions);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added so the intent can also be started from a context that is not
     * an Activity.
     */
    public static Intent buildViewIntent(final Uri uri) {
        final Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Static entry point that takes the plugin as an argument. A network is added only when it is
     * available and still passes isUsableNetwork; otherwise it is removed, which also drops a
     * network that lost a required capability. The DNS sync always runs afterwards, and
     * syncDnsServers skips the Core call when the joined list is unchanged.
     */
    public static final void onNetworkChanged(final BelneNexCorePlugin plugin, final Network network, final boolean available) {
        synchronized (plugin.networkLock) {
            if (available && plugin.isUsableNetwork(network)) {
                plugin.activeNetworks.add(network);
            } else {
                plugin.activeNetworks.remove(network);
            }
        }
        plugin.syncDnsServers();
    }

    /**
     * Reads the plaintext form used by legacy ".__fallback" entries. Input that is JSON with type
     * "fallback" and a data field gives the Base64-decoded text. Other valid JSON is returned
     * unchanged. Any parse or decode error also returns the raw input, so this method never
     * throws.
     */
    public static String decodeFallback(final String raw) {
        Object decoded;
        try {
            final JSONObject jsonObject = new JSONObject(raw);
            if ("fallback".equals(jsonObject.optString("type")) && jsonObject.has("data")) {
                final byte[] bytes = Base64.decode(jsonObject.getString("data"), Base64.NO_WRAP);
                decoded = new String(bytes, TextCharsets.DEFAULT);
            } else {
                decoded = raw;
            }
        } catch (Throwable e) {
            decoded = new Failure(e);
        }
        return ResultUtils.exceptionOrNull(decoded) == null ? (String) decoded : raw;
    }

    /**
     * Reads args.path and trims it. The method rejects the Invoke itself and returns null when the
     * path is blank, is not an existing regular file, or does not end in ".apk"
     * (case-insensitive). Callers must stop on null and must not reject a second time.
     */
    public static File resolveApkFile(final Invoke invoke) throws JSONException {
        final String rawPath = invoke.getArgs().getString("path", "");
        final String path = rawPath == null ? "" : StringExtensions.trim(rawPath).toString();
        if (StringExtensions.isBlank(path)) {
            invoke.reject("APK 文件路径无效");
            return null;
        }
        final File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            invoke.reject("APK 文件不存在");
            return null;
        }
        final String name = file.getName();
        if (!StringExtensions.substringAfterLastDot(name, "").equalsIgnoreCase("apk")) {
            invoke.reject("更新包不是 APK 文件");
            return null;
        }
        return file;
    }

    /**
     * True only for http or https links whose host, lower-cased, is one of telegramHosts. tg:
     * links and links with no host return false.
     */
    public static boolean isTelegramLink(final Uri uri) {
        final String host = uri.getHost();
        if (host != null) {
            final Locale root = Locale.ROOT;
            final String lowerHost = host.toLowerCase(root);
            final Set<String> set = StdUtils.setOf(new String[]{"http", "https"});
            final String scheme = uri.getScheme();
            String lowerScheme;
            if (scheme != null) {
                lowerScheme = scheme.toLowerCase(root);
            }
            else {
                lowerScheme = null;
            }
            if (IterableUtils.contains(set, lowerScheme) && BelneNexCorePlugin.telegramHosts.contains(lowerHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows 1 to 120 characters, each a letter or digit (Unicode letters count, by
     * Character.isLetterOrDigit) or one of '.', '-' and '_'. Examples: "auth.token_1" passes;
     * "a/b", "a b", "" and a 121-character key fail. This check keeps keys from holding path or
     * SharedPreferences-unfriendly characters before ".__fallback" is appended.
     */
    public static boolean isValidStorageKey(final String key) {
        if (StringExtensions.isBlank(key) || key.length() > 120) {
            return false;
        }
        for (int i = 0; i < key.length(); ++i) {
            final char character = key.charAt(i);
            if (!Character.isLetterOrDigit(character) && character != '.' && character != '-' && character != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins log files from oldest to newest, skipping any that are missing, not regular files, or
     * empty. Parts are separated by '\n'. With no parent directory, only the given file is read.
     * The result is "" when nothing qualifies.
     */
    public static String readLogTail(final File file) throws IOException {
        final File parentFile = file.getParentFile();
        Iterable<File> files;
        if (parentFile == null) {
            files = SingletonLists.of(file);
        }
        else {
            // Rotated logs from belnenex.log.5 down to belnenex.log.1, then the current log.
            final IntStepRange range = new IntStepRange(5, 1, -1);
            final ArrayList<File> rotated = new ArrayList<File>(IterableSizes.sizeOrDefault(range));
            for (final int index : range) {
                rotated.add(new File(parentFile, "belnenex.log." + index));
            }
            final ArrayList<File> all = new ArrayList<File>(rotated.size() + 1);
            all.addAll(rotated);
            all.add(file);
            files = all;
        }
        final ArrayList<File> existing = new ArrayList<File>();
        for (final File candidate : files) {
            if (candidate.exists() && candidate.isFile() && candidate.length() > 0L) {
                existing.add(candidate);
            }
        }
        if (existing.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final Iterator<File> fileIterator = existing.iterator();
        while (fileIterator.hasNext()) {
            final File logPart = fileIterator.next();
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(FileUtils.readText(logPart, TextCharsets.DEFAULT));
            // Keeps only the newest 500000 characters after each file is appended. Example: at
            // 620000 characters, the first 120000 are deleted, so the tail of the newest file
            // always survives.
            if (sb.length() > 500000) {
                sb.delete(0, sb.length() - 500000);
            }
        }
        return sb.toString();
    }

    /**
     * The steps run in a fixed order. URLs are replaced first, so any token inside a URL
     * disappears into "[url]" before the later patterns see it. Then come emails, bearer tokens,
     * key=value query pairs, JSON string or scalar fields whose names contain a sensitive word,
     * and path-like key=value pairs. The last three steps pass each match to a RedactionReplacers
     * function, which decides the replacement text.
     */
    public static String redactSecrets(final String input) {
        // The matching is case-insensitive, which is why the upper-case email class also matches
        // lower-case addresses. A URL ends at whitespace, quotes, angle brackets, ')' or
        // full-width punctuation.
        final Pattern urlPattern = Pattern.compile("(?:https?|wss?)://[^\\s\"'<>，。；、)]+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final String withoutUrls = urlPattern.matcher(input).replaceAll("[url]");
        final Pattern emailPattern = Pattern.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final String withoutEmails = emailPattern.matcher(withoutUrls).replaceAll("[email]");
        // Example: "Authorization: Bearer abc.DEF-1" becomes "Authorization: Bearer [secret]". The
        // header name itself is left alone here.
        final Pattern bearerPattern = Pattern.compile("\\bBearer\\s+[A-Za-z0-9._~+/=-]+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final String withoutBearer = bearerPattern.matcher(withoutEmails).replaceAll("Bearer [secret]");
        final String withoutParams = new TextRegex("\\b(token|access_token|auth|authorization|password|passwd|secret|api_key|apikey|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)=([^\\s&]+)")
                .replace(withoutBearer, RedactionReplacers.QUERY_VALUE);
        final String withoutJsonFields = new TextRegex("\"([^\"]*(token|auth|password|passwd|secret|api[_-]?key|credential|cookie|session|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)[^\"]*)\"\\s*:\\s*(\"[^\"]*\"|[^\\s,}]+)")
                .replace(withoutParams, RedactionReplacers.JSON_VALUE);
        return new TextRegex("\\b(homeDir|configPath|binary|path|source|target)=([^\\s]+)").replace(withoutJsonFields, RedactionReplacers.PATH_VALUE);
    }

    /**
     * Only the exception's simple class name and its redacted message are used, never the stack
     * trace. A null message gives "error=" with nothing after it.
     */
    public static String describeError(final Throwable error) {
        final String simpleName = error.getClass().getSimpleName();
        final String message = error.getMessage();
        return "errorType=" + simpleName + " error=" + redactSecrets(message == null ? "" : message);
    }

    /**
     * Rotates only once the current log has reached 1048576 bytes (1 MiB). The indexes are shifted
     * from high to low (.5 deleted, then .4→.5, .3→.4, .2→.3, .1→.2, then the current log→.1) so
     * no rename overwrites a file that has not moved yet. Failed deletes and renames are ignored,
     * because their boolean results are not checked.
     */
    public static void rotateLogs(final File file) {
        if (file.exists() && file.length() >= 1048576L) {
            final File oldest = new File(file.getParentFile(), "belnenex.log.5");
            if (oldest.exists()) {
                oldest.delete();
            }
            for (int index = 4; index > 0; index--) {
                final File rotated = new File(file.getParentFile(), "belnenex.log." + index);
                if (rotated.exists()) {
                    rotated.renameTo(new File(file.getParentFile(), "belnenex.log." + (index + 1)));
                }
            }
            file.renameTo(new File(file.getParentFile(), "belnenex.log.1"));
        }
    }

    /**
     * Builds a status object with an empty runtime string, using the current startedAt and
     * vpnOptions fields.
     */
    public final JSObject statusObject(final boolean running) {
        return buildStatus(running, "", startedAt, vpnOptions);
    }

    /**
     * Tears down in a fixed order: stop the tun in Core, interrupt the runtime thread, shut down
     * and stop the service, reject any held start, clear the flags, unbind, and mark the tile
     * stopped. Passing null to rejectPending means only a held pendingStart is rejected. stop
     * calls this, and so does start when the running flag disagrees with the VPN consent state.
     */
    public final void resetCore() {
        Core.INSTANCE.stopTun();
        final Thread thread = this.runtimeThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.runtimeThread = null;
        final BelneNexVpnService service = this.vpnService;
        if (service != null) {
            service.shutdown();
        }
        this.stopVpnService();
        this.rejectPending(null, "核心启动已取消");
        this.vpnStarting = false;
        this.coreRunning = false;
        this.startedAt = 0L;
        unbindVpnService();
        TileStateStore.setRunning(this.activity, false);
    }

    /**
     * Copies each bundled geo data asset into the directory, but only when the target file is
     * missing or empty; an existing non-empty file is never overwritten. The method throws
     * IllegalStateException when the directory cannot be created. Asset and IO errors propagate
     * after both streams are closed.
     */
    public final void syncGeoData(final File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("\u521b\u5efa\u6838\u5fc3\u76ee\u5f55\u5931\u8d25 path=[local-path]");
        }
        for (final ValuePair geoFile : geoDataFiles) {
            final String assetPath = (String) geoFile.first;
            final String fileName = (String) geoFile.second;
            final File target = new File(directory, fileName);
            if (!target.exists() || target.length() <= 0L) {
                final InputStream input = activity.getAssets().open(assetPath);
                try {
                    final FileOutputStream output = new FileOutputStream(target);
                    try {
                        final byte[] buffer = new byte[8192];
                        // Copies in 8 KiB blocks until read returns -1. A zero-length read keeps
                        // the loop going.
                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                            output.write(buffer, 0, read);
                        }
                    } catch (Throwable copyError) {
                        StdUtils.closeFinally(output, copyError);
                        throw copyError;
                    }
                    output.close();
                } catch (Throwable error) {
                    StdUtils.closeFinally(input, error);
                    throw error;
                }
                input.close();
                Log.i("BelneNexCore",
                        "\u5df2\u540c\u6b65\u5185\u7f6eGeo\u6570\u636e file=" + fileName + " target=[local-path]");
            }
        }
    }

    /**
     * Finishes saveTextFile after the document picker returns. A cancelled picker resolves with ok
     * false and canceled true rather than rejecting. The content is read again from the saved
     * Invoke's arguments, and a write failure rejects with the error message.
     */
    @ActivityCallback
    public final void saveTextFileResult(final Invoke invoke, final ActivityOutcome outcome) throws JSONException {
        if (outcome.resultCode != Activity.RESULT_OK) {
            invoke.resolve(new JSObject().put("ok", false).put("canceled", true));
            return;
        }
        final Intent resultData = outcome.data;
        Uri data;
        if (resultData != null) {
            data = resultData.getData();
        }
        else {
            data = null;
        }
        if (data == null) {
            invoke.reject("保存位置无效");
            return;
        }
        final JSObject args = invoke.getArgs();
        String content = "";
        final String rawContent = args.getString("content", "");
        Object result;
        try {
            if (rawContent != null) {
                content = rawContent;
            }
            // Mode "wt" truncates the chosen document, so shorter content leaves no old bytes
            // behind at the end.
            final OutputStream output = activity.getContentResolver().openOutputStream(data, "wt");
            try {
                if (output == null) {
                    throw new IllegalStateException("无法打开目标文件");
                }
                final byte[] bytes = content.getBytes(TextCharsets.DEFAULT);
                output.write(bytes);
                output.flush();
            } catch (Throwable writeError) {
                StdUtils.closeFinally(output, writeError);
                throw writeError;
            }
            output.close();
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        if (!(result instanceof Failure)) {
            invoke.resolve(new JSObject().put("ok", true).put("uri", data.toString()));
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore", "规则文件写入失败 " + describeError(error));
            String message;
            if ((message = error.getMessage()) == null) {
                message = "写入失败";
            }
            invoke.reject("规则文件写入失败：".concat(message));
        }
    }

    /**
     * vpnService is cleared even when nothing was bound, so later code never talks to a stale
     * service. An unbind failure is only logged, and serviceBound is still set to false.
     */
    public final void unbindVpnService() {
        if (this.serviceBound) {
            Object result;
            try {
                activity.getApplicationContext().unbindService(this.vpnConnection);
                result = UnitValue.INSTANCE;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            final Throwable error = ResultUtils.exceptionOrNull(result);
            if (error != null) {
                Log.w("BelneNexCore", "VPN服务解绑失败 " + describeError(error));
            }
            this.serviceBound = false;
        }
        this.vpnService = null;
    }

    /**
     * Sends a JSON payload with "group-name" and "proxy-name" to Core. Missing arguments become
     * "". Core returns an error string: blank means success, and any other text is logged redacted
     * and returned to the caller as the rejection.
     */
    @Command
    public final void changeProxy(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        final String groupName = args.getString("groupName", "");
        final JSONObject request = new JSONObject().put("group-name", groupName == null ? "" : groupName);
        final String proxyName = args.getString("proxyName", "");
        final String payload = request.put("proxy-name", proxyName != null ? proxyName : "").toString();
        final String error = Core.INSTANCE.changeProxy(payload);
        if (StringExtensions.isBlank(error)) {
            invoke.resolve(new JSObject().put("ok", true));
            return;
        }
        Log.e("BelneNexCore", "核心切换节点失败 error=" + redactSecrets(error));
        invoke.reject(error);
    }

    @Command
    public final void closeConnections(final Invoke invoke) {
        final String error = Core.INSTANCE.closeConnections();
        if (StringExtensions.isBlank(error)) {
            invoke.resolve(new JSObject().put("ok", true));
            return;
        }
        Log.e("BelneNexCore", "核心连接清理失败 error=" + redactSecrets(error));
        invoke.reject(error);
    }

    /**
     * Reads and clears a one-shot flag, so a second call right after the first reports requested
     * false. The flag is removed only when it was set. apply() writes the removal asynchronously.
     */
    @Command
    public final void consumeTileToggle(final Invoke invoke) {
        final Context applicationContext = activity.getApplicationContext();
        final boolean toggleRequested = applicationContext.getSharedPreferences("belnenex_tile_action", Context.MODE_PRIVATE).getBoolean("toggle_requested", false);
        if (toggleRequested) {
            final SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("belnenex_tile_action", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("toggle_requested").apply();
        }
        invoke.resolve(new JSObject().put("ok", true).put("requested", toggleRequested));
    }

    @Command
    public final void copyLogs(final Invoke invoke) {
        // The work runs on the single-thread executor, so it is ordered against pending log writes
        // from log.
        BelneNexCorePlugin.singleThreadExecutor.execute(new PluginTask(this, invoke, 4));
    }

    @Command
    public final void deviceDiagnostics(final Invoke invoke) {
        // The Invoke is settled from a task posted to the main looper, not on the calling thread.
        mainHandler.post(new PluginTask(this, invoke, 3));
    }

    /**
     * Marks the tile as starting and schedules a DelayedCheck 8 s later. It then asks for the VPN
     * service to start, as a foreground service on API 26 and up. If that start throws, the flags
     * are cleared and the held start is rejected. Otherwise the method binds when not already
     * bound and starts the core thread only if the service is already connected; when it is not
     * yet connected, this method returns without starting the core.
     */
    public final void beginVpnStart() {
        final Context context = this.activity;
        Log.i("BelneNexCore", "VPN\u7ed1\u5b9a\u5f00\u59cb bound=" + serviceBound + " serviceReady=" + (this.vpnService != null));
        this.vpnStarting = true;
        TileSnapshot current;
        synchronized (TileStateStore.LOCK) {
            current = TileStateStore.snapshot;
        }
        TileStateStore.save(context, TileSnapshot.copy(current, false, true, null, 0.0, 0.0, 28));
        updateTileNotification(this.vpnService);
        mainHandler.postDelayed(new DelayedCheck(this, 3), 8000L);
        final Intent intent = new Intent(context.getApplicationContext(), BelneNexVpnService.class);
        Object result;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = context.getApplicationContext().startForegroundService(intent);
            } else {
                result = context.getApplicationContext().startService(intent);
            }
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final boolean failed = result instanceof Failure;
        if (!failed) {
            Log.i("BelneNexCore", "VPN\u524d\u53f0\u670d\u52a1\u542f\u52a8\u8bf7\u6c42\u5df2\u53d1\u9001");
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore", "VPN\u524d\u53f0\u670d\u52a1\u542f\u52a8\u5931\u8d25 " + describeError(error));
        }
        if (failed) {
            this.vpnStarting = false;
            TileStateStore.setRunning(context, false);
            rejectPending(null, "VPN\u670d\u52a1\u542f\u52a8\u5931\u8d25");
            return;
        }
        if (!serviceBound) {
            // Binding is skipped when a connection already exists, so that connection is not bound
            // twice.
            final boolean bound = context.getApplicationContext().bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
            Log.i("BelneNexCore", "VPN\u7ed1\u5b9a\u8bf7\u6c42\u5b8c\u6210 result=" + bound);
            // A failed bind also stops the service that was just started, so it does not keep
            // running without a client.
            if (!bound) {
                this.vpnStarting = false;
                TileStateStore.setRunning(context, false);
                Log.e("BelneNexCore", "VPN\u7ed1\u5b9a\u8bf7\u6c42\u5931\u8d25");
                stopVpnService();
                rejectPending(null, "VPN\u7ed1\u5b9a\u8bf7\u6c42\u5931\u8d25");
                return;
            }
        }
        if (this.vpnService != null) {
            startCoreThread();
        } else {
            Log.i("BelneNexCore", "\u7b49\u5f85VPN\u670d\u52a1\u8fde\u63a5");
        }
    }

    /**
     * Expects JSON with Base64 "iv" and "data" fields, as produced by encrypt; the "v" and "type"
     * fields are not checked. data holds the ciphertext followed by the 128-bit GCM tag. A wrong
     * key or altered bytes make doFinal throw, which secureStorageGet catches.
     */
    public final String decrypt(final String payload) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        final JSONObject object = new JSONObject(payload);
        final byte[] iv = Base64.decode(object.getString("iv"), Base64.NO_WRAP);
        final byte[] data = Base64.decode(object.getString("data"), Base64.NO_WRAP);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, loadSecretKey(), new GCMParameterSpec(128, iv));
        final byte[] plain = cipher.doFinal(data);
        return new String(plain, TextCharsets.DEFAULT);
    }

    /**
     * The cipher is initialised without an IV, so the provider generates a fresh random one for
     * every call and getIV reads it back after encryption. Encrypting the same value twice
     * therefore gives different output. Reusing one IV with the same key would break GCM, which is
     * why a fixed IV is never passed here.
     */
    public final String encrypt(final String value) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadSecretKey());
        final byte[] bytes = value.getBytes(TextCharsets.DEFAULT);
        final byte[] encrypted = cipher.doFinal(bytes);
        final byte[] iv = cipher.getIV();
        return new JSONObject().put("v", 1).put("type", "app-aes-gcm").put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString();
    }

    /**
     * Core returns JSON text. A reply that starts with {"error" after leading whitespace is
     * treated as a failure and passed back whole as the rejection. Any other reply is resolved as
     * an unparsed string under "providers".
     */
    @Command
    public final void getExternalProviders(final Invoke invoke) {
        final String externalProviders = Core.INSTANCE.getExternalProviders();
        if (StringExtensions.startsWith(StringExtensions.trimStart(externalProviders).toString(), "{\"error\"")) {
            Log.e("BelneNexCore", "\u6838\u5fc3\u8bfb\u53d6Provider\u5931\u8d25 error=" + redactSecrets(externalProviders));
            invoke.reject(externalProviders);
            return;
        }
        invoke.resolve(new JSObject().put("providers", externalProviders));
    }

    @Command
    public final void getProxyGroups(final Invoke invoke) {
        // Uses the same error test as getExternalProviders. A successful reply is resolved as an
        // unparsed string under "groups".
        final String proxyGroups = Core.INSTANCE.getProxyGroups();
        if (StringExtensions.startsWith(StringExtensions.trimStart(proxyGroups).toString(), "{\"error\"")) {
            Log.e("BelneNexCore", "\u6838\u5fc3\u8bfb\u53d6\u5206\u6d41\u7ec4\u5931\u8d25 error=" + redactSecrets(proxyGroups));
            invoke.reject(proxyGroups);
            return;
        }
        invoke.resolve(new JSObject().put("groups", proxyGroups));
    }

    /**
     * Each entry comes from buildAppInfo, so a missing package gives a row with installed false,
     * not a rejection.
     */
    @Command
    public final void googleServicesStatus(final Invoke invoke) {
        final JSONArray services = new JSONArray().put(buildAppInfo("playStore", "Google Play \u5546\u5e97", "com.android.vending"))
                .put(buildAppInfo("playServices", "Google Play \u670d\u52a1", "com.google.android.gms"))
                .put(buildAppInfo("servicesFramework", "Google \u670d\u52a1\u6846\u67b6", "com.google.android.gsf"));
        invoke.resolve(new JSObject().put("services", services));
    }

    /**
     * On API 26 and up, without permission to install packages, opens this app's unknown-sources
     * settings page and returns; installApkPermissionResult finishes the work. Below API 26, or
     * once permission is held, the installer is launched directly. An invalid path is rejected
     * inside resolveApkFile.
     */
    @Command
    public final void installApk(final Invoke invoke) throws JSONException {
        final File file = resolveApkFile(invoke);
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Context context = this.activity;
                if (!context.getPackageManager().canRequestPackageInstalls()) {
                    final Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + context.getPackageName()));
                    Object result;
                    try {
                        startActivityForResult(invoke, intent, "installApkPermissionResult");
                        result = UnitValue.INSTANCE;
                    } catch (Throwable e) {
                        result = new Failure(e);
                    }
                    final Throwable error = ResultUtils.exceptionOrNull(result);
                    if (error != null) {
                        Log.e("BelneNexCore",
                                "\u6253\u5f00\u672a\u77e5\u6765\u6e90\u5b89\u88c5\u6743\u9650\u8bbe\u7f6e\u5931\u8d25 "
                                + describeError(error));
                        final String message = error.getMessage();
                        invoke.reject("\u6253\u5f00\u672a\u77e5\u6765\u6e90\u5b89\u88c5\u6743\u9650\u8bbe\u7f6e\u5931\u8d25\uff1a"
                                .concat(message == null ? "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e" : message));
                    }
                    return;
                }
            }
            launchApk(file, invoke);
        }
    }

    /**
     * The file is checked again, because it could have been removed while the settings page was
     * open. If permission is still missing, the method rejects and asks the user to grant it and
     * tap again.
     */
    @ActivityCallback
    public final void installApkPermissionResult(final Invoke invoke, final ActivityOutcome outcome) throws JSONException {
        final File file = resolveApkFile(invoke);
        if (file == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            invoke.reject("\u8bf7\u5141\u8bb8\u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\u540e\u518d\u6b21\u70b9\u51fb\u7acb\u5373\u66f4\u65b0");
            return;
        }
        launchApk(file, invoke);
    }

    /**
     * The same three capabilities as the NetworkRequest in the constructor are tested. Without a
     * ConnectivityManager or capabilities, the network counts as unusable.
     */
    public final boolean isUsableNetwork(final Network network) {
        final ConnectivityManager manager = (ConnectivityManager) connectivityHolder.getValue();
        if (manager != null) {
            final NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level is lower-cased and mapped: "warn" and "warning" give warning, "debug" and "error"
     * keep their names, and anything else gives info. Example: "WARN" is logged with Log.w and
     * written as "WARNING". The message is redacted before both logcat and the file. The call
     * resolves before the file write finishes, because the write is queued on the single-thread
     * executor.
     */
    @Command
    public final void log(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        String level = "info";
        String rawLevel = args.getString("level", "info");
        if (rawLevel == null) {
            rawLevel = "info";
        }
        String message = "";
        final String rawMessage = args.getString("message", "");
        if (rawMessage != null) {
            message = rawMessage;
        }
        final Locale locale = Locale.ROOT;
        final String lowerLevel = rawLevel.toLowerCase(locale);
        switch (lowerLevel) {
            case "warn":
                level = "warning";
                break;
            case "debug":
                level = "debug";
                break;
            case "error":
                level = "error";
                break;
            case "warning":
                level = "warning";
                break;
            default:
                break;
        }
        final String redacted = redactSecrets(message);
        switch (level) {
            case "warning":
                Log.w("BelneNexApp", redacted);
                break;
            case "error":
                Log.e("BelneNexApp", redacted);
                break;
            case "debug":
                Log.d("BelneNexApp", redacted);
                break;
            default:
                Log.i("BelneNexApp", redacted);
                break;
        }
        // Collapses every run of CR/LF into one space, so each entry stays on one line of the
        // file.
        final Pattern newlines = Pattern.compile("[\\r\\n]+");
        final String singleLine = newlines.matcher(redacted).replaceAll(" ");
        final String trimmed = StringExtensions.trim(singleLine).toString();
        // Timestamps use the device's default time zone with millisecond precision, e.g.
        // "2024-01-02 03:04:05.678".
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        final String upperLevel = level.toUpperCase(locale);
        final String line = timestamp + " " + upperLevel + " BelneNexApp: " + trimmed + "\n";
        singleThreadExecutor.execute(new PluginRunnable(5, this, line));
        invoke.resolve(new JSObject().put("ok", true));
    }

    @Command
    public final void moveTaskToBack(final Invoke invoke) {
        // Passing true lets this work even when the activity is not the task's root.
        activity.moveTaskToBack(true);
        invoke.resolve(new JSObject().put("ok", true));
    }

    /**
     * Tauri calls this before the Activity is destroyed. The network callback is released, so a
     * recreated Activity's plugin does not leave this one registered.
     */
    @Override
    public void onDestroy() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) connectivityHolder.getValue();
        if (connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                // The callback was never registered: the constructor's registration failed.
            }
        }
    }

    /**
     * Prefers app-specific external storage and falls back to internal files when it is
     * unavailable. This method does not create the logs directory.
     */
    public final File logFile() {
        final Context applicationContext = activity.getApplicationContext();
        File externalFilesDir;
        if ((externalFilesDir = applicationContext.getExternalFilesDir(null)) == null) {
            externalFilesDir = applicationContext.getFilesDir();
        }
        return FileUtils.resolve(FileUtils.resolve(externalFilesDir, "logs"), "belnenex.log");
    }

    /**
     * The authority must equal the FileProvider authority declared for this package. The installer
     * needs the read grant to read the content: URI.
     */
    public final void launchApk(final File file, final Invoke invoke) {
        // resolve runs only after startActivity returns. Any exception, including one from a
        // missing FileProvider path or no installer app, rejects the Invoke with its message.
        Object result;
        try {
            final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            invoke.resolve(new JSObject().put("ok", true));
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore", "打开 APK 安装器失败 " + describeError(error));
            String message;
            if ((message = error.getMessage()) == null) {
                message = "没有可用安装器";
            }
            invoke.reject("打开 APK 安装器失败：".concat(message));
        }
    }

    /**
     * Trims and parses the URL, then requires a scheme from allowedSchemes. http or https links on
     * a Telegram host are rewritten to an app link. Every other allowed link is opened with a
     * plain view intent, which resolves on success and rejects with the error message on failure.
     */
    @Command
    public final void openExternalUrl(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        final String rawUrl = args.getString("url", "");
        final String url = rawUrl == null ? "" : StringExtensions.trim(rawUrl).toString();
        if (StringExtensions.isBlank(url)) {
            invoke.reject("\u5916\u90e8\u94fe\u63a5\u65e0\u6548");
            return;
        }
        Object parsed;
        try {
            parsed = Uri.parse(url);
        } catch (Throwable e) {
            parsed = new Failure(e);
        }
        final Uri uri = (Uri) (parsed instanceof Failure ? null : parsed);
        if (uri == null) {
            invoke.reject("\u5916\u90e8\u94fe\u63a5\u65e0\u6548");
            return;
        }
        final String scheme = uri.getScheme();
        String lowerScheme;
        if (scheme != null) {
            lowerScheme = scheme.toLowerCase(Locale.ROOT);
        } else {
            lowerScheme = null;
        }
        if (!IterableUtils.contains(allowedSchemes, lowerScheme)) {
            invoke.reject("\u4e0d\u652f\u6301\u6253\u5f00\u6b64\u7c7b\u94fe\u63a5\uff1a".concat(lowerScheme == null ? "unknown" : lowerScheme));
            return;
        }
        final boolean telegramLink = isTelegramLink(uri);
        final Activity context = this.activity;
        Object result = UnitValue.INSTANCE;
        if (telegramLink) {
            Uri appUri;
            if (isTelegramLink(uri)) {
                final List<String> pathSegments = uri.getPathSegments();
                final boolean empty = pathSegments.isEmpty();
                int charIndex = 0;
                String segment = empty ? null : pathSegments.get(0);
                if (segment != null) {
                    if (!segment.startsWith("+")) {
                        // Strip leading and trailing '@' from the username segment.
                        final char[] trimChars = {'@'};
                        // Two-phase trim. start moves right past each leading '@' until a
                        // character that is not '@' is found. Then end moves left past trailing
                        // '@' characters. charIndex is reset after each check. Example: "@@name@"
                        // gives start 2 and end 6 after the increment, so the result is "name".
                        int end = segment.length() - 1;
                        int start = 0;
                        boolean startFound = false;
                        while (start <= end) {
                            final char charAt = segment.charAt(!startFound ? start : end);
                            while (true) {
                                if (charIndex >= trimChars.length) {
                                    charIndex = -1;
                                    break;
                                }
                                if (charAt == trimChars[charIndex]) {
                                    break;
                                }
                                charIndex++;
                            }
                            final boolean matched = charIndex >= 0;
                            if (!startFound) {
                                if (!matched) {
                                    startFound = true;
                                } else {
                                    start++;
                                }
                            } else {
                                if (!matched) {
                                    break;
                                }
                                end--;
                            }
                            charIndex = 0;
                        }
                        end++;
                        String username = segment.subSequence(start, end).toString();
                        if (!telegramUsernamePattern.pattern.matcher(username).matches()) {
                            username = null;
                        }
                        if (username != null) {
                            appUri = new Uri.Builder().scheme("tg").authority("resolve")
                                    .appendQueryParameter("domain", username).build();
                        } else {
                            appUri = null;
                        }
                    } else {
                        if (segment.startsWith("+")) {
                            segment = segment.substring(1);
                        }
                        if (StringExtensions.isBlank(segment)) {
                            segment = null;
                        }
                        if (segment != null) {
                            appUri = new Uri.Builder().scheme("tg").authority("join").appendQueryParameter("invite", segment)
                                    .build();
                        } else {
                            appUri = null;
                        }
                    }
                } else {
                    appUri = null;
                }
            } else {
                appUri = null;
            }
            // Each Telegram package is tried in order, and a throw moves on to the next. When all
            // of them fail, one intent with no package is tried. If that also fails, or if no app
            // link could be built, the original URL is shown in a system chooser. opened is false
            // only when the chooser itself throws.
            boolean opened;
            launch: {
                if (appUri != null) {
                    // Try each known Telegram client, then any handler for the tg: link.
                    final Iterator<String> iterator = telegramPackages.iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            final String packageName = iterator.next();
                            Object attempt;
                            try {
                                final Intent intent = buildViewIntent(appUri);
                                intent.setPackage(packageName);
                                context.startActivity(intent);
                                attempt = result;
                            } catch (Throwable e) {
                                attempt = new Failure(e);
                            }
                            if (attempt instanceof Failure) {
                                continue;
                            }
                        } else {
                            Object attempt;
                            try {
                                context.startActivity(buildViewIntent(appUri));
                                attempt = result;
                            } catch (Throwable e) {
                                attempt = new Failure(e);
                            }
                            if (attempt instanceof Failure) {
                                break;
                            }
                        }
                        opened = true;
                        break launch;
                    }
                }
                try {
                    final Intent intent = Intent.createChooser(buildViewIntent(uri), null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                opened = !(result instanceof Failure);
            }
            if (opened) {
                invoke.resolve(new JSObject().put("ok", true));
                return;
            }
            invoke.reject("\u6253\u5f00 Telegram \u5931\u8d25\uff1a\u672a\u627e\u5230\u53ef\u7528\u5e94\u7528");
            return;
        }
        final Intent intent = buildViewIntent(uri);
        try {
            context.startActivity(intent);
            invoke.resolve(new JSObject().put("ok", true));
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore", "\u6253\u5f00\u5916\u90e8\u94fe\u63a5\u5931\u8d25 " + describeError(error));
            final String message = error.getMessage();
            invoke.reject("\u6253\u5f00\u5916\u90e8\u94fe\u63a5\u5931\u8d25\uff1a"
                    .concat(message == null ? "\u6ca1\u6709\u53ef\u7528\u5e94\u7528" : message));
        }
    }

    public final void syncDnsServers() {
        final ConnectivityManager manager = (ConnectivityManager) connectivityHolder.getValue();
        if (manager != null) {
            Iterable<Network> networks;
            synchronized (networkLock) {
                networks = IterableUtils.toList(activeNetworks);
            }
            final ArrayList<InetAddress> servers = new ArrayList<InetAddress>();
            final Iterator<Network> iterator = networks.iterator();
            while (iterator.hasNext()) {
                List<InetAddress> dnsServers = null;
                final LinkProperties linkProperties = manager.getLinkProperties(iterator.next());
                if (linkProperties != null) {
                    dnsServers = linkProperties.getDnsServers();
                }
                if (dnsServers == null) {
                    dnsServers = EmptyLists.INSTANCE;
                }
                servers.addAll(dnsServers);
            }
            final ArrayList<String> addresses = new ArrayList<String>();
            for (int index = 0; index < servers.size(); index++) {
                final InetAddress address = servers.get(index);
                String hostAddress = address.getHostAddress();
                String host;
                if (hostAddress != null) {
                    // Drop the IPv6 zone suffix.
                    final int zoneIndex = hostAddress.indexOf('%');
                    if (zoneIndex != -1) {
                        hostAddress = hostAddress.substring(0, zoneIndex);
                    }
                    host = StringExtensions.trim(hostAddress).toString();
                } else {
                    host = null;
                }
                if (host == null) {
                    host = "";
                }
                String server;
                if (StringExtensions.isBlank(host)) {
                    server = null;
                } else if (address instanceof Inet6Address) {
                    server = "[" + host + "]:53";
                } else {
                    server = host.concat(":53");
                }
                if (server != null) {
                    addresses.add(server);
                }
            }
            final String joined = String.join(",", new LinkedHashSet<String>(addresses));
            // lastDnsServers is updated before Core is called. If updateDns throws, the same list
            // is not sent again until it changes.
            synchronized (networkLock) {
                if (joined.equals(lastDnsServers)) {
                    return;
                }
                lastDnsServers = joined;
            }
            Object result;
            try {
                Core.INSTANCE.updateDns(joined);
                Log.i("BelneNexCore",
                        "\u7cfb\u7edfDNS\u5df2\u540c\u6b65 count=" + (!StringExtensions.isBlank(joined) ? StringExtensions.split(joined, new char[]{','}).size() : 0));
                result = UnitValue.INSTANCE;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            final Throwable error = ResultUtils.exceptionOrNull(result);
            if (error != null) {
                Log.w("BelneNexCore",
                        "\u7cfb\u7edfDNS\u540c\u6b65\u5931\u8d25 error=".concat(error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Queued on the single-thread executor, after any earlier log writes.
     */
    @Command
    public final void readLogs(final Invoke invoke) {
        BelneNexCorePlugin.singleThreadExecutor.execute(new PluginTask(this, invoke, 2));
    }

    /**
     * Available only on API 33 and up. The system's answer is delivered to TileAddCallback, which
     * settles the Invoke. Every early exit and every thrown exception resolves with status
     * "unsupported" (ok false) instead of rejecting, so callers always receive a result object.
     */
    @Command
    public final void requestAddTile(final Invoke invoke) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            invoke.resolve(buildResult("unsupported",
                    "Android 13 \u4ee5\u4e0b\u4e0d\u652f\u6301\u4e3b\u52a8\u6dfb\u52a0\u5feb\u6377\u78c1\u8d34"));
            return;
        }
        final Activity context = this.activity;
        final StatusBarManager statusBarManager = context.getSystemService(StatusBarManager.class);
        if (statusBarManager == null) {
            invoke.resolve(buildResult("unsupported", "\u7cfb\u7edf\u672a\u63d0\u4f9b\u5feb\u6377\u78c1\u8d34\u6dfb\u52a0\u670d\u52a1"));
            return;
        }
        final CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        final Icon icon = Icon.createWithResource(context, context.getApplicationInfo().icon);
        try {
            statusBarManager.requestAddTileService(new ComponentName(context.getApplicationContext(), BelneNexTileService.class),
                    label, icon, context.getMainExecutor(), new TileAddCallback(invoke));
        } catch (Throwable e) {
            Log.w("BelneNexCore", "\u5feb\u6377\u78c1\u8d34\u6dfb\u52a0\u8bf7\u6c42\u5f02\u5e38 " + describeError(e));
            final String message = e.getMessage();
            invoke.resolve(buildResult("unsupported",
                    message == null ? "\u5feb\u6377\u78c1\u8d34\u6dfb\u52a0\u8bf7\u6c42\u5931\u8d25" : message));
        }
    }

    /**
     * Below API 33, no runtime permission exists, so the result is "granted". "requested" means
     * only that the system dialog was launched with request code 1002; the user's choice is not
     * reported back by this command. A finishing or destroyed activity gives "unavailable".
     */
    @Command
    public final void requestNotificationPermission(final Invoke invoke) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            invoke.resolve(buildAvailability("granted", ""));
            return;
        }
        final Activity context = this.activity;
        if (context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            invoke.resolve(buildAvailability("granted", ""));
            return;
        }
        if (!context.isFinishing() && !context.isDestroyed()) {
            Object result;
            try {
                context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
                result = UnitValue.INSTANCE;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            if (!(result instanceof Failure)) {
                Log.i("BelneNexCore", "\u901a\u77e5\u6743\u9650\u8bf7\u6c42\u5df2\u53d1\u9001");
                invoke.resolve(buildAvailability("requested", ""));
            }
            final Throwable error = ResultUtils.exceptionOrNull(result);
            if (error != null) {
                Log.w("BelneNexCore", "\u901a\u77e5\u6743\u9650\u8bf7\u6c42\u5931\u8d25 " + describeError(error));
                invoke.resolve(buildAvailability("unavailable", "\u65e0\u6cd5\u6253\u5f00\u901a\u77e5\u6743\u9650\u8bf7\u6c42"));
            }
            return;
        }
        invoke.resolve(buildAvailability("unavailable", "\u4e3b\u754c\u9762\u5f53\u524d\u4e0d\u53ef\u7528"));
    }

    /**
     * Inset reading is done by a task posted to the main looper, because view state is read on the
     * UI thread.
     */
    @Command
    public final void safeAreaInsets(final Invoke invoke) {
        mainHandler.post(new PluginTask(this, invoke, 1));
    }

    /**
     * Every character in \ / : * ? " < > | is replaced with '_', so "my/rules?.txt" becomes
     * "my_rules_.txt". A blank result falls back to "rules.txt". Blank content is rejected before
     * the picker opens. The picker result goes to saveTextFileResult, which writes the content.
     */
    @Command
    public final void saveTextFile(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        String fileName = "rules.txt";
        final String rawFileName = args.getString("defaultFileName", "rules.txt");
        final String trimmedFileName = StringExtensions.trim(rawFileName == null ? "rules.txt" : rawFileName).toString();
        final Pattern invalidChars = Pattern.compile("[\\\\/:*?\"<>|]");
        final String safeFileName = invalidChars.matcher(trimmedFileName).replaceAll("_");
        if (!StringExtensions.isBlank(safeFileName)) {
            fileName = safeFileName;
        }
        final String content = args.getString("content", "");
        if (StringExtensions.isBlank(content != null ? content : "")) {
            invoke.reject("\u5bfc\u51fa\u5185\u5bb9\u4e3a\u7a7a");
            return;
        }
        final Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TITLE", fileName);
        Object result;
        try {
            startActivityForResult(invoke, intent, "saveTextFileResult");
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore",
                    "\u6253\u5f00\u89c4\u5219\u4fdd\u5b58\u4f4d\u7f6e\u9009\u62e9\u5668\u5931\u8d25 " + describeError(error));
            final String message = error.getMessage();
            invoke.reject("\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e\u9009\u62e9\u5668\u5931\u8d25\uff1a"
                    .concat(message == null ? "\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\u4e0d\u53ef\u7528" : message));
        }
    }

    /**
     * Tries the encrypted entry first. If it is missing, blank or fails to decrypt, the method
     * reads the legacy "<key>.__fallback" entry, re-encrypts it under the key, and removes the
     * fallback in a single edit. The value is returned only when that migration succeeds. In every
     * other case the response has no "value" field, and the call still resolves rather than
     * rejecting.
     */
    @Command
    public final void secureStorageGet(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        String key = "";
        final String rawKey = args.getString("key", "");
        if (rawKey != null) {
            key = rawKey;
        }
        if (!isValidStorageKey(key)) {
            invoke.reject("\u5b89\u5168\u5b58\u50a8 key \u65e0\u6548");
            return;
        }
        final SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        final JSObject response = new JSObject();
        final String stored = sharedPreferences.getString(key, null);
        if (stored != null && !StringExtensions.isBlank(stored)) {
            Object decrypted;
            try {
                decrypted = decrypt(stored);
            } catch (Throwable e) {
                decrypted = new Failure(e);
            }
            if (!(decrypted instanceof Failure)) {
                response.put("value", (String) decrypted);
                invoke.resolve(response);
                return;
            }
            final Throwable error = ResultUtils.exceptionOrNull(decrypted);
            if (error != null) {
                Log.w("BelneNexCore",
                        "\u5b89\u5168\u5b58\u50a8\u52a0\u5bc6\u8bfb\u53d6\u5931\u8d25\uff0c\u5c1d\u8bd5\u8bfb\u53d6\u65e7\u7248\u6570\u636e key=[storage-key] "
                        + describeError(error));
            }
        }
        final String legacy = sharedPreferences.getString(key.concat(".__fallback"), null);
        if (legacy != null) {
            Object decoded;
            try {
                decoded = decodeFallback(legacy);
            } catch (Throwable e) {
                decoded = new Failure(e);
            }
            if (!(decoded instanceof Failure)) {
                final String value = (String) decoded;
                Object migration;
                try {
                    final String encrypted = encrypt(value);
                    sharedPreferences.edit().putString(key, encrypted).remove(key.concat(".__fallback")).apply();
                    migration = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    migration = new Failure(e);
                }
                if (!(migration instanceof Failure)) {
                    Log.i("BelneNexCore",
                            "\u65e7\u5b89\u5168\u5b58\u50a8\u6570\u636e\u5df2\u8fc1\u79fb\u5230\u7a33\u5b9a\u52a0\u5bc6\u5b58\u50a8 key=[storage-key]");
                    response.put("value", value);
                }
                final Throwable migrationError = ResultUtils.exceptionOrNull(migration);
                if (migrationError != null) {
                    Log.e("BelneNexCore",
                            "\u65e7\u5b89\u5168\u5b58\u50a8\u6570\u636e\u8fc1\u79fb\u5931\u8d25\uff0c\u62d2\u7edd\u7ee7\u7eed\u4f7f\u7528\u65e7\u6570\u636e key=[storage-key] "
                            + describeError(migrationError));
                }
            }
            final Throwable error = ResultUtils.exceptionOrNull(decoded);
            if (error != null) {
                Log.w("BelneNexCore",
                        "\u65e7\u5b89\u5168\u5b58\u50a8\u6570\u636e\u8bfb\u53d6\u5931\u8d25 key=[storage-key] " + describeError(error));
            }
        }
        invoke.resolve(response);
    }

    /**
     * Removes both the encrypted entry and its legacy fallback, so a later get cannot bring back
     * the old value. apply() persists asynchronously.
     */
    @Command
    public final void secureStorageRemove(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        String key = "";
        final String rawKey = args.getString("key", "");
        if (rawKey != null) {
            key = rawKey;
        }
        if (!isValidStorageKey(key)) {
            invoke.reject("\u5b89\u5168\u5b58\u50a8 key \u65e0\u6548");
            return;
        }
        activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE).edit().remove(key)
                .remove(key.concat(".__fallback")).apply();
        invoke.resolve(new JSObject().put("ok", true));
    }

    /**
     * Writing a new value also removes any legacy fallback for the key, so secureStorageGet never
     * migrates a stale fallback over it. An encryption failure rejects the Invoke, and nothing is
     * written.
     */
    @Command
    public final void secureStorageSet(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        String value = "";
        String key = args.getString("key", "");
        if (key == null) {
            key = "";
        }
        final String rawValue = args.getString("value", "");
        if (rawValue != null) {
            value = rawValue;
        }
        if (!isValidStorageKey(key)) {
            invoke.reject("\u5b89\u5168\u5b58\u50a8 key \u65e0\u6548");
            return;
        }
        final SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("belnenex_secure_storage", Context.MODE_PRIVATE);
        Object result;
        try {
            final String encrypted = encrypt(value);
            sharedPreferences.edit().putString(key, encrypted).remove(key.concat(".__fallback")).apply();
            invoke.resolve(new JSObject().put("ok", true));
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.e("BelneNexCore", "\u5b89\u5168\u5b58\u50a8\u5199\u5165\u5931\u8d25 key=[storage-key] " + describeError(error));
            final String message = error.getMessage();
            invoke.reject("\u5b89\u5168\u5b58\u50a8\u5199\u5165\u5931\u8d25\uff1a"
                    .concat(message == null ? "\u52a0\u5bc6\u5931\u8d25" : message));
        }
    }

    /**
     * The mode is trimmed, lower-cased, and defaults to "global". It is sent through updateConfig
     * first. Only when the core reports "belnenexUpdateConfig not found" is the older setMode call
     * used. A blank error string means success.
     */
    @Command
    public final void setMode(final Invoke invoke) throws JSONException {
        final String rawMode = invoke.getArgs().getString("mode", "global");
        final String trimmedMode = StringExtensions.trim(rawMode != null ? rawMode : "global").toString();
        final Locale root = Locale.ROOT;
        final String mode = trimmedMode.toLowerCase(root);
        Log.i("BelneNexCore", "核心模式命令收到 mode=".concat(mode));
        final String payload = new JSONObject().put("mode", mode).toString();
        final Core core = Core.INSTANCE;
        String error = core.updateConfig(payload);
        if (StringExtensions.contains(error, "belnenexUpdateConfig not found")) {
            Log.w("BelneNexCore", "核心配置更新不可用 fallback=setMode error=" + redactSecrets(error));
            error = core.setMode(mode);
        }
        if (StringExtensions.isBlank(error)) {
            Log.i("BelneNexCore", "核心模式切换完成 mode=".concat(mode));
            invoke.resolve(new JSObject().put("mode", mode));
            return;
        }
        Log.e("BelneNexCore", "核心模式切换失败 error=" + redactSecrets(error));
        invoke.reject(error);
    }

    /**
     * Gathers the core home directory, YAML, controller address and an options JSON, then hands
     * everything to SetupTask on a daemon thread, which settles the Invoke. The defaults are: mode
     * "rule", empty node name, empty maps and arrays, dnsOverride false, dnsIpv6 true and dnsMode
     * "fast". A selectedMap that cannot be read falls back to an empty object.
     */
    @Command
    public final void setup(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        final File filesDir = activity.getFilesDir();
        final String defaultHome = FileUtils.resolve(filesDir, "mihomo").getAbsolutePath();
        final String homeDir = args.getString("homeDir", defaultHome);
        final File file = new File(homeDir != null ? homeDir : defaultHome);
        final String absolutePath = file.getAbsolutePath();
        final String rawConfigYaml = args.getString("configYaml", "");
        final String configYaml = rawConfigYaml == null ? "" : rawConfigYaml;
        final String rawController = args.getString("externalController", "");
        final String externalController = rawController == null ? "" : rawController;
        Object selected;
        try {
            selected = args.getJSObject("selectedMap", new JSObject());
        } catch (Throwable e) {
            selected = new Failure(e);
        }
        final JSObject emptyMap = new JSObject();
        final JSObject selectedMap = (JSObject) (selected instanceof Failure ? emptyMap : selected);
        final JSONObject rawRuleConfig = args.optJSONObject("customRuleConfig");
        final JSONObject customRuleConfig = rawRuleConfig == null ? new JSONObject() : rawRuleConfig;
        final JSONObject rawChainConfig = args.optJSONObject("chainProxyConfig");
        final JSONObject chainProxyConfig = rawChainConfig == null ? new JSONObject() : rawChainConfig;
        final JSONArray rawNameservers = args.optJSONArray("dnsNameservers");
        final JSONArray dnsNameservers = rawNameservers == null ? new JSONArray() : rawNameservers;
        final JSONArray rawProxyNameservers = args.optJSONArray("dnsProxyServerNameservers");
        final JSONArray dnsProxyServerNameservers = rawProxyNameservers == null ? new JSONArray() : rawProxyNameservers;
        // selectedMap is copied through its string form into a plain JSONObject before it is
        // nested into the options.
        final String options = new JSONObject().put("mode", args.optString("mode", "rule"))
                .put("selected-node-name", args.optString("selectedNodeName", ""))
                .put("selected-map", new JSONObject(selectedMap.toString())).put("custom-rule-config", customRuleConfig)
                .put("chain-proxy-config", chainProxyConfig).put("dnsOverride", args.optBoolean("dnsOverride", false))
                .put("dnsIpv6", args.optBoolean("dnsIpv6", true)).put("dnsMode", args.optString("dnsMode", "fast"))
                .put("dnsNameservers", dnsNameservers).put("dnsProxyServerNameservers", dnsProxyServerNameservers).toString();
        final Thread thread = new Thread(new SetupTask(configYaml, this, file, absolutePath, externalController, options, invoke));
        thread.setName("BelneNexSetupThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rejects while a start is in progress. VpnService.prepare returns null only when consent is
     * already held. If the core is running and consent is held, the current status is returned. If
     * the core is running but consent was revoked, the old core is reset first. pendingStart is
     * set before the consent screen opens, so rejectPending and the later callbacks can find it.
     */
    @Command
    public final void start(final Invoke invoke) {
        Log.i("BelneNexCore", "核心启动命令收到");
        if (this.vpnStarting || this.pendingStart != null) {
            invoke.reject("核心正在启动");
            return;
        }
        final Intent prepare = VpnService.prepare(this.activity);
        if (this.coreRunning) {
            if (prepare == null) {
                invoke.resolve(this.statusObject(true));
                return;
            }
            Log.w("BelneNexCore", "核心运行状态与 VPN 授权状态不一致，重置旧核心");
            this.resetCore();
        }
        this.pendingStart = invoke;
        if (prepare != null) {
            Log.i("BelneNexCore", "请求VPN权限");
            // Without an activity to handle the prepare intent, the start is rejected with a coded
            // message instead of calling startActivityForResult.
            if (this.activity.getPackageManager().resolveActivity(prepare, 0) != null) {
                try {
                    startActivityForResult(invoke, prepare, "vpnPermissionResult");
                    return;
                }
                catch (Exception error) {
                    this.vpnStarting = false;
                    Log.e("BelneNexCore", "VPN权限请求失败 " + describeError(error));
                    String message;
                    if ((message = error.getMessage()) == null) {
                        message = "无法打开授权界面";
                    }
                    this.rejectPending(invoke, "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:VPN 权限请求失败：".concat(message));
                    return;
                }
            }
            this.vpnStarting = false;
            Log.e("BelneNexCore", "VPN权限界面不可用 intent=" + prepare);
            this.rejectPending(invoke, "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:系统缺少 VPN 授权界面，无法授权加速服务");
            return;
        }
        Log.i("BelneNexCore", "VPN权限已授权，跳过授权界面");
        this.beginVpnStart();
        Log.i("BelneNexCore", "核心启动命令已接受");
    }

    /**
     * Without includeRuntime, a task posted to the main looper answers. With it, the volatile
     * fields are copied on the calling thread and StatusTask runs on a daemon thread with that
     * snapshot, so it does not read the fields again.
     */
    @Command
    public final void status(final Invoke invoke) throws JSONException {
        if (!invoke.getArgs().optBoolean("includeRuntime", false)) {
            this.mainHandler.post(new PluginTask(this, invoke, 0));
            return;
        }
        final boolean coreRunning = this.coreRunning;
        final long startedAt = this.startedAt;
        final String vpnOptions = this.vpnOptions;
        final Thread thread = new Thread(new StatusTask(coreRunning, invoke, startedAt, vpnOptions));
        thread.setName("BelneNexStatusThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Command
    public final void stop(final Invoke invoke) {
        Log.i("BelneNexCore", "核心停止命令收到");
        this.resetCore();
        Log.i("BelneNexCore", "核心停止命令完成");
        invoke.resolve(statusObject(false));
    }

    /**
     * Any failure is only logged, because stopping is best effort in the teardown paths.
     */
    public final void stopVpnService() {
        Object result;
        try {
            result = activity.getApplicationContext().stopService(new Intent(activity.getApplicationContext(), BelneNexVpnService.class));
        } catch (Throwable e) {
            result = new Failure(e);
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.w("BelneNexCore", "VPN前台服务停止请求失败 " + describeError(error));
        }
    }

    /**
     * The held pendingStart takes priority over the passed Invoke, which is then ignored. The
     * passed Invoke is used only when nothing is held. With neither set, nothing happens.
     * pendingStart is cleared before reject, so a start issued from the rejection sees no start in
     * progress.
     */
    public final void rejectPending(Invoke invoke, final String message) {
        final Invoke pending = this.pendingStart;
        if (pending == null) {
            if (invoke == null) {
                return;
            }
        } else {
            invoke = pending;
        }
        this.pendingStart = null;
        invoke.reject(message);
    }

    /**
     * Does nothing without a service, or when the core is neither running nor starting. The
     * notification uses a fresh tile snapshot whose running and starting values come from this
     * plugin's flags, and starting is true only while the core is not yet running.
     */
    public final void updateTileNotification(final BelneNexVpnService service) {
        if (service == null || !this.coreRunning && !this.vpnStarting) {
            return;
        }
        TileSnapshot current;
        synchronized (TileStateStore.LOCK) {
            current = TileStateStore.snapshot;
        }
        final TileSnapshot snapshot = TileSnapshot.copy(current, this.coreRunning, this.vpnStarting && !this.coreRunning, null, 0.0, 0.0, 28);
        final Context context = this.activity;
        final String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        final String statusText = TileStateStore.statusText(snapshot);
        service.updateNotification(label, !snapshot.running && !snapshot.starting ? "\u52a0\u901f\u672a\u5f00\u542f" : statusText,
                TileStateStore.detailText(snapshot));
    }

    /**
     * A timeout that is missing or not an int defaults to 5000. The payload carries "proxy-name",
     * "test-url" and "timeout", and CoreTask on workerPool settles the Invoke. The payload is
     * logged redacted, so a test URL with credentials shows as "[url]".
     */
    @Command
    public final void testDelay(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        Object timeout;
        try {
            timeout = args.getInt("timeout");
        } catch (Throwable e) {
            timeout = new Failure(e);
        }
        final int timeoutMs = timeout instanceof Failure ? 5000 : (Integer) timeout;
        final String proxyName = args.getString("proxyName", "");
        final JSONObject request = new JSONObject().put("proxy-name", proxyName == null ? "" : proxyName);
        final String testUrl = args.getString("testUrl", "");
        final String payload = request.put("test-url", testUrl != null ? testUrl : "").put("timeout", timeoutMs).toString();
        Log.i("BelneNexCore", "核心测速命令收到 payload=" + redactSecrets(payload));
        BelneNexCorePlugin.workerPool.execute(new CoreTask(payload, invoke, 0));
    }

    /**
     * A missing config is sent to Core as "{}". A blank error string means success.
     */
    @Command
    public final void updateConfig(final Invoke invoke) throws JSONException {
        final String config = invoke.getArgs().getJSObject("config", new JSObject()).toString();
        final String error = Core.INSTANCE.updateConfig(config);
        if (StringExtensions.isBlank(error)) {
            invoke.resolve(new JSObject().put("ok", true));
            return;
        }
        Log.e("BelneNexCore", "核心配置更新失败 error=" + redactSecrets(error));
        invoke.reject(error);
    }

    @Command
    public final void updateExternalProvider(final Invoke invoke) throws JSONException {
        final String rawName = invoke.getArgs().getString("providerName", "");
        String providerName;
        if (rawName != null) {
            providerName = rawName;
        }
        else {
            providerName = "";
        }
        Log.i("BelneNexCore", "核心Provider更新命令收到 provider=[provider]");
        final String error = Core.INSTANCE.updateExternalProvider(providerName);
        if (StringExtensions.isBlank(error)) {
            Log.i("BelneNexCore", "核心Provider更新完成 provider=[provider]");
            invoke.resolve(new JSObject().put("ok", true));
            return;
        }
        Log.e("BelneNexCore", "核心Provider更新失败 error=" + redactSecrets(error));
        invoke.reject(error);
    }

    /**
     * The target is passed unchecked to CoreTask, which runs on its own daemon thread and settles
     * the Invoke.
     */
    @Command
    public final void updateGeoData(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        final String rawTarget = args.getString("target", "");
        String target;
        if (rawTarget != null) {
            target = rawTarget;
        }
        else {
            target = "";
        }
        Log.i("BelneNexCore", "核心Geo数据更新命令收到 target=".concat(target));
        final Thread thread = new Thread(new CoreTask(target, invoke, 1));
        thread.setName("BelneNexGeoDataUpdateThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * running is true if either the core reports running or the caller says so. starting comes
     * only from this plugin's own flags, whatever the arguments say. The snapshot is saved before
     * the notification is refreshed, so both show the same state.
     */
    @Command
    public final void updateTileStatus(final Invoke invoke) throws JSONException {
        final JSONObject args = invoke.getArgs();
        final boolean running = this.coreRunning || args.optBoolean("running", false);
        final boolean starting = this.vpnStarting && !this.coreRunning;
        final String nodeName = args.optString("nodeName", "");
        final double trafficUsedGb = args.optDouble("trafficUsedGb", 0.0);
        final double trafficTotalGb = args.optDouble("trafficTotalGb", 0.0);
        final TileSnapshot snapshot = new TileSnapshot(running, starting, nodeName, trafficUsedGb, trafficTotalGb);
        TileStateStore.save(this.activity, snapshot);
        this.updateTileNotification(this.vpnService);
        invoke.resolve(new JSObject().put("ok", true));
    }

    /**
     * Any result other than RESULT_OK, including the user backing out, rejects the held start.
     */
    @ActivityCallback
    public final void vpnPermissionResult(final Invoke invoke, final ActivityOutcome outcome) {
        final int resultCode = outcome.resultCode;
        Log.i("BelneNexCore", "VPN权限结果 code=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            this.beginVpnStart();
            Log.i("BelneNexCore", "授权后核心启动命令已接受");
            return;
        }
        this.vpnStarting = false;
        Log.e("BelneNexCore", "VPN权限拒绝");
        this.rejectPending(invoke, "用户未授权 VPN 权限");
    }

    /**
     * Blank text is rejected before the clipboard is touched. A missing ClipboardManager, or any
     * other failure, is logged and rejected with a fixed message.
     */
    @Command
    public final void writeClipboard(final Invoke invoke) throws JSONException {
        final JSObject args = invoke.getArgs();
        final String rawText = args.getString("text", "");
        String text;
        if (rawText != null) {
            text = rawText;
        }
        else {
            text = "";
        }
        if (StringExtensions.isBlank(text)) {
            invoke.reject("剪贴板内容为空");
            return;
        }
        Object result;
        try {
            final Context applicationContext = this.activity.getApplicationContext();
            final ClipboardManager clipboardManager = applicationContext.getSystemService(ClipboardManager.class);
            if (clipboardManager == null) {
                throw new IllegalStateException("系统剪贴板不可用");
            }
            clipboardManager.setPrimaryClip(ClipData.newPlainText("BelneNex", text));
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        if (!(result instanceof Failure)) {
            invoke.resolve(new JSObject().put("ok", true));
        }
        final Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            Log.w("BelneNexCore", "写入系统剪贴板失败 " + describeError(error));
            invoke.reject("写入系统剪贴板失败");
        }
    }

    /**
     * Reads the Base64 key from the no-backup files directory, so it is not included in backups. A
     * key that is missing, cannot be decoded, or is not exactly 32 bytes is replaced by a new
     * random 32-byte AES-256 key written to the same file. Entries encrypted under the previous
     * key then fail to decrypt, and secureStorageGet falls through to the fallback entry.
     */
    public final SecretKeySpec loadSecretKey() throws IOException {
        final File noBackupFilesDir = activity.getApplicationContext().getNoBackupFilesDir();
        final File keyFile = FileUtils.resolve(noBackupFilesDir, "belnenex_secure_storage.key");
        byte[] keyBytes;
        readKey: {
            if (keyFile.exists()) {
                Object decoded;
                try {
                    decoded = Base64.decode(StringExtensions.trim(FileUtils.readText(keyFile, TextCharsets.DEFAULT)).toString(), Base64.NO_WRAP);
                } catch (Throwable e) {
                    decoded = new Failure(e);
                }
                if (!(decoded instanceof Failure)) {
                    keyBytes = (byte[]) decoded;
                    if (keyBytes.length == 32) {
                        break readKey;
                    }
                    Log.w("BelneNexCore",
                            "\u5b89\u5168\u5b58\u50a8\u8f6f\u4ef6\u5bc6\u94a5\u957f\u5ea6\u5f02\u5e38\uff0c\u51c6\u5907\u91cd\u5efa size="
                            + keyBytes.length);
                }
                final Throwable error = ResultUtils.exceptionOrNull(decoded);
                if (error != null) {
                    Log.w("BelneNexCore",
                            "\u5b89\u5168\u5b58\u50a8\u8f6f\u4ef6\u5bc6\u94a5\u8bfb\u53d6\u5931\u8d25\uff0c\u51c6\u5907\u91cd\u5efa "
                            + describeError(error));
                }
            }
            // Missing or unusable key: generate a new random AES-256 key and persist it.
            keyBytes = new byte[32];
            new SecureRandom().nextBytes(keyBytes);
            final File parentFile = keyFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            final String encoded = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            final FileOutputStream stream = new FileOutputStream(keyFile);
            try {
                FileUtils.writeText(stream, encoded, TextCharsets.DEFAULT);
            } catch (Throwable writeError) {
                StdUtils.closeFinally(stream, writeError);
                throw writeError;
            }
            stream.close();
            Log.i("BelneNexCore", "\u5b89\u5168\u5b58\u50a8\u8f6f\u4ef6\u5bc6\u94a5\u5df2\u521b\u5efa path=[local-path]");
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * With no connected service, vpnStarting is set back to true so the start stays marked as
     * pending. Otherwise the flag is cleared before the daemon start thread is launched with the
     * service.
     */
    public final void startCoreThread() {
        final BelneNexVpnService service = this.vpnService;
        if (service == null) {
            Log.w("BelneNexCore", "VPN启动延后 reason=service_null");
            this.vpnStarting = true;
            return;
        }
        this.vpnStarting = false;
        final Thread thread = new Thread(new PluginRunnable(6, this, service));
        thread.setName("BelneNexStartThread");
        thread.setDaemon(true);
        thread.start();
    }
}
