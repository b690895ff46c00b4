/*
 * Runs a background loop that serves requests raised as boolean flags on MainActivity, until the
 * activity sets closing. Each pass checks the flags in a fixed order: the tuning steps, poll, mode
 * change, VFO read, frequency send, sending, and the locked busy exchange. Each flag that is set
 * is acted on against activity.port, mostly with 200 ms pauses and 200 ms write timeouts, and is
 * then cleared. The four tuning flags only change activity.frequency and set sendingCommand, so a
 * later block in the same pass sends the new value. View updates are handed to runOnUiThread.
 */
package app.touch;

import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import lt.symelin.a817catcontrol.MainActivity;
import lt.symelin.a817catcontrol.R;

public class ControllerThread extends Thread {

    public final MainActivity activity;

    public ControllerThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // When the loop ends, closing is reset to false at the bottom of run, so a thread started
        // later on the same activity runs its loop again.
        while(!activity.closing) {
            // Wave tuning buttons
            if (activity.pendingUp50) {
                // Presses made while disconnected are still consumed: the flag is cleared but the
                // frequency is left unchanged. frequency is in units of 10 Hz (see
                // UpdateStatusRunnable), so +50 is 500 Hz.
                if (activity.connected) {
                    activity.frequency += 50;
                    activity.sendingCommand = true;
                }
                activity.pendingUp50 = false;
            }
            if (activity.pendingUp10) {
                if (activity.connected) {
                    activity.frequency += 10;
                    activity.sendingCommand = true;
                }
                activity.pendingUp10 = false;
            }
            if (activity.pendingDown10) {
                if (activity.connected) {
                    activity.frequency -= 10;
                    activity.sendingCommand = true;
                }
                activity.pendingDown10 = false;
            }
            if (activity.pendingDown50) {
                if (activity.connected) {
                    activity.frequency -= 50;
                    activity.sendingCommand = true;
                }
                activity.pendingDown50 = false;
            }

            // Handle poll command
            if(activity.polling) {
                try {
                    // Five zero bytes are written, then an empty array after a 200 ms pause, and
                    // nothing is read. A null port throws NullPointerException, which is caught,
                    // and polling is cleared either way.
                    activity.port.write(new byte[] {0,0,0,0,0}, 200);
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.write(new byte[]{}, 200);

                    // No protocol response expected
                } catch (NullPointerException | IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                activity.polling = false;
            }

            // Ignore response here as well
            if(activity.modeChanged) {
                // Byte 0 carries modeCode and byte 4 the command byte 0x07, with the middle bytes
                // zero.
                byte[] mode = new byte[]{(byte) activity.modeCode, 0, 0, 0, 0x07};
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.write(mode, 200);
                } catch (NullPointerException | IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                activity.modeChanged = false;
            }

            if (activity.readVfoRequested) {

                try {
                    // Purging both hardware buffers discards stale bytes, so the five bytes
                    // collected next belong to this reply. Ports without purge support throw
                    // UnsupportedOperationException, which is caught, and the read still goes
                    // ahead.
                    activity.port.purgeHwBuffers(true, true);
                } catch (NullPointerException | UnsupportedOperationException | IOException e) {
                    e.printStackTrace();
                }

                byte[] buf = new byte[256];
                byte[] res = new byte[5];

                // data might come in parts so use a list to handle it
                ArrayList<Byte> resList = new ArrayList<Byte>();


                try {
                    activity.port.write(new byte[] {0, 0, 0, 0, 0x03}, 200);
                    // There are up to five rounds of a 200 ms sleep plus a read with a 200 ms
                    // timeout, about 2 s at most. The loop stops as soon as five or more bytes
                    // have arrived, and any bytes past the fifth are ignored.
                    for(int i = 0, len = 0; i < 5; ++i) {

                        TimeUnit.MILLISECONDS.sleep(200);

                        len = activity.port.read(buf, 200);

                        for(int j = 0; j < len; ++j) {
                            resList.add(buf[j]);
                        }

                        if(resList.size() >= 5) {
                            break;
                        }
                    }
                } catch (NullPointerException | InterruptedException | IOException e) {
                    e.printStackTrace();
                }

                long freq;
                // decodeBcd gets the first five bytes received. For a short reply the stored
                // frequency is kept, and res[4] is forced to 0xFF so the switch below falls to
                // default and yields an empty mode name.
                if(resList.size() >= 5) {
                    for(int i = 0; i < 5; ++i) {
                        res[i] = resList.get(i);
                    }

                    freq = activity.decodeBcd(res);
                } else {
                    // Keep the stored frequency when the response is incomplete, and name no mode
                    freq = activity.frequency;
                    res[4] = (byte) 0xFF;
                }

                activity.frequency = freq;

                // Get current mode
                String modeName;
                // Masking turns the signed byte into 0..255. Without it, 0x88 would read as -120
                // and never match case 0x88.
                switch(res[4] & 0xFF) {
                    case 1:
                        modeName = "USB";
                        break;
                    case 2:
                        modeName = "CW";
                        break;
                    case 3:
                        modeName = "CWR";
                        break;
                    case 4:
                        modeName = "AM";
                        break;
                    case 0x0C:
                        modeName = "PKT";
                        break;
                    case 0x88:
                        modeName = "FMN";
                        break;
                    case 0x8A:
                        modeName = "DIGN";
                        break;
                    case 0x82:
                        modeName = "";
                        break;
                    case 0x83:
                        modeName = "";
                        break;
                    case 0x08:
                        modeName = "FM";
                        break;
                    case 0x0A:
                        modeName = "DIG";
                        break;
                    case 0:
                        modeName = "LSB";
                        break;
                    default:
                        modeName = "";
                }

                // The spinner is selected by an exact text match in modeNames, and only the first
                // match is used. index is copied to a final local so the anonymous Runnable can
                // use it on the UI thread.
                for(int i = 0; i < activity.modeNames.length; ++i) {
                    if(activity.modeNames[i].equals(modeName)) {
                        final int index = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Spinner) activity.findViewById(R.id.modes)).setSelection(index);
                            }
                        });
                        break;
                    }
                }

                MainActivity.showFrequency(activity, freq);

                activity.readVfoRequested = false;
            }

            if(activity.sendingCommand) {
                byte[] freq = new byte[5];
                // The current frequency is encoded with argument 8, then byte 4 is set to 1.
                // Sleeping before and after the write spaces this command from the ones around it.
                // The status view then shows the value that was sent.
                activity.encodeBcd(freq, activity.frequency, 8);
                freq[4] = 1;

                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.write(freq, 200);
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.runOnUiThread(new UpdateStatusRunnable(activity, activity.frequency));
                } catch (NullPointerException | IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                activity.sendingCommand = false;
            }

            // This writes the same five zeros and then the empty array as the poll block, but
            // without a pause before the first write.
            if(activity.sending) {

                byte[] freq = new byte[]{0, 0, 0, 0, 0};
                byte[] send = new byte[]{};

                try {
                    activity.port.write(freq, 200);

                    TimeUnit.MILLISECONDS.sleep(200);

                    activity.port.write(send, 200);
                } catch (NullPointerException | IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                activity.sending = false;
            }

            // Read the frequency from two replies and write it back
            if(activity.busy) {
                // activity.lock is held for the whole exchange and released after the catch, so
                // the exceptions caught there still unlock it.
                activity.lock.lock();

                byte[] freq = new byte[5];
                freq[0] = 1;
                freq[1] = -65;
                freq[2] = 0;
                freq[3] = 0;
                freq[4] = -69;
                byte[] send = new byte[]{};
                long frequency;

                byte[] lres = new byte[5];
                byte[] lres1 = new byte[5];
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.write(freq, 200);
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.read(lres, 200);
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.write(send, 200);
                    TimeUnit.MILLISECONDS.sleep(200);
                    activity.port.read(lres1, 200);
                    TimeUnit.MILLISECONDS.sleep(200);

                    // lres[0] and lres[1] give the top two bytes and lres1[0] and lres1[1] the low
                    // two. For example lres {0x01,0x2A} and lres1 {0x3B,0x4C} give 0x012A3B4C. The
                    // arrays start zeroed, and the read counts are ignored, so bytes that never
                    // arrived count as 0.
                    frequency = ((long) (lres[1] & 0xFF) << 16) + ((long) (lres[0] & 0xFF) << 24) + (lres1[1] & 0xFF) + ((long) (lres1[0] & 0xFF) << 8);

                    activity.frequency = frequency;
                    byte[] lFrequency = new byte[5];
                    // The value read is encoded with argument 4, byte 4 is set to 1, and it is
                    // written back. The status view shows the raw number, not the formatted MHz
                    // text.
                    activity.encodeBcd(lFrequency, frequency, 4);
                    lFrequency[4] = 1;

                    activity.port.write(lFrequency, 200);
                    TimeUnit.MILLISECONDS.sleep(200);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) activity.findViewById(R.id.status)).setText(String.valueOf(frequency));
                        }
                    });
                } catch (NullPointerException | IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                // Done
                activity.busy = false;
                activity.lock.unlock();
            }
        }

        activity.closing = false;
    }
}
