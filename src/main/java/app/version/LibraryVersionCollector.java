/*
 * Pairs a raw Set of library versions with a VersionInfoProvider. Both public fields are assigned
 * once, from exactly what the constructor was given.
 */
package app.version;

import java.util.Set;

/** Holds the versions of all libraries and the shared provider. */
public class LibraryVersionCollector {
    public final Set allLibraryVersions;
    public final VersionInfoProvider provider;

    public LibraryVersionCollector(Set allLibraryVersions, VersionInfoProvider provider) {
        this.allLibraryVersions = allLibraryVersions;
        this.provider = provider;
    }
}
