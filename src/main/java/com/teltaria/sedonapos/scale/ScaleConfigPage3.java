/*
 * Lets the user find a scale and save it as the one configured scale, using the connection type
 * reported by the host ScaleConfigDialog. onPageSelected sets up the page for that type: TCP host
 * and port fields, a Bluetooth discovery list, a USB device list, or a list of serial port paths.
 * The scan button rebuilds the same list. addDevice and addSerialDevice add one button per unique
 * address, and a click starts one of three AsyncTasks. On success each task clears Manager's scale
 * list, adds one ScaleType, saves it, calls ScaleService.configScales and enables Next. Shared
 * state is deviceArrayList, the single mReceiver and the view fields, so onAttach must run before
 * onCreateView, and onCreateView before onPageSelected.
 */
package com.teltaria.sedonapos.scale;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.serialport.SerialPortFinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.AfterPermissionRunnable;
import com.teltaria.sedonapos.library.BluetoothConnection;
import com.teltaria.sedonapos.library.Rs232Info;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PageSelected;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * The host must be a ScaleConfigDialog, as onAttach casts to it. As a PageSelected page it is set
 * up again on every onPageSelected call, not only when created.
 */
public class ScaleConfigPage3 extends Fragment implements PageSelected {

	private ScaleConfigDialog baseActivity;
	private ImageView printerImage;
	private Button scanButton;
	private ProgressBar connectProgressBar;
	private RelativeLayout connectContainer;
	private RelativeLayout discoverContainer;
	private TextView connectLabel;
	
	private LinearLayout deviceContainer;
	private LinearLayout addressLayout;
	
	/**
	 * Devices that already have a button. addDevice and addSerialDevice compare addresses against
	 * it so each address gets one button, and it is cleared whenever deviceContainer is emptied.
	 */
	private ArrayList<ScaleDevice> deviceArrayList = new ArrayList<ScaleDevice>();
	/**
	 * The only live receiver, for either Bluetooth discovery or USB attach events. Each setup
	 * method unregisters the previous one before replacing it, and onDestroy unregisters the last.
	 */
	private BroadcastReceiver mReceiver; 
	private EditText hostEditText,portEditText;
	private TextView portTextView;
	
	/**
	 * One row of the device list. address is the duplicate key and the value stored in the saved
	 * scale. ip holds, for USB rows, the UsbManager device-name key used to find the device again
	 * on click, for UART rows the port path, and for Bluetooth rows nothing.
	 */
	class ScaleDevice {
		int baseType;
		String ip;
		public String name, address;
		public Rs232Info rs232Info;
        public boolean fiscal;

		/**
		 * With ip null, as for Bluetooth rows, only the name is returned. Otherwise ip
		 * "/dev/ttyS1" and name "P /dev/ttyS1" give "/dev/ttyS1 / P /dev/ttyS1".
		 */
		public String getName() {
		    if (this.ip == null) {
                return this.name;
            }
			return this.ip + " / " + this.name;
		}
	}
	

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// Throws ClassCastException if attached to any other host; every later use of baseActivity
		// depends on this cast.
		baseActivity = (ScaleConfigDialog)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_settings_printer_config_page3, container, false);
		
		printerImage = (ImageView)view.findViewById(R.id.fiscal_printer_image);
		this.addressLayout = (LinearLayout) view.findViewById(R.id.device_conn_address_layout);
		this.hostEditText = (EditText) view.findViewById(R.id.hostEditText);
		this.portTextView = (TextView) view.findViewById(R.id.portTextView);
		this.portEditText = (EditText) view.findViewById(R.id.portEditText);
		discoverContainer = (RelativeLayout) view.findViewById(R.id.fiscal_printer_discover_container);
		scanButton = (Button) view.findViewById(R.id.fiscal_printer_scan_button);
		// Reads the connection type at click time. Types 2 and 4 try the typed host and port
		// instead of scanning, while the other types rebuild the device list.
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int cType = baseActivity.getConnectionType();
				switch (cType) {


					case 2:
					case 4:
						new TcpSocketConnectTask().execute();
						break;
					case 64: {
						// Emptying the list first makes a rescan rebuild every row; otherwise each
						// address already present would be skipped as a duplicate.
						deviceArrayList.clear();
						deviceContainer.removeAllViews();

						SerialPortFinder serialPortFinder = new SerialPortFinder();
						// A null or empty result leaves the list empty, with no message shown.
						String[] entryValues = serialPortFinder.getAllDevicesPath();

						if ((entryValues != null) && (entryValues.length > 0)) {
							for (String val : entryValues) {
								ScaleDevice device = new ScaleDevice();
								// The name is the scale type's prefix plus the path, e.g. "P
								// /dev/ttyS1"; address and ip both keep the bare path.
								device.name = String.format("%s %s", ScaleType.getScaleBtPrefix(baseActivity.scaleType), val);
								device.address = val;
								device.ip = val;

								addSerialDevice(device, false);
							}
						}
					}
					break;
					case 8:
					case 32: {						/// Cleaning vars
						deviceArrayList.clear();
						deviceContainer.removeAllViews();
						UsbManager mUsbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
						if (mUsbManager != null) {
							for (UsbDevice iterator : mUsbManager.getDeviceList().values()) {
								ScaleDevice device = new ScaleDevice();
								// The address joins vendor, product and device ids, e.g. 1027,
								// 24577 and 1002 give "1027-24577-1002". ip keeps the device name,
								// the key later used with getDeviceList().
								device.address = String.format("%s-%s-%s", String.valueOf(iterator.getVendorId()), String.valueOf(iterator.getProductId()), String.valueOf(iterator.getDeviceId()));
								device.name = String.format("%s %s", ScaleType.getScaleBtPrefix(baseActivity.scaleType), device.address);
								device.ip = iterator.getDeviceName();

								// true marks a USB row, so a click first looks the device up again
								// and may ask for permission.
								addSerialDevice(device, true);
							}
						}
					}
					break;


					case 1: {						// Cleaning vars
						deviceArrayList.clear();
						deviceContainer.removeAllViews();

						// Restarting discovery makes the receiver registered by setupBluetooth
						// report fresh ACTION_FOUND results. onPageSelected registers that
						// receiver for type 1 before this button can be used.
						BluetoothAdapter.getDefaultAdapter().startDiscovery();

						// Both containers stay hidden until addDevice shows the device list again
						// for the first matching device.
						connectContainer.setVisibility(View.GONE);
						deviceContainer.setVisibility(View.GONE);

						// Bonded devices are listed at once, before discovery reports anything.
						// Names are upper-cased with Locale.US before the prefix test, and a
						// device with no name passes and is shown as "NO NAME".
						Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
						if (pairedDevices.size() > 0) {

							for (BluetoothDevice device1 : pairedDevices) {
								if (device1.getName() == null || (device1.getName().toUpperCase(Locale.US).startsWith(ScaleType.getScaleBtPrefix(baseActivity.scaleType)))) {

									ScaleDevice device = new ScaleDevice();
									device.name = (device1.getName() == null ? "NO NAME" : device1.getName());
									device.address = device1.getAddress();
									Log.i("BroadcastReceiver", "Device found");
									addDevice(device);
								}
							}
						}
					}
					break;
				}
			}
		});
		
		// These are assigned after the click listener above is set; the listener reads them only
		// when clicked, by which time they are set.
		deviceContainer = (LinearLayout) view.findViewById(R.id.fiscal_printer_device_container);
		connectContainer = (RelativeLayout) view.findViewById(R.id.fiscal_printer_connect_container);
		connectLabel = (TextView)view.findViewById(R.id.fiscal_printer_connect_label);
		connectProgressBar = (ProgressBar)view.findViewById(R.id.fiscal_printer_connect_progress);
	
				
		return view;
	}

	@Override
	public void onPageSelected(int previousPage) {
		// Next stays off until a connect task succeeds and enables it in onPostExecute.
		printerImage.setImageResource(baseActivity.getScaleImage());
		baseActivity.setNextEnabled(false);
		baseActivity.setNextText(R.string.fiscal_printer_config_finish_button);
		
		// Rows from an earlier visit are dropped, so coming back to this page with another
		// connection type starts with an empty list.
		deviceArrayList.clear();
		deviceContainer.removeAllViews();
		int cType = baseActivity.getConnectionType();

		switch (cType){
			case 2:
			case 4:{
				// For types 2 and 4 the scan button acts as a connect button, and the host/port
				// fields replace the device list. The port starts at the scale type's default.
				this.scanButton.setText(baseActivity.getText(R.string.login_loginbutton));
				this.portEditText.setText(ScaleType.getDefaultTcpPort(this.baseActivity.scaleType));
				this.addressLayout.setVisibility(View.VISIBLE);
				this.portTextView.setVisibility(View.VISIBLE);
				this.portEditText.setVisibility(View.VISIBLE);
				this.deviceContainer.setVisibility(View.GONE);
			}
			break;
			case 1:{
				this.scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
				this.deviceContainer.setVisibility(View.VISIBLE);
				this.addressLayout.setVisibility(View.GONE);
				// Registers the discovery receiver and starts a scan, so rows appear without
				// pressing the button.
				setupBluetooth();

			}break;

			case 8:
			case 32: {
				this.scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
				this.deviceContainer.setVisibility(View.VISIBLE);
				this.addressLayout.setVisibility(View.GONE);
				setupUsbRs232();
			}
			break;

			case 64: {
				this.scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
				this.deviceContainer.setVisibility(View.VISIBLE);
				this.addressLayout.setVisibility(View.GONE);
				setupUartRs232();
			}
			break;


		}
	}

	/**
	 * Adds each path from SerialPortFinder as a non-USB row, so a click goes straight to the RS232
	 * settings dialog.
	 */
	private void setupUartRs232() {
		SerialPortFinder serialPortFinder = new SerialPortFinder();
		String[] entryValues = serialPortFinder.getAllDevicesPath();

		if ((entryValues != null) && (entryValues.length > 0)) {
			for (String val : entryValues) {
				ScaleDevice device = new ScaleDevice();
				device.name = String.format("%s %s", ScaleType.getScaleBtPrefix(baseActivity.scaleType), val);
				device.address = val;
				device.ip = val;

				addSerialDevice(device, false);
			}
		}
	}

	/**
	 * Lists the USB devices attached now, then registers a receiver for ACTION_USB_DEVICE_ATTACHED
	 * so devices plugged in while the page is open are added too. A device seen twice is dropped
	 * by addSerialDevice's address check.
	 */
	private void setupUsbRs232() {
		UsbManager mUsbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
		if (mUsbManager != null) {
			for (UsbDevice device : mUsbManager.getDeviceList().values()) {
				ScaleDevice scaleDevice = new ScaleDevice();
				scaleDevice.address = String.format("%s-%s-%s", String.valueOf(device.getVendorId()), String.valueOf(device.getProductId()), String.valueOf(device.getDeviceId()));
				scaleDevice.name = String.format("%s %s", ScaleType.getScaleBtPrefix(baseActivity.scaleType), scaleDevice.address);
				scaleDevice.ip = device.getDeviceName();

				addSerialDevice(scaleDevice, true);
			}
		}
		// Only one receiver is kept. Replacing it without unregistering would leave the old one
		// still delivering to this page.
		if (mReceiver != null) {
			baseActivity.unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device.getDeviceName() != null) {
						ScaleDevice scaleDevice = new ScaleDevice();
						scaleDevice.address = String.format("%s-%s-%s", String.valueOf(device.getVendorId()), String.valueOf(device.getProductId()), String.valueOf(device.getDeviceId()));
						scaleDevice.name = String.format("%s %s", ScaleType.getScaleBtPrefix(baseActivity.scaleType), scaleDevice.address);
						scaleDevice.ip = device.getDeviceName();
						Log.i("BroadcastReceiver", "Device found");
						addSerialDevice(scaleDevice, true);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		baseActivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * Registers one receiver for found, started and finished discovery events, then starts
	 * discovery. The started and finished events hide and show the scan button and turn Previous
	 * off for as long as a scan runs.
	 */
	private void setupBluetooth() {
		if(mReceiver != null){
			baseActivity.unregisterReceiver(mReceiver);
		}
	
		mReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Same rule as for bonded devices: a name must start with the scale type's
					// prefix after upper-casing, and nameless devices are accepted.
					if (device.getName() == null || (device.getName().toUpperCase(Locale.US).startsWith(ScaleType.getScaleBtPrefix(ScaleConfigPage3.this.baseActivity.scaleType)))){

						ScaleDevice scaleDevice = new ScaleDevice();
						scaleDevice.name = (device.getName() == null ? "NO NAME" : device.getName());
						scaleDevice.address = device.getAddress();
						Log.i("BroadcastReceiver", "Device found");
						addDevice(scaleDevice);				
					}		
				}
	
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
						Log.i("BroadcastReceiver", "deschovery end" );
						
						scanButton.setVisibility(View.VISIBLE);
						discoverContainer.setVisibility(View.INVISIBLE);
						baseActivity.setPreviousEnabled(true);
					}
	
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					Log.i("BroadcastReceiver", "deschovery start");
					scanButton.setVisibility(View.INVISIBLE);	
					discoverContainer.setVisibility(View.VISIBLE);
					baseActivity.setPreviousEnabled(false);
				}
			}
		};
	
		// The same receiver is registered once per action so it gets all three. One
		// unregisterReceiver call removes all of its filters.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		IntentFilter stateFinish = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		IntentFilter stateStarted = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		baseActivity.registerReceiver(mReceiver, filter);
		baseActivity.registerReceiver(mReceiver, stateFinish);
		baseActivity.registerReceiver(mReceiver, stateStarted);
		
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	@Override
	public boolean beforeLeave() {
		return false;
	}

	@Override
	public void onDestroy() {
		// Unregisters the last receiver so no discovery or USB events reach this fragment after it
		// is destroyed.
		if(mReceiver != null){
			baseActivity.unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	
	/**
	 * Adds a button labelled with the device's address unless that address is already listed. The
	 * usb flag decides whether a click needs a live UsbDevice and permission before connecting.
	 */
	private void addSerialDevice(final ScaleDevice device, final boolean usb) {
		
		this.deviceContainer.setVisibility(View.VISIBLE);
		for (ScaleDevice iterator:this.deviceArrayList){
			// A listed address ends the call with no new row. deviceContainer has already been
			// made visible by then.
			if (iterator.address.equals(device.address)) {
				return;
			}
		}
		
		this.deviceArrayList.add(device);
		LayoutInflater inflater = (LayoutInflater)baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button button = (Button)inflater.inflate(R.layout.activity_settings_printer_config_page3_row, deviceContainer, false);
		button.setText(device.address);
		button.setTag(device);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final ScaleDevice printerDevice = (ScaleDevice) view.getTag();
				UsbDevice usbDevice = null;
				// For USB rows the device is fetched again by its device-name key. If it was
				// unplugged after being listed, or UsbManager is missing, the click does nothing.
				if(usb){
					UsbManager mUsbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
					if (mUsbManager == null) {
						return;
					}
					usbDevice = mUsbManager.getDeviceList().get(printerDevice.ip);
					if (usbDevice == null) {
						return;
					}
				}
				
				final UsbDevice printerUsbDevice = usbDevice;

				// USB rows under connection type 32 skip the RS232 dialog. After permission the
				// task saves the device with rs232Info still null.
				if(usb && baseActivity.getConnectionType()== 32) {
					TeltariaPosApp.askUsbDevicePermission(baseActivity, printerUsbDevice, new AfterPermissionRunnable() {

						@Override
						public void run(Boolean havePermission) {
							// A null answer counts as granted, like true; false leaves the page as
							// it is.
							if ((havePermission == null) || havePermission) {
								new SerialConnectTask()
										.execute(printerDevice);
							}
						}
					});
				}else{

					// USB rows under type 8, and every UART row, first collect serial settings in
					// this dialog. It is dismissed only when the connect task is about to start.
					final Dialog serviceConfig = new Dialog(baseActivity, R.style.ThemeDialogCustom);
					serviceConfig.setContentView(R.layout.dialog_rs232_settings);
					
					final Spinner baudRateSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_baudrate_spinner);
					ArrayAdapter<String> baudRateArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{
							"75", "110", "134", "150", "300", "600", "1200", "2400", "4800", "7200", "9600", "14400", "19200", "38400", "57600", "115200", "128000"});
					baudRateSpinner.setAdapter(baudRateArrayAdapter);
					baudRateArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					// Position 10 is "9600" for ScaleType.SWS and 15 is "115200" for every other
					// type.
					baudRateSpinner.setSelection(getDefaultBaudRatePosition(baseActivity.scaleType));
					baudRateSpinner.setFocusable(true);
					baudRateSpinner.setFocusableInTouchMode(true);
					// Asks for focus on touch-down and returns false, so the spinner still handles
					// the touch and opens its list. Each spinner below repeats this pattern.
					baudRateSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								baudRateSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner dataBitSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_databits_spinner);
					ArrayAdapter<String> dataBitArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{"4", "5", "6", "7", "8"});
					dataBitSpinner.setAdapter(dataBitArrayAdapter);
					dataBitArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					// Position 4 selects "8" data bits.
					dataBitSpinner.setSelection(4);
					dataBitSpinner.setFocusable(true);
					dataBitSpinner.setFocusableInTouchMode(true);
					dataBitSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								dataBitSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner stopBitSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_stopbits_spinner);
					ArrayAdapter<String> stopBitArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{"1", "1.5", "2"});
					stopBitSpinner.setAdapter(stopBitArrayAdapter);
					stopBitArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					stopBitSpinner.setSelection(0);
					stopBitSpinner.setFocusable(true);
					stopBitSpinner.setFocusableInTouchMode(true);
					stopBitSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								stopBitSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner flowControlSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_flowcontrol_spinner);
					ArrayAdapter<String> flowControlArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{
							getString(R.string.rs232_off), getString(R.string.rs232_rts_cts), getString(R.string.rs232_dsr_dtr), getString(R.string.rs232_xon_xoff)});
					flowControlSpinner.setAdapter(flowControlArrayAdapter);
					flowControlArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					flowControlSpinner.setSelection(0);
					flowControlSpinner.setFocusable(true);
					flowControlSpinner.setFocusableInTouchMode(true);
					flowControlSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								flowControlSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner parityBitSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_parity_spinner);
					ArrayAdapter<String> parityBitArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{
							getString(R.string.rs232_none), getString(R.string.rs232_odd), getString(R.string.rs232_even), getString(R.string.rs232_mark), getString(R.string.rs232_space)});
					parityBitSpinner.setAdapter(parityBitArrayAdapter);
					parityBitArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					parityBitSpinner.setSelection(0);
					parityBitSpinner.setFocusable(true);
					parityBitSpinner.setFocusableInTouchMode(true);
					parityBitSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								parityBitSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner dtsSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_dts_spinner);
					ArrayAdapter<String> dtsArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{
							getString(R.string.rs232_off), getString(R.string.rs232_on)});
					dtsSpinner.setAdapter(dtsArrayAdapter);
					dtsArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					dtsSpinner.setSelection(0);
					dtsSpinner.setFocusable(true);
					dtsSpinner.setFocusableInTouchMode(true);
					dtsSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								dtsSpinner.requestFocus();
							}
							return false;
						}
					});
					final Spinner rtsSpinner = (Spinner) serviceConfig.findViewById(R.id.rs232_rts_spinner);
					ArrayAdapter<String> rtsArrayAdapter = new ArrayAdapter<String>(baseActivity, R.layout.simple_spinner_item, new String[]{
							getString(R.string.rs232_off), getString(R.string.rs232_on)});
					rtsSpinner.setAdapter(rtsArrayAdapter);
					rtsArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					rtsSpinner.setSelection(0);
					rtsSpinner.setFocusable(true);
					rtsSpinner.setFocusableInTouchMode(true);
					rtsSpinner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								rtsSpinner.requestFocus();
							}
							return false;
						}
					});
	
					serviceConfig.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							serviceConfig.cancel();
						}
					});
					
					serviceConfig.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Baud rate and data bits are parsed from the chosen text, since those
							// lists hold plain numbers. Flow control, stop bits and parity are
							// kept as list positions.
							int baudRate = Integer.parseInt(baudRateSpinner.getSelectedItem().toString());
							int dataBit = Integer.parseInt(dataBitSpinner.getSelectedItem().toString());
							int flowControl = flowControlSpinner.getSelectedItemPosition();
							int stopBit = stopBitSpinner.getSelectedItemPosition();
							// Stop-bit positions are remapped: 0 ("1") stays 0, 1 ("1.5") becomes
							// 3, and 2 ("2") becomes 2 / 2 = 1.
							if (stopBit == 1) {
								stopBit = 3;
							} else {
								stopBit = stopBit / 2;
							}
							int parityBit = parityBitSpinner.getSelectedItemPosition();
							// Each of these is on only when position 1 ("on") is chosen.
							boolean dtsEnabled = dtsSpinner.getSelectedItemPosition() == 1;
							boolean rtsEnabled = rtsSpinner.getSelectedItemPosition() == 1;
							Rs232Info rs232Info = new Rs232Info(printerDevice.address, baudRate, baudRate, dataBit, flowControl, stopBit, parityBit, dtsEnabled, rtsEnabled);
							// The settings are attached to the row's device, so SerialConnectTask
							// stores them with the scale.
							printerDevice.rs232Info = rs232Info;
							
							if (usb) {
								// For USB, permission is asked only after the settings are chosen.
								// If permission is refused the dialog stays open and nothing is
								// saved.
								TeltariaPosApp.askUsbDevicePermission(baseActivity, printerUsbDevice, new AfterPermissionRunnable() {
	
									@Override
									public void run(Boolean havePermission) {
										if ((havePermission == null) || havePermission) {
											serviceConfig.dismiss();
	
											new SerialConnectTask().execute(printerDevice);
										}
									}
								});
							} else {
								serviceConfig.dismiss();
								
								new SerialConnectTask().execute(printerDevice);
							}
						}
					});
	
					serviceConfig.show();
				}

			}

			// Maps the scale type to the default baud-rate list position.
			private int getDefaultBaudRatePosition(int type) {
				switch (type) {
					case ScaleType.SWS: {
						return 10;
					}default:{
						return 15;
					}
				}
			}
		});	
		this.deviceContainer.addView(button);
	}
	
	/**
	 * Adds a Bluetooth row unless its address is already listed. With ip unset, the button shows
	 * only the device name.
	 */
	private void addDevice(final ScaleDevice device) {
		this.deviceContainer.setVisibility(View.VISIBLE);
		for (ScaleDevice iterator:this.deviceArrayList){
			if (iterator.address.equals(device.address)) {
				return;
			}
		}
		this.deviceArrayList.add(device);
		LayoutInflater inflater = (LayoutInflater)baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button button = (Button)inflater.inflate(R.layout.activity_settings_printer_config_page3_row, deviceContainer, false);
		button.setText(device.getName());
		button.setTag(device);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Discovery is stopped before connecting, because an ongoing scan slows down
				// Bluetooth connection attempts.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
								
				final ScaleDevice printerDevice = (ScaleDevice) view.getTag();
				new BluetoothConnectTask().execute(printerDevice);
			}
		});		
			
		this.deviceContainer.addView(button);
	}
	
	/**
	 * Checks the typed host and port by opening and closing a TCP socket. On success it saves them
	 * as the only scale; on failure it shows an error and brings the button back.
	 */
	private class TcpSocketConnectTask extends AsyncTask<String, String, Boolean> {
		private String hostName, portStr;
		private String lastErrorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			connectContainer.setVisibility(View.VISIBLE);
			connectProgressBar.setVisibility(View.VISIBLE);
			scanButton.setVisibility(View.INVISIBLE);		
			baseActivity.setPreviousEnabled(false);
			// The field values are read here on the UI thread; doInBackground runs on a worker
			// thread and must not touch views.
			this.hostName = hostEditText.getText().toString();
			this.portStr = portEditText.getText().toString();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));
			
			if (this.hostName.length() == 0) {
				this.lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_host);
				return false;
			}
			if (this.hostName.startsWith("http://") || this.hostName.startsWith("https://")) {
				this.lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_http_host);
				return false;
			}
			if (this.portStr.length() == 0){
				this.lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_port);
				return false;
			}

			try {
				// A non-numeric or out-of-range port, an unknown host, or a refused connection all
				// reach the catch below, which uses the exception message as the error text.
				int port = Integer.parseInt(this.portStr);
				// The socket only proves that the host accepts a connection; it is closed at once
				// and nothing is sent.
				Socket socket = new Socket(this.hostName, port);
				socket.close();
				// The saved address is "host:port", e.g. host "scale1" and port "8000" give
				// "scale1:8000". The connection type is stored as 4 whether the page was entered
				// with 2 or 4.
				ScaleType scale = new ScaleType(baseActivity.scaleType, ScaleType.getScaleBtPrefix(baseActivity.scaleType) + " " + this.hostName, ScaleType.getScaleDescription(baseActivity.scaleType), this.hostName + ":" + this.portStr, 4);
				// Clearing before adding leaves exactly one configured scale. It is saved before
				// ScaleService.configScales is called.
				Manager.getManager().getScales().clear();
				Manager.getManager().getScales().add(scale);
				Manager.getManager().saveScales();
				ScaleService.configScales();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				this.lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + e.getMessage();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			connectProgressBar.setVisibility(View.INVISIBLE);
			
			baseActivity.setPreviousEnabled(true);
			// On success the keyboard is hidden, Next is enabled and the button stays hidden; on
			// failure the button is shown again for another try.
			if (result) {
				TeltariaPosApp.showKeyboard(false, baseActivity);
				
				connectLabel.setText(R.string.setup_printer_connected);
				baseActivity.setNextEnabled(true);
				scanButton.setVisibility(View.INVISIBLE);
			} else {
				scanButton.setVisibility(View.VISIBLE);
				connectLabel.setText(this.lastErrorMessage);
			}
		}
	}
	
	/**
	 * Saves the chosen serial or USB device as the only scale without opening the port, so
	 * doInBackground always returns true.
	 */
	private class SerialConnectTask extends AsyncTask<ScaleDevice, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			deviceContainer.setVisibility(View.GONE);
			connectContainer.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(ScaleDevice... params) {
			publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));
			ScaleDevice printerDevice = params[0];

			ScaleType scale;
			// The connection type is taken from the dialog, unlike the TCP and Bluetooth tasks,
			// which store fixed values.
			scale = new ScaleType(baseActivity.scaleType, printerDevice.name, ScaleType.getScaleDescription(baseActivity.scaleType), printerDevice.address, baseActivity.getConnectionType());
			scale.setRs232Info(printerDevice.rs232Info);

			Manager.getManager().getScales().clear();
			Manager.getManager().getScales().add(scale);
			Manager.getManager().saveScales();
			ScaleService.configScales();

			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Shows the waiting text published at the start of doInBackground.
			connectLabel.setText(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			connectProgressBar.setVisibility(View.INVISIBLE);
			
			if (result) {
				connectLabel.setText(String.format(baseActivity.getScaleConnectedReady(), "USB device"));
				baseActivity.setNextEnabled(true);
				baseActivity.setPreviousEnabled(false);
			}
		}
	}
	
	/**
	 * Checks a Bluetooth device with an RFCOMM connection on BluetoothConnection.SPP_UUID and, if
	 * the connection opens, saves the device as the only scale with connection type 1.
	 */
	private class BluetoothConnectTask extends AsyncTask<ScaleDevice, String, Boolean> {
		private String lastErrorMessage;
		private ScaleDevice connectedDevice;
		final  BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		  
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			deviceContainer.setVisibility(View.GONE);
			connectContainer.setVisibility(View.VISIBLE);			
		}
		
		@Override
		protected Boolean doInBackground(ScaleDevice... params) {
			publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));
			ScaleDevice printerDevice = params[0];
			// Kept so onPostExecute can name the device in the success message.
			connectedDevice = printerDevice;
			BluetoothDevice device;
			
			// getRemoteDevice needs a MAC-format address; addresses here come from
			// BluetoothDevice.getAddress, so they are in that form.
			device = bluetoothAdapter.getRemoteDevice(printerDevice.address);
	
			BluetoothSocket socket = null;
			try {
	
				// connect() blocks this worker thread until the link opens or fails. The streams
				// and socket are then closed, because the link only tests that the device can be
				// reached.
				socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);		
				socket.connect();
				
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();		
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the socket, if it was created, is closed so the RFCOMM channel is
				// released; an error from that close is ignored.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignored) {
					}
				}
				lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + e.getMessage();
				return false;
			}

			// Like the TCP task, this clears the list first so only this device remains, then
			// saves it and calls ScaleService.configScales.
			ScaleType scale = new ScaleType(baseActivity.scaleType, printerDevice.name, ScaleType.getScaleDescription(baseActivity.scaleType), printerDevice.address, 1);
			Manager.getManager().getScales().clear();
			Manager.getManager().getScales().add(scale);
			Manager.getManager().saveScales();
			ScaleService.configScales();
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			connectLabel.setText(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			connectProgressBar.setVisibility(View.INVISIBLE);
			if (result) {
				// The device name is preferred in the message, and the address is used when the
				// name is null.
				String label = connectedDevice.name;
				if (label == null) {
					label = connectedDevice.address;
				}
				connectLabel.setText(String.format(baseActivity.getScaleConnectedReady(), label));
				baseActivity.setNextEnabled(true);
				baseActivity.setPreviousEnabled(false);
			} else {
				connectLabel.setText(this.lastErrorMessage);
			}
		}
	}
}
