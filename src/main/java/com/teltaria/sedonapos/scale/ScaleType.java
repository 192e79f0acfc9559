package com.teltaria.sedonapos.scale;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.library.Rs232Info;

import java.util.HashMap;
import java.util.Map;

/**
 * A configured scale, the counterpart of PrinterType. Manager keeps the list as Gson JSON, so every
 * field here is saved with it.
 */
public class ScaleType implements DeviceType
{
	/**
	 * The only scale model; ScaleConfigPage1 stores this id for its single button.
	 */
	public static final int SWS = 1;

	private int type;
	private String scaleName;
	private String scaleDescription;
	private String deviceAddress;
	private int connectionType;
	private Rs232Info rs232Info;
	/**
	 * Driver options, such as SWS's "readTimeout" and "stableRetries", stored as strings.
	 */
	private Map<String, Object> options = new HashMap<>();

	public ScaleType(int type, String deviceName, String scaleDescription, String deviceAddress, int connectionType)
	{
		this.type = type;
		this.scaleName = deviceName;
		this.scaleDescription = scaleDescription;
		this.deviceAddress = deviceAddress;
		this.connectionType = connectionType;
	}

	public int getType()
	{
		return type;
	}

	public String getScaleDescription()
	{
		return scaleDescription;
	}

	/**
	 * Created on first use when the saved JSON has no options, so this never returns null.
	 */
	public Map<String, Object> getOptions()
	{
		if (options == null) {
			options = new HashMap<>();
		}
		return options;
	}

	@Override
	public Rs232Info getRs232Info()
	{
		return rs232Info;
	}

	public void setRs232Info(Rs232Info rs232Info)
	{
		this.rs232Info = rs232Info;
	}

	@Override
	public String getDeviceName()
	{
		return scaleName;
	}

	@Override
	public String getDeviceAddress()
	{
		return deviceAddress;
	}

	@Override
	public int getConnectionType()
	{
		return connectionType;
	}

	@Override
	public void setDeviceName(String deviceName)
	{
		this.scaleName = deviceName;
	}

	@Override
	public void setDeviceAddress(String deviceAddress)
	{
		this.deviceAddress = deviceAddress;
	}

	/**
	 * Unknown ids fall back to the app logo rather than failing.
	 */
	public static int getScaleImage(int scaleType)
	{
		switch (scaleType) {
			case SWS:
				return R.drawable.scale_sws;
			default:
				return R.drawable.logo;
		}
	}

	/**
	 * @param scaleType
	 * @param connectionType connection type flags
	 * @return true if all given connection flags are supported by the scale: SWS takes Bluetooth,
	 * TCP/IP, USB-RS232, USB direct and UART (1, 4, 8, 32, 64)
	 */
	public static boolean hasConnectionType(int scaleType, int connectionType)
	{
		switch (scaleType) {
			case SWS:
				return (connectionType & 0x6d) == connectionType;
		}
		return false;
	}

	/**
	 * Upper case, because Bluetooth names are upper-cased before they are compared with it. Also
	 * the first word of the names given to USB, UART and TCP/IP scales. Unknown ids give null.
	 */
	public static String getScaleBtPrefix(int scaleType)
	{
		switch (scaleType) {
			case SWS:
				return "SWS";
		}
		return null;
	}

	public static String getScaleDescription(int scaleType)
	{
		switch (scaleType) {
			case SWS:
				return "SWS scale";
		}
		return null;
	}

	/**
	 * Returns an empty string, never null; no scale model has a known default port.
	 */
	public static String getDefaultTcpPort(int scaleType)
	{
		return "";
	}
}
