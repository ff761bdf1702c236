/*
 * runGuarded returns whatever the work returns, unchanged.
 */
package guard;

/**
 * Runs work with the store held, throwing GuardException when the store can't be held.
 */
public interface SyncGuard {
    Object runGuarded(GuardedWork work);
}
