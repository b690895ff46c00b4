/*
 * Drives MainActivity end to end against the CatRadio behind UsbSerialPort. Most tests attach a
 * device through Bench, set the radio's dial and launch the activity. They then advance the main
 * looper and wait with Bench.settle until the controller thread has finished its requests. Finally
 * they check the screen, the activity's fields and the commands the radio took. end() destroys the
 * activity and waits for the ControllerThread to exit, so no thread carries over into the next
 * test.
 */
package lt.symelin.a817catcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import radio.CatRadio;

/** The app's jobs with the radio, through MainActivity, the stand-in port and the stand-in radio. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
    /**
     * As packed BCD in 10 Hz units this is 1425000, which the screen shows as 14.250.00.
     */
    static final byte[] F14250 = {0x01, 0x42, 0x50, 0x00};

    /** openDevice as on a device: no connection without permission. */
    @Implements(UsbManager.class)
    public static class DeviceUsbManager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    /**
     * launchConnected fills all four fields; launch fills only controller and activity.
     */
    UsbDevice device;
    CatRadio radio;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void launch() {
        // setup() takes the activity through create, start and resume, so it connects during
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Launches connected to a radio at 14.250.00 MHz in USB, after its first VFO read. */
    void launchConnected() throws InterruptedException {
        device = Bench.attach(0x0403, true);
        radio = CatRadio.on(device);
        radio.setDial(F14250, 0x01);
        launch();
        // The first VFO read is not sent at launch, but it is sent within 200 ms of looper time.
        // settle then waits for its reply.
        idleFor(200);
        Bench.settle(activity);
    }

    @After
    public void end() throws InterruptedException {
        // Runs anything still pending before teardown. A test that destroyed the activity itself
        // sets controller to null, so it is not destroyed twice.
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null)
            controller.pause().stop().destroy();
        // Waits for every ControllerThread to exit, so none can use the next test's port.
        Bench.await(() -> !Bench.controllerRunning());
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    Object mode() {
        return ((Spinner) activity.findViewById(R.id.modes)).getSelectedItem();
    }

    /**
     * A touch at (0,0) stamped with the current uptime. The tests feed presses and releases
     * straight to a button's touch handling.
     */
    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void connectOpensPortAtSavedRateAndReadsVfo() throws InterruptedException {
        device = Bench.attach(0x0403, true);
        CatRadio.on(device).setDial(F14250, 0x01);
        launch();
        UsbSerialPort port = activity.port;
        assertTrue(activity.connected);
        // No rate is saved in this test, so 9600 is expected. The port also gets 8 data bits, 2
        // stop bits and no parity.
        assertEquals(9600, port.baudRate);
        assertEquals(8, port.dataBits);
        assertEquals(2, port.stopBits);
        assertEquals(UsbSerialPort.PARITY_NONE, port.parity);
        // Nothing has been written to the radio by the end of launch.
        assertTrue(port.radio.told().isEmpty());
        idleFor(200);
        Bench.settle(activity);
        // Byte 4 is the opcode, and 0x03 asks the radio to queue its frequency and mode.
        assertEquals(0x03, port.radio.told().get(0)[4]);
        assertEquals("14.250.00", status());
        // The mode byte 0x01 given to setDial shows as USB.
        assertEquals("USB", mode());
    }

    @Test
    public void connectFailuresShowWhy() {
        launch();
        // No device is attached yet, so the connect at launch fails with device not found.
        assertEquals("connection failed: device not found", status());
        // UsbSerialProber accepts no device with this vendor id, so a device is found but has no
        // driver.
        Bench.attach(0x046D, true);
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("connection failed: no driver for device", status());
        assertFalse(activity.connected);
    }

    @Test
    @Config(shadows = DeviceUsbManager.class)
    public void permissionIsAskedOnceAndGrantConnectsOnResume() throws InterruptedException {
        device = Bench.attach(0x0403, false);
        launch();
        // The device lacks permission, so launch requests it instead of connecting.
        assertEquals(MainActivity.PermissionState.Requested, activity.permissionState);
        // Delivers the permission answer as a broadcast with the boolean extra "permission". false
        // is expected to leave the state Denied.
        activity.sendBroadcast(new Intent("lt.symelin.a817catcontrol.GRANT_USB").putExtra("permission", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.PermissionState.Denied, activity.permissionState);
        activity.sendBroadcast(new Intent("lt.symelin.a817catcontrol.GRANT_USB").putExtra("permission", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.PermissionState.Granted, activity.permissionState);
        // Granted alone does not connect. The device must also be permitted in UsbManager and the
        // activity must resume.
        assertFalse(activity.connected);
        shadowOf(Bench.usbManager()).addOrUpdateUsbDevice(device, true);
        // Pausing then resuming makes the activity try again, now that it has permission.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.connected);
    }

    @Test
    public void readVfoShowsRadioFrequencyAndMode() throws InterruptedException, IOException {
        launchConnected();
        int[] part = {0};
        // Reads return at most part[0] bytes: none, as from a silent radio, then a reply in parts.
        UsbSerialPort port = new UsbSerialPort(device) {
            @Override
            public int read(byte[] dest, int timeout) throws IOException {
                // got holds part[0] bytes, so super.read, which drains the radio's queued reply,
                // moves at most that many bytes and leaves the rest queued.
                byte[] got = new byte[part[0]];
                int n = super.read(got, timeout);
                System.arraycopy(got, 0, dest, 0, n);
                return n;
            }
        };
        // Opens the port on the activity's live connection, because write and read throw while
        // connection is null.
        port.open(activity.port.connection);
        activity.port = port;
        // On the first click every read returns 0 bytes, so the screen keeps 14.250.00 USB. On the
        // second click the reply arrives at most 2 bytes per read and must be put back together as
        // 7.074.05 DIG.
        radio.setDial(new byte[]{0x00, 0x70, 0x74, 0x05}, 0x0A);
        for (String expected : new String[]{"14.250.00 USB", "7.074.05 DIG"}) {
            activity.findViewById(R.id.readVFO).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Bench.settle(activity);
            assertEquals(expected, status() + " " + mode());
            part[0] = 2;
        }
        // 00 70 74 05 in 10 Hz units gives 707405.
        assertEquals(707405, activity.frequency);
    }

    @Test
    public void tuneButtonsMoveFrequencyAndRepeatWhileHeld() throws InterruptedException {
        launchConnected();
        int[] buttons = {R.id.up50, R.id.down10, R.id.down50, R.id.up10};
        // Starting from 1425000: up50 gives +50, down10 gives −10, down50 gives −50 and up10 gives
        // +10, which ends back at 1425000.
        long[] expected = {1425050, 1425040, 1424990, 1425000};
        for (int i = 0; i < buttons.length; i++) {
            View button = activity.findViewById(buttons[i]);
            touch(button, MotionEvent.ACTION_DOWN);
            touch(button, MotionEvent.ACTION_UP);
            Bench.settle(activity);
            assertEquals(expected[i], activity.frequency);
        }
        // The last command sets the frequency (opcode 0x01) back to the starting bytes.
        assertArrayEquals(new byte[]{0x01, 0x42, 0x50, 0x00, 0x01}, radio.told().get(radio.told().size() - 1));
        View up50 = activity.findViewById(R.id.up50);
        // Holding up50 for the settles plus 400 ms ends 100 above the start, which is two steps of
        // 50 in all.
        touch(up50, MotionEvent.ACTION_DOWN);
        Bench.settle(activity);
        idleFor(400);
        Bench.settle(activity);
        touch(up50, MotionEvent.ACTION_UP);
        // 800 ms with nothing more sent after the release shows that repeating stops on ACTION_UP.
        idleFor(800);
        Bench.settle(activity);
        assertArrayEquals(new byte[]{0x01, 0x42, 0x51, 0x00}, radio.frequency());
        assertEquals("14.251.00", status());
    }

    @Test
    public void pickedModeIsSentOnlyWhileConnected() throws InterruptedException {
        launchConnected();
        Spinner modes = activity.findViewById(R.id.modes);
        // Position 5 is expected to send the mode byte 0x08.
        modes.setSelection(5);
        Bench.settle(activity);
        assertEquals(0x08, radio.mode());
        // Pause drops the port, so picking another mode must send nothing and must leave the
        // radio's mode unchanged.
        controller.pause();
        int told = radio.told().size();
        modes.setSelection(6);
        Bench.settle(activity);
        assertEquals(told, radio.told().size());
        assertEquals(0x08, radio.mode());
        // Destroyed here and controller set to null, so end() does not tear it down again.
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void memoriesStoreRecallAndSurviveRelaunch() throws InterruptedException {
        launchConnected();
        // A long click stores the current 1425000 in mem0.
        activity.findViewById(R.id.mem0).performLongClick();
        // A full teardown, and waiting for the thread, make the relaunch a fresh activity that
        // reads mem0 from saved preferences.
        controller.pause().stop().destroy();
        Bench.await(() -> !Bench.controllerRunning());
        // Moves the radio away from 14.250.00 so that the later recall can be seen.
        radio.setDial(new byte[]{0x00, 0x70, 0x74, 0x00}, 0x01);
        launch();
        idleFor(200);
        Bench.settle(activity);
        TextView mem0 = activity.findViewById(R.id.mem0);
        assertEquals("1425000", mem0.getText().toString());
        int told = radio.told().size();
        // mem1 holds nothing in this run, so clicking it sends nothing.
        activity.findViewById(R.id.mem1).performClick();
        idleFor(200);
        assertEquals(told, radio.told().size());
        mem0.performClick();
        // The status changes as soon as the button is clicked. The frequency command reaches the
        // radio only within the next 200 ms of looper time.
        assertEquals("14.250.00", status());
        idleFor(200);
        assertArrayEquals(F14250, radio.frequency());
    }

    @Test
    public void chosenBaudRateIsSavedAndUsedOnNextConnect() throws InterruptedException {
        launchConnected();
        UsbSerialPort port = activity.port;
        ((Spinner) activity.findViewById(R.id.speeds)).setSelection(2);
        idleFor(50);
        assertEquals(38400, PreferenceManager.getDefaultSharedPreferences(activity).getInt("baudrate", 0));
        controller.pause();
        // Pause clears the activity's port and the old port's connection.
        assertNull(activity.port);
        assertNull(port.connection);
        // Waits for the old ControllerThread to exit before resume starts over.
        Bench.await(() -> !Bench.controllerRunning());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The reconnect opens at the newly saved rate.
        assertEquals(38400, activity.port.baudRate);
    }
}
