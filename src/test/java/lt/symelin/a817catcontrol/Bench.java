/*
 * Test helpers. attach registers a fake USB device with Robolectric's UsbManager, with or without
 * permission. await and settle pump the main looper while other threads run in real time, until
 * MainActivity's pending-work flags clear. controllerRunning lets tests wait for the
 * ControllerThread to exit between activities.
 */
package lt.symelin.a817catcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.touch.ControllerThread;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: a USB device on Robolectric's UsbManager, and waiting on the controller thread. */
final class Bench {
    /**
     * Gives each device its own path. It is static, so it keeps counting across tests in the same
     * JVM.
     */
    private static int devices;

    /** Attaches a new USB device with the given vendor id (0x0403 is an FTDI serial bridge). */
    static UsbDevice attach(int vendorId, boolean permitted) {
        // Only the vendor id and the path vary. The product id, the strings and the serial "1" are
        // the same for every device.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++devices), vendorId, 0x6001, 0, 0, 0,
                "maker", "cable", "1.00", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted decides what the shadow UsbManager answers when asked about permission for
        // this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Runs the main looper until the condition holds, for 5 seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pause, so one that already holds returns after a
        // single final idle.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Sleeps in real time so that other threads can progress, then idles so that whatever
            // they posted to the main thread runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the controller thread has taken every request and the screen has followed. */
    static void settle(MainActivity a) throws InterruptedException {
        // Two rounds are needed because advancing the looper clock 50 ms can set a flag again, and
        // the second round waits that out.
        for (int i = 0; i < 2; i++) {
            await(() -> !(a.readVfoRequested || a.modeChanged || a.sendingCommand || a.pendingUp50
                    || a.pendingDown50 || a.pendingUp10 || a.pendingDown10));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static boolean controllerRunning() {
        // Scans every live thread in the JVM, so a ControllerThread left over from an earlier
        // activity also counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ControllerThread);
    }
}
