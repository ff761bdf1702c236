/*
 * Subclasses must supply create and upgrade, while onOpen does nothing unless overridden. version
 * is what FrameworkOpenHelper passes to SQLiteOpenHelper.
 */
package callbacks;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.sqlite.SqliteWrapper;

import java.io.File;

/**
 * The caller's schema: its version and the hooks run when the database is created, upgraded or
 * opened.
 */
public abstract class DatabaseCallback {
    public final int version;

    public DatabaseCallback(int version) {
        this.version = version;
    }

    public abstract void onCreate(SqliteWrapper db);

    public abstract void onUpgrade(SqliteWrapper db, int oldVersion, int newVersion);

    public void onOpen(SqliteWrapper db) {
    }

    /**
     * Deletes the file and its journals; an in-memory database has none.
     */
    public static void deleteDatabaseFile(String path) {
        // ":memory:" matches in any case, and a blank path is skipped too, so only a real path
        // reaches deleteDatabase.
        if (path.equalsIgnoreCase(":memory:") || path.trim().isEmpty()) {
            return;
        }
        Log.w("SupportSQLite", "deleting the database file: " + path);
        SQLiteDatabase.deleteDatabase(new File(path));
    }
}
