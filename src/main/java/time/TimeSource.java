/*
 * Uploader takes one as its clock.
 */
package time;

public interface TimeSource {
    // Milliseconds.
    long now();
}
