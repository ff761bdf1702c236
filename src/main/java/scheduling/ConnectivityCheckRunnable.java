/*
 * Runs one upload attempt for a delivery context after guarded store work: with no connected
 * active network the attempt is deferred, otherwise the uploader sends now. A guard failure
 * reschedules the job with the next attempt number, and the callback runs last in every case.
 */
package scheduling;

import actions.EventStoreWork;

import guard.GuardException;
import guard.SyncGuard;

import storage.EventStorage;

import transport.DeliveryContext;

import uploader.Uploader;

import uploads.DeferredUploadWork;

import work.WorkScheduler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityCheckRunnable implements Runnable {
    public final Uploader uploader;
    public final DeliveryContext jobInfo;
    public final int attemptNumber;
    public final Runnable callback;

    public ConnectivityCheckRunnable(Uploader uploader, DeliveryContext jobInfo, int attemptNumber, Runnable callback) {
        this.uploader = uploader;
        this.jobInfo = jobInfo;
        this.attemptNumber = attemptNumber;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Uploader uploader = this.uploader;
        SyncGuard guard = (SyncGuard) uploader.guard;
        DeliveryContext jobInfo = this.jobInfo;
        int attemptNumber = this.attemptNumber;
        Runnable cleanup = this.callback;
        try {
            EventStorage eventStore = (EventStorage) uploader.eventStore;
            EventStoreWork cleanUp = new EventStoreWork(eventStore, 12);
            // This guarded work runs before the network check, so a GuardException here skips both
            // upload paths and goes straight to rescheduling.
            guard.runGuarded(cleanUp);
            Context context = (Context) uploader.context;
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                DeferredUploadWork deferredUpload = new DeferredUploadWork(attemptNumber, uploader, jobInfo);
                guard.runGuarded(deferredUpload);
            } else {
                uploader.upload(jobInfo, attemptNumber);
            }
        } catch (GuardException e) {
            WorkScheduler scheduler = (WorkScheduler) uploader.scheduler;
            attemptNumber += 1;
            // Example: attempt 2 failing in the guard schedules attempt 3, with the false flag
            // passed through to the scheduler.
            scheduler.schedule(jobInfo, attemptNumber, false);
        } finally {
            // Runs on success, on guard failure and on any other exception, so the callback is
            // never skipped.
            cleanup.run();
        }
    }
}
