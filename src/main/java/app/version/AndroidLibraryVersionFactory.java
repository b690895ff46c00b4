/*
 * Component factory that builds a LibraryVersion for a fixed library name. The version is worked
 * out at each create call by passing the container's Context to the VersionExtractor.
 */
package app.version;

import android.content.Context;

import app.component.ComponentContainer;
import app.component.ComponentFactory;
import app.component.ComponentRuntime;

/** Creates and provides {@link LibraryVersion} for android libraries. */
public final class AndroidLibraryVersionFactory implements ComponentFactory {

    public final String libraryName;
    public final VersionExtractor versionExtractor;

    public AndroidLibraryVersionFactory(String libraryName, VersionExtractor versionExtractor) {
        this.libraryName = libraryName;
        this.versionExtractor = versionExtractor;
    }

    @Override
    public Object create(ComponentContainer container) {
        // The container is cast to ComponentRuntime, so any other ComponentContainer
        // implementation throws ClassCastException here.
        Context appContext = (Context) ((ComponentRuntime) container).get(Context.class);
        return new LibraryVersion(
                libraryName, versionExtractor.extract(appContext));
    }
}
