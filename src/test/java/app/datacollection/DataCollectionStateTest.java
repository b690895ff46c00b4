/*
 * Checks, under Robolectric, how DataCollectionState picks enabled: a value stored in preferences
 * for the app name wins, then manifest metadata, then true.
 */
package app.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import app.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionStateTest {
    static final String KEY = "firebase_data_collection_default_enabled";

    @Test
    public void enabledFollowsStoredValueThenManifestThenTrue() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is stored and there is no metadata yet, so the default true is expected.
        assertTrue(new DataCollectionState(context, "app", new Settings()).enabled);

        Bundle metaData = new Bundle();
        metaData.putBoolean(KEY, false);
        // Writes the Bundle into the package info that Robolectric's PackageManager returns, as a
        // manifest meta-data entry would.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        assertFalse(new DataCollectionState(context, "app", new Settings()).enabled);

        // The preference lives in device-protected storage, in a file whose name ends with the app
        // name given to the constructor.
        context.createDeviceProtectedStorageContext()
                .getSharedPreferences("com.google.firebase.common.prefs:app", Context.MODE_PRIVATE)
                .edit().putBoolean(KEY, true).commit();
        assertTrue(new DataCollectionState(context, "app", new Settings()).enabled);
        // The name "other" reads a different file, finds nothing there and falls back to the
        // metadata value false.
        assertFalse(new DataCollectionState(context, "other", new Settings()).enabled);
    }
}
