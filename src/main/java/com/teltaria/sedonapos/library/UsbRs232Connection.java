/*
 * Opens a USB-to-serial adapter through the felhr UsbSerial library. It finds the device with the
 * same "vendorId-productId-deviceId" matching and address rewriting as UsbDirectConnection. The
 * open itself runs in a FutureTask that is passed, with the DeviceController, to
 * TeltariaPosApp.checkUsbDevicePermissionAndRun, and open blocks in get until the task has
 * finished. The task opens the device, creates and opens the serial port, builds the stream
 * wrappers and applies the Rs232Info line settings. close then closes the streams and afterwards
 * the serial device.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PrinterType;
import com.teltaria.sedonapos.scale.ScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UsbRs232Connection implements DeviceConnection
{
	/**
	 * The open task writes its own failure messages here; open itself sets it only from
	 * interruption or execution exception messages, and close from an IOException.
	 */
	private String lastError="";
	private UsbSerialDevice usbSerialDevice;
	private InputStream inputStream;
	private OutputStream outputStream;
	private DeviceType deviceType;
	private Rs232Info rs232Info;

	/**
	 * Passed to TeltariaPosApp.checkUsbDevicePermissionAndRun in open; it is null unless
	 * setDeviceController was called before.
	 */
	DeviceController deviceController;

	@Override
	public void setDeviceController(DeviceController deviceController)
	{
		this.deviceController=deviceController;
	}

	public UsbRs232Connection(DeviceType deviceType)
	{
		this.deviceType=deviceType;
		rs232Info=deviceType.getRs232Info();
	}

	@Override
	public boolean open(final Context context)
	{
		try
		{
			final UsbManager manager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (manager==null)
			{
				lastError=context.getString(R.string.usb_no_manager);
				return false;
			}
			UsbDevice fDevice=null;
			DeviceType deviceType=this.deviceType;
			// E.g. "1234-5678-1003" gives vendor 1234, product 5678 and device id 1003.
			String[] ser=deviceType.getDeviceAddress().split("-");
			int vendorId=Integer.parseInt(ser[0]);
			int productId=Integer.parseInt(ser[1]);
			int deviceId=Integer.parseInt(ser[2]);
			HashMap<String, UsbDevice> deviceList=manager.getDeviceList();

			if (deviceList.size()!=1)
			{
				// first device with matching vendor/product; stop once a second one is seen
				int dupl=0;
				// dupl stops at 2 because the loop breaks on the second match, so it only tells
				// one match from several.
				for (UsbDevice usbDevice:deviceList.values())
				{
					if (usbDevice.getVendorId()!=vendorId) continue;
					if (usbDevice.getProductId()!=productId) continue;
					dupl+=1;
					if (fDevice!=null) break;
					fDevice=usbDevice;
				}
				if ((fDevice!=null))
				{
					if (dupl>1)
					{
						// several identical devices: prefer the one with the stored device id
						for (UsbDevice usbDevice:deviceList.values())
						{
							if (usbDevice.getVendorId()!=vendorId) continue;
							if (usbDevice.getProductId()!=productId) continue;
							if (usbDevice.getDeviceId()!=deviceId) continue;
							// Without a candidate that carries the stored id, the first match is
							// kept and the stored address stays as it was.
							fDevice=usbDevice;
							break;
						}
					}
					else
					{
						// A lone match with a new id is taken as the same adapter: the address is
						// rewritten, e.g. "1234-5678-1003" to "1234-5678-1007", and saved for
						// printers, with a new display name, and for scales.
						if (deviceId!=fDevice.getDeviceId())
						{
							String devName=String.format("%s-%s-%s", String.valueOf(vendorId), String.valueOf(productId), String.valueOf(fDevice.getDeviceId()));
							deviceType.setDeviceAddress(devName);
							if (deviceType instanceof PrinterType)
							{
								deviceType.setDeviceName(String.format("%s %s", PrinterType.getPrinterPrefix(((PrinterType) deviceType).type), devName));
								Manager.getManager().savePrinters();
							}
							else if (deviceType instanceof ScaleType)
							{
								Manager.getManager().saveScales();
							}
						}
					}
				}
			}
			else
			{
				UsbDevice usbDevice=null;
				for (UsbDevice v:deviceList.values())
				{
					usbDevice=v;
				}
				if ((usbDevice!=null)&&(usbDevice.getVendorId()==vendorId)&&(usbDevice.getProductId()==productId))
				{
					fDevice=usbDevice;
					if (deviceId!=fDevice.getDeviceId())
					{
						String devName=String.format("%s-%s-%s", String.valueOf(vendorId), String.valueOf(productId), String.valueOf(fDevice.getDeviceId()));
						deviceType.setDeviceAddress(devName);
						if (deviceType instanceof PrinterType)
						{
							deviceType.setDeviceName(String.format("%s %s", PrinterType.getPrinterPrefix(((PrinterType) deviceType).type), devName));
							Manager.getManager().savePrinters();
						}
						else if (deviceType instanceof ScaleType)
						{
							Manager.getManager().saveScales();
						}
					}
				}
			}
			if (fDevice==null)
			{
				lastError=context.getString(R.string.usb_device_not_detected);
				return false;
			}
			// Copied into a final local so that the anonymous Callable can use it.
			final UsbDevice usbDevice = fDevice;

			// The device open runs inside this task, which is handed to
			// TeltariaPosApp.checkUsbDevicePermissionAndRun; open itself does not touch the device.
			FutureTask<Boolean> openTask=new FutureTask<Boolean>(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					// On both failure paths below, the raw connection is closed here; on success
					// it is kept only through serialPort.
					UsbDeviceConnection conexiuneUSB=manager.openDevice(usbDevice);
					UsbSerialDevice serialPort=UsbSerialDevice.createUsbSerialDevice(usbDevice, conexiuneUSB);

					if (serialPort==null)
					{
						if (conexiuneUSB!=null) conexiuneUSB.close();
						lastError=context.getString(R.string.usb_device_not_rs232);
						return false;
					}
					// Line settings are applied only after the port has opened, from the Rs232Info
					// captured at construction; setDTR takes its value from rs232Info.isDts().
					if (serialPort.open())
					{
						inputStream=new UsbRs232InputStream(UsbRs232Connection.this, serialPort);
						outputStream=new UsbRs232OutputStream(UsbRs232Connection.this, serialPort);
						usbSerialDevice=serialPort;
						Rs232Info rs232Info=UsbRs232Connection.this.rs232Info;
						serialPort.setPortName(rs232Info.getPortName());
						serialPort.setInitialBaudRate(rs232Info.getInitialBaudRate());
						serialPort.setBaudRate(rs232Info.getBaudRate());
						serialPort.setDataBits(rs232Info.getDataBits());
						serialPort.setFlowControl(rs232Info.getFlowControl());
						serialPort.setStopBits(rs232Info.getStopBits());
						serialPort.setParity(rs232Info.getParity());
						serialPort.setDTR(rs232Info.isDts());
						serialPort.setRTS(rs232Info.isRts());
						return true;
					}
					else
					{
						if (conexiuneUSB!=null) conexiuneUSB.close();
						lastError=context.getString(R.string.usb_rs232_device_not_open);
						return false;
					}
				}
			});
			// The app's permission helper runs the task; open only waits for its result.
			TeltariaPosApp.checkUsbDevicePermissionAndRun(deviceController, openTask);
			// get blocks until the task has run; an exception thrown inside call arrives here as
			// ExecutionException, and its message becomes lastError.
			return openTask.get();
		}
		catch (InterruptedException e)
		{
			lastError=e.getMessage();
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			lastError=e.getMessage();
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean close()
	{
		try
		{
			// Each field is nulled as soon as its own close succeeds, so a retry after a failure
			// skips what is already closed.
			if (inputStream!=null)
			{
				inputStream.close();
				inputStream=null;
			}
			if (outputStream!=null)
			{
				outputStream.close();
				outputStream=null;
			}
			if (usbSerialDevice!=null)
			{
				usbSerialDevice.close();
				usbSerialDevice=null;
			}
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
	public boolean isOpen()
	{
		// Also asks the library whether the port is still open, not only whether one was created.
		return (usbSerialDevice!=null)&&(usbSerialDevice.isOpen());
	}

	@Override
	public boolean hasError()
	{
		return lastError!=null&&lastError.length()>0;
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

	/**
	 * These delegate to the streams built by the open task and need a successful open first, since
	 * the stream fields are null before it and after close.
	 */
	@Override
	public int available() throws IOException
	{
		return inputStream.available();
	}

	@Override
	public int read() throws IOException
	{
		return inputStream.read();
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		return inputStream.read(buffer, byteOffset, byteCount);
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		outputStream.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		outputStream.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		outputStream.write(buffer, offset, count);
	}

}
