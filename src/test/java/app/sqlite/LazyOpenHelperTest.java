/*
 * Exercises LazyOpenHelper and the SqliteWrapper and StatementWrapper it hands out, using real
 * SQLite files in the no-backup directory. It covers creation through the callback, queries with
 * bound arguments, write-ahead logging set before and after opening, deletion of files on
 * corruption, and close.
 */
package app.sqlite;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import callbacks.DatabaseCallback;
import support.SupportSqliteQuery;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LazyOpenHelperTest {
    /**
     * Database files opened by these helpers are expected here; opensAndWrites checks that w.db
     * appears.
     */
    final File dir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
    /**
     * Counts onCreate calls across every helper in one test.
     */
    int creates;
    /**
     * Version 1 callback whose onCreate makes table t, which the tests write to and query.
     */
    final DatabaseCallback callback = new DatabaseCallback(1) {
        @Override public void onCreate(SqliteWrapper db) { creates++; db.execSql("CREATE TABLE t(a)"); }
        @Override public void onUpgrade(SqliteWrapper db, int from, int to) {}
    };

    LazyOpenHelper helper(String name) {
        return new LazyOpenHelper(RuntimeEnvironment.getApplication(), name, callback, true);
    }

    /**
     * Reads column 0 of the first row, so the cursor must have at least one row.
     */
    String first(Cursor cursor) {
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    @Test
    public void opensAndWrites() {
        SqliteWrapper db = helper("w.db").getWritableDatabase();
        assertTrue(new File(dir, "w.db").exists());
        db.beginTransaction();
        db.execSql("INSERT INTO t VALUES (1)");
        // The statement is compiled on the SQLiteDatabase reached through target and then wrapped,
        // so StatementWrapper binding and update run inside the wrapper's transaction.
        StatementWrapper insert = new StatementWrapper(((SQLiteDatabase) db.target).compileStatement("INSERT INTO t VALUES (?)"));
        insert.bindString(1, "x");
        insert.executeUpdateDelete();
        db.setTransactionSuccessful();
        // Ending after setTransactionSuccessful commits both rows; the close lets the next helper
        // reopen the file.
        db.endTransaction();
        db.close();
        // A fresh helper on the same file sees both rows, and onCreate does not run again because
        // version 1 is already stored.
        assertEquals("2", first(helper("w.db").getWritableDatabase().rawQueryString("SELECT count(*) FROM t")));
        assertEquals(1, creates);
    }

    @Test
    public void queriesWithBoundArgs() {
        Cursor cursor = helper("q.db").getWritableDatabase().rawQuery(new SupportSqliteQuery() {
            public String getSql() { return "SELECT ?, ?, ?, ?"; }
            public void bindTo(SqliteWrapper statement) {
                statement.bindString(1, "s");
                // Column 1 reads back 7, so this wrapper's bindLong takes the value first and the
                // index second.
                statement.bindLong(7, 2);
                statement.bindNull(3);
                statement.bindBlob(4, new byte[] {5});
            }
        });
        assertEquals("s", first(cursor));
        assertEquals(7, cursor.getLong(1));
        assertTrue(cursor.isNull(2));
        assertArrayEquals(new byte[] {5}, cursor.getBlob(3));
    }

    @Test
    public void walReachesTheDatabase() {
        // before gets WAL enabled while still unopened, after only once its database is open. Both
        // must report wal.
        LazyOpenHelper before = helper("a.db"), after = helper("b.db");
        before.setWriteAheadLoggingEnabled(true);
        SqliteWrapper db = after.getWritableDatabase();
        after.setWriteAheadLoggingEnabled(true);
        assertEquals("wal", first(before.getWritableDatabase().rawQueryString("PRAGMA journal_mode")));
        assertEquals("wal", first(db.rawQueryString("PRAGMA journal_mode")));
    }

    @Test
    public void corruptionDeletesTheFiles() throws Exception {
        File main = new File(dir, "c.db"), attached = new File(dir, "d.db"), bad = new File(dir, "e.db");
        Files.write(main.toPath(), new byte[1024]);
        // e.db's content makes the later attach fail with a corruption error, which sets off the
        // helper's corruption handling.
        Files.write(bad.toPath(), new byte[1024]);
        // the garbage main file is deleted while closed
        SQLiteDatabase db = (SQLiteDatabase) helper("c.db").getWritableDatabase().target;
        // Attaching d and creating a table in it puts d.db on disk, so its deletion can be
        // checked.
        db.execSQL("ATTACH DATABASE ? AS d", new Object[] {attached.getPath()});
        db.execSQL("CREATE TABLE d.t(a)");
        assertThrows(SQLiteDatabaseCorruptException.class,
                () -> db.execSQL("ATTACH DATABASE ? AS e", new Object[] {bad.getPath()}));
        // After the corruption error the connection is closed and both the main file and the
        // attached file are gone.
        assertFalse(db.isOpen() || main.exists() || attached.exists());
    }

    @Test
    public void closes() {
        LazyOpenHelper helper = helper("x.db");
        SQLiteDatabase db = (SQLiteDatabase) helper.getWritableDatabase().target;
        // Closing the helper closes the database it opened earlier.
        helper.close();
        assertFalse(db.isOpen());
    }
}
