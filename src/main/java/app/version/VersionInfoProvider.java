/*
 * Its volatile static field lets every thread see a provider once one is stored.
 */
package app.version;

/** Provides library versions; one instance is shared by all collectors. */
public class VersionInfoProvider {
    public static volatile VersionInfoProvider instance;
}
