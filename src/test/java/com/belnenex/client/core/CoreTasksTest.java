/*
 * Robolectric tests of the plugin's core tasks: setup and status, delay tests against a local HTTP
 * server, geo data, log writing, rotation and reading, device diagnostics, insets, system DNS sync
 * and secret redaction. write and read are UTF-8 file helpers used to seed and inspect the
 * plugin's files.
 */
package com.belnenex.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

public class CoreTasksTest extends PluginTestBase {
    private static void write(final File file, final String text) throws Exception {
        // Parent folders are made first so files can be seeded where the plugin has not created
        // them yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void setupCopiesMissingGeoDataAndKeepsTheOptions() throws Exception {
        final File home = new File(host.app.getFilesDir(), "mihomo");
        write(new File(home, "GeoIP.dat"), "mine");
        write(new File(home, "ASN.mmdb"), "");
        // An existing non-empty GeoIP.dat is kept, while the empty ASN.mmdb is treated as missing
        // and replaced by the bundled copy.
        setup();
        assertEquals("mine", read(new File(home, "GeoIP.dat")));
        assertEquals("placeholder ASN.mmdb\n", read(new File(home, "ASN.mmdb")));
        // Geo files absent before setup are copied in.
        assertTrue(new File(home, "GeoSite.dat").length() > 0 && new File(home, "geoip.metadb").length() > 0);
        final String options = ok("status", "{}").getString("vpnOptions");
        // status exposes the options setup kept, including the selected group map and the DNS
        // mode.
        assertTrue(options, options.contains("\"selected-map\":{\"Proxy\":\"HK\"}") && options.contains("\"dnsMode\":\"fast\""));
        // A blank config is rejected by the core.
        assertEquals("config is empty", rejected("setup", "{\"configYaml\":\" \"}"));
    }

    @Test
    public void statusWithoutARunningCore() throws Exception {
        for (final String args : new String[]{"{}", "{\"includeRuntime\":true}"}) {
            final String status = ok("status", args).toString();
            // With or without includeRuntime, a stopped core reports running false and every other
            // field empty, in this key order.
            assertEquals("{\"running\":false,\"runtime\":\"\",\"runtimeStartedAt\":\"\",\"vpnOptions\":\"\"}", status);
        }
    }

    @Test
    public void testDelayTimesARequestToTheTestUrl() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // 204 and no body.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
            // Only a non-negative delay is checked, since the timing itself varies.
            assertTrue(ok("testDelay", "{\"proxyName\":\"HK\",\"testUrl\":\"" + url + "\",\"timeout\":3000}").getLong("delay") >= 0L);
        } finally {
            server.stop(0);
        }
        // A malformed URL rejects with the core's JSON error text.
        assertTrue(rejected("testDelay", "{\"proxyName\":\"HK\",\"testUrl\":\"not a url\"}").startsWith("{\"error\""));
    }

    @Test
    public void updateGeoData() throws Exception {
        setup();
        assertTrue(ok("updateGeoData", "{\"target\":\"GeoSite\"}").getBoolean("ok"));
        assertEquals("unknown geo data: other", rejected("updateGeoData", "{\"target\":\"other\"}"));
    }

    @Test
    public void logWritesOneRedactedLineAtTheMappedLevel() throws Exception {
        // The CR LF becomes one space, password=hunter2 is masked and the trailing space goes,
        // keeping the entry on one line; WARN is written as WARNING.
        ok("log", "{\"level\":\"WARN\",\"message\":\"登录\\r\\npassword=hunter2 \"}");
        // verbose maps to INFO and debug to DEBUG, as the line endings below check.
        ok("log", "{\"level\":\"verbose\",\"message\":\"debug me\"}");
        ok("log", "{\"level\":\"debug\",\"message\":\"d\"}");
        final String[] lines = ok("readLogs", "{}").getString("logs").split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING BelneNexApp: 登录 password=\\[secret]"));
        assertTrue(lines[1], lines[1].endsWith(" INFO BelneNexApp: debug me"));
        assertTrue(lines[2], lines[2].endsWith(" DEBUG BelneNexApp: d"));
        // The first logcat entry for the tag also carries the WARN priority.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("BelneNexApp").get(0).type);
    }

    @Test
    public void logRotatesPastOneMebibyte() throws Exception {
        final File log = host.plugin.logFile();
        // A log already at 1048576 bytes rotates on the next write: the old .1 moves to .2, the
        // full log becomes .1 and the new line starts a fresh log.
        write(new File(log.getParentFile(), "belnenex.log.1"), "older");
        write(log, "x".repeat(1048576));
        ok("log", "{\"message\":\"new\"}");
        ok("readLogs", "{}");
        assertEquals(1048576L, new File(log.getParentFile(), "belnenex.log.1").length());
        assertEquals("older", read(new File(log.getParentFile(), "belnenex.log.2")));
        assertTrue(read(log).endsWith(" INFO BelneNexApp: new\n"));
    }

    @Test
    public void copyLogsPutsTheLogOnTheClipboard() throws Exception {
        ok("log", "{\"message\":\"copied\"}");
        ok("copyLogs", "{}");
        final ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(" INFO BelneNexApp: copied\n"));
    }

    @Test
    public void deviceDiagnosticsListsTheWebViews() throws Exception {
        final String diagnostics = ok("deviceDiagnostics", "{}").toString();
        // Checks the reported SDK level and that a WebView package is listed.
        assertTrue(diagnostics, diagnostics.contains("\"sdkInt\":35") && diagnostics.contains("\"packageName\":\"com.android.chrome\""));
    }

    @Test
    public void safeAreaInsetsReportsEdgesAndDensity() throws Exception {
        final String insets = ok("safeAreaInsets", "{}").toString();
        // Every edge is a whole pixel count and density is 1 on the test display, with keys in
        // this order.
        assertTrue(insets, insets.matches("\\{\"topPx\":\\d+,\"rightPx\":\\d+,\"bottomPx\":\\d+,\"leftPx\":\\d+,"
                + "\"statusBarTopPx\":\\d+,\"navigationBarBottomPx\":\\d+,\"density\":1}"));
    }

    @Test
    public void systemDnsFollowsTheUsableNetworks() throws Exception {
        final ShadowConnectivityManager connectivity = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        // Callbacks must be enabled for the shadow to deliver capability and link changes to the
        // plugin's listener.
        connectivity.setNetworkCallbacksEnabled(true);
        final LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("1.1.1.1"));
        properties.addDnsServer(InetAddress.getByName("2606:4700::1111"));
        final Network vpn = ShadowNetwork.newInstance(41);
        connectivity.setLinkProperties(vpn, properties);
        // This network lacks capability 15, and its DNS servers must not reach the runtime.
        connectivity.setNetworkCapabilities(vpn, new NetworkCapabilities.Builder().addCapability(12).addCapability(28).removeCapability(15).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Core.INSTANCE.getRuntime().contains("1.1.1.1"));
        final Network wifi = ShadowNetwork.newInstance(42);
        connectivity.setLinkProperties(wifi, properties);
        connectivity.setNetworkCapabilities(wifi, new NetworkCapabilities.Builder().addCapability(12).addCapability(28).build());
        // The second network's capabilities are set twice before the looper runs.
        connectivity.setNetworkCapabilities(wifi, new NetworkCapabilities.Builder().addCapability(12).addCapability(28).addCapability(11).build());
        shadowOf(Looper.getMainLooper()).idle();
        // The JVM writes IPv6 addresses uncompressed where Android writes 2606:4700::1111.
        final String ipv6 = InetAddress.getByName("2606:4700::1111").getHostAddress();
        // IPv6 servers are bracketed with port 53 and joined to IPv4 ones by a comma.
        assertTrue(Core.INSTANCE.getRuntime().contains("\"dns\":\"1.1.1.1:53,[" + ipv6 + "]:53\""));
        // Exactly one sync line is logged for the two servers despite the two capability updates.
        assertEquals(1L, ShadowLog.getLogsForTag("BelneNexCore").stream().filter(item -> item.msg.equals("系统DNS已同步 count=2")).count());
    }

    @Test
    public void readLogTailJoinsOldestFirstAndKeepsTheNewestTail() throws Exception {
        final File dir = new File(host.app.getCacheDir(), "logs");
        final File log = new File(dir, "belnenex.log");
        // With no log files the tail is empty.
        assertEquals("", BelneNexCorePlugin.readLogTail(log));
        for (int index = 1; index <= 5; index++) {
            // Rotated files 1 to 5 with .3 left empty; higher numbers are older and come first,
            // the empty one is skipped, and each part sits on its own line.
            write(new File(dir, "belnenex.log." + index), index == 3 ? "" : "part" + index);
        }
        write(log, "current");
        assertEquals("part5\npart4\npart2\npart1\ncurrent", BelneNexCorePlugin.readLogTail(log));
        write(new File(dir, "belnenex.log.1"), "a".repeat(300000));
        write(log, "b".repeat(300000));
        final String tail = BelneNexCorePlugin.readLogTail(log);
        // The tail is capped at 500000 characters: 300000 b's, the newline and the last 199999 a's
        // of the older file.
        assertEquals(500000, tail.length());
        assertTrue(tail.startsWith("a".repeat(199999) + "\nb"));
    }

    @Test
    public void redactSecretsHidesUrlsEmailsTokensAndPaths() {
        // Links become [url], e-mail addresses [email], bearer tokens and token or sessionId
        // values, numeric ones too, [secret], and absolute local paths [local-path]; the rest,
        // such as &x=1, survives.
        assertEquals("see [url] mail [email] Bearer [secret] token=[secret]&x=1 {\"sessionId\":\"[secret]\",\"n\":2} "
                        + "path=[local-path]",
                BelneNexCorePlugin.redactSecrets("see https://a.b/c?token=1 mail Me@Example.com Bearer abc.def token=t0k&x=1 "
                        + "{\"sessionId\": 12,\"n\":2} path=/data/user/0/x"));
    }
}
