/*
 * Launches MainActivity with saved preferences and no USB device. It checks that the memory
 * buttons, the spinner sizes and the preselected baud rate come from those preferences, then tears
 * the activity down.
 */
package lt.symelin.a817catcontrol;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsControls() {
        // These are saved before buildActivity so that they are present when the activity sets up
        // its views.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("baudrate", 38400).putLong("mem1", 1425000L).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // mem0 has nothing saved, so its button shows the label MEM0 instead of a frequency.
        assertEquals("MEM0", ((Button) activity.findViewById(R.id.mem0)).getText().toString());
        // The saved long value 1425000 is shown as plain digits.
        assertEquals("1425000", ((Button) activity.findViewById(R.id.mem1)).getText().toString());
        Spinner speeds = activity.findViewById(R.id.speeds);
        Spinner modes = activity.findViewById(R.id.modes);
        // The rate list has three entries and the mode list has nine.
        assertEquals(3, speeds.getCount());
        assertEquals(9, modes.getCount());
        // The saved 38400 is preselected in the rate spinner.
        assertEquals("38400", speeds.getSelectedItem());
        controller.pause().stop().destroy();
    }
}
