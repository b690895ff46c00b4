/*
 * When run, writes its byte array to activity.port with a 200 ms timeout. On a null port or an
 * IOException it prints the trace and sets the status view to "write failed". That path touches a
 * view, so run it on the UI thread.
 */
package app.touch;

import android.widget.TextView;

import java.io.IOException;

import lt.symelin.a817catcontrol.MainActivity;
import lt.symelin.a817catcontrol.R;

public class WriteBytesRunnable implements Runnable {
    public final MainActivity activity;
    public final byte[] bytes;

    public WriteBytesRunnable(MainActivity activity, byte[] bytes) {
        this.activity = activity;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        try {
            activity.port.write(bytes, 200);
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            ((TextView) activity.findViewById(R.id.status)).setText("write failed");
        }
    }
}
