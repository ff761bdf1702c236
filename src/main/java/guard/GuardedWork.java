/*
 * A single method, so a lambda can serve, as Uploader's load does.
 */
package guard;

/**
 * Work that a SyncGuard runs while it holds the store.
 */
public interface GuardedWork {
    Object execute();
}
