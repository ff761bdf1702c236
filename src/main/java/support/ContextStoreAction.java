/*
 * An update-or-insert of one transport_contexts row, written as a function over the database so it
 * fits SQLiteEventStore.inTransaction; it always returns null.
 */
package support;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function1;

import transport.DeliveryContext;

/**
 * Kind 1, the only kind made: stores the next allowed call time of context, adding the context
 * when it is new.
 */
public final class ContextStoreAction implements Function1<SQLiteDatabase, Object> {
    public final long nextCallTime;
    public final DeliveryContext context;
    public final int kind;

    public ContextStoreAction(long nextCallTime, DeliveryContext context, int kind) {
        this.nextCallTime = nextCallTime;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object invoke(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("next_request_ms", this.nextCallTime);
        String[] name = {this.context.backendName};
        // update returns the rows it changed. Zero means this backend has no row yet, so the name
        // joins the same values and one row is inserted. The UNIQUE name allows at most one match.
        if (database.update("transport_contexts", values, "backend_name = ?", name) < 1) {
            values.put("backend_name", this.context.backendName);
            database.insert("transport_contexts", null, values);
        }
        return null;
    }
}
