/*
 * Holds five loosely typed fields whose meaning depends on the constructor used. Built from an
 * upload result, it is guarded work that applies a backend response to the SQLite event store and
 * schedules the next attempt. Built from a type and interfaces, it gathers provided types and
 * dependencies for a ComponentSpec. Built from a NamedValuesBuilder, it copies names and two value
 * lists into arrays. The methods of one role cast the fields, so calling them on an object built
 * for another role fails with ClassCastException.
 */
package scheduling;

import backend.BackendResult;
import backend.BackendStatus;

import components.ComponentFactory;
import components.ComponentSpec;
import components.Dependency;

import guard.GuardedWork;

import storage.EventStorage;
import storage.SQLiteEventStore;

import support.ContextStoreAction;

import time.TimeSource;

import transport.DeliveryContext;

import uploader.Uploader;

import values.NamedValuesBuilder;

import work.WorkScheduler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

public final class EventUploadTask implements GuardedWork {
    public final Object host;
    public final Object source;
    public Object events;
    public final Object transportContext;
    public int attempt;

    public EventUploadTask(Uploader uploader, BackendResult result, Iterable events, DeliveryContext transportContext, int attempt) {
        this.host = uploader;
        this.source = result;
        this.events = events;
        this.transportContext = transportContext;
        this.attempt = attempt;
    }

    /**
     * Rejects a dependency on any type this component itself provides, checked against the
     * provided set in host; otherwise adds it to the dependency set in source, where duplicates
     * collapse.
     */
    public void addInterface(Dependency other) {
        Class<?> component = other.type;
        if (((HashSet<Class<?>>) this.host).contains(component)) {
            throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
        }
        ((HashSet<Dependency>) this.source).add(other);
    }

    /**
     * The factory in events must be set first. The provided and dependency sets are copied, so
     * later addInterface calls do not change a spec already built, while the set in
     * transportContext is passed uncopied.
     */
    public ComponentSpec build() {
        if (this.events != null) {
            return new ComponentSpec(new HashSet((HashSet) this.host), new HashSet((HashSet) this.source), this.attempt, (ComponentFactory) this.events, (HashSet) this.transportContext);
        }
        throw new IllegalStateException("Missing required property: factory.");
    }

    /**
     * Applies the backend result for one batch. A transient error counts one more attempt on each
     * sent event, drops events reaching 16 attempts and reschedules with the next attempt number.
     * Any other status deletes the sent events, records the next allowed call time on OK, and
     * schedules a fresh attempt 1 if events remain for this context.
     */
    @Override
    public Object execute() {
        Uploader uploader = (Uploader) this.host;
        WorkScheduler scheduler = (WorkScheduler) uploader.scheduler;
        EventStorage eventStore = (EventStorage) uploader.eventStore;
        BackendResult result = (BackendResult) this.source;
        Iterable events = (Iterable) this.events;
        DeliveryContext context = (DeliveryContext) this.transportContext;
        int count = this.attempt;
        BackendStatus status = result.status;
        if (status == BackendStatus.TRANSIENT_ERROR) {
            SQLiteEventStore store = (SQLiteEventStore) eventStore;
            if (events.iterator().hasNext()) {
                // Both statements commit together. Example: an event at 15 attempts rises to 16
                // and is deleted in the same transaction.
                String query = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SQLiteEventStore.toInClause(events);
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    SQLiteStatement statement = database.compileStatement(query);
                    statement.execute();
                    statement = database.compileStatement("DELETE FROM events WHERE num_attempts >= 16");
                    statement.execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // Rescheduled even when the batch held no events.
            scheduler.schedule(context, count + 1, false);
        } else {
            SQLiteEventStore store = (SQLiteEventStore) eventStore;
            if (events.iterator().hasNext()) {
                // Runs on its own, outside a transaction, for every status other than
                // TRANSIENT_ERROR.
                String query = "DELETE FROM events WHERE _id in " + SQLiteEventStore.toInClause(events);
                SQLiteDatabase database = store.getDatabase();
                SQLiteStatement statement = database.compileStatement(query);
                statement.execute();
            }
            if (status == BackendStatus.OK) {
                // Example: a clock reading of 1000 and nextRequestWait of 500 store 1500 for this
                // context.
                long nextCallTime = ((TimeSource) uploader.clock).now() + result.nextRequestWait;
                store.inTransaction(new ContextStoreAction(nextCallTime, context, 1));
            }
            SQLiteDatabase database = store.getDatabase();
            database.beginTransaction();
            Boolean hasMoreEvents;
            try {
                Long contextId = SQLiteEventStore.findContextId(database, context);
                // A context with no stored row cannot have pending events, so no follow-up is
                // scheduled.
                if (contextId == null) {
                    hasMoreEvents = Boolean.FALSE;
                } else {
                    Cursor cursor = store.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{contextId.toString()});
                    try {
                        hasMoreEvents = cursor.moveToNext();
                    } finally {
                        cursor.close();
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            if (hasMoreEvents) {
                scheduler.schedule(context, 1, true);
            }
        }
        return null;
    }
    /**
     * host receives the provided type and interfaces, source the dependencies, transportContext a
     * further empty set. Every interface is null-checked before any is added, so a null one throws
     * NullPointerException with only type in the set.
     */
    public EventUploadTask(Class<?> type, Class<?>[] interfaces) {
        this.host = new HashSet();
        this.source = new HashSet();
        this.attempt = 0;
        this.transportContext = new HashSet();
        ((HashSet)this.host).add(type);
        int length = interfaces.length;

        for(int index = 0; index < length; ++index) {
            Class<?> anInterface = interfaces[index];
            Objects.requireNonNull(anInterface, "Null interface");
        }

        Collections.addAll((HashSet)this.host, interfaces);
    }

    /**
     * Copies names into a String array and both Double lists into primitive arrays, with
     * transportContext as a zeroed int array as long as the first list. The name array is sized
     * from firstValues, and toArray grows it if there are more names; a null Double throws on
     * unboxing.
     */
    public EventUploadTask(NamedValuesBuilder builder) {

        ArrayList<Double> firstValues = builder.firstValues;
        int count = firstValues.size();
        this.host = builder.names.toArray(new String[count]);
        int firstCount = firstValues.size();
        double[] first = new double[firstCount];

        for(int index = 0; index < firstCount; ++index) {
            first[index] = firstValues.get(index);
        }

        this.source = first;
        ArrayList<Double> secondValues = builder.secondValues;
        int size  = secondValues.size();
        double[] second = new double[size];

        for(int index = 0; index < size; ++index) {
            second[index] = secondValues.get(index);
        }

        this.events = second;
        this.transportContext = new int[count];
        this.attempt = 0;
    }

}
