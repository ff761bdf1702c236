/*
 * Identified only by backendName, which the store matches against the UNIQUE backend_name column.
 */
package transport;

/**
 * The backend a batch of events goes to.
 */
public final class DeliveryContext {
    public final String backendName;

    public DeliveryContext(String backendName) {
        this.backendName = backendName;
    }
}
