// Stand-in for Flutter's MethodChannel: a call is a [method, arguments] list in the standard
// codec; the reply is the result, or [code, message, details] for an error, or none.
package io.flutter.plugin.common;

import java.util.Arrays;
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
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            List<?> call = (List<?>) CODEC.decodeMessage(message);
            handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
                public void success(Object result) { reply.reply(CODEC.encodeMessage(result)); }
                public void error(String code, String message, Object details) {
                    reply.reply(CODEC.encodeMessage(Arrays.asList(code, message, details)));
                }
                public void notImplemented() { reply.reply(null); }
            });
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }
}
