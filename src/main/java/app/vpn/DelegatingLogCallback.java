package app.vpn;

import com.quavanor.vpn_plugin.wg.LoggerCallback;

// Forwards wg-go log lines to the delegate when one is set, otherwise to Logger.
public final class DelegatingLogCallback implements LoggerCallback {

    @Override
    public final void onLog(int severity, String message) {
        // The volatile field is read once, so clearing it between the check and the call cannot
        // cause a null call.
        LoggerCallback callback = this.delegate;
        if (callback != null) {
            callback.onLog(severity, message);
            return;
        }
        Logger.wgLog(severity, message);
    }
    public volatile LoggerCallback delegate;
}
