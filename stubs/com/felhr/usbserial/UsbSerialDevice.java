/*
 * Stand-in for the UsbSerial library's (com.felhr.usbserial) UsbSerialDevice, with the members
 * UsbRs232Connection, UsbRs232InputStream and UsbRs232OutputStream call. It drives a generic
 * USB-serial device over the Android USB host API: data goes through the bulk IN/OUT endpoints of
 * the first interface that has both, and the line settings are sent to the device's first
 * interface as the USB CDC-ACM class requests SET_LINE_CODING and SET_CONTROL_LINE_STATE. The
 * library's chip-specific drivers (FTDI, CP210x, CH34x, PL2303) are not part of this stand-in.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice {

    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int TRANSFER_TIMEOUT = 100;
    private static final int MAX_TRANSFER = 16384;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final int controlInterfaceId;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;

    private volatile boolean open;
    private volatile UsbSerialInterface.UsbReadCallback readCallback;

    private String portName;
    private int baudRate = 9600;
    private int dataBits = UsbSerialInterface.DATA_BITS_8;
    private int stopBits = UsbSerialInterface.STOP_BITS_1;
    private int parity = UsbSerialInterface.PARITY_NONE;
    private int flowControl = UsbSerialInterface.FLOW_CONTROL_OFF;
    private boolean dtr;
    private boolean rts;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, int controlInterfaceId, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.controlInterfaceId = controlInterfaceId;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * Returns null when there is no connection or no interface with a bulk IN and a bulk OUT
     * endpoint.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (connection == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (in == null) in = endpoint;
                } else {
                    if (out == null) out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, usbInterface, device.getInterface(0).getId(), in, out);
            }
        }
        return null;
    }

    /**
     * Claims the interface, sends the current line settings and starts the reader thread.
     */
    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        open = true;
        sendLineCoding();
        sendControlLineState();
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One packet a transfer: a transfer that times out loses what it had received.
                byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
                while (open) {
                    int count = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TRANSFER_TIMEOUT);
                    UsbSerialInterface.UsbReadCallback callback = readCallback;
                    if (count > 0 && callback != null) {
                        callback.onReceivedData(Arrays.copyOf(buffer, count));
                    }
                }
            }
        }, "UsbSerialDevice-read");
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The reader thread ends by itself within one read timeout.
     */
    public void close() {
        open = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * Data read from the device goes to this callback, on the reader thread.
     */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        readCallback = callback;
    }

    /**
     * Sends the bytes through the bulk OUT endpoint; it stops at the first failed transfer.
     */
    public void write(byte[] buffer) {
        int offset = 0;
        while (offset < buffer.length) {
            int length = Math.min(MAX_TRANSFER, buffer.length - offset);
            int sent = connection.bulkTransfer(outEndpoint, buffer, offset, length, TRANSFER_TIMEOUT * 10);
            if (sent <= 0) {
                return;
            }
            offset += sent;
        }
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    /**
     * The baud rate open() sends.
     */
    public void setInitialBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /**
     * Kept only: CDC-ACM has no request for flow control.
     */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    public void setDTR(boolean state) {
        this.dtr = state;
        sendControlLineState();
    }

    public void setRTS(boolean state) {
        this.rts = state;
        sendControlLineState();
    }

    /**
     * SET_LINE_CODING: rate (4 bytes, little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity
     * (0 none, 1 odd, 2 even, 3 mark, 4 space) and data bits.
     */
    private void sendLineCoding() {
        if (!open) {
            return;
        }
        int charFormat;
        if (stopBits == UsbSerialInterface.STOP_BITS_15) {
            charFormat = 1;
        } else if (stopBits == UsbSerialInterface.STOP_BITS_2) {
            charFormat = 2;
        } else {
            charFormat = 0;
        }
        byte[] lineCoding = new byte[] {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_LINE_CODING, 0, controlInterfaceId, lineCoding, lineCoding.length, TRANSFER_TIMEOUT);
    }

    /**
     * SET_CONTROL_LINE_STATE: bit 0 is DTR, bit 1 is RTS.
     */
    private void sendControlLineState() {
        if (!open) {
            return;
        }
        int value = (dtr ? 1 : 0) | (rts ? 2 : 0);
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_CONTROL_LINE_STATE, value, controlInterfaceId, null, 0, TRANSFER_TIMEOUT);
    }
}
