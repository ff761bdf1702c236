/*
 * Creates the FrameworkOpenHelper lazily, on the first call that needs it, and guards creation
 * with a private lock. A write-ahead-logging choice made before creation is stored and applied
 * when the helper is built, so setting it early is not lost. Every public operation goes through
 * getOrCreateDatabase.
 */
package app.sqlite;

import android.content.Context;

import callbacks.DatabaseCallback;

import support.SupportOpenHelper;

import java.io.File;

public final class LazyOpenHelper implements SupportOpenHelper {
    public final Context context;
    public final DatabaseCallback callback;
    public final Object lock;
    public final boolean noBackupDirectory;
    public final String name;
    public FrameworkOpenHelper database;
    /**
     * Holds the last value passed to setWriteAheadLoggingEnabled, so a helper created later starts
     * with it.
     */
    public boolean writeAheadLogging;

    public LazyOpenHelper(Context context, String name, DatabaseCallback callback, boolean noBackupDirectory) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.noBackupDirectory = noBackupDirectory;
        this.lock = new Object();
    }

    public final FrameworkOpenHelper getOrCreateDatabase() {
        synchronized (lock) {
            if (database == null) {
                // The one-slot array is handed to the helper, which shares it, instead of being
                // kept here.
                SqliteWrapper[] wrappers = new SqliteWrapper[1];
                // A null name is passed through unchanged; only a named database is placed under
                // the no-backup files directory as an absolute path.
                if (name != null && noBackupDirectory) {
                    File noBackupFile = new File(context.getNoBackupFilesDir(), name);
                    database = new FrameworkOpenHelper(context, noBackupFile.getAbsolutePath(), wrappers, callback);
                } else {
                    database = new FrameworkOpenHelper(context, name, wrappers, callback);
                }
                database.setWriteAheadLoggingEnabled(writeAheadLogging);
            }
            return database;
        }
    }

    @Override
    public final void close() {
        getOrCreateDatabase().close();
    }

    @Override
    public final SqliteWrapper getWritableDatabase() {
        return getOrCreateDatabase().getWritableWrapper();
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean enabled) {
        synchronized (lock) {
            if (database != null) {
                database.setWriteAheadLoggingEnabled(enabled);
            }
            // The value is stored even when the helper exists, so state stays consistent if the
            // field is read again.
            writeAheadLogging = enabled;
        }
    }
}
