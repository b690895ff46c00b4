package radio;

import android.hardware.usb.UsbDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the radio at the far end of a USB-serial cable (a device, not rebuilt). It keeps a
 * frequency, 4 packed-BCD bytes in 10 Hz units, and a mode byte, and takes 5-byte CAT commands,
 * 4 parameter bytes then the opcode: 0x01 sets the frequency, 0x07 sets the mode from byte 0, and
 * 0x03 queues the frequency and mode bytes as the reply. Other opcodes change nothing.
 */
public class CatRadio {
    private static final Map<UsbDevice, CatRadio> RADIOS = new IdentityHashMap<>();

    /** The radio on the cable of this device. */
    public static synchronized CatRadio on(UsbDevice device) {
        return RADIOS.computeIfAbsent(device, d -> new CatRadio());
    }

    private final byte[] frequency = new byte[4];
    private byte mode;
    private final byte[] command = new byte[5];
    private int commandLength;
    private final ArrayDeque<Byte> reply = new ArrayDeque<>();
    private final List<byte[]> told = new ArrayList<>();

    public synchronized void setDial(byte[] frequency, int mode) {
        System.arraycopy(frequency, 0, this.frequency, 0, 4);
        this.mode = (byte) mode;
    }

    public synchronized byte[] frequency() {
        return frequency.clone();
    }

    public synchronized int mode() {
        return mode & 0xff;
    }

    /** Every command taken, in order. */
    public synchronized List<byte[]> told() {
        return new ArrayList<>(told);
    }

    public synchronized void receive(byte[] bytes) {
        for (byte b : bytes) {
            command[commandLength++] = b;
            if (commandLength == 5) {
                commandLength = 0;
                execute(command.clone());
            }
        }
    }

    /** Moves what is queued to the buffer and returns how many bytes it moved. */
    public synchronized int send(byte[] buffer) {
        int n = 0;
        while (n < buffer.length && !reply.isEmpty())
            buffer[n++] = reply.poll();
        return n;
    }

    private void execute(byte[] command) {
        told.add(command);
        switch (command[4]) {
            case 0x01:
                System.arraycopy(command, 0, frequency, 0, 4);
                break;
            case 0x07:
                mode = command[0];
                break;
            case 0x03:
                for (byte b : frequency)
                    reply.add(b);
                reply.add(mode);
                break;
            default:
                break;
        }
    }
}
