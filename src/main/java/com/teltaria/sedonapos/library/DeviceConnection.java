/*
 * Describes a device link that is opened with an Android Context and then exchanges bytes through
 * raw input and output streams. The default available, read and write methods forward to whatever
 * stream the getters return at call time, so they work only while a live stream is available.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DeviceConnection {

	/**
	 * The type codes are distinct powers of two, so they can be combined into, or tested within, a
	 * bit mask.
	 */
	public final int CONNECTION_TYPE_BLUETOOTH = 1;
	public final int CONNECTION_TYPE_HTTP = 2;
	public final int CONNECTION_TYPE_TCPIP = 4;
	public final int CONNECTION_TYPE_USBRS232 = 8;
	public final int CONNECTION_TYPE_FPAPP = 16;
	public final int CONNECTION_TYPE_USBDIRECT = 32;
	public final int CONNECTION_TYPE_UARTRS232 = 64;

	public void setDeviceController(DeviceController deviceController);

	public boolean open(Context c);

	public boolean close();

	public String getLastError();

	public boolean hasError();

	public boolean isOpen();

	public InputStream getInputStream();

	public OutputStream getOutputStream();

	public default int available()
			throws IOException {
		return getInputStream().available();
	}

	public default int read()
			throws IOException {
		return getInputStream().read();
	}

	public default int read(byte[] buffer, int offset, int length)
			throws IOException {
		return getInputStream().read(buffer, offset, length);
	}

	public default void write(int oneByte)
			throws IOException {
		getOutputStream().write(oneByte);
	}

	public default void write(byte[] buffer)
			throws IOException {
		getOutputStream().write(buffer);
	}

	public default void write(byte[] buffer, int offset, int length)
			throws IOException {
		getOutputStream().write(buffer, offset, length);
	}
}
