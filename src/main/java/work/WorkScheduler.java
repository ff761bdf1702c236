/*
 * Defines the single callback through which the library defers an upload attempt back to its
 * caller.
 */
package work;

import transport.DeliveryContext;

/**
 * The scheduler, handed in by the library's caller: runs an upload attempt for context later.
 */
public interface WorkScheduler {
    void schedule(DeliveryContext context, int attempt, boolean force);
}
