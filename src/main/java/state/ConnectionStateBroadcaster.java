/*
 * Writes the state to a static field, then logs it; nothing else is notified.
 */
package state;

import app.vpn.ConnectionState;
import app.vpn.Logger;
import app.vpn.VpnPlugin;

/**
 * Keeps the latest tunnel state in VpnPlugin.connectionState, where getStatus reads it.
 */
public abstract class ConnectionStateBroadcaster {
    public static void broadcast(ConnectionState state) {
        VpnPlugin.connectionState = state;
        Logger.info("vpn", "state " + state);
    }
}
