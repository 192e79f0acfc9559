/*
 * Ties a device's type description to a way of resetting its connection.
 */
package com.teltaria.sedonapos.library;

public interface DeviceController {

	public DeviceType getDeviceType();

	public void resetConnection();
}
