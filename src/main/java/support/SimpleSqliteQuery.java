/*
 * Holds raw SQL; bindTo does nothing, so the SQL must need no bound arguments.
 */
package support;

import app.sqlite.SqliteWrapper;

/**
 * A query with no arguments to bind.
 */
public final class SimpleSqliteQuery implements SupportSqliteQuery {
    public final String sql;

    public SimpleSqliteQuery(String sql) {
        this.sql = sql;
    }

    @Override
    public final String getSql() {
        return sql;
    }

    @Override
    public final void bindTo(SqliteWrapper statement) {
    }
}
