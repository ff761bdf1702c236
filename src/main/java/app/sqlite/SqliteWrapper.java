/*
 * Wraps either an SQLiteDatabase or an SQLiteProgram behind one Closeable, with the kind field
 * telling which. Database methods such as transactions, execSql and rawQuery cast the target to
 * SQLiteDatabase. Bind methods cast it to SQLiteProgram. Calling a method meant for the other kind
 * throws ClassCastException.
 */
package app.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import support.SimpleSqliteQuery;
import support.SupportSqliteQuery;

import java.io.Closeable;

public class SqliteWrapper implements Closeable {
    /**
     * Raw queries pass no selection arguments, because the CursorFactoryAdapter binds the query's
     * own arguments when the cursor is created.
     */
    public static final String[] NO_ARGS = new String[0];

    // 0 wraps an SQLiteDatabase, any other value an SQLiteProgram
    public final int kind;
    public final SQLiteClosable target;

    public SqliteWrapper(SQLiteClosable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public void beginTransaction() {
        ((SQLiteDatabase) target).beginTransaction();
    }

    public void bindBlob(int index, byte[] value) {
        ((SQLiteProgram) target).bindBlob(index, value);
    }

    @Override
    public final void close() {
        // Both casts call close on the target; the switch picks the cast that matches the kind.
        switch (kind) {
            case 0: ((SQLiteDatabase) target).close(); break;
            default: ((SQLiteProgram) target).close(); break;
        }
    }

    /**
     * The arguments come value first, unlike the framework method, where the index comes first.
     */
    public void bindLong(long value, int index) {
        ((SQLiteProgram) target).bindLong(index, value);
    }

    public void bindNull(int index) {
        ((SQLiteProgram) target).bindNull(index);
    }

    public void bindString(int index, String value) {
        ((SQLiteProgram) target).bindString(index, value);
    }

    public void endTransaction() {
        ((SQLiteDatabase) target).endTransaction();
    }

    public void execSql(String sql) {
        ((SQLiteDatabase) target).execSQL(sql);
    }

    public Cursor rawQuery(SupportSqliteQuery sqliteQuery) {
        // The null last argument leaves the cursor with no edit table; binding happens in the
        // factory's newCursor.
        return ((SQLiteDatabase) target).rawQueryWithFactory(
                new CursorFactoryAdapter(sqliteQuery),
                sqliteQuery.getSql(),
                NO_ARGS,
                null);
    }

    public Cursor rawQueryString(String sql) {
        return rawQuery(new SimpleSqliteQuery(sql));
    }

    public void setTransactionSuccessful() {
        ((SQLiteDatabase) target).setTransactionSuccessful();
    }
}
