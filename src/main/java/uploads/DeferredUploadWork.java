/*
 * Guarded work that only reschedules: it casts the uploader's scheduler field to WorkScheduler,
 * asks it for the next attempt on the same context, and returns null.
 */
package uploads;

import guard.GuardedWork;

import transport.DeliveryContext;

import uploader.Uploader;

import work.WorkScheduler;

/**
 * Schedules the attempt after attempt for context, used when there is no network.
 */
public final class DeferredUploadWork implements GuardedWork {
    public final int attempt;
    public final Uploader uploader;
    public final DeliveryContext context;

    public DeferredUploadWork(int attempt, Uploader uploader, DeliveryContext context) {
        this.attempt = attempt;
        this.uploader = uploader;
        this.context = context;
    }

    @Override
    public Object execute() {
        ((WorkScheduler) this.uploader.scheduler).schedule(this.context, this.attempt + 1, false);
        return null;
    }
}
