/*
 * Shows a frequency held in tens of hertz in the status view as MHz.kHz.tens.
 */
package app.touch;

import android.widget.TextView;

import lt.symelin.a817catcontrol.MainActivity;
import lt.symelin.a817catcontrol.R;

public class UpdateStatusRunnable implements Runnable {

    public final MainActivity activity;
    public final long freq;

    public UpdateStatusRunnable(MainActivity activity, long freq) {
        this.activity = activity;
        this.freq = freq;
    }

    @Override
    public void run() {
        TextView status = activity.findViewById(R.id.status);
        // For example, freq 1423456 becomes 14234560 Hz, giving mhz 14, khz 234 and tensOfHz 56,
        // shown as "14.234.56".
        long mhz = freq * 10 / 1000000;
        long khz = freq * 10 % 1000000 / 1000;
        long tensOfHz = freq * 10 % 1000  / 10;
        status.setText(String.valueOf(mhz) + "." + String.format("%03d", khz) + "."
                + String.format("%02d", tensOfHz));
    }
}
