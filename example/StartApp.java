/*
 * Plays the host-API calls from a JVM test under Robolectric, using the started activity's Dart
 * executor as the messenger. run turns the JSON config into a map, starts MainActivity and sends
 * each call in order. After every send, call drains the services the app asked to start and
 * delivers each intent to one VpnService. It then runs the worker thread's queued work, so each
 * call's effects are done before the next call is sent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.vpn.VpnHostApi;

import com.quavanor.vpn_plugin.VpnService;
import com.solritia.edux.MainActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and plays the Dart side of the VPN plug-in: prepare, setConf
 * with the config JSON file given as -Dconfig, getStatus, start, getStatus, stop. Each service
 * intent the app starts is handed to VpnService as Android would; replies and log lines are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private BinaryMessenger messenger;
    private VpnService service;
    /**
     * Counts intents across all calls, so each onStartCommand gets a new, rising start id,
     * starting at 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Makes android.util.Log lines print to standard output next to the replies.
        ShadowLog.stream = System.out;
        // Without -Dconfig the property is null, and the run fails here before the app starts.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config")))));
        Map<String, Object> config = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only top-level keys are copied; nested objects and arrays stay org.json values.
            config.put(key, json.get(key));
        }
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        call("prepare", null);
        call("setConf", Collections.singletonList(config));
        call("getStatus", null);
        call("start", null);
        call("getStatus", null);
        call("stop", null);
    }

    private void call(String method, Object arguments) {
        new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.vpn_plugin.VpnHostApi." + method,
                (MessageCodec<Object>) VpnHostApi.CODEC.getValue())
                .send(arguments, reply -> System.out.println(method + " -> " + reply));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Built once from the first intent, so create runs onCreate once, and later intents
            // reach the same instance.
            if (service == null) service = Robolectric.buildService(VpnService.class, intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
            // Running the looper's queued tasks here lets the work an intent posted finish before
            // the next call.
            shadowOf(service.workerThread.getLooper()).idle();
        }
    }
}
