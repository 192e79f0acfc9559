/*
 * Opens a USB device directly, without a serial driver, and wraps one interrupt IN and one
 * interrupt OUT endpoint in UsbDirectInputStream and UsbDirectOutputStream. The DeviceType address
 * is "vendorId-productId-deviceId" in decimal. open finds the attached device by vendor and
 * product and uses the stored device id to choose among identical devices. When a single match has
 * a different id, it rewrites the address, and for printers the name, and saves it through
 * Manager. It then takes the first interface that has both endpoint kinds, opens and claims it,
 * and builds the streams that the read and write methods delegate to.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PrinterType;
import com.teltaria.sedonapos.scale.ScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class UsbDirectConnection implements DeviceConnection
{
	/**
	 * Set by failures in open and close, which never clear it; hasError also allows null, which a
	 * null exception message would leave here.
	 */
	private String lastError="";
	private DeviceType deviceType;
	private UsbEndpoint usbInEndpoint;
	private UsbEndpoint usbOutEndpoint;
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbConn;
	private InputStream inputStream;
	private OutputStream outputStream;
	private UsbDevice usbDevice;

	public UsbDirectConnection(DeviceType deviceType)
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
		try
		{
			UsbManager usbMan=(UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (usbMan==null)
			{
				lastError=context.getString(R.string.usb_no_manager);
				return false;
			}
			UsbDevice fDevice=null;

			// =========================================== CAUTARE DEVICE USB ===================================================
			DeviceType deviceType=this.deviceType;
			// E.g. "1234-5678-1003" gives vendor 1234, product 5678 and device id 1003; a
			// malformed address throws here and is caught at the end of open, with the exception
			// message kept as the error.
			String[] ser=deviceType.getDeviceAddress().split("-");
			int vendorId=Integer.parseInt(ser[0]);
			int productId=Integer.parseInt(ser[1]);
			int deviceId=Integer.parseInt(ser[2]);
			HashMap<String, UsbDevice> deviceList=usbMan.getDeviceList();

			// No attached devices also takes this branch, which leaves fDevice null.
			if (deviceList.size() != 1)
			{
				// first device with matching vendor/product; stop once a second one is seen
				int dupl = 0;
				// dupl counts matches, but the loop breaks at the second one, so it is at most 2
				// and only tells one match from several.
				for (UsbDevice usbDevice : deviceList.values())
				{
					if (usbDevice.getVendorId() != vendorId) continue;
					if (usbDevice.getProductId() != productId) continue;
					dupl += 1;
					if (fDevice != null) break;
					fDevice = usbDevice;
				}
				if (fDevice != null)
				{
					if (dupl > 1)
					{
						// several identical devices: prefer the one with the stored device id
						for (UsbDevice usbDevice : deviceList.values())
						{
							if (usbDevice.getVendorId() != vendorId) continue;
							if (usbDevice.getProductId() != productId) continue;
							if (usbDevice.getDeviceId() != deviceId) continue;
							// If no candidate has the stored id, fDevice stays the first match
							// found and the stored address is left unchanged.
							fDevice = usbDevice;
							break;
						}
					}
					else
					{
						// A single match with a different id is taken to be the same device, and
						// its address is rewritten so later lookups match, e.g. "1234-5678-1003"
						// becomes "1234-5678-1007".
						if (deviceId != fDevice.getDeviceId())
						{
							String devName=String.format("%s-%s-%s", String.valueOf(vendorId), String.valueOf(productId), String.valueOf(fDevice.getDeviceId()));
							deviceType.setDeviceAddress(devName);
							// Only printers get a new display name; scales are saved under their
							// old name, and other DeviceType kinds are updated in memory but not
							// saved.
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
				// With exactly one device attached, this loop simply takes that single entry.
				UsbDevice usbDevice = null;
				for (UsbDevice v : deviceList.values())
				{
					usbDevice = v;
				}
				if ((usbDevice != null) && (usbDevice.getVendorId() == vendorId) && (usbDevice.getProductId() == productId))
				{
					fDevice = usbDevice;
					if (deviceId != fDevice.getDeviceId())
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
			// =========================================== VALIDARE DEVICE USB ===================================================
			if (fDevice.getInterfaceCount() < 1)
			{
				//Nu are interfata
				lastError=context.getString(R.string.usb_device_not_detected);
				return false;
			}

			// =========================================== CAUTARE INTERFATA USB ===================================================
			UsbInterface usbInterface=null;
			UsbEndpoint epIn = null;
			UsbEndpoint epOut = null;

			// Only interrupt endpoints count, and a later endpoint of the same direction replaces
			// an earlier one. Endpoints are reset for each interface, so both come from the same
			// interface.
			for(int x=0;x<fDevice.getInterfaceCount();x++)
			{
				// usbInterface keeps the interface from the last pass, so the check at the end of
				// the loop sets it to null when the final interface also lacks a pair.
				usbInterface=fDevice.getInterface(x);
				epIn = null;
				epOut = null;
				for(int y=0;y<usbInterface.getEndpointCount();y++)
				{
					UsbEndpoint ep=usbInterface.getEndpoint(y);
					// Bulk and other endpoint types are ignored, so a device that exposes only
					// bulk endpoints ends with the not-detected message.
					if(ep.getType()==UsbConstants.USB_ENDPOINT_XFER_INT)
					{
						switch (ep.getDirection())
						{
							case UsbConstants.USB_DIR_IN:
								epIn=ep;
								break;
							case UsbConstants.USB_DIR_OUT:
								epOut=ep;
								break;
						}
					}
				}

				if(epIn!=null && epOut!=null)
				{
					break;
				}
				//Nu am gasit toate Endpoint-urile cerute
				if(x==fDevice.getInterfaceCount()-1)usbInterface=null;
			}

			// =========================================== VALIDARE INTERFATA USB ===================================================
			if (usbInterface == null || epIn == null || epOut == null)
			{
				//Nu am gasit interfata sau toate Endpoint-urile cerute
				lastError=context.getString(R.string.usb_device_not_detected);
				return false;
			}

			// =========================================== DESCHIDERE CONEXIUNE USB ===================================================
			UsbDeviceConnection connection = usbMan.openDevice(fDevice);

			if (connection == null)
			{
				//Nu am putut deschide comunicarea USB
				lastError=context.getString(R.string.usb_device_not_detected);
				return false;
			}

			// =========================================== REVENDICARE INTERFATA ===================================================
			this.usbConn = connection;
			// Passing true asks Android to detach any kernel driver bound to the interface before
			// claiming it.
			connection.claimInterface(usbInterface, true);
			this.usbInterface = usbInterface;
			// Both streams share this connection and interface, and each of them waits on the
			// connection's requestWait for its own request.
			inputStream = new UsbDirectInputStream(deviceType, connection, usbInterface, epIn);
			outputStream = new UsbDirectOutputStream(deviceType, connection, usbInterface, epOut);
			usbDevice = fDevice;
			return true;
		}
		catch(Exception ex)
		{
			lastError=ex.getMessage();
		}
		return false;
	}

	@Override
	public boolean close()
	{
		try
		{
			// Streams are closed and nulled first, then the interface is released before the
			// connection is closed; the usbDevice field is kept.
			if (inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}
			if (usbConn != null)
			{
				if (usbInterface != null)
				{
					usbConn.releaseInterface(usbInterface);
				}
				usbInterface = null;
				usbConn.close();
				usbConn = null;
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			lastError = e.getMessage();
			return false;
		}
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

	@Override
	public boolean isOpen()
	{
		return true;
	}

	/**
	 * These delegating methods need a successful open, since the stream fields are null before it
	 * and after close.
	 */
	@Override
	public int available() throws IOException
	{
		// UsbDirectInputStream.available always returns -1, so this cannot be used to poll for
		// pending data.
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
