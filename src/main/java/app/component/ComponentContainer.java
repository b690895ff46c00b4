package app.component;

/** What a {@link ComponentFactory} takes to create its component. */
public interface ComponentContainer {
}
