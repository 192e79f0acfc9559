/*
 * Describes a device by name, address, connection type code and Rs232Info; only name and address
 * can be changed.
 */
package com.teltaria.sedonapos.library;

public interface DeviceType {

	public String getDeviceName();

	public int getConnectionType();

	public Rs232Info getRs232Info();

	public String getDeviceAddress();

	public void setDeviceName(String name);

	public void setDeviceAddress(String address);
}
