/*
 * Turns a raw channel reply into exactly one callback call, choosing the outcome by the reply's
 * shape alone.
 */
package messages;

import app.vpn.PluginException;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Dart side's answer to a Flutter API call: Unit for success, a PluginException for an error
 * reply ([code, message, details]) or for no reply at all.
 */
public final class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final Function1 callback;
    public final String channelName;
    public ReplyHandler(int kind, Function1 callback, String channelName) {
        this.kind = kind;
        this.callback = callback;
        this.channelName = channelName;
    }

    @Override
    public final void reply(Object reply) {
        // Anything that is not a list, null included, counts as no reply; the message names the
        // channel so the failing call can be told apart.
        if (!(reply instanceof List)) {
            callback.invoke(new PluginException("channel-error",
                    "Unable to establish connection on channel: '" + channelName + "'.", ""));
        } else if (((List<?>) reply).size() > 1) {
            List<?> error = (List<?>) reply;
            callback.invoke(new PluginException((String) error.get(0), (String) error.get(1), (String) error.get(2)));
        } else {
            callback.invoke(Unit.INSTANCE);
        }
    }
}
