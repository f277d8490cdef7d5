package com.belnenex.client.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import host.PluginHost;

import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls the plugin's commands through the example host, as Tauri does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final String CONFIG = "mixed-port: 7890\\nproxy-providers:\\n  airport:\\n    type: http\\n";

    protected final PluginHost host = new PluginHost();

    protected JSObject ok(final String command, final String args) throws JSONException {
        final Invoke invoke = host.call(command, args);
        assertNull(command + " rejected", invoke.getRejected());
        assertNotNull(command + " not settled", invoke.getResolved());
        return invoke.getResolved();
    }

    protected String rejected(final String command, final String args) throws JSONException {
        final Invoke invoke = host.call(command, args);
        assertNotNull(command + " resolved " + invoke.getResolved(), invoke.getRejected());
        return invoke.getRejected();
    }

    /**
     * Sets the core up in files/mihomo with a proxy group "Proxy" on "HK" and the provider "airport".
     */
    protected JSObject setup() throws JSONException {
        return ok("setup", "{\"configYaml\":\"" + CONFIG + "\",\"selectedMap\":{\"Proxy\":\"HK\"}}");
    }
}
