/*
 * Application subclass whose onCreate stores the application context and analytics instance in
 * static fields, then starts the printer, scale and sync singletons. The rest of the class is
 * static helpers used from activities: themed custom dialogs that report back through Runnable or
 * listener callbacks, runtime-permission prompts that run a callback only when the permission is
 * already held, and a USB permission chain. That chain walks printer controllers one at a time,
 * asks for USB access through a one-shot broadcast receiver, and continues from its callback.
 * Helpers that call getContext depend on onCreate having run first.
 */
package com.teltaria.sedonapos.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.AfterPermissionRunnable;
import com.teltaria.sedonapos.library.DeviceController;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.library.PrinterRunnable;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.scale.ScaleService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TeltariaPosApp extends Application {

    /**
     * Holds the Application instance itself; it is null until onCreate runs, so static helpers
     * called earlier would get null.
     */
    private static Context mContext;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The same string is the action of the PendingIntent sent with the USB permission request and
     * the action the one-shot receiver filters on, so both uses must stay identical.
     */
    private static String ACTION_USB_PERMISSION = "com.teltaria.sedonapos.USB_PERMISSION";

    /**
     * Request codes handed to ActivityCompat.requestPermissions; the activity gets them back in
     * onRequestPermissionsResult, so each must stay distinct.
     */
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    public static final int PERMISSIONS_REQUEST_USE_CAMERA = 2;
    public static final int PERMISSIONS_REQUEST_USE_STORAGE = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the service inits below, so any of them that calls getContext gets a
        // non-null value.
        mContext = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //start printer service
        PrinterService.init();

        //start scale service
        ScaleService.init();

        // The returned instance is discarded; the call is made only for whatever getInstance does
        // on first use.
        SyncManager.getInstance();
    }

    public static Context getContext() {
        return mContext;
    }

    public static FirebaseAnalytics FirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * Showing uses toggleSoftInput with SHOW_FORCED. Hiding needs a window token, which is taken
     * from the focused view; with no focused view there is no token to pass, so the window's soft
     * input mode is set to always hidden instead.
     */
    public static void showKeyboard(boolean show, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (show) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), 0);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    public static void showAlert(Context context, String message) {
        showConfirmAlert(context, message, null, null);
    }

    public static void showConfirmAlert(Context context, String message, final Runnable okRun) {
        showConfirmAlert(context, message, okRun, null);
    }

    /**
     * With okRun null the cancel button is hidden, and OK runs cancelRun, so one callback covers
     * both OK and back. With okRun set, OK runs only okRun, while the cancel button and back both
     * go through the cancel listener and run cancelRun. The ask*Permission helpers use the first
     * form: they pass a null okRun and a retry runnable as cancelRun.
     */
    public static void showConfirmAlert(Context context, String message, final Runnable okRun, final Runnable cancelRun) {
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_alert);

        TextView textView = (TextView) alert.findViewById(R.id.alertMsg);
        textView.setText(message);

        // Fires on back, outside touch or cancel(), but not on dismiss(), so cancelRun runs once
        // per close path.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelRun != null) {
                    cancelRun.run();
                }
                alert.dismiss();
            }
        });

        Button anulBtn = (Button) alert.findViewById(R.id.alertAnulBtn);
        if (okRun == null) {
            anulBtn.setVisibility(View.GONE);
        } else {
            anulBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel() rather than dismiss() so the OnCancelListener above runs cancelRun;
                    // this keeps the cancel button and the back key on one code path.
                    alert.cancel();
                }
            });
        }
        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okRun != null) {
                    okRun.run();
                } else if (cancelRun != null) {
                    cancelRun.run();
                }
                // dismiss() does not trigger the cancel listener, so cancelRun is not run a second
                // time after OK already ran it.
                alert.dismiss();
            }
        });
        alert.show();
    }


    /**
     * The dialog is not cancelable, so back and outside touches do nothing and only the two
     * buttons close it. When both callbacks are null the cancel button is hidden and Continue is
     * the only way out.
     */
    public static void showRetryAlert(Context context, String message, final Runnable continueRun, final Runnable cancelRun) {
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_retry);
        alert.setCancelable(false);

        TextView textView = (TextView) alert.findViewById(R.id.alertMsg);
        textView.setText(message);

        Button anulBtn = (Button) alert.findViewById(R.id.alertCancelBtn);

        if (continueRun == null && cancelRun == null) {
            anulBtn.setVisibility(View.GONE);
        } else {
            anulBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cancelRun != null) {
                        cancelRun.run();
                    }
                    alert.dismiss();
                }
            });
        }

        alert.findViewById(R.id.alertContinueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (continueRun != null) {
                    continueRun.run();
                }
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The dialog closes with okRun on both paths, OK and back, so the caller's flow continues
     * either way. The do-not-show checkbox is read only on OK, so closing with back ignores it.
     * Document types outside the four cases leave every warning flag as it is.
     */
    public static void showNoPrinterAlert(Context context, String message, final int documentType, final Runnable okRun) {
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_alert_with_checkbox);

        TextView textView = (TextView) alert.findViewById(R.id.alertMsg);
        textView.setText(message);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (okRun != null) {
                    okRun.run();
                }
            }
        });

        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okRun != null) {
                    okRun.run();
                }

                // Each checked case turns off the matching warning flag on the Manager singleton;
                // okRun has already run by this point.
                CheckBox doNotShowAgainCheckBox = (CheckBox) alert.findViewById(R.id.doNotShowCheckBox);
                if (doNotShowAgainCheckBox.isChecked()) {
                    switch (documentType) {
                        case Document.DOC_FACTURA:
                            Manager.getManager().setFacturaPrinterWarning(false);
                            break;
                        case Document.DOC_CHITANTA:
                            Manager.getManager().setChitantaPrinterWarning(false);
                            break;
                        case Document.DOC_BON:
                            Manager.getManager().setBonPrinterWarning(false);
                            break;
                        case Document.DOC_COMANDA:
                            Manager.getManager().setComandaPrinterWarning(false);
                            break;
                    }
                }

                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The initial values are passed straight to DatePicker.init, so monthOfYear is zero-based as
     * DatePicker expects. The listener gets the picker's values only on OK; cancel closes without
     * a callback. The listener may be null.
     */
    public static void showDatePicker(Context context, final DatePickerDialog.OnDateSetListener dateSetListener, final int year, final int monthOfYear, final int dayOfMonth) {
        // custom dialog
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_date);

        final DatePicker dp = ((DatePicker) alert.findViewById(R.id.datepicker));
        dp.init(year, monthOfYear, dayOfMonth, null);

        ((Button) alert.findViewById(R.id.alertAnulBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dateSetListener != null) {
                    // The DatePicker from the dialog is passed where a DatePickerDialog listener
                    // would normally get its own picker; getMonth is again zero-based.
                    dateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                }
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The picker is set to 24-hour mode, so fromHour is 0 to 23. The listener is called once, with
     * the picked values, only on OK, not on each change.
     */
    public static void showTimePicker(Context context, final TimePicker.OnTimeChangedListener timeChangedListener,
                                      final int fromHour, final int fromMin) {
        // custom dialog
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_time);

        final TimePicker dp = ((TimePicker) alert.findViewById(R.id.datepicker));
        dp.setIs24HourView(true);
        dp.setCurrentHour(fromHour);
        dp.setCurrentMinute(fromMin);

        ((Button) alert.findViewById(R.id.alertAnulBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timeChangedListener != null) {
                    timeChangedListener.onTimeChanged(dp, dp.getCurrentHour(), dp.getCurrentMinute());
                }
                alert.dismiss();
            }
        });
        alert.show();
    }

    public static void showDateTimePicker(final Context context, final DatePickerDialog.OnDateSetListener dateSetListener,
                                          final int fromYear, final int fromMonth, final int fromDay,
                                          final TimePicker.OnTimeChangedListener timeChangedListener,
                                          final int fromHour, final int fromMin) {
        // The anonymous Runnable exists so that dateSet can be a mutable field that both click
        // listeners share; a local would have to be final. It is run at once, so the dialog still
        // opens synchronously.
        new Runnable() {
            // False while the date step is active and true on the time step; both buttons branch
            // on it.
            private boolean dateSet = false;

            @Override
            public void run() {
                // custom dialog
                final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.dialog_datetime);

                final DatePicker dp = ((DatePicker) alert.findViewById(R.id.datepicker));
                final TimePicker tp = ((TimePicker) alert.findViewById(R.id.timepicker));
                dp.init(fromYear, fromMonth, fromDay, null);
                tp.setIs24HourView(true);
                tp.setCurrentHour(fromHour);
                tp.setCurrentMinute(fromMin);

                final Button okBtn = ((Button) alert.findViewById(R.id.alertOkBtn));
                final Button anulBtn = ((Button) alert.findViewById(R.id.alertAnulBtn));
                anulBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the time step, cancel acts as Back: it shows the date picker again
                        // and restores the Next and Cancel labels. Only on the date step does it
                        // close the dialog. INVISIBLE rather than GONE keeps each picker's layout
                        // space, so the dialog does not resize between steps.
                        if (dateSet) {
                            dp.setVisibility(View.VISIBLE);
                            tp.setVisibility(View.INVISIBLE);
                            dateSet = false;
                            okBtn.setText(R.string.fiscal_printer_config_next_button);
                            anulBtn.setText(R.string.buton_cancel);
                        } else {
                            alert.dismiss();
                        }
                    }
                });
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first OK only moves to the time step. The second OK reports the date
                        // listener first and then the time listener, each only if not null, and
                        // then closes.
                        if (dateSet) {
                            if (dateSetListener != null) {
                                dateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                            }
                            if (timeChangedListener != null) {
                                timeChangedListener.onTimeChanged(tp, tp.getCurrentHour(), tp.getCurrentMinute());
                            }
                            alert.dismiss();
                        } else {
                            dateSet = true;
                            dp.setVisibility(View.INVISIBLE);
                            tp.setVisibility(View.VISIBLE);
                            anulBtn.setText(R.string.fiscal_printer_config_previous_button);
                            okBtn.setText(R.string.buton_confirm);
                        }
                    }
                });
                alert.show();
            }
        }.run();
    }

    public static int byteToUnsignedInt(byte b) {
        // Masking drops the sign extension of the widening cast: byte 0xF0 is -16 as an int, and
        // -16 & 0xFF gives 240. The result is always in 0..255.
        return b & 0xFF;
    }

    /**
     * Uses the static application context, so it needs onCreate to have run. MATCH_DEFAULT_ONLY
     * counts only activities that accept implicit intents in the default category.
     */
    public static boolean isIntentAvailable(String action) {
        final PackageManager packageManager = getContext().getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * When showAlert is false an explanation dialog is shown first; both its OK and back call this
     * method again with true, which makes the system request. runAfterPermission runs only if the
     * permission is already held at call time. After a request the result arrives in the
     * activity's onRequestPermissionsResult with PERMISSIONS_REQUEST_READ_PHONE_STATE, not here.
     */
    public static void askReadPhonePermission(final Activity activity, boolean showAlert, final Runnable runAfterPermission) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!showAlert) {
                showConfirmAlert(activity, activity.getString(R.string.permission_read_phone_state), null, new Runnable() {
                    @Override
                    public void run() {
                        askReadPhonePermission(activity, true, runAfterPermission);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_READ_PHONE_STATE);

            }
        } else {
            if (runAfterPermission != null) {
                runAfterPermission.run();
            }
        }
    }

    /**
     * Same two-step flow as askReadPhonePermission: explanation, then system request, with the
     * callback run only when CAMERA is already granted.
     */
    public static void askCameraPermission(final Activity activity, boolean showAlert, final Runnable runAfterPermission) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!showAlert) {
                showConfirmAlert(activity, activity.getString(R.string.permission_use_camera), null, new Runnable() {
                    @Override
                    public void run() {
                        askCameraPermission(activity, true, runAfterPermission);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_USE_CAMERA);

            }
        } else {
            if (runAfterPermission != null) {
                runAfterPermission.run();
            }
        }
    }

    /**
     * Same flow again for WRITE_EXTERNAL_STORAGE; a request made here reports back through
     * PERMISSIONS_REQUEST_USE_STORAGE.
     */
    public static void askStoragePermission(final Activity activity, boolean showAlert, final Runnable runAfterPermission) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!showAlert) {
                showConfirmAlert(activity, activity.getString(R.string.permission_use_storage), null, new Runnable() {
                    @Override
                    public void run() {
                        askStoragePermission(activity, true, runAfterPermission);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_USE_STORAGE);

            }
        } else {
            if (runAfterPermission != null) {
                runAfterPermission.run();
            }
        }
    }

    /**
     * The callback gets null when permission was already held, and true or false after a request.
     * If no UsbManager is available the method returns without calling the callback at all, so a
     * caller waiting on it never continues.
     */
    public static void askUsbDevicePermission(final Context activity, final UsbDevice device, final AfterPermissionRunnable usbAfterPermissionRun) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        if (usbManager.hasPermission(device)) {
            if (usbAfterPermissionRun != null) {
                usbAfterPermissionRun.run(null);
            }
        } else {
            // Request code 0 and flags 0; the broadcast carries only the action, and the system
            // adds the device and the granted flag as extras.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // A new receiver is made for each request and unregisters itself on the first matching
            // broadcast, so each receiver handles exactly one answer.
            final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            // Unregistering first ensures the receiver is removed even if the
                            // callback below throws.
                            activity.unregisterReceiver(this);
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // When access is granted but the intent has no device extra, no
                            // callback is made. A denial calls back with false and logs only when
                            // a callback exists.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (usbDevice != null) {
                                    if (usbAfterPermissionRun != null) {
                                        usbAfterPermissionRun.run(true);
                                    }
                                }
                            } else {
                                if (usbAfterPermissionRun != null) {
                                    usbAfterPermissionRun.run(false);
                                    Log.d("USB connection", "permission denied for device " + usbDevice);
                                }
                            }
                        }
                    }
                }
            };
            // Registered before the request is sent so the answer broadcast cannot arrive with no
            // receiver in place.
            activity.registerReceiver(usbReceiver, filter);
            usbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * Processes controllers from index onward, one at a time: for each one, checks permission,
     * runs printerRun on it, then recurses with index + 1 from inside the permission callback. The
     * next device's request therefore starts only after the previous one is answered. Example with
     * two controllers from index 0: permission(c0), run(c0), permission(c1), run(c1), then index 2
     * equals size and afterRun runs. An empty list runs afterRun at once.
     */
    public static void checkPrintersPermissionsAndRun(final ArrayList<PrinterController> printerControllers, final int index, final PrinterRunnable printerRun, final Runnable afterRun) {
        if (index < printerControllers.size()) {
            final PrinterController printerController = printerControllers.get(index);
            checkDevicePermissionAndRun(printerController, new Runnable() {
                @Override
                public void run() {
                    if (printerRun != null) {
                        printerRun.run(printerController);
                    }

                    // An exception anywhere in the rest of the chain, afterRun included, is
                    // printed here and ends the chain instead of reaching the permission callback.
                    // An exception from printerRun itself is not caught.
                    try {
                        checkPrintersPermissionsAndRun(printerControllers, index + 1, printerRun, afterRun);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (afterRun != null) {
                afterRun.run();
            }
        }
    }

    public static void checkDevicePermissionAndRun(final DeviceController controller, final Runnable run) {
        int connectionType = controller.getDeviceType().getConnectionType();
        // 8 and 32 are the USB connection types
        if (connectionType == 8 ||
                connectionType == 32) {
            checkUsbDevicePermissionAndRun(controller, run);
        } else {
            // Any other connection type needs no runtime USB grant, so the step runs at once.
            run.run();
        }
    }

    /**
     * run is called in every path that finishes: at once when there is no UsbManager or the device
     * is not attached, otherwise once the permission answer arrives. The connection is reset only
     * after a fresh grant (true), not when access was already held (null) or was denied (false).
     */
    public static void checkUsbDevicePermissionAndRun(final DeviceController printerController, final Runnable run) {
        Context context = TeltariaPosApp.getContext();
        DeviceType mDeviceType = printerController.getDeviceType();
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            run.run();
            return;
        }

        UsbDevice currentDevice = null;
        // device address has the form "vendorId-productId"
        String mDeviceAddress = mDeviceType.getDeviceAddress();
        // parseInt reads both parts as decimal, so "1155-22336" gives vendor 1155 and product
        // 22336. An address with no dash throws ArrayIndexOutOfBoundsException, and non-numeric
        // parts throw NumberFormatException.
        String[] params = mDeviceAddress.split("-");
        int vendorId = Integer.parseInt(params[0]);
        int productId = Integer.parseInt(params[1]);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // The first attached device whose vendor and product both match is used; a second
        // identical device is ignored.
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                currentDevice = device;
                break;
            }
        }

        if (currentDevice == null) {
            run.run();
            return;
        }

        final UsbDevice finalCurrentDevice = currentDevice;
        askUsbDevicePermission(context, finalCurrentDevice, new AfterPermissionRunnable() {
            @Override
            public void run(Boolean hasPermission) {
                if (hasPermission != null && hasPermission) {
                    printerController.resetConnection();
                }
                run.run();
            }
        });
    }

    /**
     * The field is prefilled with the base URL, followed by "?" and the stored params unless
     * noParams is set or the params are empty. An empty field on OK changes nothing and skips
     * afterOkRun, but still closes the dialog.
     */
    public static void showChangeSeverDialog(final Activity activity, final boolean noParams, final Runnable afterOkRun) {
        final Dialog alert = new Dialog(activity, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_input_text);

        final EditText editText = (EditText) alert.findViewById(R.id.inputText);
        if (noParams || Manager.getManager().getBaseURLParams().equals("")) {
            editText.setText(Manager.getManager().getBaseURL());
        } else {
            editText.setText(Manager.getManager().getBaseURL() + "?" + Manager.getManager().getBaseURLParams());
        }

        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editText.length() > 0) {
                    String newUrl = editText.getText().toString();
                    if (newUrl.contains("?")) {
                        String[] params = newUrl.split("\\?", -1);
                        newUrl = params[0];
                        // With noParams the part after '?' is discarded and the stored params are
                        // not touched.
                        if (!noParams) {
                            String newParams = params[1];
                            Manager.getManager().setBaseURLParams(newParams);
                        }
                    }
                    Manager.getManager().setBaseURL(newUrl);

                    if (afterOkRun != null) {
                        afterOkRun.run();
                    }
                }
                alert.dismiss();
            }
        });

        alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The "message/rfc822" type limits the chooser to email-capable apps. Every file must lie
     * under a path configured for the "com.teltaria.sedonapos.fileProvider" authority, otherwise
     * getUriForFile throws before any app is shown.
     */
    public static void sendAnafEmail(final Context context, final ArrayList<File> attachements) {
        // ACTION_SEND_MULTIPLE takes the attachments as an ArrayList of content Uris in
        // EXTRA_STREAM.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.rapoarte_anaf_email_subiect));

        ArrayList<Uri> files = new ArrayList<>();
        for (File attachement : attachements) {
            // Each file is turned into a content Uri through the FileProvider authority so that
            // the receiving app can open it.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    "com.teltaria.sedonapos.fileProvider",
                    attachement);

            files.add(uri);
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        try {
            // The chooser has an empty title. If no app can handle the intent, a plain alert is
            // shown instead of throwing.
            context.startActivity(Intent.createChooser(emailIntent, ""));
        } catch (ActivityNotFoundException e) {
            showAlert(context, context.getString(R.string.activity_records_no_app));
        }
    }

    /**
     * Returns false when the package has no launch intent. Otherwise it returns true only if that
     * intent resolves to at least one activity with MATCH_DEFAULT_ONLY.
     */
    public static boolean checkIfAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }
}
