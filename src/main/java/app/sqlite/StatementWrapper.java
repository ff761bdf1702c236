/*
 * A kind-1 wrapper that also keeps the statement as an SQLiteStatement, so update and delete
 * statements can be run directly.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

public final class StatementWrapper extends SqliteWrapper {
    public final SQLiteStatement statement;

    public StatementWrapper(SQLiteStatement statement) {
        super(statement, 1);
        this.statement = statement;
    }

    public final void executeUpdateDelete() {
        // The count of affected rows is discarded.
        statement.executeUpdateDelete();
    }
}
