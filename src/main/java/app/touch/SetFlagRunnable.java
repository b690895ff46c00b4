/*
 * When run, sets readVfoRequested, which ControllerThread acts on and then clears.
 */
package app.touch;

import lt.symelin.a817catcontrol.MainActivity;

public class SetFlagRunnable implements Runnable {
    public final MainActivity activity;

    public SetFlagRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.readVfoRequested = true;
    }
}
