// Stand-in for Flutter's MethodChannel: a call is a [method, arguments] list in the standard
// codec. The app's handler answers nothing, so Result holds no member.
package io.flutter.plugin.common;

import java.util.List;

public final class MethodChannel {
    private static final StandardMessageCodec CODEC = new StandardMessageCodec();
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> call = (List<?>) CODEC.decodeMessage(message);
            // The reply is never called, so senders get no answer, unlike Flutter's Result with
            // success, error and notImplemented.
            handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() { });
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
    }
}
