/*
 * Lists the device conditions a job can require before it runs.
 */
package scheduling;

public enum JobConstraint {
    NETWORK_UNMETERED,
    DEVICE_IDLE,
    DEVICE_CHARGING;

}
