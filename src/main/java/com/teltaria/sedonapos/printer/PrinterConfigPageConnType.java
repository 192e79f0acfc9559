/*
 * One page of the printer configuration wizard run by PrinterConfigDialog. It shows one button for
 * each connection kind the chosen printer supports. Tapping a button records the choice on the
 * dialog and moves to the next page. The fragment shares state only through the dialog: it reads
 * the printer type there and writes useFpApp and the connection type there.
 */
package com.teltaria.sedonapos.printer;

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

public class PrinterConfigPageConnType extends Fragment implements PageSelected {
    /**
     * Hosting dialog, captured in onAttach. Every click handler and onPageSelected go through it,
     * so the fragment must be attached before either runs.
     */
    private PrinterConfigDialog baseActivity;
    private Button bluetoothBtn, httpBtn, usbHidBtn, usbRs232Btn, uartRs232Btn, webSocketBtn, fpAppBtn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other context, so
        // only PrinterConfigDialog can host it.
        baseActivity = (PrinterConfigDialog)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_settings_device_connection_config_page, container, false);

        bluetoothBtn = (Button)v.findViewById(R.id.bluetooth_conn_btn);
        bluetoothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDefaultAdapter returns null on devices without Bluetooth. In that case, or
                // when Bluetooth is off, an alert is shown and the wizard stays on this page with
                // nothing recorded.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter == null) {
                    TeltariaPosApp.showAlert(baseActivity, getString(R.string.printer_no_bluetooth_adapter));
                    return;
                }
                if (!btAdapter.isEnabled()) {
                    TeltariaPosApp.showAlert(baseActivity, getString(R.string.printer_bluetooth_not_enabled));
                    return;
                }

                // Each direct connection clears useFpApp, so an FP app choice made before going
                // back does not linger. The flag and type are set before moveNext so the next page
                // sees them.
                baseActivity.useFpApp = false;
                // The code stored here matches the one onPageSelected tests to show this button (1
                // for Bluetooth), and the other direct buttons follow the same pairing.
                baseActivity.setConnectionType(1);
                baseActivity.moveNext();
            }
        });
        webSocketBtn = (Button)v.findViewById(R.id.websocket_conn_btn);
        webSocketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.useFpApp = false;
                baseActivity.setConnectionType(4);
                baseActivity.moveNext();
            }
        });
        httpBtn = (Button)v.findViewById(R.id.http_conn_btn);
        httpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.useFpApp = false;
                baseActivity.setConnectionType(2);
                baseActivity.moveNext();
            }
        });
        usbHidBtn = (Button)v.findViewById(R.id.usb_hid_conn_btn);
        usbHidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.useFpApp = false;
                baseActivity.setConnectionType(32);
                baseActivity.moveNext();
            }
        });
        usbRs232Btn = (Button)v.findViewById(R.id.usb_conn_btn);
        usbRs232Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.useFpApp = false;
                baseActivity.setConnectionType(8);
                baseActivity.moveNext();
            }
        });
        uartRs232Btn = (Button)v.findViewById(R.id.uart_conn_btn);
        uartRs232Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.useFpApp = false;
                baseActivity.setConnectionType(64);
                baseActivity.moveNext();
            }
        });

        fpAppBtn = (Button)v.findViewById(R.id.fpapp_conn_btn);
        fpAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code that shows this button (16) is not the one stored; the stored type is
                // picked from the printer model below.
                baseActivity.useFpApp = true;

                // connection used by the FP app, chosen by printer type
                int connType = 0;
                // For example, FP700 gives 4, the same code the WebSocket button stores, and PR200
                // gives 2. An unlisted model falls to 0, which no button on this page stores.
                switch (baseActivity.printerType) {
                    case PrinterType.FMP10:
                    case PrinterType.WP50:
                    case PrinterType.WP500:
                    case PrinterType.DP150:
                    case PrinterType.DP45GPRS:
                    case PrinterType.DP25GPRS:
                    case PrinterType.DP05GPRS:
                    case PrinterType.FMP350:
                        connType = 1;
                        break;
                    case PrinterType.FP700:
                    case PrinterType.FP800:
                    case PrinterType.FP650:
                    case PrinterType.CK3F:
                    case PrinterType.CQ3XF:
                    case PrinterType.CBIGPLUS:
                        connType = 4;
                        break;
                    case PrinterType.PR200:
                    case PrinterType.PR600:
                        connType = 2;
                        break;
                    default:
                        connType = 0;
                        break;
                }

                baseActivity.setConnectionType(connType);
                baseActivity.moveNext();
            }
        });

        return v;
    }

    @Override
    public void onPageSelected(int pageNo) {
        // Next is disabled, so the page is left forward only by tapping a connection button, and
        // each button calls moveNext itself.
        baseActivity.setPreviousEnabled(true);
        baseActivity.setNextEnabled(false);

        // Unsupported kinds are hidden with GONE rather than disabled. The buttons are assigned in
        // onCreateView, so this must run after the view exists.
        bluetoothBtn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 1) ? View.VISIBLE : View.GONE);
        webSocketBtn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 4) ? View.VISIBLE : View.GONE);
        httpBtn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 2) ? View.VISIBLE : View.GONE);
        usbHidBtn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 32) ? View.VISIBLE : View.GONE);
        usbRs232Btn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 8) ? View.VISIBLE : View.GONE);
        uartRs232Btn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 64) ? View.VISIBLE : View.GONE);

        fpAppBtn.setVisibility(PrinterType.hasConnectionType(baseActivity.getPrinterType(), 16) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean beforeLeave() {
        return false;
    }
}
