/*
 * Singleton factory that collects every LibraryVersionInfo registered in the container. It pairs
 * them with one process-wide VersionInfoProvider inside a new LibraryVersionCollector.
 */
package app.version;

import app.component.ComponentContainer;
import app.component.ComponentFactory;
import app.component.ComponentRuntime;

import java.util.Set;

public final class LibraryVersionComponent implements ComponentFactory {

    public static final LibraryVersionComponent INSTANCE = new LibraryVersionComponent();

    @Override
    public Object create(ComponentContainer container) {
        // The container must be a ComponentRuntime, or the cast throws ClassCastException.
        Set allLibraryVersions = ((ComponentRuntime) container).setOf(LibraryVersionInfo.class);
        // Lazily create the shared provider with double-checked locking
        VersionInfoProvider provider = VersionInfoProvider.instance;
        // Re-reading instance inside the synchronized block lets a thread that lost the race reuse
        // the provider stored by the winner instead of creating a second one.
        if (provider == null) {
            synchronized (VersionInfoProvider.class) {
                provider = VersionInfoProvider.instance;
                if (provider == null) {
                    provider = new VersionInfoProvider();
                    VersionInfoProvider.instance = provider;
                }
            }
        }
        return new LibraryVersionCollector(allLibraryVersions, provider);
    }
}
