/*
 * Launches MainActivity with its Flutter engine under Robolectric and talks to it the way Dart
 * would, over Pigeon message channels encoded with VpnHostApi.CODEC. It checks the window setup,
 * the VPN host methods, the permission result sent back to Dart, and that the handlers are gone
 * once the activity is destroyed. Replies arrive synchronously here, so call can return the filled
 * list at once.
 */
package com.solritia.edux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import app.json.WgConfigUtils;
import app.vpn.ConnectionState;
import app.vpn.VpnHostApi;
import app.vpn.VpnPlugin;

import com.quavanor.vpn_plugin.VpnService;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every host method channel; the method name is appended.
     */
    private static final String HOST = "dev.flutter.pigeon.vpn_plugin.VpnHostApi.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup runs create, start and resume, so the engine and plugin are attached before each
        // test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Sends what Dart would send; the list holds the reply, or stays empty without one.
    private List<Object> call(String channel, Object message) {
        List<Object> replies = new ArrayList<>();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // The codec comes from a lazy value and is cast to an Object codec.
        new BasicMessageChannel<>(messenger, channel, (MessageCodec<Object>) VpnHostApi.CODEC.getValue())
                .send(message, replies::add);
        return replies;
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startColoursTheBarsReadsTheAdIdAndAttachesThePlugin() {
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // The first log under the MainActivity tag ends with the ad app ID read at start.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg
                .endsWith("ca-app-pub-3940256099942544~3347511713"));
        // A successful Pigeon reply is one list wrapping the result.
        assertEquals(1, call(HOST + "getStatus", null).size());
        // The main channel has a handler that never answers; a channel without one answers null.
        assertTrue(call("com.solritia.edux/main", Arrays.asList("ping", null)).isEmpty());
        // A channel with no handler answers null.
        assertEquals(Collections.singletonList(null), call("no.such.channel", null));
    }

    @Test
    public void prepareAsksForConsentOnlyWhenNeeded() {
        // A null prepare result means consent was already given, so the reply is true and no
        // activity starts.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Collections.singletonList(Collections.singletonList(true)), call(HOST + "prepare", null));
        // A consent intent makes prepare answer false and start it for result with request code
        // 100.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertEquals(Collections.singletonList(Collections.singletonList(false)), call(HOST + "prepare", null));
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionResultReachesDart() {
        List<Object> dart = new ArrayList<>();
        new BasicMessageChannel<>(activity.getFlutterEngine().getDartExecutor(),
                "dev.flutter.pigeon.vpn_plugin.VpnFlutterApi.onVpnPermissionResult",
                (MessageCodec<Object>) VpnHostApi.CODEC.getValue())
                .setMessageHandler((message, reply) -> { dart.add(message); reply.reply(Collections.emptyList()); });
        // Request code 7 is not the plugin's, so nothing reaches Dart.
        assertFalse(activity.getFlutterEngine().onActivityResult(7, Activity.RESULT_OK, null));
        assertTrue(dart.isEmpty());
        call(HOST + "prepare", null);
        // RESULT_OK for the consent request is sent to Dart as true.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(Collections.singletonList(true)), dart);
    }

    @Test
    public void setConfMergesAndSendsTheConfig() {
        // setConf takes the map as its single argument, merges it into cachedConfig and starts the
        // service with vpn.SETCONF.
        List<Object> reply = call(HOST + "setConf", Collections.singletonList(Collections.singletonMap("WgAddress", "10.8.0.2/24")));
        assertEquals(Collections.singletonList(Collections.singletonList(null)), reply);
        assertEquals("10.8.0.2/24", WgConfigUtils.cachedConfig.optString("WgAddress"));
        Intent intent = nextService();
        assertEquals("vpn.SETCONF", intent.getAction());
        // JSONObject escapes '/' as "\/" when it turns the config into a string.
        assertTrue(intent.getStringExtra("config").contains("10.8.0.2\\/24"));
    }

    @Test
    public void startAndStopStartTheService() {
        // Void methods reply with a list holding null.
        assertEquals(Collections.singletonList(Collections.singletonList(null)), call(HOST + "start", null));
        assertEquals(VpnService.class.getName(), nextService().getComponent().getClassName());
        call(HOST + "stop", null);
        assertEquals("vpn.STOP", nextService().getAction());
    }

    @Test
    public void getStatusFollowsTheStoredStateAndTheTunnel() {
        // Each row gives the stored state, tunnelRunning and the expected reply. CONNECTING and
        // ERROR are returned as stored; otherwise the running flag picks CONNECTED or
        // DISCONNECTED.
        Object[][] cases = {
                {ConnectionState.CONNECTING, true, ConnectionState.CONNECTING},
                {ConnectionState.ERROR, false, ConnectionState.ERROR},
                {ConnectionState.DISCONNECTED, true, ConnectionState.CONNECTED},
                {ConnectionState.CONNECTED, false, ConnectionState.DISCONNECTED},
                {ConnectionState.DISCONNECTED, false, ConnectionState.DISCONNECTED},
        };
        for (Object[] c : cases) {
            VpnPlugin.connectionState = (ConnectionState) c[0];
            VpnService.tunnelRunning = (Boolean) c[1];
            assertEquals(Collections.singletonList(Collections.singletonList(c[2])), call(HOST + "getStatus", null));
        }
        // Resets the static flag so later tests start with no tunnel.
        VpnService.tunnelRunning = false;
    }

    @Test
    public void engineDetachClearsTheHandlers() {
        // Destroying the activity detaches the engine's handlers, so getStatus is answered null
        // like an unknown channel.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList(null), call(HOST + "getStatus", null));
    }
}
