/*
 * Contract for scale drivers: open the device, start and stop background reading, query weight and
 * stability, report errors, and close.
 */
package com.teltaria.sedonapos.scale;

import com.teltaria.sedonapos.library.DeviceController;

import java.math.BigDecimal;

public interface ScaleController extends DeviceController
{
	boolean openDriver();

	boolean startReading();

	boolean stopReading();

	boolean closeDriver();

	boolean isStable();

	boolean isOpen();

	boolean isReading();

	BigDecimal getWeight();

	ScaleType getScaleType();

	String getLastErrorMessage();

	boolean hasError();
}
