/*
 * Runs the service and settings screen for one fiscal printer: a sectioned list where each handled
 * position starts a device command, a report, a settings dialog or a file download. onCreate looks
 * up the printer controller by the index passed in the intent, and the item click listener then
 * branches on the list position. Most actions put one getFmp10() call inside an anonymous
 * FiscalPrinterTask and hand it to runTaskAfterDevicePermission. In that task, runInBackground
 * returns success or failure and leaves text in info, and onFinish may show a result alert.
 * Actions that need typed input go through inputDialog, which gives the entered text to a
 * RunnableWithParam callback; the callback then starts the task. The two storage-bound downloads
 * keep their follow-up work in afterPermissionRun, so onRequestPermissionsResult can resume it
 * once storage access is granted.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.PinnedSectionListView;
import com.teltaria.sedonapos.library.SectionAdapter;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.FiscalPrinterController;
import com.teltaria.sedonapos.printer.FiscalPrinterTask;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One controller serves the whole screen. Every task, dialog and listener created below reads it
 * through the printerController field and never looks it up again, so all actions on this screen
 * act on the printer chosen when the activity started.
 */
public class PrintersOtherSettingsActivity extends Activity {

    /**
     * Assigned once in onCreate from PrinterService, using the intent index. The cast assumes the
     * controller at that index is a FiscalPrinterController; any other controller type makes
     * onCreate throw ClassCastException before the list is wired.
     */
    private FiscalPrinterController printerController;
    /**
     * Holds the follow-up work of the most recent storage-bound action (cases 53 and 54). It is a
     * field so that onRequestPermissionsResult, which runs later in a separate callback, can still
     * reach it. Each new tap on either item replaces the earlier value.
     */
    private Runnable afterPermissionRun;

    /**
     * Resolves the printer, wires the header as a back button, and attaches the list adapter and
     * the position dispatcher. It must return early when no printer index was given, because every
     * listener captures printerController.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers_other_settings);
        // The extra defaults to -1 when it is absent. Any negative value counts as "no printer"
        // and the activity closes. Index 0 is valid and passes the check, so a caller must send a
        // real index and cannot use 0 as a sentinel.
        final int deviceIndex = getIntent().getIntExtra("printerIndex", -1);
        if (deviceIndex > -1) {
            // The returned controller is cast with no null check. If PrinterService returns null
            // for an index in range, the getPrinterType call just below throws a
            // NullPointerException.
            printerController = (FiscalPrinterController) PrinterService.getPrinterController(deviceIndex);
        } else {
            // finish() only schedules the activity to close. The return after it is what stops the
            // rest of onCreate from using a null printerController.
            finish();
            return;
        }
        // PR200 and PR600 are the partner models
        final boolean isPartnerDevice = (printerController.getPrinterType().type == PrinterType.PR200) || (printerController.getPrinterType().type == PrinterType.PR600);
        // A tap on the header area acts like the system back button, so the screen closes in the
        // same way from either control.
        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((PinnedSectionListView) findViewById(R.id.configListView)).setAdapter(new SectionAdapter(this, getResources().getStringArray(R.array.configurare_array)));
        ((PinnedSectionListView) findViewById(R.id.configListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Logs the raw position of each tap, which helps when matching a case number to a
                // row after the array has been edited.
                Log.i("pos", String.format("%s", position));
                // Handlers for unsupported features leave either with break or with return.
                // Nothing follows the switch inside onItemClick, so the two have the same effect
                // here.
                switch (position) {
                    // Reads the device clock. On success, getDateTime's string stays in info and
                    // onFinish appends it to the details label. A null result makes info hold the
                    // driver's last error message instead.
                    case 1: {
                        // The common pattern: runInBackground sends one getFmp10 command, returns
                        // true on success, and on failure copies getLastErrorMessage into info so
                        // the task has text to report. The optional onFinish shows an alert built
                        // from info or from a fixed success string.
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_data_ora));
                                // The assignment is made inside the condition, so info takes the
                                // device's answer and the null test decides success in a single
                                // step; on failure info is written again just below.
                                if ((info = printerController.getFmp10().getDateTime()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_data_ora_detalii) + info);
                            }
                        });
                        break;
                    }
                    // Sets the device clock from the phone's current time after the user confirms.
                    case 2: {
                        // PR200 and PR600 devices get the unsupported message, and nothing is sent
                        // to the printer.
                        if (isPartnerDevice) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        // This format is used only to show the time in the confirmation text; the
                        // device receives the Date object itself, so changing the pattern does not
                        // change what is written.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);
                        // Captured once, when the item is tapped. The confirmation text and the
                        // later setDateTime both use this same instant, so the device gets the
                        // time shown in the prompt, not the time at which the user pressed
                        // confirm.
                        final Date now = new Date();
                        TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, String.format(getResources().getString(R.string.configurari_data_curenta_conf), sdf.format(now)), new Runnable() {
                            @Override
                            public void run() {
                                // Starts only after the user accepts the confirmation. Declining
                                // leaves the device clock as it was.
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_save_data_ora));
                                        // On success info is not set; onFinish shows a fixed
                                        // confirmation string instead.
                                        if (printerController.getFmp10().setDateTime(now)) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_data_ora_setate));
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Prints a diagnostic page. Like every case that checks getZReportStatus, it
                    // refuses to run when the stored Z report status is not ZSTATUS_OK.
                    case 4: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_print_diagnostic));
                                // The guard reads only the controller's stored status. It sets
                                // zerror and returns false before any getFmp10 command is sent, so
                                // the printer is not touched while a Z report is still pending.
                                if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                    zerror = true;
                                    return false;
                                }
                                // There is no onFinish override here, so what the user sees after
                                // the page prints depends on FiscalPrinterTask's default handling
                                // of the result.
                                if (printerController.getFmp10().printDiagnostic()) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }
                        });
                        break;
                    }
                    // Reads the diagnostic text and shows it unchanged in onFinish. The false
                    // argument is passed to getDiagnostic as given.
                    case 5: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_diagnostic));
                                // info holds either the diagnostic text or, after a null result,
                                // the driver's last error message, and onFinish shows it as it
                                // stands in either case.
                                if ((info = printerController.getFmp10().getDiagnostic(false)) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the device status and turns it into an errors-and-warnings message.
                    case 6: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_status));
                                // getErrorFromStatus and getWarningFromStatus are called only
                                // after getStatus has returned non-null, so the two texts come
                                // from the status just read.
                                if (printerController.getFmp10().getStatus() != null) {
                                    // configurari_erori must hold two format placeholders, in
                                    // order: errors first, then warnings.
                                    info = String.format(getResources().getString(R.string.configurari_erori), printerController.getFmp10().getErrorFromStatus(), printerController.getFmp10().getWarningFromStatus());
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Advances the paper. The "01" argument goes to the driver as given, and there
                    // is no onFinish override, so no success alert is built here.
                    case 7: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_avanseaza_hartia));
                                if (printerController.getFmp10().advancePaper("01")) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }
                        });
                        break;
                    }
                    // Asks the driver to check for and clear a blocked state. A true result is
                    // reported with a fixed message that the printer is unblocked.
                    case 9: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_deblocare_imprimanta));
                                if (printerController.getFmp10().checkAndResolveAndReturnError()) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_imprimanta_deblocata));
                            }
                        });
                        break;
                    }
                    // Closes an open non-fiscal receipt. It is guarded by the Z report status in
                    // the same way as case 4.
                    case 10: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_inchide_nefiscal));
                                if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                    zerror = true;
                                    return false;
                                }
                                if (printerController.getFmp10().closeNonFiscal()) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_bon_nefiscal_inchis));
                            }
                        });
                        break;
                    }
                    // Reconnects the printer by stopping the controller first and then starting a
                    // task.
                    case 12: {
                        // stop() is called at once, on the click, before the task is queued; the
                        // controller is already stopped when runTaskAfterDevicePermission receives
                        // the task.
                        printerController.stop();

                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                // runInBackground sends no printer command. It only posts progress
                                // and reports success, so any reconnection happens in the
                                // FiscalPrinterTask and runTaskAfterDevicePermission machinery
                                // rather than in this body.
                                publishProgress(getResources().getString(R.string.configurari_progress_reconectare));
                                return true;
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.controller_imprimanta_pregatita));
                            }
                        });
                        break;
                    }
                    // Reads the extra payment types configured on the device and shows the
                    // returned text unchanged.
                    case 16: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_metode_plata));
                                if ((info = printerController.getFmp10().getAdditionalPaymentTypes()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Sets a custom payment method. The help text shown in the input dialog
                    // depends on the printer type.
                    case 17: {
                        // getCustomPaymethodInfo returns a string resource id; a negative value
                        // means the type has no help text, and the feature is treated as
                        // unsupported.
                        final int infoResource = PrinterType.getCustomPaymethodInfo(printerController.getPrinterType().type);
                        if (infoResource < 0) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        // Opens a plain text input with no prefill and no checkbox. The typed text
                        // reaches the task below as t, unchanged.
                        inputDialog(getResources().getString(R.string.configurari_seteaza_metode_plata), getResources().getString(infoResource), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_save_metode_plata));
                                        // Guarded by the Z report status, so payment types cannot
                                        // be changed while the stored status is not ZSTATUS_OK.
                                        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                            zerror = true;
                                            return false;
                                        }
                                        // The entered text is passed as typed; any check of its
                                        // format is left to setAdditionalPaymentType.
                                        if (printerController.getFmp10().setAdditionalPaymentType(t)) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_metoda_setata));
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Reads the VAT values from the device and shows them as returned.
                    case 19: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_cote_tva));
                                if ((info = printerController.getFmp10().getVatValues(false)) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the multiplier, decimals and currency settings and shows the device's
                    // answer unchanged.
                    case 20: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_multiplicator));
                                if ((info = printerController.getFmp10().getMultiplierDecimalsCurrency(false)) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Sets header and footer print options. Whether it is available, and which
                    // help text it shows, both come from getHeaderFooterInfo for the printer type.
                    case 21: {
                        final int infoResource = PrinterType.getHeaderFooterInfo(printerController.getPrinterType().type);
                        if (infoResource < 0) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        inputDialog(getResources().getString(R.string.configurari_alte_optiuni_printare), getResources().getString(infoResource), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_save_print_options));
                                        // Unlike most setters on this screen, this one has no Z
                                        // report status guard; the text goes straight to
                                        // setHeaderFooter.
                                        if (printerController.getFmp10().setHeaderFooter(t)) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Reprints the last receipt after a confirmation, but only on types for which
                    // supportsPrintDuplicate is true.
                    case 23: {
                        if (!PrinterType.supportsPrintDuplicate(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            // return rather than break; both end the handler, because nothing
                            // follows the switch.
                            return;
                        }
                        TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_reprinteaza_ultimul_bon_conf), new Runnable() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_print_duplicat_bon));
                                        // The "1" argument goes to printDuplicateReceipt as given.
                                        // There is no onFinish, so no success alert is built here.
                                        if (printerController.getFmp10().printDuplicateReceipt("1")) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Calls closePrinter with no input and no result alert of its own.
                    case 25: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_close_printer));
                                if (printerController.getFmp10().closePrinter()) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }
                        });
                        break;
                    }
                    // Opens a custom dialog for the controller's communication and service
                    // settings. Changes are kept in memory until OK is pressed; Cancel discards
                    // the edits.
                    case 26: {
                        final Dialog serviceDialog = new Dialog(PrintersOtherSettingsActivity.this, R.style.ThemeDialogCustom);
                        serviceDialog.setContentView(R.layout.activity_printers_other_settings_service);
                        final TextView retryTimeoutText = (TextView) serviceDialog.findViewById(R.id.printers_other_settings_retry_timeout);
                        final TextView retryCountText = (TextView) serviceDialog.findViewById(R.id.printers_other_settings_retry_count);
                        final TextView readTimeoutText = (TextView) serviceDialog.findViewById(R.id.printers_other_settings_read_timeout);
                        final TextView zStatusText = (TextView) serviceDialog.findViewById(R.id.printers_other_settings_zstatus);

                        // A null map means the printer type has no barcode types, and the whole
                        // barcode row is hidden.
                        final HashMap<String, Character> barcodeMap = PrinterType.getBarcodesMap(printerController.getPrinterType().type);
                        final Spinner barcodesSpinner;
                        if (barcodeMap == null) {
                            serviceDialog.findViewById(R.id.printers_other_settings_barcode_type_layout).setVisibility(View.GONE);
                            // barcodesSpinner stays null in that case, and the OK handler checks
                            // for null before reading a barcode choice.
                            barcodesSpinner = null;
                        } else {
                            serviceDialog.findViewById(R.id.printers_other_settings_barcode_type_layout).setVisibility(View.VISIBLE);
                            barcodesSpinner = (Spinner) serviceDialog.findViewById(R.id.printers_other_settings_barcode_type_spinner);
                            // Sized for every map key plus one leading entry.
                            List<String> barcodeStringsArray = new ArrayList<String>(barcodeMap.keySet().size() + 1);
                            // Index 0 is the "none" entry, taken from an existing string.
                            // Positions 1 and up hold the map's keys in the map's iteration order,
                            // which is not sorted.
                            barcodeStringsArray.add(getResources().getString(R.string.activity_operators_fara_pos));
                            barcodeStringsArray.addAll(barcodeMap.keySet());
                            char deviceBarcodeType = printerController.getBarcodeType();
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(PrintersOtherSettingsActivity.this, R.layout.simple_spinner_item, barcodeStringsArray);
                            barcodesSpinner.setAdapter(arrayAdapter);
                            arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            // Starts at 1 to skip the "none" entry. It selects the entry whose
                            // mapped character equals the device's current barcode type; if none
                            // matches, the spinner stays on "none". Example: with keys A→'x' and
                            // B→'y' and a device type of 'y', the selection goes to B's position.
                            for (int j = 1; j < barcodeStringsArray.size(); j++) {
                                // Unboxing is safe because every string from index 1 onward is a
                                // key of barcodeMap.
                                char pos = barcodeMap.get(barcodeStringsArray.get(j));
                                if (pos == deviceBarcodeType) {
                                    barcodesSpinner.setSelection(j);
                                }
                            }
                            // The spinner is made focusable, and it takes focus on touch, so it
                            // draws focus away from the text fields in the same dialog.
                            barcodesSpinner.setFocusable(true);
                            barcodesSpinner.setFocusableInTouchMode(true);
                            barcodesSpinner.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        barcodesSpinner.requestFocus();
                                    }
                                    // Returning false leaves the event unconsumed, so the spinner
                                    // still handles the touch and opens its dropdown after taking
                                    // focus.
                                    return false;
                                }
                            });
                        }

                        final LinearLayout logoIdLayout = (LinearLayout) serviceDialog.findViewById(R.id.printers_other_settings_logo_id_layout);
                        final EditText logoIdEdit;
                        // The logo number row is shown only for printer types that support it. A
                        // null logoIdEdit is the sign used later to skip reading and saving the
                        // logo number.
                        if (PrinterType.supportsLogoNr(printerController.getPrinterType().type)) {
                            logoIdEdit = (EditText) serviceDialog.findViewById(R.id.printers_other_settings_logo_id_edit);
                        } else {
                            logoIdEdit = null;
                        }
                        if (logoIdEdit == null) {
                            logoIdLayout.setVisibility(View.GONE);
                        } else {
                            logoIdLayout.setVisibility(View.VISIBLE);
                            logoIdEdit.setText(String.valueOf(printerController.getLogoNr()));
                        }

                        // Fills the fields with the controller's current values, which also act as
                        // fallbacks when parsing fails on OK.
                        retryTimeoutText.setText(String.valueOf(printerController.getRetryTimeout()));
                        retryCountText.setText(String.valueOf(printerController.getRetryCount()));
                        readTimeoutText.setText(String.valueOf(printerController.getReadTimeout()));
                        // Shows the name of the stored Z report status. This is the status that
                        // blocks the guarded cases in this screen when it is not ZSTATUS_OK.
                        zStatusText.setText(FiscalPrinterController.getZStatusName(printerController.getZReportStatus()));

                        // Clearing the Z status needs its own confirmation and is saved at once
                        // through savePrinters. It does not wait for OK, and Cancel does not undo
                        // it. The status text in this dialog is not refreshed afterwards.
                        serviceDialog.findViewById(R.id.printers_other_settings_reset_zstatus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, getString(R.string.fiscal_printer_zstatus_confirm_reset), new Runnable() {
                                    @Override
                                    public void run() {
                                        printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_OK);
                                        Manager.getManager().savePrinters();
                                    }
                                });
                            }
                        });

                        // Checks each number, writes everything to the controller, saves all
                        // printers, and closes the dialog.
                        serviceDialog.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts from the current value, so text that cannot be parsed
                                // (caught below) keeps the old setting. A parsed value outside 1
                                // to 5 becomes 1. Examples: "3" gives 3, "7" gives 1, "abc" keeps
                                // the old value.
                                int retryTimeout = printerController.getRetryTimeout();
                                try {
                                    retryTimeout = Integer.valueOf(retryTimeoutText.getText().toString());
                                    if (retryTimeout < 1 || retryTimeout > 5) {
                                        retryTimeout = 1;
                                    }
                                } catch (Exception e) {
                                }
                                // Range 1 to 50; an out-of-range number becomes 10, and unparsable
                                // text keeps the current count. Example: "0" gives 10.
                                int retryCount = printerController.getRetryCount();
                                try {
                                    retryCount = Integer.valueOf(retryCountText.getText().toString());
                                    if (retryCount < 1 || retryCount > 50) {
                                        retryCount = 10;
                                    }
                                } catch (Exception e) {
                                }
                                // Range 1 to 10; an out-of-range number becomes 2, and unparsable
                                // text keeps the current timeout. Example: "15" gives 2.
                                int readTimeout = printerController.getReadTimeout();
                                try {
                                    readTimeout = Integer.valueOf(readTimeoutText.getText().toString());
                                    if (readTimeout < 1 || readTimeout > 10) {
                                        readTimeout = 2;
                                    }
                                } catch (Exception e) {
                                }
                                // Read only when the logo field exists. The range is 0 to 25, and
                                // an out-of-range number becomes 1. Example: "30" gives 1, "0"
                                // stays 0.
                                if (logoIdEdit != null) {
                                    int logoNr = printerController.getLogoNr();
                                    try {
                                        logoNr = Integer.parseInt(logoIdEdit.getText().toString());
                                        if (logoNr < 0 || logoNr > 25) {
                                            logoNr = 1;
                                        }
                                    } catch (Exception e) {
                                    }
                                    printerController.setLogoNr(logoNr);
                                }
                                printerController.setRetryTimeout(retryTimeout);
                                printerController.setRetryCount(retryCount);
                                printerController.setReadTimeout(readTimeout);
                                // Position 0, the "none" entry, is stored as the character 0. Any
                                // other position looks up the selected label in barcodeMap to get
                                // its character.
                                if(barcodesSpinner != null) {
                                    printerController.setBarcodeType(barcodesSpinner.getSelectedItemPosition() == 0 ? 0 : (char) barcodeMap.get(barcodesSpinner.getSelectedItem().toString()));
                                }
                                // savePrinters runs only after every setter above, so the saved
                                // state holds all the new values together.
                                Manager.getManager().savePrinters();
                                serviceDialog.dismiss();
                            }
                        });
                        serviceDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceDialog.dismiss();
                            }
                        });
                        // break runs right after show(); all later work happens inside the
                        // dialog's button listeners.
                        serviceDialog.show();
                        break;
                    }
                    // Reads the current tax registration number, then offers a dialog prefilled
                    // with it for setting a new one.
                    case 27: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            // Kept as a field of this task so that runInBackground can store the
                            // number and onFinish can read it later.
                            private String fiscalCode;

                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.configurari_progress_read_cod_fiscal));
                                // The number goes into fiscalCode rather than info, so info is set
                                // only on failure.
                                if ((fiscalCode = printerController.getFmp10().getTaxRegistrationNr()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                // Wrapped in a Runnable so the same input step can run at once or
                                // after a confirmation alert.
                                Runnable showInput = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Plain text input, prefilled with fiscalCode and with no
                                        // checkbox. fiscalCode is read when the runnable runs, not
                                        // when it is created.
                                        inputDialog(getResources().getString(R.string.configurari_seteaza_cod_fiscal), getResources().getString(R.string.configurari_seteaza_cod_fiscal_intro), new RunnableWithParam<String>() {
                                            @Override
                                            public void run() {
                                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                                    @Override
                                                    protected Boolean runInBackground(Object... params) {
                                                        publishProgress(getResources().getString(R.string.configurari_progress_setare_cod_fiscal));
                                                        // Empty input is rejected without any printer call,
                                                        // and info is left unchanged.
                                                        if (t.length() == 0) {
                                                            return false;
                                                        }
                                                        if (printerController.getFmp10().setTaxRegistrationNr(t)) {
                                                            return true;
                                                        } else {
                                                            info = printerController.getFmp10().getLastErrorMessage();
                                                            return false;
                                                        }
                                                    }

                                                    @Override
                                                    protected void onFinish() {
                                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                                    }
                                                });
                                            }
                                        }, false, fiscalCode, null);
                                    }
                                };
                                // When no number was read, fiscalCode is set to "" before the
                                // alert, so the input dialog that may follow opens empty rather
                                // than with a null prefill.
                                if (fiscalCode == null) {
                                    fiscalCode = "";
                                    // Uses a four-argument showConfirmAlert with null in the third
                                    // place and showInput last, so showInput is what runs from the
                                    // alert.
                                    TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_error_read_cod_fiscal), null, showInput);
                                } else {
                                    // With a number already read, the input dialog opens straight
                                    // away.
                                    showInput.run();
                                }
                            }
                        });
                        break;
                    }
                    // Sets a single device parameter, on printer types for which
                    // supportsSettingParameters is true.
                    case 28: {
                        if (!PrinterType.supportsSettingParameters(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        // The description string is the same for every supported type, and there
                        // is no checkbox, so t holds only what the user typed.
                        inputDialog(getResources().getString(R.string.configurari_setare_parametru), getResources().getString(R.string.configurari_setare_parametru_desc_fp700), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_save_parametri));
                                        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                            zerror = true;
                                            return false;
                                        }
                                        // The input must split into exactly three comma-separated
                                        // parts. String.split drops trailing empty strings, so
                                        // "a,b," gives two parts and is rejected. "a,b,c" passes
                                        // a, b and c to setParameter.
                                        String[] fp700Params = t.split(",");
                                        if (fp700Params.length == 3) {
                                            if (printerController.getFmp10().setParameter(fp700Params[0], fp700Params[1], fp700Params[2])) {
                                                return true;
                                            } else {
                                                info = printerController.getFmp10().getLastErrorMessage();
                                                return false;
                                            }
                                        } else {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_parametru_setat));
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Deposit into the cash drawer. It is guarded by the Z report status, and the
                    // dialog uses the phone keypad (type true).
                    case 30: {
                        inputDialog(getResources().getString(R.string.rapoarte_depunere_sertar), getResources().getString(R.string.rapoarte_depunere_sertar_intro), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.rapoarte_progress_depunere_sertar));
                                        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                            zerror = true;
                                            return false;
                                        }
                                        // Parsed with US symbols, so the decimal separator is a
                                        // dot whatever the phone's locale. setParseBigDecimal
                                        // makes parse return a BigDecimal, so the cast below holds
                                        // and no binary floating-point rounding is introduced.
                                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                                        DecimalFormat format = new DecimalFormat("0.00", otherSymbols);
                                        format.setParseBigDecimal(true);
                                        BigDecimal value;
                                        try {
                                            // DecimalFormat.parse(String) only needs the start of
                                            // the text to be a number; trailing text is ignored. A
                                            // ParseException occurs only when nothing can be
                                            // parsed at the start.
                                            value = (BigDecimal) format.parse(t);
                                        } catch (ParseException e) {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                        // BigDecimal.compareTo returns -1, 0 or 1, so only
                                        // negative amounts are rejected; zero is accepted and
                                        // sent.
                                        if (value.compareTo(BigDecimal.ZERO) == -1) {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                        // A positive amount goes to addWithDrawMoney; case 31 uses
                                        // the same call with a negated amount.
                                        if (printerController.getFmp10().addWithDrawMoney(value)) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                    }
                                });
                            }
                        }, true);
                        break;
                    }
                    // Withdrawal from the cash drawer. Input handling and checks match case 30
                    // exactly; only the sign of the amount sent differs.
                    case 31: {
                        inputDialog(getResources().getString(R.string.rapoarte_retragere_sertar), getResources().getString(R.string.rapoarte_retragere_sertar_intro), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.rapoarte_progress_retragere_sertar));
                                        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                            zerror = true;
                                            return false;
                                        }
                                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                                        DecimalFormat format = new DecimalFormat("0.00", otherSymbols);
                                        format.setParseBigDecimal(true);
                                        BigDecimal value;
                                        try {
                                            value = (BigDecimal) format.parse(t);
                                        } catch (ParseException e) {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                        // The amount is checked as entered, before negation. A
                                        // user who types "-5" is rejected here rather than turned
                                        // into a deposit.
                                        if (value.compareTo(BigDecimal.ZERO) == -1) {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                        // negate() turns the entered amount into a withdrawal.
                                        // Example: "20.50" becomes -20.50 when passed to
                                        // addWithDrawMoney.
                                        if (printerController.getFmp10().addWithDrawMoney(value.negate())) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                    }
                                });
                            }
                        }, true);
                        break;
                    }
                    // Reads the drawer money figures and shows the returned text unchanged.
                    case 32: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_progress_read_sertar));
                                if ((info = printerController.getFmp10().getWithDrawMoney()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // The X report task comes prebuilt from FiscalPrinterTask, so its steps and
                    // messages are defined there and not in this switch.
                    case 34: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(FiscalPrinterTask.getReportXTask(PrintersOtherSettingsActivity.this, printerController));
                        break;
                    }
                    // Prints the electronic journal. The task is built before the type check so
                    // that both branches below run the same instance.
                    case 35: {
                        final FiscalPrinterTask task = new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_imprimare_jurnal_electronic));
                                if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                    zerror = true;
                                    return false;
                                }
                                // The two boolean arguments go to printElectronicJournal as given.
                                if (printerController.getFmp10().printElectronicJournal(true, false)) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }
                        };
                        // Some printer types need a warning first; for them the task runs only
                        // after the user confirms, and for all other types it runs at once.
                        if (PrinterType.showPrintElectronicJournalWarning(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, getString(R.string.rapoarte_jurnal_electronic_custom), new Runnable() {
                                @Override
                                public void run() {
                                    FiscalPrinterTask.runTaskAfterDevicePermission(task);
                                }
                            });
                        } else {
                            FiscalPrinterTask.runTaskAfterDevicePermission(task);
                        }
                        break;
                    }
                    // The Z report task comes prebuilt from FiscalPrinterTask.getReportZTask, and
                    // it is run through the same permission step as the other tasks.
                    case 36: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(FiscalPrinterTask.getReportZTask(PrintersOtherSettingsActivity.this, printerController));
                        break;
                    }
                    // Fiscal report for a date range. PR200 and PR600 devices are turned away. The
                    // checkbox chooses a detailed or a short report.
                    case 37: {
                        if (isPartnerDevice) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        inputDialog(getResources().getString(R.string.rapoarte_raport_fiscal_perioada_title), getResources().getString(R.string.rapoarte_raport_fiscal_perioada_label), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        // Unlike the setters, this report has no Z report status
                                        // guard.
                                        publishProgress(getResources().getString(R.string.rapoarte_raport_fiscal_perioada_title));
                                        // Each date is six digits in day, month, two-digit-year
                                        // order. SimpleDateFormat is lenient by default, so an
                                        // out-of-range day or month rolls over into a later date
                                        // instead of causing a ParseException.
                                        SimpleDateFormat format = new SimpleDateFormat("ddMMyy", Locale.US);
                                        // inputDialog appends ",1" or ",0" from the checkbox, so
                                        // the text arrives as start,end,flag. At least two parts
                                        // are required; a third part that is not zero selects the
                                        // detailed report.
                                        String[] reportParams = t.split(",");
                                        if (reportParams.length >= 2) {
                                            Date start;
                                            Date end;
                                            boolean isDetailed;
                                            try {
                                                start = format.parse(reportParams[0]);
                                                end = format.parse(reportParams[1]);
                                                // The detail flag is the third part, not the
                                                // checkbox itself. If the user types three parts,
                                                // the checkbox value becomes a fourth part and is
                                                // ignored. Example: typing "X,Y,1" with the box
                                                // unchecked gives "X,Y,1,0", and the report is
                                                // detailed.
                                                isDetailed = (reportParams.length > 2) && (Integer.parseInt(reportParams[2]) != 0);
                                            } catch (ParseException|NumberFormatException e) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }
                                            if (isDetailed) {
                                                if (printerController.getFmp10().printDetailedFiscalReport(start, end)) {
                                                    return true;
                                                } else {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                            } else {
                                                if (printerController.getFmp10().printShortFiscalReport(start, end)) {
                                                    return true;
                                                } else {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                            }
                                        } else {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                    }
                                });
                            }
                        }, true, "", getResources().getString(R.string.rapoarte_detaliat));
                        break;
                    }
                    // The same report as case 37, but chosen by start and end record numbers
                    // instead of dates; it uses the same partner-device block and checkbox
                    // handling.
                    case 38: {
                        if (isPartnerDevice) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            break;
                        }
                        inputDialog(getResources().getString(R.string.rapoarte_raport_fiscal_numar_title), getResources().getString(R.string.rapoarte_raport_fiscal_numar_label), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.rapoarte_raport_fiscal_numar_title));
                                        // Example: typing "5,9" with the box unchecked gives
                                        // "5,9,0": three parts, a third part of 0, so a short
                                        // report for 5 to 9. With the box checked it gives "5,9,1"
                                        // and a detailed report.
                                        String[] reportParams = t.split(",");
                                        if (reportParams.length >= 2) {
                                            int start;
                                            int end;
                                            boolean isDetailed;
                                            try {
                                                // Integer.parseInt does not trim spaces, so "5, 9"
                                                // fails on the second part and is reported as
                                                // incorrect parameters.
                                                start = Integer.parseInt(reportParams[0]);
                                                end = Integer.parseInt(reportParams[1]);
                                                isDetailed = (reportParams.length > 2) && (Integer.parseInt(reportParams[2]) != 0);
                                            } catch (NumberFormatException e) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }
                                            // Neither order nor sign is checked here; start and
                                            // end go to the driver as parsed.
                                            if (isDetailed) {
                                                if (printerController.getFmp10().printDetailedFiscalReport(start, end)) {
                                                    return true;
                                                } else {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                            } else {
                                                if (printerController.getFmp10().printShortFiscalReport(start, end)) {
                                                    return true;
                                                } else {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                            }
                                        } else {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                    }
                                });
                            }
                        }, true, "", getResources().getString(R.string.rapoarte_detaliat));
                        break;
                    }
                    // Reads information about the electronic journal and shows the device's answer
                    // unchanged.
                    case 39: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_progress_read_jurnal));
                                if ((info = printerController.getFmp10().getElectronicJournalInfo()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the details of the last fiscal closure and shows them as returned.
                    case 41: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_sumele_ultimei_inchideri));
                                if ((info = printerController.getFmp10().getLastFiscalClosureDetails()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the current day's totals from the device and shows them in an alert.
                    case 42: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_sumele_zilei_curente));
                                if ((info = printerController.getFmp10().getDailyTotals()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads additional daily information and shows the text the driver returns.
                    case 43: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_sumele_zilei_curente_incasari));
                                if ((info = printerController.getFmp10().getAdditionalDailyInfo()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the free memory fields. The text returned by getFreeMemoryFields is
                    // shown as is.
                    case 44: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_numar_zuri_ramase));
                                if ((info = printerController.getFmp10().getFreeMemoryFields()) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the status of the current fiscal transaction. The two boolean
                    // arguments go to getStatusFiscalTransaction as given.
                    case 45: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_status_bon_fiscal_curent));
                                if ((info = printerController.getFmp10().getStatusFiscalTransaction(true, false)) != null) {
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the date of the last fiscal entry. On success the label string is put
                    // in front of it, so the alert reads label followed by value.
                    case 46: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_data_ultimului_raport_z));
                                if ((info = printerController.getFmp10().getLastFiscalEntryDate()) != null) {
                                    info = getResources().getString(R.string.rapoarte_data) + info;
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the shift length, which the code treats as a number of seconds, and
                    // shows it as hours:minutes:seconds.
                    case 47: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_timp_scurs_de_la_primul_bon_emis));
                                if ((info = printerController.getFmp10().getShiftLenght()) != null) {
                                    // Integer.valueOf expects a plain integer string. Example:
                                    // "3725" gives 3725/3600 = 1 hour, 125/60 = 2 minutes and
                                    // 3725%60 = 5 seconds, shown as "1:2:5" with no zero padding.
                                    int totalSeconds = Integer.valueOf(info);
                                    int hours = totalSeconds / 3600;
                                    int minutes = (totalSeconds % 3600) / 60;
                                    int seconds = totalSeconds % 60;
                                    info = getResources().getString(R.string.rapoarte_timp_scurs_de_la_primul_bon_emis) + "\n" + hours + ":" + minutes + ":" + seconds;
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Reads the last printed document number and puts the number label in front of
                    // it for display.
                    case 48: {
                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                            @Override
                            protected Boolean runInBackground(Object... params) {
                                publishProgress(getResources().getString(R.string.rapoarte_ultimul_nr_de_document));
                                if ((info = printerController.getFmp10().getLastPrintedDocumentNumber()) != null) {
                                    info = getResources().getString(R.string.rapoarte_numar) + info;
                                    return true;
                                } else {
                                    info = printerController.getFmp10().getLastErrorMessage();
                                    return false;
                                }
                            }

                            @Override
                            protected void onFinish() {
                                TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                            }
                        });
                        break;
                    }
                    // Prints VAT rates over a date range, only on types for which
                    // supportsVatRatesPeriodReport is true. It is guarded by the Z report status.
                    case 49: {
                        if (!PrinterType.supportsVatRatesPeriodReport(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            return;
                        }
                        // The dialog has no checkbox, so t must be exactly two ddMMyy dates
                        // separated by a comma; any other count of parts is rejected.
                        inputDialog(getResources().getString(R.string.rapoarte_cote_tva_pe_perioada), getResources().getString(R.string.rapoarte_cote_tva_pe_perioada_intro), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.rapoarte_cote_tva_pe_perioada));
                                        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                            zerror = true;
                                            return false;
                                        }
                                        // Same lenient two-digit-year date parsing as case 37.
                                        // Unlike that case, a third part is not accepted here.
                                        SimpleDateFormat format = new SimpleDateFormat("ddMMyy", Locale.US);
                                        String[] reportParams = t.split(",");
                                        if (reportParams.length == 2) {
                                            Date start;
                                            Date end;
                                            try {
                                                start = format.parse(reportParams[0]);
                                                end = format.parse(reportParams[1]);
                                            } catch (ParseException e) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }
                                            if (printerController.getFmp10().printVatRatesOnPeriod(start, end)) {
                                                return true;
                                            } else {
                                                info = printerController.getFmp10().getLastErrorMessage();
                                                return false;
                                            }
                                        } else {
                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                            return false;
                                        }
                                    }
                                });
                            }
                        }, true);
                        break;
                    }
                    // Prints a special report. Both the availability check and the help text
                    // depend on the printer type.
                    case 50: {
                        if (!PrinterType.supportsSpecialReports(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            return;
                        }
                        // A checkbox is added, so t reaches printSpecialReport with ",1" or ",0"
                        // appended to the typed text; the string is passed to the driver as a
                        // whole.
                        inputDialog(getResources().getString(R.string.rapoarte_raport_special), getResources().getString(PrinterType.getSpecialReportText(printerController.getPrinterType().type)), new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.rapoarte_progress_print_raport));
                                        if (printerController.getFmp10().printSpecialReport(t)) {
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }
                                });
                            }
                        }, true, "", getResources().getString(R.string.rapoarte_introducere_nr_raport_special_resetare));
                        break;
                    }
                    // Moves the device to the new VAT rates after a confirmation, on types for
                    // which supportsVatRateChange is true.
                    case 52: {
                        if (!PrinterType.supportsVatRateChange(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            return;
                        }
                        String confirmMessage = getResources().getString(R.string.configurari_schimbare_tva_confirm);
                        TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, confirmMessage, new Runnable() {
                            @Override
                            public void run() {
                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_read_multiplicator));
                                        // On success info is replaced with the success string, so
                                        // onFinish shows the same alert line in both outcomes,
                                        // only with different text.
                                        if (printerController.getFmp10().setNewVatRates()) {
                                            info = getResources().getString(R.string.configurari_schimbare_tva_success);
                                            return true;
                                        } else {
                                            info = printerController.getFmp10().getLastErrorMessage();
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, info);
                                    }
                                });
                            }
                        });
                        break;
                    }
                    // Downloads files for a range of Z report numbers into external storage, after
                    // the storage permission step, and then offers to send them by email.
                    case 53: {
                        if (!PrinterType.supportsAnafNumberDownload(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            return;
                        }
                        // Stored in the field as well as passed below, so that
                        // onRequestPermissionsResult can run the same work once storage access is
                        // granted.
                        afterPermissionRun = new Runnable() {
                            @Override
                            public void run() {
                                // Checked again inside the runnable, because storage can be
                                // unmounted or read-only even after permission is granted; in that
                                // case only an alert is shown.
                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !Environment.getExternalStorageDirectory().canWrite()) {
                                    TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getString(R.string.sdcard_unavailable));
                                    return;
                                }
                                inputDialog(getResources().getString(R.string.rapoarte_anaf_pe_nr_z), getResources().getString(R.string.rapoarte_anaf_pe_nr_z_intro), new RunnableWithParam<String>() {
                                    @Override
                                    public void run() {
                                        // Files go into TeltariaPOS/Anaf/ under the external storage
                                        // root. The same path is shown in the success message and
                                        // is where the email attachments come from.
                                        final String anafPath = Environment.getExternalStorageDirectory().getPath() + "/TeltariaPOS/Anaf/";
                                        // The download itself runs inside a printer task, so it
                                        // also goes through runTaskAfterDevicePermission, separate
                                        // from the storage permission asked for earlier.
                                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {

                                            // Set by runInBackground and read by onFinish and the
                                            // email runnable. A null result from downloadANAF is
                                            // reported as the driver's last error.
                                            ArrayList<File> files;

                                            @Override
                                            protected Boolean runInBackground(Object... params) {
                                                publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                // Requires exactly two integers with end not less
                                                // than start. Example: "3,7" gives the range 3 to 7,
                                                // "5,5" gives one number, and "7,3" is rejected.
                                                String[] rangeParams = t.split(",");
                                                if (rangeParams.length != 2) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                int start;
                                                int end;
                                                try {
                                                    start = Integer.parseInt(rangeParams[0]);
                                                    end = Integer.parseInt(rangeParams[1]);
                                                } catch (NumberFormatException e) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                if(end < start) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                files = printerController.getFmp10().downloadANAF(start, end, anafPath);
                                                if (files == null) {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                                return true;
                                            }

                                            @Override
                                            protected void onFinish() {
                                                // An empty list is not an error; it only shows the
                                                // message that no files were found.
                                                if (files.size() == 0) {
                                                    TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                } else {
                                                    // The success text must hold one %s placeholder,
                                                    // which receives anafPath. Accepting the
                                                    // confirmation passes the same file list to
                                                    // sendAnafEmail.
                                                    TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), anafPath), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TeltariaPosApp.sendAnafEmail(PrintersOtherSettingsActivity.this, files);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }, true);
                            }
                        };
                        // The false argument and the runnable go to askStoragePermission as given.
                        TeltariaPosApp.askStoragePermission(PrintersOtherSettingsActivity.this, false, afterPermissionRun);
                        break;
                    }
                    // The same flow as case 53, but the range is given as two ddMMyy dates instead
                    // of report numbers.
                    case 54: {
                        if (!PrinterType.supportsAnafPeriodDownload(printerController.getPrinterType().type)) {
                            TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.configurari_anaf_not_supported));
                            return;
                        }
                        afterPermissionRun = new Runnable() {
                            @Override
                            public void run() {
                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !Environment.getExternalStorageDirectory().canWrite()) {
                                    TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getString(R.string.sdcard_unavailable));
                                    return;
                                }
                                // Reuses the VAT period intro string as the dialog message,
                                // because the input format is the same two dates.
                                inputDialog(getResources().getString(R.string.rapoarte_anaf_pe_perioada), getResources().getString(R.string.rapoarte_cote_tva_pe_perioada_intro), new RunnableWithParam<String>() {
                                    @Override
                                    public void run() {
                                        // Built the same way as the path in case 53, so both
                                        // download flows write to and report the same folder.
                                        final String anafPath = Environment.getExternalStorageDirectory().getPath() + "/TeltariaPOS/Anaf/";
                                        FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(PrintersOtherSettingsActivity.this, printerController) {

                                            ArrayList<File> files;

                                            @Override
                                            protected Boolean runInBackground(Object... params) {
                                                publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                SimpleDateFormat format = new SimpleDateFormat("ddMMyy", Locale.US);
                                                String[] rangeParams = t.split(",");
                                                if (rangeParams.length != 2) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                Date start;
                                                Date end;
                                                try {
                                                    start = format.parse(rangeParams[0]);
                                                    end = format.parse(rangeParams[1]);
                                                } catch (ParseException e) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                // Date.compareTo below zero means end is before
                                                // start; equal dates are accepted, giving a single
                                                // day.
                                                if(end.compareTo(start) < 0) {
                                                    info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                    return false;
                                                }
                                                // This call uses a Date-based downloadANAF, next to
                                                // the integer-based one used in case 53.
                                                files = printerController.getFmp10().downloadANAF(start, end, anafPath);
                                                if (files == null) {
                                                    info = printerController.getFmp10().getLastErrorMessage();
                                                    return false;
                                                }
                                                return true;
                                            }

                                            @Override
                                            protected void onFinish() {
                                                if (files.size() == 0) {
                                                    TeltariaPosApp.showAlert(PrintersOtherSettingsActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                } else {
                                                    TeltariaPosApp.showConfirmAlert(PrintersOtherSettingsActivity.this, String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), anafPath), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TeltariaPosApp.sendAnafEmail(PrintersOtherSettingsActivity.this, files);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }, true);
                            }
                        };
                        // Keeps the continuation and asks for storage access in the same way as
                        // case 53.
                        TeltariaPosApp.askStoragePermission(PrintersOtherSettingsActivity.this, false, afterPermissionRun);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Plain text input with no prefill and no checkbox.
     */
    private void inputDialog(String title, String message, RunnableWithParam<String> callback) {
        inputDialog(title, message, callback, false, "", null);
    }

    /**
     * Same as the three-argument form, but type true switches the input to the phone keypad.
     */
    private void inputDialog(String title, String message, RunnableWithParam<String> callback, boolean type) {
        inputDialog(title, message, callback, type, "", null);
    }

    /**
     * Builds and shows an input alert. On Continue it gives the text to callback through setParam
     * and then calls run on the same object. When checkBoxMessage is non-null, a checkbox is
     * placed above the field and ",1" or ",0" is added to the text.
     */
    private void inputDialog(String title, String message, final RunnableWithParam<String> callback, boolean type, String prefilledText, String checkBoxMessage) {
        final EditText input = new EditText(this);
        // TYPE_CLASS_PHONE gives a keypad suited to numbers, dates and comma-separated values;
        // TYPE_CLASS_TEXT allows free text.
        input.setInputType(type ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        // Select-all on focus means the first keystroke replaces any prefilled text, such as the
        // fiscal code in case 27.
        input.setSelectAllOnFocus(true);
        input.setText(prefilledText);
        input.requestFocus();
        final CheckBox checkBox;
        final View dialogView;
        // Without a checkbox the EditText itself becomes the dialog view. With one, both widgets
        // are placed in a vertical LinearLayout, checkbox first.
        if (checkBoxMessage == null) {
            checkBox = null;
            dialogView = null;
        } else {
            checkBox = new CheckBox(this);
            LinearLayout layout = new LinearLayout(this);
            checkBox.setText(checkBoxMessage);
            // The checkbox always starts unchecked, so the flag added by default is ",0".
            checkBox.setChecked(false);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(checkBox);
            layout.addView(input);
            dialogView = layout;
        }
        // The keyboard is requested before the dialog appears, so the user can type at once.
        TeltariaPosApp.showKeyboard(true, PrintersOtherSettingsActivity.this);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(dialogView == null ? input : dialogView)
                .setNegativeButton(R.string.anuleaza, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel hides the soft keyboard and does not call the callback, so no
                        // task is started.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                })
                .setPositiveButton(R.string.continua, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(checkBox == null) {
                            // The text is passed exactly as typed, without trimming, so leading or
                            // trailing spaces reach the parsers in the callers.
                            callback.setParam(input.getText().toString());
                        } else {
                            // Example: typing "5,9" with the box checked gives "5,9,1". Callers
                            // that split on commas read the flag as the last part.
                            callback.setParam(input.getText().toString() + (checkBox.isChecked() ? ",1" : ",0"));
                        }
                        callback.run();
                    }
                }).show();
    }

    /**
     * Resumes a pending storage-bound action. It acts only for the storage request code and only
     * when the first result is a grant; a denial or any other request code leaves
     * afterPermissionRun unused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE) {
            // Only grantResults[0] is checked; an empty array, which can arrive if the request is
            // interrupted, is treated as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (afterPermissionRun != null) {
                    afterPermissionRun.run();
                }
            }
        }
    }

}
