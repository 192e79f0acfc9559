/*
 * Wraps a USB serial device as an OutputStream. Each write first checks that the device is open
 * and then passes the bytes to the device's write in one call. When the device is closed, the
 * write raises an IOException with a localized disconnect message.
 */
package com.teltaria.sedonapos.library;

import com.felhr.usbserial.UsbSerialDevice;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.io.IOException;
import java.io.OutputStream;

public class UsbRs232OutputStream extends OutputStream {

    private final UsbRs232Connection usbRs232Connection;
    private final UsbSerialDevice    usbSerialDevice;

    private void checkConnection() throws IOException {
        if (!usbSerialDevice.isOpen()) {
            throw new IOException(TeltariaPosApp.getContext().getString(R.string.usb_device_disconnected));
        }
    }

    @Override
    public void write(int i) throws IOException {
        // IOExceptions, including a disconnected device, are printed and rethrown. Callers
        // see a write failure from these methods.
        try {
            checkConnection();
            // The int is narrowed to its low 8 bits, so 0x1FF is sent as 0xFF.
            usbSerialDevice.write(new byte[] {(byte) i});
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        try {
            checkConnection();
            usbSerialDevice.write(b);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            // Copies only the requested slice because the device write takes a whole array. An off
            // or len outside b makes arraycopy throw an unchecked exception before the connection
            // is checked, so the catch below does not see it.
            byte[] partialArray = new byte[len];
            System.arraycopy(b, off, partialArray, 0, len);
            checkConnection();
            usbSerialDevice.write(partialArray);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public UsbRs232OutputStream(UsbRs232Connection usbRs232Connection, UsbSerialDevice usbSerialDevice) {
        this.usbRs232Connection = usbRs232Connection;
        this.usbSerialDevice = usbSerialDevice;
    }
}
