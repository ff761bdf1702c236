/*
 * Wraps the class of one type a component needs.
 */
package components;

public final class Dependency {
    public final Class<?> type;

    public Dependency(Class<?> type) {
        this.type = type;
    }
}
