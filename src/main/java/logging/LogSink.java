/*
 * Every wg-go line goes to Logger first. It is then matched by substring to catch handshake
 * outcomes. The resulting tunnel tasks are posted to the service's worker handler, not run on the
 * logging thread.
 */
package logging;

import app.vpn.Logger;
import app.vpn.VpnTask;

import com.quavanor.vpn_plugin.VpnService;
import com.quavanor.vpn_plugin.wg.LoggerCallback;

/**
 * The service's wg-go log delegate. wg-go's line of a completed handshake reports the tunnel up
 * (VpnTask 5); its line of a handshake given up reports it down (VpnTask 6).
 */
public final class LogSink implements LoggerCallback {
    public final VpnService service;
    public final int kind;
    public LogSink(VpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onLog(int level, String msg) {
        Logger.wgLog(level, msg);
        if (msg.contains("Received handshake response")) {
            // Set on this thread before the post, so it is already true when task 5 runs.
            service.tunnelUp = true;
            service.workerHandler.post(new VpnTask(service, 5));
        } else if (msg.contains("Handshake did not complete") && msg.contains("giving up")) {
            service.workerHandler.post(new VpnTask(service, 6));
        }
    }
}
