/*
 * Opens a serial port described by the Rs232Info taken from the DeviceType at construction and
 * hands out that port's input and output streams. open builds a new SerialPort on each call and
 * stores it with both of its streams, while isOpen only checks that the port field is set. close
 * closes the port and both streams and then clears the port field.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;
import android.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartRs232Connection implements DeviceConnection
{
	private String lastError="";
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private DeviceType deviceType;
	private Rs232Info rs232Info;

	DeviceController deviceController;

	@Override
	public void setDeviceController(DeviceController deviceController)
	{
		this.deviceController=deviceController;
	}

	public UartRs232Connection(DeviceType deviceType)
	{
		this.deviceType=deviceType;
		rs232Info=deviceType.getRs232Info();
	}

	@Override
	public boolean open(Context context)
	{
		Rs232Info rs232Info=this.rs232Info;
		try
		{
			// Only port name, baud rate and flow control are used here; on an IOException the port
			// and stream fields keep their earlier values.
			SerialPort serialPort=new SerialPort(rs232Info.getPortName(), rs232Info.getBaudRate(), rs232Info.getFlowControl());
			this.serialPort=serialPort;
			inputStream=serialPort.getInputStream();
			outputStream=serialPort.getOutputStream();
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			lastError=e.getMessage();
			return false;
		}
	}

	@Override
	public boolean close()
	{
		// A port that was never opened counts as closed successfully.
		if (serialPort==null)
			return true;
		try
		{
			serialPort.close();
			inputStream.close();
			outputStream.close();
			serialPort=null;
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isOpen()
	{
		return serialPort!=null;
	}
	@Override
	public boolean hasError()
	{
		return lastError.length()>0;
	}

	@Override
	public InputStream getInputStream()
	{
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	@Override
	public String getLastError()
	{
		return lastError;
	}

}
