/*
 * Three levels; declaration order sets the ordinals, with DEFAULT first.
 */
package jobs;

public enum JobPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST;
}
