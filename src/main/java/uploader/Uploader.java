/*
 * Keeps its collaborators as Object fields and casts them back when used. upload runs two guarded
 * steps around the send: loading the context's events, then handing the backend's answer, the sent
 * ids and the attempt to EventUploadTask. The send runs outside both, so the store is not held
 * while the backend works.
 */
package uploader;

import android.content.Context;

import backend.BackendResult;
import backend.EventBackend;

import guard.SyncGuard;

import java.util.LinkedHashMap;

import scheduling.EventUploadTask;

import storage.EventStorage;

import time.TimeSource;

import transport.DeliveryContext;

import work.WorkScheduler;

/**
 * The uploader: sends a context's stored events to the backend and records its answer.
 */
public final class Uploader {
    public final Object context;
    public final Object eventStore;
    public final Object scheduler;
    public final Object guard;
    public final Object clock;
    public final Object backend;

    public Uploader(Context context, EventStorage eventStore, WorkScheduler scheduler, SyncGuard guard, TimeSource clock, EventBackend backend) {
        this.context = context;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        this.guard = guard;
        this.clock = clock;
        this.backend = backend;
    }

    public void upload(DeliveryContext context, int attempt) {
        SyncGuard guard = (SyncGuard) this.guard;
        EventStorage store = (EventStorage) this.eventStore;
        // A store that can't be held throws GuardException out of upload before anything is sent.
        LinkedHashMap<Long, byte[]> events = (LinkedHashMap<Long, byte[]>) guard.runGuarded(() -> store.loadEvents(context));
        // With nothing stored, nothing is sent.
        if (events.isEmpty()) {
            return;
        }
        // values() follows the map's row order, so payloads go out in the same order as their ids.
        BackendResult result = ((EventBackend) this.backend).send(context, events.values());
        // keySet gives exactly the ids just sent, in order, so the result is recorded only for
        // those events.
        guard.runGuarded(new EventUploadTask(this, result, events.keySet(), context, attempt));
    }
}
