/*
 * Adapts an HttpURLConnection to DeviceConnection. The input and output streams are requested on
 * first use and then cached. I/O failures are recorded as lastError text instead of being thrown,
 * and hasError reports whether that text is non-empty.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpConnection implements DeviceConnection {

	private HttpURLConnection httpConnection = null;
	private String lastError = "";
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private DeviceType deviceType = null;

	public HttpConnection(DeviceType devType) {
		super();

		deviceType = devType;
	}

	@Override
	public void setDeviceController(DeviceController deviceController) {
	}

	@Override
	public boolean close() {
		// Clearing the error first makes hasError reflect only this call. A null connection counts
		// as already closed.
		lastError = "";

		if (httpConnection == null) {
			return true;
		}
		try {
			// The fields are nulled only after all three closes succeed. If any close throws, they
			// keep their values and isOpen still reports true.
			outputStream.close();
			inputStream.close();
			httpConnection.disconnect();
			httpConnection = null;
			outputStream = null;
			inputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
			lastError = e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public boolean isOpen() {
		return httpConnection != null;
	}

	@Override
	public boolean hasError() {
		return lastError.length() > 0;
	}

	@Override
	public InputStream getInputStream() {
		if (httpConnection == null) {
			return null;
		}
		lastError = "";

		// Each call clears lastError, and the stream is fetched from the connection only once and
		// then reused.
		if (inputStream == null) {
			try {
				inputStream = httpConnection.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				lastError = e.getMessage();
				return null;
			}
		}
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		if (httpConnection == null) {
			return null;
		}
		lastError = "";

		if (outputStream == null) {
			try {
				outputStream = httpConnection.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				lastError = e.getMessage();
				return null;
			}
		}

		return outputStream;
	}

	@Override
	public boolean open(Context c) {
		return true;
	}
}
