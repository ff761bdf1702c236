/*
 * One send's answer: the backend's status and the wait it asks for before the next call.
 */
package backend;

public final class BackendResult {
    public final BackendStatus status;
    // Milliseconds to wait before the next call.
    public final long nextRequestWait;

    public BackendResult(BackendStatus status, long nextRequestWait) {
        this.status = status;
        this.nextRequestWait = nextRequestWait;
    }
}
