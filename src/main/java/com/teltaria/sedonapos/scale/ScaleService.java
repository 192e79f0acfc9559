package com.teltaria.sedonapos.scale;

import android.view.View;
import android.view.ViewGroup;

import com.teltaria.sedonapos.library.BluetoothConnection;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.HttpConnection;
import com.teltaria.sedonapos.library.TcpIpConnection;
import com.teltaria.sedonapos.library.UartRs232Connection;
import com.teltaria.sedonapos.library.UsbDirectConnection;
import com.teltaria.sedonapos.library.UsbRs232Connection;
import com.teltaria.sedonapos.managers.Manager;

import java.util.ArrayList;

/**
 * Keeps one driver per scale saved in Manager, the counterpart of PrinterService.
 */
public class ScaleService
{
	private static ArrayList<ScaleController> scales = new ArrayList<>();

	public static void init()
	{
		configScales();
	}

	/**
	 * Closes the current drivers and builds a new SWS, on a new connection, for every saved scale.
	 */
	public static void configScales()
	{
		for (ScaleController scale : scales) {
			scale.closeDriver();
		}
		scales.clear();

		for (ScaleType s : Manager.getManager().getScales()) {
			scales.add(new SWS(s, getScaleConnection(s)));
		}
	}

	/**
	 * Same mapping as PrinterService.getPrinterConnection; 0 counts as Bluetooth and an unknown
	 * type gives null.
	 */
	private static DeviceConnection getScaleConnection(ScaleType s)
	{
		int connectionType = s.getConnectionType();
		if (connectionType == 0) {
			connectionType = 1;
		}

		switch (connectionType) {
			case 1:
				return new BluetoothConnection(s);
			case 4:
				return new TcpIpConnection(s);
			case 8:
				return new UsbRs232Connection(s);
			case 32:
				return new UsbDirectConnection(s);
			case 64:
				return new UartRs232Connection(s);
			case 2:
				return new HttpConnection(s);
		}
		return null;
	}

	public static ArrayList<ScaleController> getScales()
	{
		return scales;
	}

	/**
	 * Public entry to SWS's options panel for screens outside this package.
	 */
	public static void configureOptionsLayout(ViewGroup parent, ScaleController scale)
	{
		SWS.configureOptionsLayout(parent, scale);
	}

	public static void saveOptionsFromLayout(View optionsView, ScaleController scale)
	{
		SWS.saveOptionsFromLayout(optionsView, scale);
	}
}
