/*
 * A setup page that finds a printer over the connection type chosen earlier in the dialog and
 * saves it as a configured printer. onPageSelected clears the device list and starts a scan for
 * Bluetooth, serial or USB, or shows host and port fields for TCP/IP; the scan button repeats the
 * same scan. Found devices become row buttons through addDEvice or addSerialDevice, and tapping a
 * row starts a connect task. That task adds a PrinterType to the Manager's printer list, saves it,
 * calls PrinterService.configPrinters() and enables the dialog's Next button. deviceArrayList, the
 * row buttons and the single mReceiver are shared state that every scan resets.
 */
package com.teltaria.sedonapos.printer;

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

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.AfterPermissionRunnable;
import com.teltaria.sedonapos.library.BluetoothConnection;
import com.teltaria.sedonapos.library.Rs232Info;
import com.teltaria.sedonapos.managers.Manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Setup Printer config page 3.
 */
public class PrinterConfigPage3 extends Fragment implements PageSelected {
    /**
     * The hosting dialog activity, set in onAttach. It supplies printerType, useFpApp and the
     * connection type, and owns the wizard's Next and Previous buttons and the system services
     * used here.
     */
    private PrinterConfigDialog baseActivity;
    private ImageView printerImage;
    private TextView portTextView;
    /**
     * Holds the host and port fields; it is made visible only for TCP/IP connection types 2 and 4
     * and hidden for all scans.
     */
    private LinearLayout addressLayout;
    private EditText hostEditText;
    private EditText portEditText;

    /**
     * Progress area shown while a Bluetooth discovery or UDP scan runs; the scan button is hidden
     * for that time and shown again when the scan ends.
     */
    private RelativeLayout discoverContainer;
    private Button scanButton;
    /**
     * Holds one inflated row button per entry of deviceArrayList; both are cleared together before
     * each scan so rows and list stay in step.
     */
    private LinearLayout deviceContainer;
    /**
     * Shown by the connect tasks in place of the device rows; connectLabel shows progress text,
     * then success or the error message.
     */
    private RelativeLayout connectContainer;
    private ProgressBar connectProgressBar;
    private TextView connectLabel;


    /**
     * Only one receiver is kept. Each setup method unregisters the previous one before creating a
     * new one, and onDestroy unregisters the last one, so receivers do not pile up when the page
     * is selected again.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PrinterConfigDialog; any other activity makes this cast throw
        // ClassCastException when the fragment attaches.
        baseActivity = (PrinterConfigDialog) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is assigned here, so onPageSelected and the tasks depend on
        // onCreateView having run first.
        View view = inflater.inflate(R.layout.activity_settings_printer_config_page3, container, false);

        printerImage = (ImageView) view.findViewById(R.id.fiscal_printer_image);

        addressLayout = (LinearLayout) view.findViewById(R.id.device_conn_address_layout);
        hostEditText = (EditText) view.findViewById(R.id.hostEditText);
        portTextView = (TextView) view.findViewById(R.id.portTextView);
        portEditText = (EditText) view.findViewById(R.id.portEditText);


        discoverContainer = (RelativeLayout) view.findViewById(R.id.fiscal_printer_discover_container);
        scanButton = (Button) view.findViewById(R.id.fiscal_printer_scan_button);
        // The scan button rescans with the current connection type. For TCP/IP its label becomes
        // the login text and it starts a connection test instead of a scan.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connection type codes as used throughout this page: 1 Bluetooth, 64 serial port,
                // 8 and 32 USB, 2 and 4 TCP/IP. Any other value does nothing.
                switch (baseActivity.getConnectionType()) {
                    case 1: // bluetooth
                        // Same split as in onPageSelected: TELTARIA_POS rescans over UDP.
                        if (baseActivity.printerType == PrinterType.TELTARIA_POS) {
                            broadcastClient = new BroadcastClient();
                            broadcastClient.execute();
                        } else {
                            // clear devices
                            deviceArrayList.clear();
                            // Clearing the list as well as the views drops the address dedup
                            // state, so devices found earlier can appear again in this scan.
                            deviceContainer.removeAllViews();

                            // start discovery
                            BluetoothAdapter.getDefaultAdapter().startDiscovery();

                            // hide connect and devices containers
                            connectContainer.setVisibility(View.GONE);
                            // Both containers are hidden, but addDEvice makes deviceContainer
                            // visible again as soon as the first device is added.
                            deviceContainer.setVisibility(View.GONE);


                            // Bonded devices are added directly so they appear without waiting for
                            // discovery; if discovery reports one again, the address check in
                            // addDEvice drops the duplicate.
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            if (pairedDevices.size() > 0) {
                                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                                    // A device is kept if it has no name, or if its upper-cased
                                    // name (Locale.US) starts with the prefix for the chosen
                                    // printer type; all other names are skipped.
                                    if (bluetoothDevice.getName() == null || bluetoothDevice.getName().toUpperCase(Locale.US).startsWith(PrinterType.getPrinterPrefix(baseActivity.printerType))) {
                                        PrinterDevice device = new PrinterDevice();
                                        // Devices without a name are listed as "NO NAME" so the
                                        // row still has a label; the address remains the identity.
                                        device.name = bluetoothDevice.getName() == null ? "NO NAME" : bluetoothDevice.getName();
                                        device.address = bluetoothDevice.getAddress();
                                        Log.i("BroadcastReceiver", "Device found");
                                        addDEvice(device);
                                    }
                                }
                            }
                        }
                        break;
                    // Same listing as setupUartRs232, with the list cleared first so a rescan
                    // starts empty.
                    case 64: { // serial port
                        // clear devices
                        deviceArrayList.clear();
                        deviceContainer.removeAllViews();

                        SerialPortFinder serialFinder = new SerialPortFinder();
                        String[] serialDevices = serialFinder.getAllDevicesPath();
                        if (serialDevices != null && serialDevices.length > 0) {
                            for (String devicePath : serialDevices) {
                                PrinterDevice device = new PrinterDevice();
                                // The label is the printer prefix followed by the device path, and
                                // the path is used as both address and ip; addSerialDevice shows
                                // the address on the row.
                                device.name = String.format("%s %s", PrinterType.getPrinterPrefix(baseActivity.printerType), devicePath);
                                device.address = devicePath;
                                device.ip = devicePath;
                                addSerialDevice(device, false);
                            }
                        }
                    }
                    break;
                    case 8:
                    // USB types 8 and 32 list the same devices; they differ only when a row is
                    // tapped (see addSerialDevice).
                    case 32: { // USB
                        // clear devices
                        deviceArrayList.clear();
                        deviceContainer.removeAllViews();

                        UsbManager usbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
                        if (usbManager != null) {
                            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
                            for (UsbDevice usbDevice : usbDevices) {
                                PrinterDevice device = new PrinterDevice();
                                // The address joins vendor id, product id and device id, for
                                // example 1234, 5678 and 1002 give "1234-5678-1002"; it serves as
                                // the dedup key.
                                device.address = String.format("%s-%s-%s", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceId());
                                device.name = String.format("%s %s", PrinterType.getPrinterPrefix(baseActivity.printerType), device.address);
                                // The USB device name is kept in ip because
                                // UsbManager.getDeviceList() is keyed by that name; the row click
                                // uses it to look the device up again.
                                device.ip = usbDevice.getDeviceName();
                                addSerialDevice(device, true);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 4: // TCP/IP
                        // The task reads host and port from the edit fields in onPreExecute on the
                        // UI thread before connecting in the background.
                        new TcpSocketConnectTask().execute();
                        break;
                }
            }
        });

        deviceContainer = (LinearLayout) view.findViewById(R.id.fiscal_printer_device_container);

        connectContainer = (RelativeLayout) view.findViewById(R.id.fiscal_printer_connect_container);
        connectLabel = (TextView) view.findViewById(R.id.fiscal_printer_connect_label);
        connectProgressBar = (ProgressBar) view.findViewById(R.id.fiscal_printer_connect_progress);

        return view;
    }

    @Override
    public void onPageSelected(int position) {
        // Runs each time this page becomes current. It resets the list and labels, so returning to
        // the page starts a fresh scan.
        printerImage.setImageResource(baseActivity.getPrinterImage());

        // Next stays disabled until a connect task succeeds, which enables it again.
        baseActivity.setNextEnabled(false);
        baseActivity.setNextText(R.string.fiscal_printer_config_finish_button);

        deviceArrayList.clear();
        deviceContainer.removeAllViews();

        // Clears any success or error text left by an earlier connection attempt.
        connectLabel.setText("");

        switch (baseActivity.getConnectionType()) {
            case 1: // bluetooth
                scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
                deviceContainer.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
                // TELTARIA_POS is found by UDP broadcast over the network rather than by
                // Bluetooth discovery, even though the connection type is Bluetooth.
                if (baseActivity.printerType == PrinterType.TELTARIA_POS) {
                    broadcastClient = new BroadcastClient();
                    broadcastClient.execute();
                } else {
                    // Registers the Bluetooth receiver before starting discovery so that
                    // ACTION_FOUND results and the start and finish events reach this page.
                    setupBluetooth();
                }
                break;
            case 64: { // serial port
                scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
                deviceContainer.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);

                // Serial ports are listed once; no receiver is registered for them.
                setupUartRs232();
                break;
            }
            case 8:
            case 32: { // USB
                scanButton.setText(baseActivity.getText(R.string.fiscal_printer_search_devices));
                deviceContainer.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);

                // Lists the attached USB devices and then registers a receiver that adds devices
                // attached later.
                setupUsbRs232();
                break;
            }
            case 2:
            case 4: // TCP/IP
                // For TCP/IP the scan button acts as the connect button, and the port field is
                // prefilled with the default port for the printer type.
                scanButton.setText(baseActivity.getText(R.string.login_loginbutton));
                portEditText.setText(PrinterType.getDefaultTcpPort(baseActivity.printerType));

                addressLayout.setVisibility(View.VISIBLE);
                portTextView.setVisibility(View.VISIBLE);
                portEditText.setVisibility(View.VISIBLE);
                // No device rows are used for TCP/IP; the result is shown only through
                // connectContainer.
                deviceContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean beforeLeave() {
        // Returns false in every case; nothing on this page is checked before leaving it.
        return false;
    }

    /**
     * Lists every path SerialPortFinder reports as a row. A null or empty result adds no rows and
     * shows no error.
     */
    private void setupUartRs232() {
        SerialPortFinder serialFinder = new SerialPortFinder();
        String[] serialDevices = serialFinder.getAllDevicesPath();
        if (serialDevices != null && serialDevices.length > 0) {
            for (String devicePath : serialDevices) {
                PrinterDevice device = new PrinterDevice();
                device.name = String.format("%s %s", PrinterType.getPrinterPrefix(baseActivity.printerType), devicePath);
                device.address = devicePath;
                device.ip = devicePath;
                addSerialDevice(device, false);
            }
        }
    }

    /**
     * Lists the devices already attached. A missing UsbManager skips the listing, but the attach
     * receiver is still registered.
     */
    private void setupUsbRs232() {
        UsbManager usbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();
            for (UsbDevice usbDevice : usbDevices) {
                PrinterDevice device = new PrinterDevice();
                device.address = String.format("%s-%s-%s", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceId());
                device.name = String.format("%s %s", PrinterType.getPrinterPrefix(baseActivity.printerType), device.address);
                device.ip = usbDevice.getDeviceName();
                addSerialDevice(device, true);
            }
        }

        // Drops the receiver from a previous selection, whether it was the Bluetooth or the USB
        // one.
        if (mReceiver != null) {
            baseActivity.unregisterReceiver(mReceiver);
        }
        // Adds USB devices attached while the page is open, built the same way as the initial
        // listing; addSerialDevice ignores an address that is already listed.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A device whose name is null is skipped, because the name is the key used
                    // later to find it in the UsbManager device list.
                    if (usbDevice.getDeviceName() != null) {
                        PrinterDevice device = new PrinterDevice();
                        device.address = String.format("%s-%s-%s", usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceId());
                        device.name = String.format("%s %s", PrinterType.getPrinterPrefix(baseActivity.printerType), device.address);
                        device.ip = usbDevice.getDeviceName();
                        Log.i("BroadcastReceiver", "Device found");
                        addSerialDevice(device, true);
                    }
                }
            }
        };
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Only ACTION_USB_DEVICE_ATTACHED is registered; detached devices keep their rows.
        baseActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * Replaces any previous receiver with one that handles found devices and the start and end of
     * discovery, then starts discovery.
     */
    private void setupBluetooth() {
        if (mReceiver != null) {
            baseActivity.unregisterReceiver(mReceiver);
        }
        // Create a BroadcastReceiver for ACTION_FOUND
        mReceiver = new BroadcastReceiver() {
            // Runs on the UI thread, so it can change views and call addDEvice directly.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Same name filter as the bonded-device listing: nameless devices, or names
                    // whose upper-case form starts with the printer type's prefix.
                    if (device.getName() == null || device.getName().toUpperCase(Locale.US).startsWith(PrinterType.getPrinterPrefix(baseActivity.printerType))) {
                        // Add the name and address to the device list
                        PrinterDevice myDevice = new PrinterDevice();
                        myDevice.name = device.getName() == null ? "NO NAME" : device.getName();
                        myDevice.address = device.getAddress();
                        Log.i("BroadcastReceiver", "Device found");
                        addDEvice(myDevice);
                    }
                }
                // Discovery has ended: show the scan button again and allow going back.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When discovery finishes, show the scan button again
                    Log.i("BroadcastReceiver", "deschovery end");

                    scanButton.setVisibility(View.VISIBLE);
                    discoverContainer.setVisibility(View.INVISIBLE);
                    baseActivity.setPreviousEnabled(true);
                }
                // Discovery has begun: hide the scan button and block Previous while it runs.
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // When discovery starts, hide the scan button
                    Log.i("BroadcastReceiver", "deschovery start");

                    scanButton.setVisibility(View.INVISIBLE);
                    discoverContainer.setVisibility(View.VISIBLE);
                    baseActivity.setPreviousEnabled(false);
                }
            }
        };
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // The same receiver object is registered once for each of the three actions; a single
        // unregisterReceiver call removes all three registrations.
        baseActivity.registerReceiver(mReceiver, filter); // Don't forget to
        // unregister during
        // onDestroy
        baseActivity.registerReceiver(mReceiver, filter2); // Don't forget to
        // unregister during
        // onDestroy
        baseActivity.registerReceiver(mReceiver, filter3); // Don't forget to
        // unregister during
        // onDestroy
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    @Override
    public void onDestroy() {
        // Unregisters the last receiver so it does not outlive the fragment. A BroadcastClient
        // that is still running is not stopped here.
        if (mReceiver != null) {
            baseActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Devices shown as rows in the current scan, in the order they were added. Both add methods
     * search it by address to skip duplicates.
     */
    private ArrayList<PrinterDevice> deviceArrayList = new ArrayList<>();

    /**
     * The UDP scan currently running for TELTARIA_POS. Tapping one of its rows calls stop() on it
     * before connecting.
     */
    private BroadcastClient broadcastClient;

    /**
     * Finds TELTARIA_POS printer hosts on the local network. A timer sends a UDP request every 2
     * seconds while doInBackground listens for replies for up to 12 seconds. For each new host
     * that replies it fetches a JSON list of printers over HTTP and adds those printers as rows.
     */
    private class BroadcastClient extends AsyncTask<String, String, Boolean> {
        private Timer timer;
        private DatagramSocket receiveSocket;
        /**
         * Set by stop() from the UI thread and read by the receive loop, which checks it at the
         * top of each pass.
         */
        private boolean abort = false;

        /**
         * Ends a scan early. Closing the socket makes a blocked receive() throw, so doInBackground
         * leaves its loop through the IOException catch, and the timer is cancelled so no more
         * requests are sent.
         */
        public void stop() {
            abort = true;
            if (receiveSocket != null) {
                receiveSocket.close();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Runs on the UI thread before doInBackground: it shows the scanning state and starts the
         * repeating request sender.
         */
        @Override
        protected void onPreExecute() {
            Log.i("BroadcastReceiver", "deschovery start");

            scanButton.setVisibility(View.INVISIBLE);
            discoverContainer.setVisibility(View.VISIBLE);
            baseActivity.setPreviousEnabled(false);

            // One broadcast round: opens a new UDP socket, sends the request to the discovery
            // address and to each interface broadcast address on PrinterService.SERVER_PORT, then
            // closes the socket.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    DatagramSocket udpSocket = null;
                    try {
                        udpSocket = new DatagramSocket();
                        udpSocket.setBroadcast(true);
                        // The request payload is the text DISCOVER_SEDONAPOS_REQUEST in the
                        // platform's default charset; replies are matched against
                        // DISCOVER_SEDONAPOS_RESPONSE in doInBackground.
                        byte[] data = "DISCOVER_SEDONAPOS_REQUEST".getBytes();
                        try {
                            // The discovery address (by default the limited broadcast address) is
                            // tried first. The loop below then sends to the broadcast address of
                            // every up, non-loopback interface. Each send failure is ignored, so
                            // one bad interface does not stop the rest.
                            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(Manager.getManager().getDiscoveryAddress()), PrinterService.SERVER_PORT);
                            udpSocket.send(packet);
                        } catch (Exception e) {
                            // ignored
                        }

                        // Interfaces that are down or loopback are skipped, so requests go only to
                        // networks the device is connected to.
                        Enumeration nis = NetworkInterface.getNetworkInterfaces();
                        while (nis.hasMoreElements()) {
                            NetworkInterface networkInterface = (NetworkInterface) nis.nextElement();
                            if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                                    // getBroadcast() returns null for IPv6 addresses, so only IPv4
                                    // broadcast addresses are used.
                                    InetAddress broadcastIP = interfaceAddress.getBroadcast();
                                    if (broadcastIP == null) {
                                        continue;
                                    }
                                    try {
                                        DatagramPacket packet = new DatagramPacket(data, data.length, broadcastIP, PrinterService.SERVER_PORT);
                                        udpSocket.send(packet);
                                    } catch (Exception e2) {
                                        // ignored
                                    }
                                }
                            }
                        }
                        // The finally block closes the socket again, which covers the case where
                        // an exception skips this close.
                        udpSocket.close();
                    } catch (IOException ex) {
                        Log.i("BroadcastClient", String.format("error:%s", ex.getMessage()));
                    } finally {
                        if (udpSocket != null) {
                            udpSocket.close();
                        }
                    }
                }
            };
            // A daemon timer, so its thread does not keep the process alive. It is cancelled in
            // stop() or onPostExecute.
            timer = new Timer(true);
            // The first round is sent at once, then one every 2000 ms, which gives about six
            // rounds within the 12-second listening window.
            timer.schedule(task, 0, 2000);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Hosts that have already answered in this scan; each host's printer list is fetched
            // at most once.
            final ArrayList<String> addresses = new ArrayList<>();
            try {
                // Replies arrive on the port one above SERVER_PORT, the port the requests were
                // sent to.
                receiveSocket = new DatagramSocket(PrinterService.SERVER_PORT + 1);

                // Replies up to 1024 bytes are read whole; a longer datagram is cut to this size.
                byte[] bbuf = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(bbuf, bbuf.length);

                // Total listening budget in milliseconds for the whole scan, not a timeout per
                // reply.
                int timeoutTime = 12000;

                while (timeoutTime > 0) {
                    if (abort) {
                        break;
                    }
                    // The socket timeout is set to whatever budget is left, so the last receive()
                    // waits no longer than the scan's remaining time.
                    receiveSocket.setSoTimeout(timeoutTime);
                    long beforeReceive = System.currentTimeMillis();
                    // receive() shrinks the packet length to the size of the last datagram;
                    // resetting it lets a later, longer reply use the full buffer.
                    receivePacket.setLength(bbuf.length);
                    // Blocks until a datagram arrives. A timeout throws SocketTimeoutException,
                    // which is an IOException, so the scan ends in the catch below.
                    receiveSocket.receive(receivePacket);

                    final String ip = receivePacket.getAddress().getHostAddress();
                    if (!addresses.contains(ip)) {
                        // Only this datagram's bytes are decoded; trim() strips surrounding whitespace.
                        String receivedData = new String(receivePacket.getData(), 0, receivePacket.getLength());
                        if (receivedData.trim().equals("DISCOVER_SEDONAPOS_RESPONSE")) {
                            // The host is recorded before the HTTP fetch, so a host whose printer
                            // list fails to load is not retried during this scan.
                            addresses.add(ip);

                            try {
                            HttpRequest request = HttpRequest.get(String.format("http://%s:%s/printers", ip, PrinterService.SERVER_PORT));
                            String listData = request.body();

                            // A body that is not a JSON array makes parse or getAsJsonArray throw
                            // a RuntimeException, which the catch below logs; that host then adds
                            // no rows.
                            final JsonArray result = new JsonParser().parse(listData).getAsJsonArray();
                            Log.i("BroadcastClient", "received printer list:" + result);
                            // Rows are built on the UI thread because addDEvice changes views and
                            // deviceArrayList.
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < result.size(); i++) {
                                        JsonObject jsonObject = result.get(i).getAsJsonObject();

                                        PrinterDevice myDevice = new PrinterDevice();
                                        // Each entry needs name, address, baseType and fiscal. A
                                        // missing field throws on the UI thread, outside the catch
                                        // around this block.
                                        myDevice.name = jsonObject.get("name").getAsString();
                                        myDevice.address = jsonObject.get("address").getAsString();
                                        // ip records which host serves this printer; getName then
                                        // shows it as "ip / name" on the row.
                                        myDevice.ip = ip;
                                        myDevice.baseType = jsonObject.get("baseType").getAsInt();
                                        myDevice.fiscal = jsonObject.get("fiscal").getAsBoolean();
                                        addDEvice(myDevice);
                                    }
                                }
                            });
                            } catch (RuntimeException ex) {
                                // Covers HttpRequest and JSON failures, which are runtime
                                // exceptions; the loop continues with the next datagram.
                                Log.i("BroadcastClient", String.format("error:%s %s", ex.getClass().toString(), ex.getMessage()));
                            }
                        }
                    }

                    // Subtracts the time this pass waited. For example, a reply after 3000 ms
                    // leaves 9000 ms, and the next receive times out after at most 9000 ms.
                    timeoutTime -= System.currentTimeMillis() - beforeReceive;
                }
            } catch (IOException ex) {
                // A timeout, a socket closed by stop(), or a bind failure on the receive port all
                // end the scan here.
                Log.i("BroadcastClient", String.format("error:%s %s", ex.getClass().toString(), ex.getMessage()));
            } finally {
                if (receiveSocket != null) {
                    receiveSocket.close();
                }
            }
            // The result is always null; onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The timer can already be null if stop() ran first, hence the check.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            Log.i("BroadcastClient", "discovery end");
            // Restores the idle state after a timeout, an error or a stop().
            scanButton.setVisibility(View.VISIBLE);
            discoverContainer.setVisibility(View.INVISIBLE);
            baseActivity.setPreviousEnabled(true);
        }
    }

    /**
     * Adds a row for a serial or USB device unless its address is already listed. The usb flag
     * selects what a tap does: for USB, the device is first looked up again by name in UsbManager,
     * and the row does nothing if it is gone.
     */
    private void addSerialDevice(PrinterDevice device, final boolean usb) {
        deviceContainer.setVisibility(View.VISIBLE);
        // An already-listed address returns before anything is added, which prevents duplicate
        // rows when the attach receiver reports a device that is already shown.
        for (PrinterDevice deviceCheck : deviceArrayList) {
            if (deviceCheck.address.equals(device.address)) {
                return;
            }
        }

        deviceArrayList.add(device);

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button) inflater.inflate(R.layout.activity_settings_printer_config_page3_row, deviceContainer, false);
        // Serial and USB rows show the address (path or vendor-product-id string), not the name.
        button.setText(device.address);
        // The row's tag holds its PrinterDevice; the click handler reads it back from the view,
        // and the RS232 settings are stored on that object.
        button.setTag(device);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PrinterDevice printerDevice = (PrinterDevice) v.getTag();
                UsbDevice printerUsbDevice = null;
                // For USB, the device is looked up by the name kept in ip. A missing UsbManager or
                // a device that was unplugged makes the tap do nothing.
                if (usb) {
                    UsbManager usbManager = (UsbManager) baseActivity.getSystemService(Context.USB_SERVICE);
                    if (usbManager == null) {
                        return;
                    }
                    printerUsbDevice = usbManager.getDeviceList().get(printerDevice.ip);
                    if (printerUsbDevice == null) {
                        return;
                    }
                }

                final UsbDevice finalPrinterUsbDevice = printerUsbDevice;
                // Connection type 32 skips the RS232 dialog: it asks for USB permission and
                // connects with no rs232Info. Type 8 and serial ports go through the dialog first.
                if (usb && baseActivity.getConnectionType() == 32) {
                    TeltariaPosApp.askUsbDevicePermission(baseActivity, finalPrinterUsbDevice, new AfterPermissionRunnable() {
                        @Override
                        public void run(Boolean result) {
                            // A null result is treated like a grant, so the task also runs when
                            // askUsbDevicePermission reports null.
                            if (result == null || result) {
                                new SerialConnectTask().execute(printerDevice);
                            }
                        }
                    });
                } else {
                    // A new settings dialog is built on each tap, so every choice starts from the
                    // defaults below.
                    final Dialog rs232Dialog = new Dialog(baseActivity, R.style.ThemeDialogCustom);
                    rs232Dialog.setContentView(R.layout.dialog_rs232_settings);

                    final Spinner baudRateSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_baudrate_spinner);
                    // Baud rates are listed as text; on OK the selected text is parsed back to an
                    // int.
                    final ArrayAdapter<String> baudRateAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item,
                            new String[]{"75", "110", "134", "150", "300", "600", "1200", "2400", "4800", "7200", "9600", "14400", "19200", "38400",
                                    "57600", "115200", "128000"});
                    baudRateSpinner.setAdapter(baudRateAdapter);
                    baudRateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    // The default baud position depends on the printer type (see
                    // getDefaultBaudRatePosition below).
                    baudRateSpinner.setSelection(getDefaultBaudRatePosition(baseActivity.printerType));
                    baudRateSpinner.setFocusable(true);
                    baudRateSpinner.setFocusableInTouchMode(true);
                    // Taking focus on touch lets a spinner tap move focus off any other field in
                    // the dialog; returning false still lets the spinner open.
                    baudRateSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                baudRateSpinner.requestFocus();
                            }
                            return false;
                        }
                    });

                    final Spinner dataBitsSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_databits_spinner);
                    // Position 4 selects "8" data bits by default.
                    final ArrayAdapter<String> dataBitsAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{"4", "5", "6", "7", "8"});
                    dataBitsSpinner.setAdapter(dataBitsAdapter);
                    dataBitsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    dataBitsSpinner.setSelection(4);
                    dataBitsSpinner.setFocusable(true);
                    dataBitsSpinner.setFocusableInTouchMode(true);
                    dataBitsSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                dataBitsSpinner.requestFocus();
                            }
                            return false;
                        }
                    });

                    final Spinner stopBitsSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_stopbits_spinner);
                    // Stop bits 1, 1.5 and 2 are at positions 0, 1 and 2; position 0 is the
                    // default, and the position is converted to a code on OK.
                    final ArrayAdapter<String> stopBitsAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{"1", "1.5", "2"});
                    stopBitsSpinner.setAdapter(stopBitsAdapter);
                    stopBitsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    stopBitsSpinner.setSelection(0);
                    stopBitsSpinner.setFocusable(true);
                    stopBitsSpinner.setFocusableInTouchMode(true);
                    stopBitsSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopBitsSpinner.requestFocus();
                            }
                            return false;
                        }
                    });

                    final Spinner flowControlSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_flowcontrol_spinner);
                    // Flow control is passed to Rs232Info by position: 0 off, 1 RTS/CTS, 2
                    // DSR/DTR, 3 XON/XOFF.
                    final ArrayAdapter<String> flowControlAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{getString(R.string.rs232_off), getString(R.string.rs232_rts_cts), getString(R.string.rs232_dsr_dtr), getString(R.string.rs232_xon_xoff)});
                    flowControlSpinner.setAdapter(flowControlAdapter);
                    flowControlAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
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

                    final Spinner paritySpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_parity_spinner);
                    // Parity is passed by position: 0 none, 1 odd, 2 even, 3 mark, 4 space.
                    final ArrayAdapter<String> parityAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{getString(R.string.rs232_none), getString(R.string.rs232_odd), getString(R.string.rs232_even), getString(R.string.rs232_mark), getString(R.string.rs232_space)});
                    paritySpinner.setAdapter(parityAdapter);
                    parityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    paritySpinner.setSelection(0);
                    paritySpinner.setFocusable(true);
                    paritySpinner.setFocusableInTouchMode(true);
                    paritySpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                paritySpinner.requestFocus();
                            }
                            return false;
                        }
                    });

                    final Spinner dtsSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_dts_spinner);
                    // The DTS and RTS spinners have two entries each; position 1 ("on") becomes
                    // true on OK.
                    final ArrayAdapter<String> dtsAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{getString(R.string.rs232_off), getString(R.string.rs232_on)});
                    dtsSpinner.setAdapter(dtsAdapter);
                    dtsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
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

                    final Spinner rtsSpinner = (Spinner) rs232Dialog.findViewById(R.id.rs232_rts_spinner);
                    final ArrayAdapter<String> rtsAdapter = new ArrayAdapter<>(baseActivity, R.layout.simple_spinner_item, new String[]{getString(R.string.rs232_off), getString(R.string.rs232_on)});
                    rtsSpinner.setAdapter(rtsAdapter);
                    rtsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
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

                    // Cancel closes the dialog without saving anything, so no connect task starts.
                    View button = rs232Dialog.findViewById(R.id.alertAnulBtn);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rs232Dialog.cancel();
                        }
                    });

                    // OK copies the choices into rs232Info on the tapped device, then connects.
                    View buttonOk = rs232Dialog.findViewById(R.id.alertOkBtn);
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // set rs232info to printer device
                            int baudRate = Integer.parseInt(baudRateSpinner.getSelectedItem().toString());
                            // The parsed baud rate is passed twice. The stop-bits position is
                            // converted to a code: 1 (1.5 bits) gives 3, and every other position
                            // gives position/2, so 0 (1 bit) gives 0 and 2 (2 bits) gives 1.
                            printerDevice.rs232Info = new Rs232Info(
                                    printerDevice.address,
                                    baudRate,
                                    baudRate,
                                    Integer.parseInt(dataBitsSpinner.getSelectedItem().toString()),
                                    flowControlSpinner.getSelectedItemPosition(),
                                    stopBitsSpinner.getSelectedItemPosition() == 1 ? 3 : (stopBitsSpinner.getSelectedItemPosition() / 2),
                                    paritySpinner.getSelectedItemPosition(),
                                    dtsSpinner.getSelectedItemPosition() == 1,
                                    rtsSpinner.getSelectedItemPosition() == 1);

                            // USB type 8 asks for permission only after the settings are chosen;
                            // the dialog stays open if permission is denied.
                            if (usb) {
                                TeltariaPosApp.askUsbDevicePermission(baseActivity, finalPrinterUsbDevice, new AfterPermissionRunnable() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result == null || result) {
                                            rs232Dialog.dismiss();
                                            new SerialConnectTask().execute(printerDevice);
                                        }
                                    }
                                });
                            } else {
                                // A serial port needs no permission, so the dialog closes and the
                                // connect task starts right away.
                                rs232Dialog.dismiss();
                                new SerialConnectTask().execute(printerDevice);
                            }
                        }
                    });

                    rs232Dialog.show();
                }
            }

            // index into the baud rate list: 10 is 9600, 15 is 115200
            private int getDefaultBaudRatePosition(int printerType) {
                // PR200 and PR600 start at 9600 baud; every other printer type starts at 115200.
                switch (printerType) {
                    case PrinterType.PR200:
                    case PrinterType.PR600:
                        return 10;
                    default:
                        return 15;
                }
            }
        });

        // Rows are appended in discovery order.
        deviceContainer.addView(button);
    }

    /**
     * Adds a row for a Bluetooth printer or a network printer from the UDP scan, unless its
     * address is already listed. Only the address is compared, so two hosts that report the same
     * address yield a single row.
     */
    private void addDEvice(PrinterDevice device) {
        deviceContainer.setVisibility(View.VISIBLE);
        for (PrinterDevice deviceCheck : deviceArrayList) {
            if (deviceCheck.address.equals(device.address)) {
                return;
            }
        }

        deviceArrayList.add(device);

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Button button = (Button) inflater.inflate(R.layout.activity_settings_printer_config_page3_row, deviceContainer, false);
        // getName includes the host IP for network printers, so rows from different hosts can be
        // told apart.
        button.setText(device.getName());
        button.setTag(device);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The branch follows the printer type, not the connection type: TELTARIA_POS rows
                // always come from the UDP scan.
                if (baseActivity.printerType == PrinterType.TELTARIA_POS) {
                    // Stops the UDP scan so it adds no more rows while the connection is saved;
                    // broadcastClient is set whenever TELTARIA_POS rows exist.
                    broadcastClient.stop();
                    new NetworkConnectTask().execute((PrinterDevice) v.getTag());
                } else {
                    // Discovery is cancelled before connecting, because an ongoing Bluetooth
                    // discovery can slow down or disrupt the RFCOMM connect.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    PrinterDevice device = (PrinterDevice) v.getTag();
                    new BluetoothConnectTask().execute(device);
                }
            }
        });

        deviceContainer.addView(button);
    }

    /**
     * Saves a printer found by the UDP scan. No connection is tried; the data comes from the
     * host's printer list.
     */
    private class NetworkConnectTask extends AsyncTask<PrinterDevice, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            deviceContainer.setVisibility(View.GONE);
            connectContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final PrinterDevice... params) {
            // The waiting text is published before the save so the label changes while the work
            // runs.
            publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));

            PrinterDevice printerDevice = params[0];
            PrinterType printer = new PrinterType();
            printer.type = baseActivity.printerType;
            printer.fiscal = printerDevice.fiscal;
            printer.printerName = printerDevice.name;
            printer.deviceAddress = printerDevice.address;
            // printerDescription holds the host IP that served the printer list.
            printer.printerDescription = printerDevice.ip;
            printer.baseType = printerDevice.baseType;
            // Network printers found by the UDP scan are always stored with connection type 2,
            // whatever useFpApp is.
            printer.connectionType = 2;
            Manager.getManager().getPrinters().add(printer);
            Manager.getManager().savePrinters();
            // The printer is added to the Manager list and saved before PrinterService re-reads
            // its configuration, so the new printer is included.
            PrinterService.configPrinters();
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

            // The result is always true here, so Next is enabled and Previous disabled to keep the
            // user from leaving a saved printer behind.
            if (result) {
                connectLabel.setText(R.string.setup_printer_connected);
                baseActivity.setNextEnabled(true);
                baseActivity.setPreviousEnabled(false);
            }
        }
    }

    /**
     * Tests the chosen Bluetooth device with one RFCOMM connection and saves it as a printer only
     * if that connection succeeds. Any failure is shown in the label and nothing is saved.
     */
    private class BluetoothConnectTask extends AsyncTask<PrinterDevice, String, Boolean> {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /**
         * Kept so onPostExecute can name the device in the success message.
         */
        private PrinterDevice connectedDevice;

        private String lastErrorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            deviceContainer.setVisibility(View.GONE);
            connectContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final PrinterDevice... params) {
            publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));

            PrinterDevice printerDevice = params[0];
            connectedDevice = printerDevice;
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(printerDevice.address);

            BluetoothSocket bluetoothSocket = null;
            try {
                // An RFCOMM socket to the SPP service record. Connecting and closing it right away
                // only proves the printer can be reached.
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
                bluetoothSocket.connect();
                // Streams and socket are closed before the save, so the printer is free for
                // PrinterService to open.
                bluetoothSocket.getInputStream().close();
                bluetoothSocket.getOutputStream().close();
                bluetoothSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                // The socket can already exist when connect() fails, so it is closed here; an
                // error while closing is ignored.
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (IOException ignored) {
                        // ignored
                    }
                }
                // The exception message is kept for onPostExecute, which runs on the UI thread and
                // sets the label.
                lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + ex.getMessage();
                return false;
            }

            PrinterType printer = new PrinterType();
            printer.type = baseActivity.printerType;
            // Fiscal status and the VAT and payment maps come from the printer type's defaults.
            printer.fiscal = PrinterType.isFiscal(baseActivity.printerType);
            printer.printerName = printerDevice.name;
            printer.deviceAddress = printerDevice.address;
            printer.coteTvaMap = PrinterType.getDefaultVatMap(printer.type);
            printer.payMethodMap = PrinterType.getDefaultPayMap(printer.type);
            // Stored with connection type 16 when useFpApp is set, otherwise 1.
            printer.connectionType = baseActivity.useFpApp ? 16 : 1;
            Manager.getManager().getPrinters().add(printer);
            Manager.getManager().savePrinters();
            PrinterService.configPrinters();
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
                // The label uses the chosen printer's name, falling back to its address when no
                // name is available.
                String deviceLabel = connectedDevice.name;
                if (deviceLabel == null) {
                    deviceLabel = connectedDevice.address;
                }
                connectLabel.setText(String.format(baseActivity.getPrinterPrinterConnectedReady(), deviceLabel));
                baseActivity.setNextEnabled(true);
                baseActivity.setPreviousEnabled(false);
            } else {
                // On failure Next stays disabled and Previous is not re-enabled; the device rows
                // stay hidden behind the connect area.
                connectLabel.setText(lastErrorMessage);
            }
        }
    }


    /**
     * Saves the chosen serial or USB device as a printer without opening the port; any RS232
     * settings chosen in the dialog are saved with it.
     */
    private class SerialConnectTask extends AsyncTask<PrinterDevice, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            deviceContainer.setVisibility(View.GONE);
            connectContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final PrinterDevice... params) {
            publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));

            PrinterDevice printerDevice = params[0];

            PrinterType printer = new PrinterType();
            printer.type = baseActivity.printerType;
            printer.fiscal = PrinterType.isFiscal(baseActivity.printerType);
            printer.printerName = printerDevice.name;
            printer.deviceAddress = printerDevice.address;
            printer.coteTvaMap = PrinterType.getDefaultVatMap(printer.type);
            printer.payMethodMap = PrinterType.getDefaultPayMap(printer.type);
            // Uses 16 when useFpApp is set, otherwise the page's connection type (64, 8 or 32) as
            // is.
            printer.connectionType = baseActivity.useFpApp ? 16 : baseActivity.getConnectionType();
            // This is null for USB type 32, which skips the settings dialog.
            printer.rs232Info = printerDevice.rs232Info;
            Manager.getManager().getPrinters().add(printer);
            Manager.getManager().savePrinters();
            PrinterService.configPrinters();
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
                // The success message uses the fixed text "USB device" for both serial ports and
                // USB devices.
                String deviceLabel = "USB device";

                connectLabel.setText(String.format(baseActivity.getPrinterPrinterConnectedReady(), deviceLabel));
                baseActivity.setNextEnabled(true);
                baseActivity.setPreviousEnabled(false);
            }
        }
    }

    /**
     * Checks the host and port typed in and opens one TCP connection. If that succeeds, it saves a
     * printer named after the host and addressed as host:port.
     */
    private class TcpSocketConnectTask extends AsyncTask<String, String, Boolean> {
        private String hostName;
        private String portStr;

        private String lastErrorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            connectContainer.setVisibility(View.VISIBLE);
            connectProgressBar.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.INVISIBLE);
            baseActivity.setPreviousEnabled(false);

            // The field text is read here on the UI thread; doInBackground uses these copies and
            // does not touch the views.
            hostName = hostEditText.getText().toString();
            portStr = portEditText.getText().toString();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            publishProgress(baseActivity.getString(R.string.fiscal_printer_waiting_for_connect));

            // The checks run in order: empty host, then a host written as an http or https URL,
            // then empty port. The first one that fails sets the message and stops.
            if (hostName.length() == 0) {
                lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_host);
                return false;
            }

            if (hostName.startsWith("http://") || hostName.startsWith("https://")) {
                lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_http_host);
                return false;
            }

            if (portStr.length() == 0) {
                lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + baseActivity.getString(R.string.device_connection_no_port);
                return false;
            }

            try {
                // A non-numeric port throws NumberFormatException, which the catch below turns
                // into the error message.
                int port = Integer.parseInt(portStr);
                // Opening and closing a plain socket only proves the host accepts connections on
                // that port; an unknown host or a refused connection goes to the catch.
                Socket s = new Socket(hostName, port);
                s.close();

                PrinterType printer = new PrinterType();
                printer.type = baseActivity.printerType;
                printer.fiscal = PrinterType.isFiscal(baseActivity.printerType);
                printer.printerName = PrinterType.getPrinterPrefix(baseActivity.printerType) + " " + hostName;
                printer.deviceAddress = hostName + ":" + portStr;
                printer.coteTvaMap = PrinterType.getDefaultVatMap(printer.type);
                printer.payMethodMap = PrinterType.getDefaultPayMap(printer.type);
                // With useFpApp set, every printer type is stored with connection type 16.
                if (baseActivity.useFpApp) {
                    printer.connectionType = 16;
                } else {
                    // Without useFpApp, PR200 and PR600 are stored with connection type 2,
                    // and all other types with 4.
                    if (printer.type != PrinterType.PR200 && printer.type != PrinterType.PR600) {
                        printer.connectionType = 4;
                    } else {
                        printer.connectionType = 2;
                    }
                }
                Manager.getManager().getPrinters().add(printer);
                Manager.getManager().savePrinters();
                PrinterService.configPrinters();
                return true;
            } catch (final Exception ex) {
                ex.printStackTrace();
                // Any failure, including parse, host lookup and connect errors, shows the
                // exception message below the generic error text.
                lastErrorMessage = baseActivity.getString(R.string.msg_error) + "\n" + ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            connectProgressBar.setVisibility(View.INVISIBLE);
            // Previous is enabled again whatever the result, unlike the other connect tasks, which
            // disable it on success.
            baseActivity.setPreviousEnabled(true);

            if (result) {
                // Hides the soft keyboard left open by the host and port fields.
                TeltariaPosApp.showKeyboard(false, baseActivity);
                connectLabel.setText(R.string.setup_printer_connected);
                baseActivity.setNextEnabled(true);
                // The scan button stays hidden after success so the same printer is not saved
                // twice.
                scanButton.setVisibility(View.INVISIBLE);
            } else {
                // On failure the button is shown again so the user can correct the host or port
                // and retry.
                scanButton.setVisibility(View.VISIBLE);
                connectLabel.setText(lastErrorMessage);
            }
        }
    }

    /**
     * One discovered device as shown in a row. The address is its identity for dedup; the other
     * fields are filled only by the scans that know them.
     */
    class PrinterDevice {
        public String name;
        public String address;
        /**
         * Set only from the UDP scan's printer list; NetworkConnectTask copies it to the saved
         * printer.
         */
        int baseType;
        /**
         * The host IP for network printers, the device path for serial ports, and the USB device
         * name for USB; it stays null for Bluetooth.
         */
        String ip;
        public boolean fiscal;
        /**
         * Filled by the RS232 dialog's OK button; it stays null when no dialog is shown.
         */
        public Rs232Info rs232Info;

        public String getName() {
            if (ip == null) {
                return name;
            } else {
                return ip + " / " + name;
            }
        }
    }
}
