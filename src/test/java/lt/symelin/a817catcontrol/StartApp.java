/*
 * A runnable entry point written as a test. It attaches a permitted device with a vendor id that
 * UsbSerialProber accepts, and sets the CatRadio dial. It then launches MainActivity, lets the
 * first VFO read complete and prints the status text and the selected mode. It asserts nothing, so
 * it passes unless something throws.
 */
package lt.symelin.a817catcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import radio.CatRadio;

/**
 * Starts the app under Robolectric, its host here, with a stand-in USB-serial cable whose radio
 * is at 14.250.00 MHz in USB, and prints what the screen shows after the first VFO read.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        // Permission is given up front, so launch connects without a permission request.
        UsbDevice device = Bench.attach(0x0403, true);
        CatRadio.on(device).setDial(new byte[]{0x01, 0x42, 0x50, 0x00}, 0x01);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 200 ms of looper time lets the delayed first VFO read go out, and settle waits until its
        // reply has reached the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Bench.settle(activity);
        TextView status = activity.findViewById(R.id.status);
        Spinner modes = activity.findViewById(R.id.modes);
        System.out.println("status: " + status.getText() + "  mode: " + modes.getSelectedItem());
        // Tears down the activity but, unlike RadioJobsTest, does not wait for the
        // ControllerThread to exit.
        controller.pause().stop().destroy();
    }
}
