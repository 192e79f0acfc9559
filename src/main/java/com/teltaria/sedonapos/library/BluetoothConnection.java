/*
 * Keeps one RFCOMM Bluetooth socket to the device at the address supplied by the DeviceType and
 * hands out its streams. open must succeed before the stream getters return anything but null;
 * each getter fetches its stream on first use and caches it until close, which closes both
 * streams, then the socket, and clears the fields. Failures are not thrown to the caller: they
 * return false or null and leave a message in lastError, read through hasError and getLastError.
 */
package com.teltaria.sedonapos.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.teltaria.sedonapos.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection implements DeviceConnection {
    /**
     * Passed to createRfcommSocketToServiceRecord to pick the service record the socket connects
     * to on the remote device.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private DeviceType deviceType;
    /**
     * Empty means no error. open and close clear it first; the stream getters clear it only when
     * the socket is connected.
     */
    private String lastError = "";
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public BluetoothConnection(DeviceType device) {
        deviceType = device;
    }

    @Override
    public boolean open(Context context) {
        lastError = "";

        // An already connected socket is reused. A socket that exists but is not connected is
        // closed and replaced by a new one below.
        if (null != bluetoothSocket) {
            if (bluetoothSocket.isConnected()) {
                return true;
            }
            try {
                // A failure closing the stale socket is only printed, not stored, so open goes on
                // to build a new socket.
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Make sure that Bluetooth is on
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a disabled one give the same message.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            lastError = context.getResources().getString(R.string.controller_initializare_bluetooth_eroare);
            return false;
        }

        // Make sure that we have a printer address
        if (null == deviceType.getDeviceAddress()) {
            lastError = context.getResources().getString(R.string.controller_cautare_imprimanta_eroare);
            return false;
        }

        // Create Bluetooth Socket
        try {
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceType.getDeviceAddress());
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or throws; on failure the unconnected socket
            // stays in the field and the next open closes and replaces it.
            bluetoothSocket.connect();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            lastError = e.getMessage();

            return false;
        }
    }

    @Override
    public boolean close() {
        lastError = "";

        // Closing when nothing is open counts as success.
        if (null == bluetoothSocket) {
            return true;
        }

        try {
            // Streams are closed before the socket, and each field is nulled after its own close,
            // so if one close throws, the fields not yet reached stay set.
            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }
            if (null != inputStream) {
                inputStream.close();
                inputStream = null;
            }
            bluetoothSocket.close();
            bluetoothSocket = null;

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            lastError = e.getMessage();

            return false;
        }
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public boolean isOpen() {
        // Reports only that a socket exists, not that it is connected.
        return null != bluetoothSocket;
    }

    @Override
    public boolean hasError() {
        return 0 < lastError.length();
    }

    @Override
    public OutputStream getOutputStream() {
        // With no socket or a disconnected one, null is returned and lastError keeps its previous
        // value.
        if (null != bluetoothSocket) {
            if (bluetoothSocket.isConnected()) {
                lastError = "";

                if (null == outputStream) {
                    try {
                        outputStream = bluetoothSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        lastError = e.getMessage();

                        return null;
                    }
                }

                return outputStream;
            }
        }

        return null;
    }

    @Override
    public InputStream getInputStream() {
        if (null != bluetoothSocket) {
            if (bluetoothSocket.isConnected()) {
                lastError = "";

                // As with the output stream, the first call fetches and caches it, and close drops
                // it.
                if (null == inputStream) {
                    try {
                        inputStream = bluetoothSocket.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        lastError = e.getMessage();

                        return null;
                    }
                }

                return inputStream;
            }
        }

        return null;
    }

    @Override
    public void setDeviceController(DeviceController deviceController) {

    }
}
