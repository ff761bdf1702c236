package scheduling;

import actions.EventStoreWork;

import guard.GuardException;
import guard.SyncGuard;

import storage.EventStorage;
import storage.VpnHostReply;

import transport.DeliveryContext;

import uploader.VpnError;

import uploads.DeferredUploadWork;

import work.ConnectionState;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * One delivery attempt for jobInfo. The store work runs first, then an upload if the network is
 * connected, otherwise deferred work.
 */
public final class ConnectivityCheckRunnable implements Runnable {
    public final VpnError state;
    public final DeliveryContext jobInfo;
    public final int attemptNumber;
    public final Runnable callback;

    public ConnectivityCheckRunnable(VpnError stateWriter, DeliveryContext jobInfo, int attemptNumber, Runnable callback) {
        this.state = stateWriter;
        this.jobInfo = jobInfo;
        this.attemptNumber = attemptNumber;
        this.callback = callback;
    }

    @Override
    public final void run() {
        VpnError stateWriter = this.state;
        SyncGuard stateReader = (SyncGuard) stateWriter.guard;
        DeliveryContext jobInfo = this.jobInfo;
        int attemptNumber = this.attemptNumber;
        Runnable cleanup = this.callback;
        try {
            EventStorage backend = (EventStorage) stateWriter.eventStore;
            EventStoreWork jobDb = new EventStoreWork(backend, 12);
            ((VpnHostReply) stateReader).runGuarded(jobDb);
            Context context = (Context) stateWriter.context;
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // No active network, or one that is not connected, defers the upload and carries
            // attemptNumber into the deferred work.
            if (networkInfo == null || !networkInfo.isConnected()) {
                DeferredUploadWork eventStore = new DeferredUploadWork(attemptNumber, stateWriter, jobInfo);
                ((VpnHostReply) stateReader).runGuarded(eventStore);
            } else {
                stateWriter.upload(jobInfo, attemptNumber);
            }
        } catch (GuardException e) {
            ConnectionState connectionState = (ConnectionState) stateWriter.scheduler;
            // A guard failure reschedules the job with the next attempt number instead of dropping
            // it.
            attemptNumber += 1;
            connectionState.schedule(jobInfo, attemptNumber, false);
        } finally {
            // The callback runs on every path, including the reschedule and unchecked exceptions,
            // so it runs exactly once per run.
            cleanup.run();
        }
    }
}
