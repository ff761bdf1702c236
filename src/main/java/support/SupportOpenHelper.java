/*
 * Callers get the database only through getWritableDatabase, as a wrapper, never as a raw
 * SQLiteDatabase.
 */
package support;

import app.sqlite.SqliteWrapper;

/**
 * Opens a database on demand and hands it out as an SqliteWrapper.
 */
public interface SupportOpenHelper {
    void close();

    SqliteWrapper getWritableDatabase();

    void setWriteAheadLoggingEnabled(boolean enabled);
}
