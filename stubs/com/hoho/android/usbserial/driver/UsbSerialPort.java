package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

import radio.CatRadio;

/**
 * Stand-in for the USB-serial driver library's port: what is written goes to the stand-in radio
 * at the far end of the cable, and what it answers is read back.
 */
public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    public final CatRadio radio;
    public UsbDeviceConnection connection;
    public int baudRate, dataBits, stopBits, parity;

    public UsbSerialPort(UsbDevice device) {
        this.radio = CatRadio.on(device);
    }

    /**
     * Only keeps the connection, where the real open also claims the device interface.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null)
            throw new IOException("port not open");
        radio.receive(src);
    }

    /**
     * Ignores the timeout and returns at once, where the real port waits up to the timeout for
     * data.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null)
            throw new IOException("port not open");
        return radio.send(dest);
    }

    public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
        if (purgeReadBuffers)
            radio.send(new byte[256]);
    }

    public void close() throws IOException {
        connection = null;
    }
}
