/*
 * Pairs a clock with per-priority delay settings and derives retry delays from them; equality and
 * hashing cover both fields.
 */
package scheduling;

import java.util.HashMap;

import jobs.JobPriority;

import time.TimeSource;

public final class SchedulerConfig {
    public final TimeSource clock;
    public final HashMap values;

    public SchedulerConfig(TimeSource clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    // Exponential backoff, at least the time left until the target and at most the configured maximum
    public final long backoffDelay(JobPriority priority, long targetTime, int attempt) {
        // Once the target time has passed, remaining is negative and the backoff term alone sets
        // the lower bound.
        long remaining = targetTime - this.clock.now();
        ConfigValue value = (ConfigValue) this.values.get(priority);
        long delta = value.delta;
        int previousAttempts = attempt - 1;
        long base = delta > 1L ? delta : 2L;
        // Example: delta 1000 and attempt 3 give factor ln 10000 / ln 2000 ≈ 1.21 and 9 × 1000 ×
        // 1.21 ≈ 10905 before clamping. On attempt 1 the logarithm of 0 is negative infinity, the
        // factor stays 1 and the delay is delta. A priority with no entry throws
        // NullPointerException.
        double factor = Math.max(1.0d, Math.log(10000.0d) / Math.log(base * previousAttempts));
        return Math.min(Math.max((long) (Math.pow(3.0d, previousAttempts) * delta * factor), remaining), value.maxDelay);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig) {
            SchedulerConfig other = (SchedulerConfig) obj;
            if (this.clock.equals(other.clock) && this.values.equals(other.values)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }

}
