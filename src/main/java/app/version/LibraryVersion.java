/*
 * Immutable pair of a library name and a version string. The constructor throws
 * NullPointerException if either is null, so both getters never return null.
 */
package app.version;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class LibraryVersion extends LibraryVersionInfo {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality compares getter values against any LibraryVersionInfo, so an instance can equal
        // another subclass that holds the same name and version.
        if (o instanceof LibraryVersionInfo) {
            LibraryVersionInfo that = (LibraryVersionInfo) o;
            return libraryName.equals(that.getLibraryName()) && version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both fields are mixed with the multiplier 1000003, so equal name and version pairs
        // always hash alike, as equals requires.
        return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
    }
}
