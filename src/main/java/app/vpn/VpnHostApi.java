/*
 * Connects Dart calls on the host API channels to a VpnPlugin. setUp builds one
 * BasicMessageChannel for each operation (prepare, start, stop, setConf, getStatus) on the given
 * messenger, and all five share the lazily built codec. Each channel gets a VpnCallHandler tagged
 * with its operation. A null listener installs null handlers instead, and VpnPlugin uses this to
 * unregister when it detaches from the engine.
 */
package app.vpn;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class VpnHostApi {

    public static final VpnHostApi INSTANCE = new VpnHostApi();

    // Registers (or, with a null listener, clears) the handlers of all host API channels.
    public static void setUp(VpnHostApi api, BinaryMessenger binaryMessenger, VpnPlugin listener) {
        String channelSuffix = "";
        // The suffix is empty, so namespace is empty and each name ends at the operation, for
        // example "...VpnHostApi.start".
        String namespace = channelSuffix.length() > 0 ? "." + channelSuffix : "";
        new BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.prepare" + namespace,
                (MessageCodec) CODEC.getValue()).setMessageHandler(listener != null ? new VpnCallHandler(listener, VpnCallHandler.REQUEST_PERMISSION) : null);
        new BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.start" + namespace,
                (MessageCodec) CODEC.getValue()).setMessageHandler(listener != null ? new VpnCallHandler(listener, VpnCallHandler.START_VPN) : null);
        new BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.stop" + namespace,
                (MessageCodec) CODEC.getValue()).setMessageHandler(listener != null ? new VpnCallHandler(listener, VpnCallHandler.STOP_VPN) : null);
        new BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.setConf" + namespace,
                (MessageCodec) CODEC.getValue()).setMessageHandler(listener != null ? new VpnCallHandler(listener, VpnCallHandler.SET_CONFIG) : null);
        new BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.vpn_plugin.VpnHostApi.getStatus" + namespace,
                (MessageCodec) CODEC.getValue()).setMessageHandler(listener != null ? new VpnCallHandler(listener, VpnCallHandler.GET_CONNECTION_STATE) : null);
    }

    /**
     * The codec is built on the first getValue through ValueFactory kind 1, then shared by all
     * five channels that setUp registers.
     */
    public static final Lazy CODEC = LazyKt.lazy(
            new ValueFactory(1));
}
