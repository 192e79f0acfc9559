/*
 * Connects to a device over TCP using an address of the form host:port taken from the DeviceType,
 * and exposes the socket's streams through the DeviceConnection methods. open creates the socket
 * once, and later calls return true while it exists. The stream getters fetch each stream on first
 * call and cache it, returning null until open has succeeded. close shuts the cached streams and
 * then the socket and resets all three fields, so open can connect again afterwards. Failures are
 * reported by the return value, with the message kept in lastError for hasError and getLastError.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;

import com.teltaria.sedonapos.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpIpConnection implements DeviceConnection
{
	/**
	 * Empty means no error; open and close clear it at the start, as do the stream getters once a
	 * socket exists, so it reflects the latest of those calls.
	 */
	private String lastError="";
	private Socket clientSocket=null;
	private InputStream inputStream=null;
	private OutputStream outputStream=null;
	private DeviceType deviceType;

	public TcpIpConnection(DeviceType deviceType)
	{
		this.deviceType=deviceType;
	}


	@Override
	public void setDeviceController(DeviceController deviceController)
	{
	}

	@Override
	public boolean open(Context context)
	{
		lastError="";
		// An existing socket is reused as is, without checking that it is still connected.
		if (clientSocket!=null) return true;
		if (deviceType.getDeviceAddress()==null)
		{
			lastError=context.getResources().getString(R.string.controller_cautare_imprimanta_eroare);
			return false;
		}
		try
		{
			// Splits on the last colon, e.g. "printer:9100" gives host "printer" and port 9100; a
			// missing colon or a trailing one such as "printer:" is rejected before parsing.
			int separator=deviceType.getDeviceAddress().lastIndexOf(':');
			if ((separator==-1)||(separator==deviceType.getDeviceAddress().length()-1))
			{
				lastError=String.format(context.getResources().getString(R.string.controller_eroare_adresa_web_socket), deviceType.getDeviceAddress());
				return false;
			}
			String hostaddr=deviceType.getDeviceAddress().substring(0, separator);
			int port=Integer.parseInt(deviceType.getDeviceAddress().substring(separator+1, deviceType.getDeviceAddress().length()));
			// This Socket constructor connects at once, so the call blocks until the connection
			// succeeds or fails.
			clientSocket=new Socket(hostaddr, port);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			lastError=e.getMessage();
			clientSocket=null;
			return false;
		}
	}

	@Override
	public boolean close()
	{
		lastError="";
		if (clientSocket==null) return true;
		try
		{
			// Streams are closed before the socket, and the fields are reset only after every
			// close succeeded, so a failure leaves isOpen reporting true.
			if (outputStream!=null) outputStream.close();
			if (inputStream!=null) inputStream.close();
			clientSocket.close();
			clientSocket=null;
			outputStream=null;
			inputStream=null;
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			lastError=e.getMessage();
			return false;
		}
	}

	@Override
	public String getLastError()
	{
		return lastError;
	}

	@Override
	public boolean isOpen()
	{
		return clientSocket!=null;
	}

	@Override
	public boolean hasError()
	{
		return lastError.length()>0;
	}

	@Override
	public InputStream getInputStream()
	{
		// Returns null without touching lastError when open has not succeeded.
		if (clientSocket==null) return null;
		lastError="";
		if (inputStream==null)
		{
			try
			{
				inputStream=clientSocket.getInputStream();
			} catch (IOException e)
			{
				e.printStackTrace();
				lastError=e.getMessage();
				return null;
			}
		}
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream()
	{
		if (clientSocket==null) return null;
		lastError="";
		if (outputStream==null)
		{
			try
			{
				outputStream=clientSocket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				lastError=e.getMessage();
				return null;
			}
		}
		return outputStream;
	}

	public Socket getClientSocket()
	{
		return clientSocket;
	}
}
