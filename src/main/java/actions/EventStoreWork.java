/*
 * Guarded work that runs the store's clean-up; the deleted-event count cleanUp returns comes back,
 * boxed, as the result of runGuarded.
 */
package actions;

import guard.GuardedWork;

import storage.EventStorage;

/**
 * Kind 12, the only kind made: the store's clean-up.
 */
public final class EventStoreWork implements GuardedWork {
    public final EventStorage store;
    public final int kind;

    public EventStoreWork(EventStorage store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        return this.store.cleanUp();
    }
}
