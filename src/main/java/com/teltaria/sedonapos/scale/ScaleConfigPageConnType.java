/*
 * Connection-type page of the scale wizard: each visible button stores a connection code in the
 * dialog and moves on. onPageSelected shows only the buttons whose code the selected scale type
 * supports according to ScaleType.hasConnectionType, and it disables Next, so moving forward needs
 * a button press. The Bluetooth button first checks for a present and enabled adapter, and shows
 * an alert instead of advancing otherwise.
 */
package com.teltaria.sedonapos.scale;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.printer.PageSelected;

public class ScaleConfigPageConnType extends Fragment implements PageSelected
{
	private ScaleConfigDialog baseActivity;
	private Button bluetoothBtn;
	private Button webSocketBtn;
	private Button httpBtn;
	private Button usbHidBtn;
	private Button usbRs232Btn;
	private Button uartRs232Btn;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast requires this fragment to be hosted by ScaleConfigDialog.
		baseActivity = (ScaleConfigDialog)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_settings_device_connection_config_page, container, false);

		bluetoothBtn = (Button)rootView.findViewById(R.id.bluetooth_conn_btn);
		bluetoothBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mAdapter == null) {
					TeltariaPosApp.showAlert(baseActivity, getString(R.string.printer_no_bluetooth_adapter));
					return;
				}
				else if(!mAdapter.isEnabled()) {
					TeltariaPosApp.showAlert(baseActivity, getString(R.string.printer_bluetooth_not_enabled));
					return;
				}
				// The code is set before moveNext, which checks the adapter again for code 1 and
				// otherwise skips the instruction page.
				baseActivity.setConnectionType(1);
				baseActivity.moveNext();
			}
		});

		// Codes used by these buttons: 1 Bluetooth, 2 HTTP, 4 WebSocket, 8 USB serial, 32 USB HID
		// and 64 UART. The same values are checked in onPageSelected to decide visibility.
		webSocketBtn = (Button)rootView.findViewById(R.id.websocket_conn_btn);
		webSocketBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				baseActivity.setConnectionType(4);
				baseActivity.moveNext();
			}
		});

		httpBtn = (Button)rootView.findViewById(R.id.http_conn_btn);
		httpBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				baseActivity.setConnectionType(2);
				baseActivity.moveNext();
			}
		});

		usbHidBtn = (Button)rootView.findViewById(R.id.usb_hid_conn_btn);
		usbHidBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				baseActivity.setConnectionType(32);
				baseActivity.moveNext();
			}
		});

		usbRs232Btn = (Button)rootView.findViewById(R.id.usb_conn_btn);
		usbRs232Btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				baseActivity.setConnectionType(8);
				baseActivity.moveNext();
			}
		});

		uartRs232Btn = (Button)rootView.findViewById(R.id.uart_conn_btn);
		uartRs232Btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				baseActivity.setConnectionType(64);
				baseActivity.moveNext();
			}
		});

		// The fpapp connection button from the shared layout is always hidden on this page.
		rootView.findViewById(R.id.fpapp_conn_btn).setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onPageSelected(int currentPage)
	{
		// Set visibility of the connection interface buttons
		baseActivity.setPreviousEnabled(true);
		baseActivity.setNextEnabled(false);
		// Recomputed on every selection because the scale type picked on page 0 can change between
		// visits. The buttons assigned in onCreateView must exist by then.
		bluetoothBtn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 1) ? View.VISIBLE : View.GONE);
		webSocketBtn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 4) ? View.VISIBLE : View.GONE);
		httpBtn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 2) ? View.VISIBLE : View.GONE);
		usbHidBtn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 32) ? View.VISIBLE : View.GONE);
		usbRs232Btn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 8) ? View.VISIBLE : View.GONE);
		uartRs232Btn.setVisibility(ScaleType.hasConnectionType(baseActivity.scaleType, 64) ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean beforeLeave()
	{
		return false;
	}
}
