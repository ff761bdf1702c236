/*
 * The outcomes a send can report inside a BackendResult.
 */
package backend;

public enum BackendStatus {
    OK,
    TRANSIENT_ERROR,
    FATAL_ERROR,
    INVALID_PAYLOAD;
}
