/*
 * Sends data to an interrupt OUT endpoint by queuing one UsbRequest per write and blocking on the
 * connection's requestWait until that same request comes back. Every write path ends in
 * write(byte[]): a single byte is wrapped in a one-element array, and a slice is first copied into
 * a new array. Completions of other requests on the connection that arrive during the wait are
 * dropped by the loop.
 */
package com.teltaria.sedonapos.library;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbDirectOutputStream extends OutputStream
{
	private UsbInterface usbInterface;
	private UsbEndpoint usbEndpoint;
	private final DeviceType deviceType;
	private UsbDeviceConnection usbConn;

	@Override
	public void write(byte[] buffer)
	{
		UsbRequest fRequest = new UsbRequest();
		fRequest.initialize(usbConn, usbEndpoint);
		fRequest.setClientData(this);

		// If queuing fails, the method returns silently, and the caller gets no exception.
		if (fRequest.queue(ByteBuffer.wrap(buffer), buffer.length))
		{
			Log.e("fRequest", "queue returns true");
		}
		else
		{
			Log.e("fRequest", "queue returns false");
			fRequest.close();
			return;
		}
		// wait until our own request has completed
		boolean bLoop=true;
		while (bLoop)
		{
			UsbRequest request = usbConn.requestWait();
			if (request == fRequest)
			{
				break;
			}
		}
		fRequest.close();
	}

	@Override
	public void write(int oneByte)
	{
		byte[] b={(byte) oneByte};
		write(b);
	}

	public UsbDirectOutputStream(DeviceType deviceType, UsbDeviceConnection usbConn, UsbInterface usbInt, UsbEndpoint usbEnd)
	{
		this.usbConn=usbConn;
		this.usbInterface = usbInt;
		this.usbEndpoint = usbEnd;
		this.deviceType = deviceType;
	}

	@Override
	public void write(byte[] buffer, int offset, int count)
	{
		// The copy is needed because write(byte[]) always sends the whole array from index 0.
		byte[] tmp = new byte[count];
		System.arraycopy(buffer, offset, tmp, 0, count);
		write(tmp);
	}

}
