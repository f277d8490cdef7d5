/*
 * Stand-in for the native proxy core (in the app a JNI bridge into a mihomo-based engine, which
 * can't be built here). It keeps the state that the calls give it and answers from it: an error
 * is text and "" is success; a JSON answer fails as {"error":"..."}.
 */
package com.belnenex.client.core;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Core {
    public static final Core INSTANCE = new Core();

    private String homeDir;
    private String mode = "rule";
    private String dns = "";
    private int tunFd = -1;
    private final Map<String, String> selected = new TreeMap<String, String>();
    private final Map<String, Long> providers = new TreeMap<String, Long>();

    private Core() {
    }

    private static String errorJson(final String message) {
        return new JSONObject(Map.of("error", message)).toString();
    }

    private static String checkMode(final String mode) {
        return mode.equals("rule") || mode.equals("global") || mode.equals("direct") ? "" : "invalid mode: " + mode;
    }

    /**
     * Takes the home folder, the YAML config, the controller address and the options JSON. The
     * proxy providers are the keys under the config's top-level "proxy-providers:".
     */
    public synchronized String setup(final String homeDir, final String configYaml, final String externalController,
            final String options) {
        if (configYaml.trim().isEmpty()) {
            return "config is empty";
        }
        if (!new File(homeDir).isDirectory()) {
            return "home dir not found";
        }
        try {
            final JSONObject parsed = new JSONObject(options);
            final String newMode = parsed.optString("mode", "rule");
            final String modeError = checkMode(newMode);
            if (!modeError.isEmpty()) {
                return modeError;
            }
            selected.clear();
            final JSONObject map = parsed.optJSONObject("selected-map");
            if (map != null) {
                for (final Iterator<String> keys = map.keys(); keys.hasNext();) {
                    final String group = keys.next();
                    selected.put(group, map.getString(group));
                }
            }
            mode = newMode;
        } catch (Exception e) {
            return "invalid options: " + e.getMessage();
        }
        providers.clear();
        boolean inProviders = false;
        for (final String line : configYaml.split("\n")) {
            if (!line.startsWith(" ")) {
                inProviders = line.trim().equals("proxy-providers:");
            } else if (inProviders && line.matches("  [^ #][^:]*:\\s*")) {
                providers.put(line.trim().replaceAll(":$", "").trim(), 0L);
            }
        }
        this.homeDir = homeDir;
        return "";
    }

    public synchronized String startTun(final int fd, final String options) {
        if (homeDir == null) {
            return "core not set up";
        }
        if (fd < 0) {
            return "invalid tun fd";
        }
        try {
            new JSONObject(options);
        } catch (Exception e) {
            return "invalid options: " + e.getMessage();
        }
        tunFd = fd;
        return "";
    }

    public synchronized void stopTun() {
        tunFd = -1;
    }

    /**
     * The runtime report that status asks for while the core runs.
     */
    public synchronized String getRuntime() {
        return new JSONObject(Map.of("mode", mode, "tun", tunFd >= 0, "dns", dns)).toString();
    }

    public synchronized String changeProxy(final String payload) {
        if (homeDir == null) {
            return "core not set up";
        }
        try {
            final JSONObject parsed = new JSONObject(payload);
            final String group = parsed.optString("group-name").trim();
            final String proxy = parsed.optString("proxy-name").trim();
            if (group.isEmpty() || proxy.isEmpty()) {
                return "group-name and proxy-name are required";
            }
            selected.put(group, proxy);
            return "";
        } catch (Exception e) {
            return "invalid payload: " + e.getMessage();
        }
    }

    public synchronized String closeConnections() {
        return homeDir == null ? "core not set up" : "";
    }

    public synchronized String getExternalProviders() {
        if (homeDir == null) {
            return errorJson("core not set up");
        }
        final JSONObject result = new JSONObject();
        try {
            for (final Map.Entry<String, Long> provider : providers.entrySet()) {
                result.put(provider.getKey(), new JSONObject().put("name", provider.getKey()).put("updatedAt", provider.getValue()));
            }
        } catch (Exception e) {
            return errorJson(e.getMessage());
        }
        return result.toString();
    }

    public synchronized String updateExternalProvider(final String name) {
        if (!providers.containsKey(name)) {
            return "provider not found: " + name;
        }
        // Only the provider's timestamp is changed here, and nothing is fetched, unlike a mihomo
        // provider update, which downloads the provider's content again.
        providers.put(name, System.currentTimeMillis());
        return "";
    }

    public synchronized String getProxyGroups() {
        if (homeDir == null) {
            return errorJson("core not set up");
        }
        final JSONArray groups = new JSONArray();
        try {
            for (final Map.Entry<String, String> group : selected.entrySet()) {
                groups.put(new JSONObject().put("name", group.getKey()).put("now", group.getValue()));
            }
            return new JSONObject().put("mode", mode).put("groups", groups).toString();
        } catch (Exception e) {
            return errorJson(e.getMessage());
        }
    }

    /**
     * Applies the fields of a config patch; "mode" is the one that the core keeps.
     */
    public synchronized String updateConfig(final String payload) {
        try {
            return setMode(new JSONObject(payload).optString("mode", mode));
        } catch (Exception e) {
            return "invalid config: " + e.getMessage();
        }
    }

    public synchronized String setMode(final String newMode) {
        if (homeDir == null) {
            return "core not set up";
        }
        final String error = checkMode(newMode);
        if (error.isEmpty()) {
            mode = newMode;
        }
        return error;
    }

    public synchronized void updateDns(final String servers) {
        dns = servers;
    }

    /**
     * Times a real HTTP request to the payload's test-url within its timeout (ms).
     */
    public String testDelay(final String payload) {
        try {
            final JSONObject parsed = new JSONObject(payload);
            final int timeout = parsed.optInt("timeout", 5000);
            final long begin = System.nanoTime();
            final HttpURLConnection connection = (HttpURLConnection) new URL(parsed.getString("test-url")).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            final long delay = (System.nanoTime() - begin) / 1000000L;
            return delay > timeout ? errorJson("timeout") : new JSONObject(Map.of("delay", delay)).toString();
        } catch (Exception e) {
            return errorJson(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Refreshes one of the geo files in the home folder: geoip, geosite, mmdb or asn.
     */
    public synchronized String updateGeoData(final String target) {
        if (homeDir == null) {
            return "core not set up";
        }
        final Map<String, String> files = Map.of("geoip", "GeoIP.dat", "geosite", "GeoSite.dat", "mmdb", "geoip.metadb",
                "asn", "ASN.mmdb");
        final String name = files.get(target.trim().toLowerCase(Locale.ROOT));
        if (name == null) {
            return "unknown geo data: " + target;
        }
        final File file = new File(homeDir, name);
        // The stub marks an existing geo file as refreshed by setting its modified time and
        // downloads nothing, unlike mihomo's geo update, which fetches the file anew; a missing
        // file is reported rather than created.
        return file.isFile() && file.setLastModified(System.currentTimeMillis()) ? "" : "geo data missing: " + name;
    }
}
