/*
 * A single-method callback that pulls a version string out of an Android Context.
 */
package app.version;

import android.content.Context;

/** Reads a library's version from the app's Context. */
public interface VersionExtractor {
    String extract(Context context);
}
