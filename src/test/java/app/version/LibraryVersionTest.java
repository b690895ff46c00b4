/*
 * Checks that LibraryVersionComponent gathers every LibraryVersionInfo registered in a
 * ComponentRuntime and that all collectors share one provider. Also checks that LibraryVersion
 * equality depends only on the name and the version.
 */
package app.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.component.ComponentRuntime;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionTest {
    @Test
    public void componentCollectsVersionsReadFromTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the Context itself as a component so that the version factory can obtain it
        // from the runtime.
        ComponentRuntime runtime = new ComponentRuntime()
                .add(Context.class, container -> context)
                .add(LibraryVersionInfo.class, new AndroidLibraryVersionFactory("name", Context::getPackageName));
        // INSTANCE is used as a ComponentFactory and is handed the runtime directly.
        LibraryVersionCollector collector = (LibraryVersionCollector) LibraryVersionComponent.INSTANCE.create(runtime);
        assertEquals(Set.of(new LibraryVersion("name", "lt.symelin.a817catcontrol")), collector.allLibraryVersions);
        // An empty runtime still yields a collector, and its provider is the very same object, so
        // the provider is not built per call.
        LibraryVersionCollector other = (LibraryVersionCollector) LibraryVersionComponent.INSTANCE.create(new ComponentRuntime());
        assertSame(collector.provider, other.provider);
    }

    @Test
    public void equalWhenNameAndVersionAreEqual() {
        LibraryVersion version = new LibraryVersion("name", "1.0");
        // An anonymous LibraryVersionInfo, which is not a LibraryVersion, still compares equal, so
        // equals looks at the two getters rather than the exact class.
        LibraryVersionInfo same = new LibraryVersionInfo() {
            public String getLibraryName() {
                return "name";
            }

            public String getVersion() {
                return "1.0";
            }
        };
        assertEquals(version, same);
        // Separate but equal objects must hash alike, so they collapse in a Set such as
        // allLibraryVersions.
        assertEquals(version.hashCode(), new LibraryVersion("name", "1.0").hashCode());
        assertNotEquals(version, new LibraryVersion("other", "1.0"));
        assertNotEquals(version, new LibraryVersion("name", "1.1"));
    }
}
