/*
 * Deletes the database files when SQLite reports corruption. The reported database is matched to
 * its wrapper in the shared wrappers array. An open database is closed first, then every file in
 * its attached list is deleted. If that list can't be read, only the main file is deleted.
 */
package app.sqlite;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import callbacks.DatabaseCallback;

import java.util.List;

public final class CorruptionHandler implements DatabaseErrorHandler {
    public final DatabaseCallback callback;
    public final SqliteWrapper[] wrappers;

    public CorruptionHandler(DatabaseCallback callback, SqliteWrapper[] wrappers) {
        this.callback = callback;
        this.wrappers = wrappers;
    }

    @Override
    public final void onCorruption(SQLiteDatabase dbObj) {
        SqliteWrapper wrapper = FrameworkOpenHelper.getWrapper(wrappers, dbObj);

        Log.e("SupportSQLite", "Corruption reported by sqlite on database: " + ((SQLiteDatabase) wrapper.target).getPath());

        SQLiteDatabase database = (SQLiteDatabase) wrapper.target;
        // A database that is already closed can't list its attached files, so only its main path
        // is deleted, with no close step.
        if (!database.isOpen()) {
            DatabaseCallback.deleteDatabaseFile(database.getPath());
            return;
        }

        List<Pair<String, String>> attachedDbs = null;
        try {
            try {
                attachedDbs = database.getAttachedDbs();
            } catch (SQLiteException ignored) {
                // without the attached list only the main file is deleted
            }

            // The close sits inside the try, so the finally block still deletes the files even if
            // close throws.
            wrapper.close();
        } finally {
            if (attachedDbs != null) {
                // The framework's attached list includes the main database, so this loop also
                // removes the main file.
                for (Pair<String, String> pair : attachedDbs) {
                    DatabaseCallback.deleteDatabaseFile(pair.second);
                }
            } else {
                DatabaseCallback.deleteDatabaseFile(database.getPath());
            }
        }
    }
}
