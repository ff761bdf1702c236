/*
 * One call per batch: a context, its payloads, and a BackendResult back.
 */
package backend;

import transport.DeliveryContext;

/**
 * Where the events go, handed in by the library's caller.
 */
public interface EventBackend {
    BackendResult send(DeliveryContext context, Iterable<byte[]> payloads);
}
