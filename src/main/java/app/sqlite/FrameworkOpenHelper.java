/*
 * Subclasses SQLiteOpenHelper and routes each lifecycle hook to the callback. Each hook passes an
 * SqliteWrapper cached in a one-slot array. That array is shared with the CorruptionHandler handed
 * to super, so both see the same wrapper. A wrapper is reused while it wraps the same database
 * object and rebuilt otherwise. close empties the slot.
 */
package app.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callbacks.DatabaseCallback;

/**
 * Hands create, upgrade and open to the callback through the wrapper kept in wrappers[0].
 */
public final class FrameworkOpenHelper extends SQLiteOpenHelper {
    public final DatabaseCallback callback;
    /**
     * Must have at least one slot; the constructor gives the same array to CorruptionHandler.
     */
    public final SqliteWrapper[] wrappers;

    public FrameworkOpenHelper(Context context, String name, SqliteWrapper[] wrappers, DatabaseCallback callback) {
        // Null cursor factory; the callback's version decides whether onCreate or onUpgrade runs.
        super(context, name, null, callback.version, new CorruptionHandler(callback, wrappers));
        this.callback = callback;
        this.wrappers = wrappers;
    }

    /**
     * Returns the wrapper in the slot if it wraps db, else a new one put in the slot.
     */
    public static SqliteWrapper getWrapper(SqliteWrapper[] wrappers, SQLiteDatabase db) {
        SqliteWrapper wrapper = wrappers[0];
        // Compared by identity: a reopened database is a new object, so the stale wrapper is
        // replaced.
        if (wrapper == null || wrapper.target != db) {
            wrapper = new SqliteWrapper(db, 0);
            wrappers[0] = wrapper;
        }
        return wrapper;
    }

    public final SqliteWrapper getWritableWrapper() {
        // Opening may run onCreate, onUpgrade and onOpen first; they fill the slot, and this call
        // returns that same wrapper.
        return getWrapper(wrappers, getWritableDatabase());
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        callback.onCreate(getWrapper(wrappers, db));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callback.onUpgrade(getWrapper(wrappers, db), oldVersion, newVersion);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        callback.onOpen(getWrapper(wrappers, db));
    }

    @Override
    public final synchronized void close() {
        super.close();
        // Cleared after super.close, so no later call gets a wrapper around the closed database.
        wrappers[0] = null;
    }
}
