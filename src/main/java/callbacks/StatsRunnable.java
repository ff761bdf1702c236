/*
 * Running it only logs the counter string under the vpn tag, exactly as given, without parsing it.
 */
package callbacks;

import app.vpn.Logger;

// Posted to the main thread with the tunnel's traffic counters as JSON.
public final class StatsRunnable implements Runnable {
    public final String json;
    public final int kind;
    public StatsRunnable(String json, int kind) {
        this.json = json;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Logger.info("vpn", "stats " + json);
    }
}
