/*
 * getSql gives the text to compile; bindTo then fills its arguments on the compiled statement.
 */
package support;

import app.sqlite.SqliteWrapper;

/**
 * A query's SQL and the arguments it binds through the wrapper of its compiled program.
 */
public interface SupportSqliteQuery {
    String getSql();

    void bindTo(SqliteWrapper statement);
}
