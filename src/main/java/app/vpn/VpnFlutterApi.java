/*
 * Sends notifications to Dart. Each call opens a BasicMessageChannel on the stored messenger,
 * encodes the arguments with the shared lazy codec, and passes the reply, the caller's callback
 * and the channel name to a ReplyHandler.
 */
package app.vpn;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import messages.ReplyHandler;

public final class VpnFlutterApi {
    public final BinaryMessenger binaryMessenger;
    public final String channelSuffix = "";
    public VpnFlutterApi(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }
    public final void sendPermissionResult(boolean granted, Function1 callback) {
        // channelSuffix is always empty, so the name stays the bare pigeon channel with no
        // trailing dot.
        String channelName = "dev.flutter.pigeon.vpn_plugin.VpnFlutterApi.onVpnPermissionResult" + (this.channelSuffix.length() > 0 ? "." + this.channelSuffix : "");
        new BasicMessageChannel(this.binaryMessenger, channelName, (MessageCodec) CODEC.getValue()).send(
            CollectionsKt.listOf(granted),
            new ReplyHandler(4, callback, channelName));
    }
    /**
     * The codec is created on the first getValue through ValueFactory kind 0 and then reused by
     * every send.
     */
    public static final Lazy CODEC = LazyKt.lazy(
            new ValueFactory(0));
}
