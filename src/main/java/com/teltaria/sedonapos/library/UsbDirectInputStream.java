package com.teltaria.sedonapos.library;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream over an interrupt IN endpoint. Each read queues one UsbRequest and blocks until that
 * request completes.
 */
public class UsbDirectInputStream extends InputStream
{
	private UsbInterface usbInterface;
	private UsbEndpoint usbEndpoint;
	private DeviceType deviceType=null;
	private UsbDeviceConnection usbConn;

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
	{
		// The request always covers the whole array, and the result is buffer.length, whatever
		// byteOffset and byteCount ask for, or -1 if the request cannot be queued or fails.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		UsbRequest fRequest = new UsbRequest();
		fRequest.initialize(usbConn, usbEndpoint);
		fRequest.setClientData(this);

		if (fRequest.queue(byteBuffer, buffer.length))
		{
			Log.e("fRequest", "queue returns true");
		}
		else
		{
			Log.e("fRequest", "queue returns false");
			fRequest.close();
			return -1;
		}
		// wait until our own request has completed
		boolean bLoop=true;
		while (bLoop)
		{
			// requestWait returns whichever request on this connection finishes next, or null on
			// an error such as an unplugged device. Other completions are dropped until this one
			// arrives, and there is no timeout.
			UsbRequest request = usbConn.requestWait();
			if (request == null)
			{
				fRequest.close();
				return -1;
			}
			if (request == fRequest)
			{
				break;
			}
		}
		fRequest.close();
		byte[] b = byteBuffer.array();
		for (int i = 0; i < buffer.length; i++)
			if (i < b.length)
				buffer[i] = b[i];

		return buffer.length;
	}

	@Override
	public int read()
	{
		byte[] buffer=new byte[1];
		return read(buffer, 0, 1) == -1 ? -1 : buffer[0] & 0xFF;
	}

	public UsbDirectInputStream(DeviceType deviceType2, UsbDeviceConnection usbConn, UsbInterface usbInt, UsbEndpoint usbEnd)
	{
		this.usbConn=usbConn;
		this.usbInterface = usbInt;
		this.usbEndpoint = usbEnd;
		this.deviceType = deviceType2;
	}

	@Override
	public int available()
	{
		return -1;
	}

}
