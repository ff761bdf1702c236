/*
 * Runs in order on the calling thread: protectSockets with the current tunnelHandle, then a
 * VpnTask of kind 7 run directly, not posted.
 */
package tasks;

import app.vpn.VpnTask;

import com.quavanor.vpn_plugin.VpnService;

// Protects the tunnel's sockets again, then dumps the live config (VpnTask's default kind).
public final class ProtectTask implements Runnable {
    public final VpnService service;
    public final int kind;
    public ProtectTask(VpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        service.protectSockets(service.tunnelHandle);
        new VpnTask(service, 7).run();
    }
}
