/*
 * Registers factories per component type and builds components lazily. setOf walks a type's
 * factories in the order they were added, runs each factory only the first time, and caches the
 * result keyed by the factory itself, so a factory added under two types still yields one shared
 * component. get is just setOf followed by taking the first element.
 */
package app.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the factories of each component type, filled by its caller. A factory runs once, when its
 * type is first asked for, and its component is kept.
 */
public class ComponentRuntime implements ComponentContainer {
    /**
     * Lists keep the order of add, which fixes the iteration order of setOf and which component
     * get returns.
     */
    private final Map<Class<?>, List<ComponentFactory>> factories = new HashMap<>();
    private final Map<ComponentFactory, Object> components = new HashMap<>();

    public ComponentRuntime add(Class<?> type, ComponentFactory factory) {
        factories.computeIfAbsent(type, t -> new ArrayList<>()).add(factory);
        return this;
    }

    /** The first component of the type, or null if there is none. */
    public Object get(Class<?> type) {
        // Builds every component of the type, not only the first, because it goes through setOf.
        Set<Object> all = setOf(type);
        return all.isEmpty() ? null : all.iterator().next();
    }

    /** All the components of the type, in the order their factories were added. */
    public synchronized Set<Object> setOf(Class<?> type) {
        Set<Object> all = new LinkedHashSet<>();
        // An unknown type walks an empty list and returns an empty set, so get returns null.
        for (ComponentFactory factory : factories.getOrDefault(type, List.of())) {
            Object component = components.get(factory);
            if (component == null) {
                // The runtime passes itself; the lock is reentrant, so a factory calling back into
                // setOf on the same thread does not block.
                component = factory.create(this);
                components.put(factory, component);
            }
            // The set drops duplicates, so two factories returning the same object count once.
            all.add(component);
        }
        return all;
    }
}
