package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB-serial driver library (not served by any reachable registry): knows a
 * USB-serial bridge chip by its vendor id.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for FTDI, Silicon Labs, Prolific and WCH bridges; null for any other device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // Matches on the vendor id alone, where the real default prober checks both vendor and
        // product ids.
        switch (device.getVendorId()) {
            case 0x0403:
            case 0x10C4:
            case 0x067B:
            case 0x1A86:
                return new UsbSerialDriver(device);
            default:
                return null;
        }
    }
}
