/*
 * Uses one database at version 1 with two tables: transport_contexts, one row per backend_name,
 * and events, linked by context_id. runGuarded wraps GuardedWork in a transaction and turns
 * failures to open or begin into GuardException. inTransaction does the same for functions such as
 * ContextStoreAction but lets those failures through. Reads and clean-up use the same writable
 * database, so on a thread that is inside a transaction they join it.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import guard.GuardException;
import guard.GuardedWork;
import guard.SyncGuard;

import java.util.LinkedHashMap;
import java.util.StringJoiner;

import kotlin.jvm.functions.Function1;

import transport.DeliveryContext;

/**
 * The SQLite event store. It is also the guard: guarded work runs in one transaction, and a
 * database that can't be opened or locked fails with GuardException.
 */
public final class SQLiteEventStore extends SQLiteOpenHelper implements SyncGuard, EventStorage {

    public SQLiteEventStore(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // backend_name is UNIQUE, so a backend has at most one row; next_request_ms starts at 0.
        database.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL UNIQUE, next_request_ms INTEGER NOT NULL DEFAULT 0)");
        // num_attempts starts at 0; cleanUp removes a row once it reaches 16.
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, num_attempts INTEGER NOT NULL DEFAULT 0, payload BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public Object runGuarded(GuardedWork work) {
        SQLiteDatabase database;
        try {
            database = getDatabase();
            // Only opening and beginning are turned into GuardException; an exception from the
            // work passes through unchanged.
            database.beginTransaction();
        } catch (SQLiteException e) {
            throw new GuardException("The event store can't be held", e);
        }
        try {
            Object result = work.execute();
            // Marked only after the work returns, so a throw leaves the transaction unmarked and
            // endTransaction rolls back all it wrote.
            database.setTransactionSuccessful();
            return result;
        } finally {
            // Always ends the transaction, committing only when it was marked.
            database.endTransaction();
        }
    }

    public <T> T inTransaction(Function1<SQLiteDatabase, T> work) {
        // No catch here: a failure to open throws SQLiteException straight to the caller.
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            T result = work.invoke(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    // The ids as an SQL list, "(1, 2)".
    public static String toInClause(Iterable<?> ids) {
        // Values go in through String.valueOf without quotes, so the list suits numeric ids; an
        // empty input gives "()".
        StringJoiner list = new StringJoiner(", ", "(", ")");
        for (Object id : ids) {
            list.add(String.valueOf(id));
        }
        return list.toString();
    }

    // The context's row id, or null when it is not stored.
    public static Long findContextId(SQLiteDatabase database, DeliveryContext context) {
        // The name is bound as an argument; the UNIQUE column allows one row at most, and no row
        // gives null.
        Cursor cursor = database.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ?", new String[]{context.backendName});
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int cleanUp() {
        // The "16" is compared with an INTEGER column, so SQLite treats it as a number; rows with
        // 16 or more attempts go, and the count deleted is returned.
        return getDatabase().delete("events", "num_attempts >= ?", new String[]{"16"});
    }

    @Override
    public LinkedHashMap<Long, byte[]> loadEvents(DeliveryContext context) {
        LinkedHashMap<Long, byte[]> events = new LinkedHashMap<>();
        SQLiteDatabase database = getDatabase();
        Long contextId = findContextId(database, context);
        // An unknown context gives an empty map, not null, so Uploader then sends nothing.
        if (contextId != null) {
            Cursor cursor = database.rawQuery("SELECT _id, payload FROM events WHERE context_id = ?", new String[]{contextId.toString()});
            try {
                while (cursor.moveToNext()) {
                    // Ids and payloads stay in the order the rows come back, so Uploader's keySet
                    // matches the payloads it sent.
                    events.put(cursor.getLong(0), cursor.getBlob(1));
                }
            } finally {
                cursor.close();
            }
        }
        return events;
    }
}
