/*
 * The store calls that Uploader and EventStoreWork use: one deletes, one reads by context.
 */
package storage;

import java.util.LinkedHashMap;

import transport.DeliveryContext;

public interface EventStorage {
    // Removes the events that reached the attempt cap.
    int cleanUp();

    // The context's events, payload by _id.
    LinkedHashMap<Long, byte[]> loadEvents(DeliveryContext context);
}
