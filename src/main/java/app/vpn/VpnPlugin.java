package app.vpn;

import H0.B_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import l4.p_2;

public final class VpnPlugin implements i4.a_2,
        p_2,
        j4.a_2,
        HostApiHolder {

    // Engine attach: keep the context and register the host and Flutter APIs.
    @Override
    public final void c(f2.o_2 binding) {
        Context context = (Context) binding.X;
        this.context = context;
        // Logger keeps the application context, so the file sink and its preference lookup do not
        // hold on to this context.
        Logger.appContext = context.getApplicationContext();
        l4.f_2 binaryMessenger = (l4.f_2) binding.Z;
        VpnHostApi.setUp(HOST_API, binaryMessenger, this);
        flutterApi = new VpnFlutterApi(binaryMessenger);
    }

    // Activity attach: keep the activity and listen for activity results.
    @Override
    public final void d(c4.d binding) {
        this.activityBinding = binding.a;
        // Registering here lets a() receive the VPN permission result.
        binding.d.add(this);
    }


    // Latest known connection state
    public static volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * a() only consumes results with this request code.
     */
    private static final int REQUEST_VPN_PERMISSION = 100;
    public Context context;
    public B_2 activityBinding;

    // Engine detach: clear the host API handlers.
    @Override
    public final void e(f2.o_2 binding) {
        // A null listener clears every host API handler. Logger.appContext and flutterApi keep
        // their values.
        VpnHostApi.setUp(HOST_API, (l4.f_2) binding.Z, null);
    }

    @Override
    public final void b() {
        this.activityBinding = null;
    }

    // Activity reattach: keep the activity and listen for activity results.
    @Override
    public final void g(c4.d binding) {
        this.activityBinding = binding.a;
        binding.d.add(this);
    }

    @Override
    public final void f() {
        this.activityBinding = null;
    }


    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Result of the VPN permission request; reported over the Flutter API.
    @Override
    public final boolean a(int requestCode, int resultCode, Intent data) {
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
