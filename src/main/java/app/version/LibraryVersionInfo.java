/*
 * A name-and-version pair whose two getters are supplied by subclasses.
 */
package app.version;

/** A library's name and version. */
public abstract class LibraryVersionInfo {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
