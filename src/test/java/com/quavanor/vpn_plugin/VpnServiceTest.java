/*
 * Runs VpnService under Robolectric with the native WireGuard and fake-IP libraries. Tests drive
 * it through intents and check the effects in ShadowLog text, in the static state of VpnPlugin,
 * WgConfigUtils and FakeIpNative, and in files the service writes. Most tests get a live tunnel
 * from turnOn and inject its handle before the start command runs, so the branches that need a
 * handle execute. run idles the worker looper and then the main looper, so work the service posts
 * is finished before any assertion.
 */
package com.quavanor.vpn_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.json.WgConfigUtils;
import app.vpn.ConnectionState;
import app.vpn.VpnPlugin;

import com.quavanor.vpn_plugin.fakeip.FakeIpNative;
import com.quavanor.vpn_plugin.wg.WireGuardJNI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * The minimal config: WgAddress becomes tun_ip and the interface address, and k is the private
     * key.
     */
    static final String CONFIG = "{\"WgAddress\":\"10.8.0.2/24\",\"PrivateKey\":\"k\"}";

    /**
     * Joins every captured message across all tags. Only start clears ShadowLog, so elsewhere the
     * text builds up over the test.
     */
    static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) text.append(item.msg).append('\n');
        return text.toString();
    }

    // A tunnel as fake-IP mode makes it: wg-go on the bridge descriptor.
    static int turnOn() throws Exception {
        // The returned descriptor is also kept in FakeIpNative.bridgeFd, as fakeIpSession checks.
        int fd = FakeIpNative.INSTANCE.prepareSplitSession("||example.com");
        return WireGuardJNI.wgTurnOn(WgConfigUtils.mapToWgConfig(new JSONObject(CONFIG)), fd);
    }

    static File rules(String text) throws Exception {
        // Writes the rules to a temp file and returns it; its path is used as gfwlist_path.
        return Files.writeString(File.createTempFile("rules", ".txt").toPath(), text).toFile();
    }

    static VpnService run(String action, String config, int handle) {
        // The config extra is a JSON string, or null when the action needs none.
        ServiceController<VpnService> controller =
                Robolectric.buildService(VpnService.class, new Intent(action).putExtra("config", config)).create();
        // Set after create and before the start command, so the command sees this tunnel, or -1
        // for none.
        controller.get().tunnelHandle = handle;
        VpnService service = controller.startCommand(0, 1).get();
        // The worker looper is idled first because what it runs may post to the main looper.
        shadowOf(service.workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    // Starts with the config cached; asserts the end every failed start meets.
    static String start(String config) throws Exception {
        ShadowLog.clear();
        // Preset to CONNECTING, so the DISCONNECTED check below shows the failed start reset it.
        VpnPlugin.connectionState = ConnectionState.CONNECTING;
        // The fragment closes the JSON opened with WgAddress; null leaves nothing cached.
        WgConfigUtils.cachedConfig = config == null ? null : new JSONObject("{\"WgAddress\":\"10.8.0.2/24\"," + config);
        VpnService service = run("vpn.START", null, -1);
        // Every failed start leaves no bridge descriptor, stops itself, and still posted a
        // foreground notification that opens MainActivity.
        assertEquals(-1, FakeIpNative.bridgeFd);
        assertEquals(ConnectionState.DISCONNECTED, VpnPlugin.connectionState);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ClawLink running...", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("com.solritia.edux.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return log();
    }

    @Test
    public void createAndDestroy() throws Exception {
        ServiceController<VpnService> controller = Robolectric.buildService(VpnService.class).create();
        VpnService service = controller.get();
        // onCreate has registered the notification channel and installed the WireGuard logger with
        // the service's sink as delegate.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("vpn_service_channel"));
        assertTrue(VpnService.loggerInstalled);
        assertSame(service.logSink, VpnService.wireGuardLogger.delegate);
        service.tunnelHandle = turnOn();
        assertTrue(log().contains("Device started"));
        VpnPlugin.connectionState = ConnectionState.CONNECTED;
        // Destroying a connected service ends the worker thread, which is joined before the
        // teardown is checked.
        controller.destroy();
        service.workerThread.join();
        // Teardown clears the logger delegate, drops the handle and marks DISCONNECTED without
        // calling stopSelf.
        assertNull(VpnService.wireGuardLogger.delegate);
        assertEquals(-1, service.tunnelHandle);
        assertEquals(ConnectionState.DISCONNECTED, VpnPlugin.connectionState);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    // configureTunnel's hidden delimiter stops each configured start after the mode's steps.
    @Test
    public void startInEachModeShutsDown() throws Exception {
        assertTrue(start(null).contains("No configuration has been set"));
        assertTrue(start("\"is_global_proxy\":true}").contains("global=true fakeip=false"));
        // Inline rules are counted in characters: "||c.org" is 7.
        assertTrue(start("\"gfwlist_rules\":\"||c.org\"}").contains("rules=7 chars"));
        String log = start("\"gfwlist_path\":\"" + rules("||a.org\n||b.org") + "\"}");
        assertTrue(log, log.contains("rules=15 chars") && log.contains("Set interface address: 10.8.0.2 / 24"));
        assertTrue(log.contains("Error starting VPN"));
        // A missing rules file falls back to the bundled asset of 116 characters.
        assertTrue(start("\"gfwlist_path\":\"/missing\"}").contains("gfwlist loaded from assets (116 chars)"));
        // A throwaway service only supplies the files directory; a gfwlist.txt written there is
        // preferred over the asset on the next start.
        Files.writeString(new File(run("none", null, -1).getFilesDir(), "gfwlist.txt").toPath(), "||d.org");
        assertTrue(start("\"gfwlist_path\":\"/missing\"}").contains("rules=7 chars"));
        // Global mode still parses WgAddress and fails on a non-numeric address.
        assertTrue(start("\"is_global_proxy\":true,\"WgAddress\":\"10.8.0.x\"}").contains("Not a numeric address: 10.8.0.x"));
    }

    @Test
    public void setConfAppliesOrKeeps() throws Exception {
        WgConfigUtils.cachedConfig = null;
        // With no tunnel handle, SETCONF only merges into the cache.
        run("vpn.SETCONF", CONFIG, -1);
        assertEquals("k", WgConfigUtils.cachedConfig.getString("PrivateKey"));
        assertTrue(log().contains("kept for the next start"));
        int handle = turnOn();
        // With a live handle the merged config is applied at once, keeping tun_ip from the cached
        // WgAddress.
        run("vpn.SETCONF", "{\"endpoint\":\"5.6.7.8:9\"}", handle);
        String live = WireGuardJNI.wgGetConfig(handle);
        assertTrue(live, live.contains("endpoint=5.6.7.8:9") && live.contains("tun_ip=10.8.0.2/24"));
        assertTrue(log().contains("wgSetConfig params (keys masked):\nprivate_key=***"));
    }

    @Test
    public void getConfAndStateNeedHandle() throws Exception {
        // Handle -1 makes GETCONF and STATE log nothing about config or stats.
        run("vpn.GETCONF", null, -1);
        run("vpn.STATE", null, -1);
        assertFalse(log().contains("wgGetConfig") || log().contains("stats"));
        run("vpn.GETCONF", null, turnOn());
        run("vpn.STATE", null, turnOn());
        assertTrue(log().contains("wgGetConfig allowed_ip: allowed_ip=0.0.0.0/0, allowed_ip=::/0"));
        assertTrue(log().contains("stats {"));
    }

    @Test
    public void publicCalls() throws Exception {
        VpnService service = run("none", null, turnOn());
        int handle = service.tunnelHandle;
        service.protectSockets(handle);
        int v6 = WireGuardJNI.wgGetSocketV6(handle);
        // Robolectric's protect(int) answers false: each socket is named in a warning.
        assertTrue(log().contains("protect(v4=" + WireGuardJNI.wgGetSocketV4(handle) + ")"));
        // The v6 socket is checked only when one exists.
        assertTrue(v6 < 0 || log().contains("protect(v6=" + v6 + ")"));
        // Replacing the peers with none leaves no allowed_ip, which fetchConfig reports as (none).
        WireGuardJNI.wgSetConfig(handle, "replace_peers=true\n");
        service.fetchConfig("");
        assertTrue(log().contains("allowed_ip: (none)"));
        // protectTask writes wg_getconfig.txt, starting with the interface address and with keys
        // masked.
        service.protectTask.run();
        String dump = Files.readString(new File(service.getFilesDir(), "wg_getconfig.txt").toPath());
        assertTrue(dump, dump.startsWith("address=10.8.0.2/24\n") && dump.contains("private_key=***\n"));
        // After shutdown the native side no longer knows the handle.
        service.shutdownTunnel(false);
        assertNull(WireGuardJNI.wgGetConfig(handle));
        assertEquals(-1, service.tunnelHandle);
    }

    @Test
    public void handshakeLines() throws Exception {
        VpnService service = run("none", null, turnOn());
        // A "Received handshake response" line marks the tunnel up and sets CONNECTED through the
        // worker looper.
        VpnService.wireGuardLogger.onLog(0, "peer(AbCd…) - Received handshake response");
        shadowOf(service.workerThread.getLooper()).idle();
        assertTrue(service.tunnelUp);
        assertEquals(ConnectionState.CONNECTED, VpnPlugin.connectionState);
        // One second later the config dump has been written by a delayed task.
        shadowOf(service.workerThread.getLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(new File(service.getFilesDir(), "wg_getconfig.txt").isFile());
        // A "giving up" line tears the tunnel down and stops the service.
        VpnService.wireGuardLogger.onLog(0, "peer(AbCd…) - Handshake did not complete after 20 attempts, giving up");
        shadowOf(service.workerThread.getLooper()).idle();
        assertEquals(ConnectionState.DISCONNECTED, VpnPlugin.connectionState);
        assertEquals(-1, service.tunnelHandle);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fakeIpSession() throws Exception {
        assertEquals("||a.org", FakeIpNative.readRulesFile(rules("||a.org").getPath()));
        assertNull(FakeIpNative.readRulesFile("/missing"));
        // A second load still returns true.
        assertTrue(FakeIpNative.INSTANCE.loadNativeLibraries() && FakeIpNative.INSTANCE.loadNativeLibraries());
        int fd = FakeIpNative.INSTANCE.prepareSplitSession("||a.org");
        assertTrue(fd >= 0 && fd == FakeIpNative.bridgeFd);
        FakeIpNative.cleanupSession();
        // A second cleanup is allowed and throws nothing.
        FakeIpNative.cleanupSession();
        // Attaching the descriptor after cleanup fails.
        assertFalse(FakeIpNative.INSTANCE.attachTunAndStart(fd));
    }
}
