/*
 * Decides once, at construction, whether data collection starts enabled. A value already saved in
 * a private per-application preferences file wins. Failing that, it uses a boolean meta-data entry
 * in the app manifest, and failing both it defaults to true.
 */
package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.settings.Settings;

public class DataCollectionState {

    public final SharedPreferences preferences;
    public final Context context;
    public final Settings settings;

    public boolean enabled;

    public DataCollectionState(Context context, String applicationId, Settings settings) {
        // On API 24 and above the context is replaced by its device-protected storage context, so
        // the preferences file and the manifest lookup both go through storage that is readable
        // before the user first unlocks the device.
        if (Build.VERSION.SDK_INT >= 24) {
            context = context.createDeviceProtectedStorageContext();
        }

        this.context = context;
        // Appending applicationId gives each application id its own preferences file, and
        // MODE_PRIVATE keeps it readable only by this app.
        preferences = context.getSharedPreferences("com.google.firebase.common.prefs:" + applicationId, Context.MODE_PRIVATE);
        this.settings = settings;

        boolean enabled;
        // A saved value takes precedence over the manifest, so once something stores this key the
        // manifest flag no longer matters.
        if (preferences.contains("firebase_data_collection_default_enabled")) {
            enabled = preferences.getBoolean("firebase_data_collection_default_enabled", true);
        } else {
            enabled = readManifestEntry(context);
        }

        this.enabled = enabled;
    }

    /**
     * Checks for <meta-data> tag with key {@code firebase_data_collection_default_enabled},
     * enabled by default.
     */
    private boolean readManifestEntry(Context context) {
        // A null PackageManager, a missing ApplicationInfo or metaData bundle, an absent key or an
        // unknown package name all fall through to return true.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);

                if (ai != null && ai.metaData != null && ai.metaData
                        .containsKey("firebase_data_collection_default_enabled")) {
                    return ai.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return true;
    }

}
