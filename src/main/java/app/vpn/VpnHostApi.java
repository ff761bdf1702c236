package app.vpn;

import com.google.android.gms.internal.ads.Ad;

public final class VpnHostApi {

    public static final VpnHostApi INSTANCE = new VpnHostApi();

    // Registers (or, with a null listener, clears) the handlers of all host API channels.
    public static void setUp(VpnHostApi api, l4.f_2 binaryMessenger, VpnPlugin listener) {
        String channelSuffix = "";
        // An empty suffix yields the bare channel names, which the Dart side must match exactly.
        String namespace = channelSuffix.length() > 0 ? "." + channelSuffix : "";
        // The number given to each VpnCallHandler selects the listener method: 0 prepare, 1 start,
        // 2 stop, 3 setConf, 4 getStatus. Changing a number sends that channel's calls to a
        // different method.
        new Ad(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.prepare" + namespace,
                (l4.m_2) CODEC.a(),
                null,
                27).E(listener != null ? new VpnCallHandler(listener, 0) : null);
        new Ad(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.start" + namespace,
                (l4.m_2) CODEC.a(),
                null,
                27).E(listener != null ? new VpnCallHandler(listener, 1) : null);
        new Ad(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.stop" + namespace,
                (l4.m_2) CODEC.a(),
                null,
                27).E(listener != null ? new VpnCallHandler(listener, 2) : null);
        new Ad(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.setConf" + namespace,
                (l4.m_2) CODEC.a(),
                null,
                27).E(listener != null ? new VpnCallHandler(listener, 3) : null);
        new Ad(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.getStatus" + namespace,
                (l4.m_2) CODEC.a(),
                null,
                27).E(listener != null ? new VpnCallHandler(listener, 4) : null);
    }

    /**
     * This codec uses ValueFactory(1), while the Flutter API codec uses ValueFactory(0).
     */
    public static final A4.f_2 CODEC = new A4.f_2(
            new ValueFactory(1));
}
