/*
 * Fixed once built: both values are final and set only by the constructor.
 */
package scheduling;

/**
 * Retry delays of one priority, in milliseconds.
 */
public final class ConfigValue {
    public final long delta;
    public final long maxDelay;

    public ConfigValue(long delta, long maxDelay) {
        this.delta = delta;
        this.maxDelay = maxDelay;
    }
}
