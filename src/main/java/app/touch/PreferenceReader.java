/*
 * Reads and writes the serial baud rate and three saved frequencies in the app's default shared
 * preferences. Keys come from string resources. The preferences are fetched on every call. A
 * missing baud rate returns 9600 and a missing memory slot returns 0.
 */
package app.touch;

import android.preference.PreferenceManager;

import lt.symelin.a817catcontrol.MainActivity;
import lt.symelin.a817catcontrol.R;

public class PreferenceReader {
    public MainActivity activity;
    public PreferenceReader(MainActivity activity) {
        this.activity = activity;
    }
    /**
     * getInt is used, so the value saved under this key must be an int.
     */
    public int getBaudrate() {
        return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
                .getInt(activity.getString(R.string.baudrate), 9600);
    }

    public long getMem0() {
        return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
                .getLong(activity.getString(R.string.mem0), 0);
    }

    public long getMem1() {
        return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
                .getLong(activity.getString(R.string.mem1), 0);
    }

    public long getMem2() {
        return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
                .getLong(activity.getString(R.string.mem2), 0);
    }

    /**
     * apply() updates the in-memory preferences at once, so the matching getter sees the value
     * immediately. The disk write happens in the background.
     */
    public void setMem0(long frequency) {
        PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit()
                .putLong(activity.getString(R.string.mem0), frequency).apply();
    }

    public void setMem1(long frequency) {
        PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit()
                .putLong(activity.getString(R.string.mem1), frequency).apply();
    }

    public void setMem2(long frequency) {
        PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit()
                .putLong(activity.getString(R.string.mem2), frequency).apply();
    }
}
