/*
 * Drives the plugin's VPN commands through the example host under Robolectric and checks what the
 * front end would see: the invoke's result, the status report, the posted notification, the
 * quick-settings tile and TileStateStore.snapshot. Most tests call setup first so the core has a
 * home folder and config, then start; the refusal test skips it on purpose. Idling the main looper
 * moves the clock that the start deadline runs on. The shadow declared here lets requestAddTile
 * settle with a system answer that each test picks.
 */
package com.belnenex.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.service.quicksettings.Tile;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import host.PluginHost;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

import plugin.TileStateStore;

/**
 * Registers the answering shadow for every test in this class, in place of Robolectric's default
 * StatusBarManager shadow.
 */
@Config(shadows = VpnStartTest.AnsweringStatusBarManager.class)
public class VpnStartTest extends PluginTestBase {
    /**
     * Robolectric's StatusBarManager never answers a tile request; this one answers with answer.
     */
    @Implements(StatusBarManager.class)
    public static class AnsweringStatusBarManager extends ShadowStatusBarManager {
        /**
         * Static, so a test sets it before calling requestAddTile; it starts at 0 and keeps the
         * last value set.
         */
        static int answer;

        @Implementation
        protected void requestAddTileService(final ComponentName tile, final CharSequence label, final Icon icon,
                final Executor executor, final Consumer<Integer> callback) {
            // Delivers the answer through the executor the plugin passed, so the callback runs
            // wherever the plugin asked; the tile, label and icon are ignored.
            executor.execute(() -> callback.accept(answer));
        }
    }

    private CharSequence notificationText(final String key) {
        // Takes the first notification posted; if none has been posted, get(0) on the empty list
        // throws IndexOutOfBoundsException.
        final Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return notification.extras.getCharSequence(key);
    }

    /**
     * Checks that a stop shows everywhere: status reports not running with an empty start time,
     * the tile snapshot is neither running nor starting, and the VPN service stopped itself.
     */
    private void assertStopped() throws Exception {
        final JSObject status = ok("status", "{\"includeRuntime\":true}");
        assertFalse(status.getBoolean("running"));
        assertEquals("", status.getString("runtimeStartedAt"));
        assertFalse(TileStateStore.snapshot.running || TileStateStore.snapshot.starting);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void startWithConsentGivenRunsTheCore() throws Exception {
        setup();
        assertTrue(ok("start", "{}").getBoolean("running"));
        // Nine seconds passes the eight-second start deadline, so a status that still says running
        // means the core came up rather than timing out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        final JSObject status = ok("status", "{\"includeRuntime\":true}");
        assertTrue(status.getBoolean("running"));
        assertTrue(Long.parseLong(status.getString("runtimeStartedAt")) > 0L);
        assertTrue(status.getString("runtime").contains("\"tun\":true"));
        assertEquals("BelneNex", notificationText(Notification.EXTRA_TITLE));
        assertEquals("加速已开启", notificationText(Notification.EXTRA_TEXT));
        assertTrue(TileStateStore.snapshot.running);
        // A second start while the core runs resolves as running instead of failing.
        assertTrue(ok("start", "{}").getBoolean("running"));
    }

    @Test
    public void startAsksForConsentAndHoldsOneStart() throws Exception {
        setup();
        // From here start needs VPN consent, so the first call stays open while the consent
        // activity is launched for a result.
        host.requireConsent();
        final Invoke first = host.call("start", "{}");
        assertFalse(first.isSettled());
        assertEquals(PluginHost.CONSENT, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getComponent());
        // A start made while one is waiting for consent is rejected at once, so only one start is
        // held.
        assertEquals("核心正在启动", rejected("start", "{}"));
        assertEquals("用户未授权 VPN 权限", host.result(Activity.RESULT_CANCELED, null).getRejected());
        // After a cancel, a fresh start asks again, and RESULT_OK resolves that new invoke.
        host.call("start", "{}");
        assertTrue(host.result(Activity.RESULT_OK, null).getResolved().getBoolean("running"));
    }

    @Test
    public void stopTearsTheCoreDown() throws Exception {
        setup();
        ok("start", "{}");
        assertFalse(ok("stop", "{}").getBoolean("running"));
        assertStopped();
    }

    @Test
    public void startThatTheCoreRefusesIsRejected() throws Exception {
        // Without setup the core refuses, and the rejection carries the core's own error text; the
        // VPN side must still end fully stopped.
        assertTrue(rejected("start", "{}").startsWith("invalid options"));
        assertStopped();
    }

    @Test
    public void startThatDoesNotComeUpInEightSecondsIsRejected() throws Exception {
        setup();
        final Invoke invoke = new Invoke(new JSObject());
        // Holding Core's monitor blocks every synchronized Core call made from another thread, so
        // the core cannot come up. Calls on this thread would still pass because the monitor is
        // reentrant. runCommand is used directly so the lock stays held while the looper runs the
        // eight-second deadline.
        synchronized (Core.INSTANCE) {
            host.plugin.runCommand("start", invoke);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertEquals("核心启动超时，请重试", invoke.getRejected());
            assertFalse(host.plugin.coreRunning);
        }
    }

    @Test
    public void updateTileStatusShowsOnTheTileAndTheNotification() throws Exception {
        setup();
        ok("start", "{}");
        ok("updateTileStatus", "{\"nodeName\":\"日本 02\",\"trafficUsedGb\":1.5,\"trafficTotalGb\":100}");
        // Traffic is shown with two decimals: 1.5 becomes 1.50 and 100 becomes 100.00.
        assertEquals("日本 02 · 已用 1.50 / 100.00 GB", notificationText(Notification.EXTRA_SUB_TEXT));
        // A separately built tile service shows the same state once it starts listening.
        final BelneNexTileService service = Robolectric.buildService(BelneNexTileService.class).create().get();
        service.onStartListening();
        final Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("加速已开启", tile.getLabel());
        assertEquals("日本 02 · 已用 1.50 / 100.00 GB", tile.getSubtitle());
    }

    @Test
    public void tileTapAsksForOneToggle() throws Exception {
        Robolectric.buildService(BelneNexTileService.class).create().get().onClick();
        // One tap leaves exactly one pending toggle; consuming it clears it, so the second call
        // reports false.
        assertTrue(ok("consumeTileToggle", "{}").getBoolean("requested"));
        assertFalse(ok("consumeTileToggle", "{}").getBoolean("requested"));
    }

    @Test
    public void requestAddTileReportsTheSystemsAnswer() throws Exception {
        final int[] codes = {StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED, StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED,
                StatusBarManager.TILE_ADD_REQUEST_ERROR_REQUEST_IN_PROGRESS};
        final String[] statuses = {"added", "already_added", "not_added", "error"};
        for (int index = 0; index < codes.length; index++) {
            AnsweringStatusBarManager.answer = codes[index];
            final JSObject result = ok("requestAddTile", "{}");
            assertEquals(statuses[index], result.getString("status"));
            // ok is true only for the first two answers, tile added and tile already added.
            assertEquals(index < 2, result.getBoolean("ok"));
        }
    }
}
