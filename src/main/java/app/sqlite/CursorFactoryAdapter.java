/*
 * Lets a support query bind its arguments when the framework builds a cursor. The framework calls
 * newCursor once the raw query is compiled, and the listener binds its arguments into the compiled
 * program before the cursor is made.
 */
package app.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import support.SupportSqliteQuery;

public final class CursorFactoryAdapter implements SQLiteDatabase.CursorFactory {
    public final SupportSqliteQuery listener;

    public CursorFactoryAdapter(SupportSqliteQuery listener) {
        this.listener = listener;
    }

    @Override
    public final Cursor newCursor(SQLiteDatabase db,
                                  SQLiteCursorDriver masterQuery,
                                  String editTable,
                                  SQLiteQuery query) {
        // Kind 1 makes the wrapper treat the SQLiteQuery as a program, so the listener's bind
        // calls reach its bind methods.
        listener.bindTo(new SqliteWrapper(query, 1));
        return new SQLiteCursor(masterQuery, editTable, query);
    }
}
