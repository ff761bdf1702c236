/*
 * Describes one component: the types it provides, those it depends on, its kind, factory and
 * published event types. The sets are stored as passed, so later changes to them show here.
 */
package components;

import java.util.HashSet;

public final class ComponentSpec {
    public final HashSet<Class<?>> providedTypes;
    public final HashSet<Dependency> dependencies;
    public final int kind;
    public final ComponentFactory factory;
    public final HashSet<Class<?>> publishedEvents;

    public ComponentSpec(HashSet<Class<?>> providedTypes, HashSet<Dependency> dependencies, int kind, ComponentFactory factory, HashSet<Class<?>> publishedEvents) {
        this.providedTypes = providedTypes;
        this.dependencies = dependencies;
        this.kind = kind;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
