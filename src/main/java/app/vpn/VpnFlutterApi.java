package app.vpn;

import com.google.android.gms.internal.ads.Ad;

import messages.ReplyHandler;

public final class VpnFlutterApi {
    public final l4.f_2 binaryMessenger;
    public final String channelSuffix = "";
    public VpnFlutterApi(l4.f_2 binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }
    public final void sendPermissionResult(boolean granted, M4.l_2 callback) {
        // With an empty suffix the name ends at onVpnPermissionResult. A non-empty suffix is
        // appended after a dot, and Dart must listen on the same name.
        String channelName = "dev.flutter.pigeon.vpn_plugin.VpnFlutterApi.onVpnPermissionResult" + (this.channelSuffix.length() > 0 ? "." + this.channelSuffix : "");
        new Ad(this.binaryMessenger, channelName, (l4.m_2) CODEC.a(), null, 27).D(
            B4.k_2.b(granted),
            new ReplyHandler(4, callback, channelName));
    }
    public static final A4.f_2 CODEC = new A4.f_2(
            new ValueFactory(0));
}
