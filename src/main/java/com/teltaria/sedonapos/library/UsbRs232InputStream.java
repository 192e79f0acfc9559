/*
 * Wraps a USB serial device as a blocking InputStream. The constructor registers a read callback
 * that appends each arriving chunk to a shared byte buffer, and the read methods consume from that
 * buffer through a moving position. The buffer object is also the lock and the wait/notify
 * monitor, so the callback and readers hand over data and the timeout flag through it. Readers
 * block for up to one second when data is short, and the callback compacts already-read bytes once
 * the buffer grows large.
 */
package com.teltaria.sedonapos.library;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.printer.ByteArrayList;

import java.io.IOException;
import java.io.InputStream;

public class UsbRs232InputStream extends InputStream {

    /**
     * Holds both unread and already-read bytes; everything before position has been consumed and
     * is dropped only when checkList compacts the buffer.
     */
    private final ByteArrayList buffer = new ByteArrayList(8192);
    private final int waitTime = 1_000;

    private UsbRs232Connection                usbRs232Connection;
    private UsbSerialDevice                   usbSerialDevice;
    /**
     * Index of the next unread byte in buffer; volatile because available reads it without taking
     * the lock.
     */
    private volatile int                      position     = 0;
    /**
     * A reader sets this to true before it waits, and the callback clears it when data arrives, so
     * a wait that ends with it still true means no bytes came.
     */
    private volatile boolean                  timeOut;

    public UsbRs232InputStream(UsbRs232Connection usbRs232Connection, UsbSerialDevice usbSerialDevice) {
        this.usbRs232Connection = usbRs232Connection;
        usbSerialDevice.read(new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] bytes) {
                // Compacting, appending and notifying happen under the same lock readers hold, so
                // position and the buffer contents always change together.
                synchronized (buffer) {
                    checkList();
                    buffer.addAll(bytes);
                    timeOut = false;
                    buffer.notifyAll();
                }
            }
        });
        this.usbSerialDevice = usbSerialDevice;
    }

    private void checkConnection() throws IOException {
        if (!usbSerialDevice.isOpen()) {
            throw new IOException(TeltariaPosApp.getContext().getString(R.string.usb_device_disconnected));
        }
    }

    @Override
    public int read() throws IOException {
        checkConnection();
        timeOut = true;
        synchronized (buffer) {
            if (position >= buffer.size()) {
                try {
                    // The wait releases the lock so the callback can append, and it ends on
                    // notifyAll or after waitTime milliseconds.
                    buffer.wait(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
                if (timeOut) {
                    throw new IOException(TeltariaPosApp.getContext().getString(R.string.usb_read_timeout));
                }
            }
            int current = position;
            if (current >= buffer.size()) {
                // Reached only if the wait ended with timeOut cleared but still no byte beyond
                // position, which is reported as end of stream.
                return -1;
            }
            position++;
            // Masking returns the byte as 0 to 255, so a stored 0xFF gives 255 rather than -1.
            return buffer.get(current) & 0xff;
        }
    }

    @Override
    public int available() throws IOException {
        checkConnection();
        return buffer.size() - position;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkConnection();
        timeOut = true;
        synchronized (buffer) {
            // Waits once when fewer than len+1 bytes are unread, then copies whatever is there
            // with no timeout check, so the result can be 0.
            if ((position + len) >= buffer.size()) {
                try {
                    buffer.wait(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            }
            int current = position;
            int lenFinal;
            // Caps the count at the unread bytes: with size 10, position 4 and len 8 this gives 6.
            if (len > (buffer.size() - current)) {
                lenFinal = buffer.size() - current;
            } else {
                lenFinal = len;
            }
            byte[] data = buffer.getContents(current, lenFinal);
            int dataRead = 0;
            int j = 0;
            // The copy also stops at the end of b, so dataRead can be less than lenFinal, and
            // position advances only by what was actually copied.
            for (int i = off; i < b.length && j < data.length; i++, j++) {
                b[i] = data[j];
                dataRead++;
            }
            position += dataRead;
            return dataRead;
        }
    }

    private void checkList() {
        int maxHalf = 4_096;
        int maxSize = maxHalf * 2;
        // Runs only from the callback under the lock. For example, size 9000 and position 5000
        // keeps the 4000 unread bytes and resets position to 0.
        if (buffer.size() > maxSize && position > maxHalf) {
            int curr = position;
            byte[] data = buffer.getContents(curr, (buffer.size() - curr));
            buffer.clear();
            position = 0;
            buffer.addAll(data);
        }
    }
}
