/*
 * Carries nothing but kind; the lock is the instance itself.
 */
package common;

// The lock under which onCreate installs the wg-go logger once per process.
public final class LoggerLock {
    public final int kind;
    public LoggerLock(int kind) {
        this.kind = kind;
    }
}
