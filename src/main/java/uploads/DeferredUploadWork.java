package uploads;

import guard.GuardedWork;

import transport.DeliveryContext;

import uploader.VpnError;

import work.ConnectionState;

/**
 * Schedules the attempt after attempt for context, used when there is no network.
 */
public final class DeferredUploadWork implements GuardedWork {
    public final int attempt;
    public final VpnError uploader;
    public final DeliveryContext context;

    public DeferredUploadWork(int attempt, VpnError uploader, DeliveryContext context) {
        this.attempt = attempt;
        this.uploader = uploader;
        this.context = context;
    }

    @Override
    public Object execute() {
        ((ConnectionState) this.uploader.scheduler).schedule(this.context, this.attempt + 1, false);
        return null;
    }
}
