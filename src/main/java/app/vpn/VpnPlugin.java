package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public final class VpnPlugin implements FlutterPlugin,
        PluginRegistry.ActivityResultListener,
        ActivityAware,
        HostApiHolder {

    // Engine attach: keep the context and register the host and Flutter APIs.
    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        this.context = context;
        // Logger keeps the application context, so the file sink and its preference lookup do not
        // hold on to this context.
        Logger.appContext = context.getApplicationContext();
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        VpnHostApi.setUp(HOST_API, binaryMessenger, this);
        flutterApi = new VpnFlutterApi(binaryMessenger);
    }

    // Activity attach: keep the activity and listen for activity results.
    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // Registering here lets onActivityResult receive the VPN permission result.
        binding.addActivityResultListener(this);
    }


    // Latest known connection state
    public static volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * onActivityResult only consumes results with this request code.
     */
    static final int REQUEST_VPN_PERMISSION = 100;
    public Context context;
    public Activity activity;

    // Engine detach: clear the host API handlers.
    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // A null listener clears every host API handler. Logger.appContext and flutterApi keep
        // their values.
        VpnHostApi.setUp(HOST_API, binding.getBinaryMessenger(), null);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    // Activity reattach: keep the activity and listen for activity results.
    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        this.activity = null;
    }


    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Result of the VPN permission request; reported over the Flutter API.
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves other request codes to the remaining result listeners.
        if (requestCode != REQUEST_VPN_PERMISSION) return false;

        boolean isGranted = resultCode == Activity.RESULT_OK;
        if (isGranted) {
            Logger.info(TAG, "VPN permission granted");
        } else {
            Logger.warning(TAG, "VPN permission denied");
        }
        // flutterApi is static and null before any engine attach. In that case the result is only
        // logged.
        VpnFlutterApi api = flutterApi;
        if (api != null) {
            api.sendPermissionResult(isGranted, new ResultMapper(0));
        }
        return true;
    }


    private static final String TAG = "plugin";
    // Flutter API used to report results back to Dart
    public static VpnFlutterApi flutterApi;
}
