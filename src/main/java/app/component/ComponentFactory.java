/*
 * ComponentRuntime calls create the first time a type the factory serves is requested.
 */
package app.component;

/** Creates one component from the components of the container. */
public interface ComponentFactory {
    Object create(ComponentContainer container);
}
