/*
 * Shows and edits the settings of one configured printer, picked by the "printerIndex" intent
 * extra that indexes PrinterService. onCreate reads the PrinterType and controller at that index,
 * fills the header and document checkboxes, and wires buttons for VAT rates and payment symbols
 * (fiscal printers other than TELTARIA_POS only), print formats, logos and further settings. The
 * dialogs write straight into the shared PrinterType object; onBackPressed copies the checked
 * document types into it and calls Manager.savePrinters. Format and logo import copy a file picked
 * from external storage into the app's files folder, after a storage permission request whose
 * granted callback runs the action kept in afterPermissionRun. The printer can be removed only
 * while its controller reports zero jobs.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.FileDialog;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.FileFormat;
import com.teltaria.sedonapos.printer.FiscalPrintAppController;
import com.teltaria.sedonapos.printer.FiscalPrintAppTask;
import com.teltaria.sedonapos.printer.FiscalPrinterController;
import com.teltaria.sedonapos.printer.FiscalPrinterTask;
import com.teltaria.sedonapos.printer.MobilePrinterController;
import com.teltaria.sedonapos.printer.MobilePrinterTask;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PrintersSettingsActivity extends Activity {

    /**
     * Position of the edited printer in PrinterService; -1 when the intent has no index, which
     * ends the activity in onCreate. It is also forwarded to PrintersOtherSettingsActivity.
     */
    private int printerIndex;
    /**
     * Settings object of this printer. The dialogs change its maps and lists in place, and
     * Manager.savePrinters is called from onBackPressed and from the remove button.
     */
    private PrinterType printerType;
    /**
     * Controller at the same index. The logo upload casts it to the controller class that matches
     * a fiscal or non-fiscal printer.
     */
    private PrinterController printerController;
    private TextView tvaLabel;
    /**
     * Stays null for non-fiscal printers and when connectionType is 16; updateFiscalLabels checks
     * it before writing payment text.
     */
    private TextView paysLabel;

    /**
     * Only onBackPressed reads these boxes, turning their states into printerType.documentTypes.
     */
    private CheckBox bonCheck;
    private CheckBox facturaCheck;
    private CheckBox chitantaCheck;
    private CheckBox comandaCheck;
    private CheckBox avizCheck;

    /**
     * Show the title of the format chosen for each document type; updateFormatTextViews refreshes
     * them.
     */
    private TextView chitantaFromatTxt;
    private TextView facturaFromatTxt;
    private TextView bonFormatTxt;
    private TextView comandaFromatTxt;
    private TextView avizFromatTxt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers_settings);

        // Tapping the header acts like the back key, so it also runs the document-type save in
        // onBackPressed.
        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        //get printer from printer service
        printerIndex = getIntent().getIntExtra("printerIndex", -1);

        // A missing extra gives -1. The activity then finishes and returns at once, so no later
        // step uses the unset printerType or the unassigned view fields.
        if (printerIndex > -1) {
            // Both lookups use the same index, so the type and the controller belong to one
            // printer.
            printerType = PrinterService.getPrinterType(printerIndex);
            printerController = PrinterService.getPrinterController(printerIndex);
        } else {
            finish();
            return;
        }

        //set printer image
        ImageView image = (ImageView) findViewById(R.id.printing_image);

        // TELTARIA_POS printers take their image from baseType rather than from their own type.
        if (printerType.type == PrinterType.TELTARIA_POS) {
            image.setImageResource(PrinterType.getPrinterImage(printerType.baseType));
        } else {
            image.setImageResource(PrinterType.getPrinterImage(printerType.type));
        }

        //set printer name
        TextView printerName = (TextView) findViewById(R.id.printer_name);
        printerName.setText(printerType.printerName);

        TextView printerAddress = (TextView) findViewById(R.id.printer_device_address);
        printerAddress.setText(printerType.deviceAddress);

        //set is fiscal
        TextView printerIsFiscal = (TextView) findViewById(R.id.printer_is_fiscal);
        printerIsFiscal.setText(getString(printerType.fiscal ? R.string.general_yes : R.string.general_no));


        //set printer description
        TextView printerDescr = (TextView) findViewById(R.id.printer_description);
        printerDescr.setText(printerType.printerDescription);


        //set documents print, format
        bonFormatTxt = (TextView) findViewById(R.id.printer_bon_format_label);
        facturaFromatTxt = (TextView) findViewById(R.id.printer_factura_format_label);
        chitantaFromatTxt = (TextView) findViewById(R.id.printer_chitanta_format_label);
        comandaFromatTxt = (TextView) findViewById(R.id.printer_comanda_format_label);
        avizFromatTxt = (TextView) findViewById(R.id.printer_aviz_format_label);

        bonCheck = (CheckBox) findViewById(R.id.printer_doc_bon);
        facturaCheck = (CheckBox) findViewById(R.id.printer_doc_factura);
        chitantaCheck = (CheckBox) findViewById(R.id.printer_doc_chitanta);
        comandaCheck = (CheckBox) findViewById(R.id.printer_doc_comanda);
        avizCheck = (CheckBox) findViewById(R.id.printer_doc_aviz);


        // A null list means no document type is set, which matches what onBackPressed writes when
        // every box is cleared. Values other than the five constants tested below are ignored.
        if (printerType.documentTypes != null) {
            for (int docType : printerType.documentTypes) {
                if (docType == Document.DOC_BON) {
                    bonCheck.setChecked(true);
                }

                if (docType == Document.DOC_FACTURA) {
                    facturaCheck.setChecked(true);
                }
                if (docType == Document.DOC_CHITANTA) {
                    chitantaCheck.setChecked(true);
                }
                if (docType == Document.DOC_COMANDA) {
                    comandaCheck.setChecked(true);
                }
                if (docType == Document.DOC_AVIZ) {
                    avizCheck.setChecked(true);
                }

            }
        }


        //remove printer
        findViewById(R.id.printer_remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //only remove the printer when it has no pending print jobs
                PrinterController printController = PrinterService.getPrinters().get(printerIndex);
                if (printController.getJobCount() == 0) {
                    // The entry is first dropped from Manager's list and saved, then detached from
                    // PrinterService. setResult(1) reports the removal to the caller, and finish()
                    // does not pass through onBackPressed, so no document-type save follows.
                    Manager.getManager().getPrinters().remove(printerType);
                    Manager.getManager().savePrinters();
                    PrinterService.removePrinter(printerType);
                    setResult(1);
                    finish();
                } else {
                    TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getString(R.string.activity_printers_settings_unfinished_tasks));
                }
            }
        });


        // Rate and payment settings apply only to fiscal printers that are not TELTARIA_POS. tvaLabel is
        // assigned only here, and updateFiscalLabels is only reached from this branch and its
        // dialogs.
        if (printerType.type != PrinterType.TELTARIA_POS && printerType.fiscal) {

            //fiscal label
            tvaLabel = (TextView) findViewById(R.id.fiscal_printer_tva_label);

            // With connectionType 16 the payment and other-settings blocks are hidden and
            // paysLabel stays null, so the payment dialog is never wired and updateFiscalLabels
            // skips the payment text.
            if (printerType.connectionType == 16) {
                findViewById(R.id.fiscal_printer_pay_layout).setVisibility(View.GONE);
                findViewById(R.id.printer_other_layout).setVisibility(View.GONE);
            } else {
                paysLabel = (TextView) findViewById(R.id.fiscal_printer_pay_label);
                configPayMethodsButton();
            }
            // The VAT button is wired in both sub-branches.
            configTvaButton();

            // Fills the summary once tvaLabel and, where used, paysLabel are assigned; calling it
            // earlier would dereference a null tvaLabel.
            updateFiscalLabels();

        } else {
            //please do not show options Payment/Tva settings for NON fiscal printers
            findViewById(R.id.printer_fiscal_settings).setVisibility(View.GONE);
        }


        // These three run for every printer that reached this point, fiscal or not.
        configLogo();
        configOtherSettings();
        configFormat();

    }

    /**
     * Wires the payment-symbol dialog. Opening it shows the current symbol for each of six payment
     * methods; OK checks every filled field against the printer's allowed symbols and replaces
     * payMethodMap only if all pass.
     */
    private void configPayMethodsButton() {
        findViewById(R.id.fiscal_printer_pay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog alert = new Dialog(PrintersSettingsActivity.this, R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.activity_printers_settings_pay_methods);

                final EditText cashSymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_cash_edit);
                final EditText cardSymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_card_edit);
                final EditText cecSymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_cec_edit);
                final EditText ticketSymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_ticket_edit);
                final EditText giftcardSymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_giftcard_edit);
                final EditText mobilpaySymbolEdit = (EditText) alert.findViewById(R.id.plata_symbol_mobilpay_edit);
                // The default map is stored into printerType when the dialog opens, so it stays
                // set in memory even if the user then cancels, and a later save writes it.
                if (printerType.payMethodMap == null) {
                    printerType.payMethodMap = PrinterType.getDefaultPayMap(printerType.type);
                }
                // Keys 1 to 6 fill the six fields in the order declared above; other keys are not
                // shown, and a key with no entry leaves its field empty.
                for (Map.Entry<Integer, String> val : printerType.payMethodMap.entrySet()) {
                    if (val.getKey() == 1) {
                        cashSymbolEdit.setText(val.getValue());
                    }

                    if (val.getKey() == 2) {
                        cardSymbolEdit.setText(val.getValue());
                    }

                    if (val.getKey() == 3) {
                        cecSymbolEdit.setText(val.getValue());
                    }

                    if (val.getKey() == 4) {
                        ticketSymbolEdit.setText(val.getValue());
                    }

                    if (val.getKey() == 5) {
                        giftcardSymbolEdit.setText(val.getValue());
                    }

                    if (val.getKey() == 6) {
                        mobilpaySymbolEdit.setText(val.getValue());
                    }
                }


                alert.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The allowed symbols come from PrinterType for this printer type.
                        // Matching uses List.contains, an exact, case- and space-sensitive string
                        // comparison.
                        List<String> range = Arrays.asList(PrinterType.getPayMethodRange(printerType.type));
                        try {
                            // A fresh map is built, so an emptied field drops that method
                            // entirely. For example, if the range holds P and Q and the user types
                            // P for cash, leaves card empty and types Q for cec, the result is
                            // {1=P, 3=Q}.
                            HashMap<Integer, String> map = new HashMap<>();
                            if (cashSymbolEdit.length() > 0) {
                                if (range.contains(cashSymbolEdit.getText().toString())) {
                                    map.put(1, cashSymbolEdit.getText().toString());
                                } else {
                                    // Any symbol outside the range aborts the whole save; the
                                    // throw only jumps to the catch below, where the earlier puts
                                    // into the local map are lost.
                                    throw new Exception();
                                }
                            }
                            if (cardSymbolEdit.length() > 0) {
                                if (range.contains(cardSymbolEdit.getText().toString())) {
                                    map.put(2, cardSymbolEdit.getText().toString());
                                } else {
                                    throw new Exception();
                                }
                            }
                            if (cecSymbolEdit.length() > 0) {
                                if (range.contains(cecSymbolEdit.getText().toString())) {
                                    map.put(3, cecSymbolEdit.getText().toString());
                                } else {
                                    throw new Exception();
                                }
                            }
                            if (ticketSymbolEdit.length() > 0) {
                                if (range.contains(ticketSymbolEdit.getText().toString())) {
                                    map.put(4, ticketSymbolEdit.getText().toString());
                                } else {
                                    throw new Exception();
                                }
                            }
                            if (giftcardSymbolEdit.length() > 0) {
                                if (range.contains(giftcardSymbolEdit.getText().toString())) {
                                    map.put(5, giftcardSymbolEdit.getText().toString());
                                } else {
                                    throw new Exception();
                                }
                            }
                            if (mobilpaySymbolEdit.length() > 0) {
                                if (range.contains(mobilpaySymbolEdit.getText().toString())) {
                                    map.put(6, mobilpaySymbolEdit.getText().toString());
                                } else {
                                    throw new Exception();
                                }
                            }

                            // Reached only when all filled fields passed, so payMethodMap is never
                            // left half-updated.
                            printerType.payMethodMap = map;

                        } catch (Exception e) {
                            // The alert lists the allowed symbols joined by commas, and the return
                            // keeps the dialog open with the typed values.
                            TeltariaPosApp.showAlert(PrintersSettingsActivity.this,
                                String.format(getString(R.string.activity_printers_settings_metoda_plata_invalida), TextUtils.join(",", range)));
                            return;
                        }

                        updateFiscalLabels();
                        alert.dismiss();
                    }
                });

                alert.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel discards the field edits but still refreshes the labels, which
                        // shows any default map stored when the dialog opened.
                        updateFiscalLabels();
                        alert.dismiss();
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Wires the VAT-rate dialog. Each field holds a percentage for one of the printer's VAT
     * groups, read from and written to coteTvaMap, which maps rate to group name.
     */
    private void configTvaButton() {
        findViewById(R.id.fiscal_printer_tva_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog alert = new Dialog(PrintersSettingsActivity.this, R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.activity_printers_settings_tva);

                // With setParseBigDecimal(true), parse returns a BigDecimal, so the casts below
                // hold and no binary rounding enters the rates; the format uses the default
                // locale's separators.
                final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
                decimalFormat.setParseBigDecimal(true);

                // On losing focus a field is re-shown with two decimals, rounded half up; with a
                // dot decimal separator, 5.125 becomes 5.13 and 19 becomes 19.00.
                View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            EditText editText = (EditText) v;
                            String val = editText.getText().toString();
                            if (val.length() > 0) {
                                try {
                                    BigDecimal bd = (BigDecimal) decimalFormat.parse(val);
                                    editText.setText(decimalFormat.format(bd.setScale(2, BigDecimal.ROUND_HALF_UP)));
                                } catch (ParseException e) {
                                    // keep the text as typed when it cannot be parsed
                                }
                            }
                        }
                    }
                };

                final EditText cotaTvaA = (EditText) alert.findViewById(R.id.cota_tva_A_edit);
                final EditText cotaTvaB = (EditText) alert.findViewById(R.id.cota_tva_B_edit);
                final EditText cotaTvaC = (EditText) alert.findViewById(R.id.cota_tva_C_edit);
                final EditText cotaTvaD = (EditText) alert.findViewById(R.id.cota_tva_D_edit);
                final TextView cotaTvaATxt = (TextView) alert.findViewById(R.id.cota_tva_A_text);
                final TextView cotaTvaBTxt = (TextView) alert.findViewById(R.id.cota_tva_B_text);
                final TextView cotaTvaCTxt = (TextView) alert.findViewById(R.id.cota_tva_C_text);
                final TextView cotaTvaDTxt = (TextView) alert.findViewById(R.id.cota_tva_D_text);

                // The phone input class gives a numeric keypad that also offers punctuation for
                // the separators.
                cotaTvaA.setInputType(InputType.TYPE_CLASS_PHONE);
                cotaTvaB.setInputType(InputType.TYPE_CLASS_PHONE);
                cotaTvaC.setInputType(InputType.TYPE_CLASS_PHONE);
                cotaTvaD.setInputType(InputType.TYPE_CLASS_PHONE);
                cotaTvaA.setOnFocusChangeListener(focusListener);
                cotaTvaB.setOnFocusChangeListener(focusListener);
                cotaTvaC.setOnFocusChangeListener(focusListener);
                cotaTvaD.setOnFocusChangeListener(focusListener);

                final EditText cotaTvaE;
                final EditText cotaTvaF;
                // The group names label the fields; at least four entries are required, and six
                // when the printer has six rates, because fixed indexes are read below.
                final String[] tvaPrinter = PrinterType.getPrinterVats(printerType.type);

                cotaTvaATxt.setText(tvaPrinter[0]);
                cotaTvaBTxt.setText(tvaPrinter[1]);
                cotaTvaCTxt.setText(tvaPrinter[2]);
                cotaTvaDTxt.setText(tvaPrinter[3]);

                // Fields E and F exist only for printers reporting six VAT rates; for other
                // printers they stay hidden and null.
                if (printerType.vatRatesNr(printerType.type) == 6) {
                    alert.findViewById(R.id.cota_tva_E_layout).setVisibility(View.VISIBLE);
                    alert.findViewById(R.id.cota_tva_F_layout).setVisibility(View.VISIBLE);

                    cotaTvaE = (EditText) alert.findViewById(R.id.cota_tva_E_edit);
                    cotaTvaF = (EditText) alert.findViewById(R.id.cota_tva_F_edit);
                    final TextView cotaTvaETxt = (TextView) alert.findViewById(R.id.cota_tva_E_text);
                    final TextView cotaTvaFTxt = (TextView) alert.findViewById(R.id.cota_tva_F_text);

                    cotaTvaE.setInputType(InputType.TYPE_CLASS_PHONE);
                    cotaTvaF.setInputType(InputType.TYPE_CLASS_PHONE);
                    cotaTvaE.setOnFocusChangeListener(focusListener);
                    cotaTvaF.setOnFocusChangeListener(focusListener);

                    cotaTvaETxt.setText(tvaPrinter[4]);
                    cotaTvaFTxt.setText(tvaPrinter[5]);

                } else {
                    // Assigned null so that both locals are definitely assigned finals that the
                    // listeners below can capture.
                    cotaTvaE = cotaTvaF = null;
                }

                // Each stored rate goes into the field whose label equals its group name. A group
                // name not among the printer's groups is not shown, and if two rates name the same
                // group the one iterated last wins, in HashMap order.
                if (printerType.coteTvaMap != null) {
                    for (Map.Entry<BigDecimal, String> val : printerType.coteTvaMap.entrySet()) {

                        BigDecimal cota = val.getKey();
                        String tvaGrp = val.getValue();

                        for (int i = 0; i < tvaPrinter.length; i++) {
                            if (tvaGrp.equals(tvaPrinter[i])) {
                                if (i == 0) {
                                    cotaTvaA.setText(decimalFormat.format(cota));
                                }
                                if (i == 1) {
                                    cotaTvaB.setText(decimalFormat.format(cota));
                                }
                                if (i == 2) {
                                    cotaTvaC.setText(decimalFormat.format(cota));
                                }
                                if (i == 3) {
                                    cotaTvaD.setText(decimalFormat.format(cota));
                                }
                                if (i == 4 && cotaTvaE != null) {
                                    cotaTvaE.setText(decimalFormat.format(cota));
                                }
                                if (i == 5 && cotaTvaF != null) {
                                    cotaTvaF.setText(decimalFormat.format(cota));
                                }
                            }
                        }
                    }
                }

                // Builds a new map from every filled field; any parse error or out-of-range value
                // sends control to the single catch, and coteTvaMap is left as it was.
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            HashMap<BigDecimal, String> map = new HashMap<>();
                            if (cotaTvaA.length() > 0) {
                                // DecimalFormat.parse(String) reads the longest leading number and
                                // ignores what follows, so "12abc" gives 12; only text with no
                                // leading number throws ParseException.
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaA.getText().toString());
                                // Scaling to two places makes 9, 9.0 and 9.00 one key, since
                                // BigDecimal equality also compares scale.
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                // Zero and 100 are both accepted; only values strictly below 0 or
                                // above 100.00 are rejected.
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }

                                // The map is keyed by rate, so two groups given the same rate
                                // collide: A = 9 and B = 9.00 leave only 9.00 mapped to B's group,
                                // because B is put later.
                                map.put(val, tvaPrinter[0]);
                            }
                            if (cotaTvaB.length() > 0) {
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaB.getText().toString());
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }

                                map.put(val, tvaPrinter[1]);
                            }
                            if (cotaTvaC.length() > 0) {
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaC.getText().toString());
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }

                                map.put(val, tvaPrinter[2]);
                            }
                            if (cotaTvaD.length() > 0) {
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaD.getText().toString());
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }

                                map.put(val, tvaPrinter[3]);
                            }
                            if ((cotaTvaE != null) && (cotaTvaE.length() > 0)) {
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaE.getText().toString());
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }
                                map.put(val, tvaPrinter[4]);
                            }

                            if ((cotaTvaF != null) && (cotaTvaF.length() > 0)) {
                                BigDecimal val = (BigDecimal) decimalFormat.parse(cotaTvaF.getText().toString());
                                val = val.setScale(2, BigDecimal.ROUND_HALF_UP);
                                if (val.compareTo(BigDecimal.ZERO) == -1 || (val.compareTo(BigDecimal.valueOf(100).setScale(2, BigDecimal.ROUND_HALF_UP)) == 1)) {
                                    throw new Exception("Cota TVA trebuie sa fie intre 0 si 100");
                                }
                                map.put(val, tvaPrinter[5]);
                            }

                            // Replaced only after every field passed, in one assignment.
                            printerType.coteTvaMap = map;

                        } catch (Exception e) {
                            // The same invalid-number alert covers parse errors and range errors,
                            // since the exception text is not shown; the return keeps the dialog
                            // open.
                            TeltariaPosApp.showAlert(PrintersSettingsActivity.this, PrintersSettingsActivity.this.getString(R.string.activity_printers_settings_format_numar_invalid));
                            return;
                        }

                        updateFiscalLabels();
                        alert.dismiss();
                    }
                };

                alert.findViewById(R.id.okButton).setOnClickListener(okListener);

                alert.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel discards the field edits and only redraws the labels from the
                        // unchanged map.
                        updateFiscalLabels();
                        alert.dismiss();
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Shows the current format titles, then binds each document type's button to the shared format
     * dialog with that type's constant.
     */
    private void configFormat() {

        updateFormatTextViews();

        findViewById(R.id.printer_factura_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormatDialog(Document.DOC_FACTURA);
            }
        });

        findViewById(R.id.printer_chitanta_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormatDialog(Document.DOC_CHITANTA);
            }
        });

        findViewById(R.id.printer_bon_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormatDialog(Document.DOC_BON);
            }
        });

        findViewById(R.id.printer_comanda_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormatDialog(Document.DOC_COMANDA);
            }
        });

        findViewById(R.id.printer_aviz_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormatDialog(Document.DOC_AVIZ);
            }
        });
    }

    private void configOtherSettings() {
        findViewById(R.id.printer_other_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the index travels to the other screen, which has to look the printer up
                // again from it.
                Intent intent = new Intent(PrintersSettingsActivity.this, PrintersOtherSettingsActivity.class);
                intent.putExtra("printerIndex", printerIndex);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the fiscal summary text. For a map {19.00 = X, 9.00 = Y} the VAT label reads the
     * heading, a line break, then "19.00 = X 9.00 = Y " in HashMap order, each pair followed by a
     * space.
     */
    private void updateFiscalLabels() {
        String coteText = getString(R.string.activity_printers_settings_cote_tva) + "\n";

        if (printerType.coteTvaMap != null) {

            for (Map.Entry<BigDecimal, String> val : printerType.coteTvaMap.entrySet()) {
                coteText += String.format("%s = %s ", val.getKey().toString(), val.getValue());
            }
        }

        // When payMethodMap is null the payment label keeps whatever text it already had.
        if (paysLabel != null) {
            if (printerType.payMethodMap != null) {

                String payText = getString(R.string.activity_printer_settings_metode_de_plata) + "\n";
                for (Map.Entry<Integer, String> val : printerType.payMethodMap.entrySet()) {
                    // Payment keys are shown by the name Manager returns for them, not as numbers.
                    payText += String.format("%s = %s ", Manager.getManager().getPayMethodName(val.getKey()), val.getValue());
                }

                paysLabel.setText(payText);
            }
        }

        tvaLabel.setText(coteText);
    }

    /**
     * Runs for the back key and for the header tap. The checked boxes are collected in a fixed
     * order (bon, factura, chitanta, comanda, aviz) and replace any previous list.
     */
    @Override
    public void onBackPressed() {
        ArrayList<Integer> documentTypes = new ArrayList<>();
        if (bonCheck.isChecked()) {
            documentTypes.add(Document.DOC_BON);
        }

        if (facturaCheck.isChecked()) {
            documentTypes.add(Document.DOC_FACTURA);
        }

        if (chitantaCheck.isChecked()) {
            documentTypes.add(Document.DOC_CHITANTA);
        }

        if (comandaCheck.isChecked()) {
            documentTypes.add(Document.DOC_COMANDA);
        }

        if (avizCheck.isChecked()) {
            documentTypes.add(Document.DOC_AVIZ);
        }

        // An empty selection is stored as null rather than as an empty list, which is the form
        // onCreate reads as nothing checked.
        if (documentTypes.size() > 0) {
            printerType.documentTypes = documentTypes;
        } else {
            printerType.documentTypes = null;
        }

        // Called on every exit through this method, so the VAT, payment and format changes already
        // held in printerType are passed to the save together with the document types.
        Manager.getManager().savePrinters();

        super.onBackPressed();
    }

    /**
     * The file picker currently shown by either import button; each import replaces it.
     */
    private FileDialog fileDialog = null;

    /**
     * Opens the list of formats available for one document type on this printer's base type, from
     * built-in assets and earlier user imports. Picking one records it for that document type;
     * Import adds a copied user file to the list.
     */
    private void openFormatDialog(final int documentType) {
        final Dialog formatDialog = new Dialog(PrintersSettingsActivity.this, R.style.ThemeDialogCustom);
        formatDialog.setContentView(R.layout.activity_printers_settings_format);

        ListView formatFilesList = (ListView) formatDialog.findViewById(R.id.format_files_listview);

        // Layout id 0 is passed because getView inflates its own row layout; only the title and
        // description of each FileFormat are shown.
        final ArrayAdapter<FileFormat> listAdapter = new ArrayAdapter<FileFormat>(PrintersSettingsActivity.this, 0, getFormatFiles(printerType.getBaseType(), documentType)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                FileFormat item = getItem(position);

                // A recycled row is reused, and both text views are overwritten each time, so no
                // stale text remains.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_printers_settings_format_row, parent, false);
                }

                TextView fileNameTxt = (TextView) convertView.findViewById(R.id.document_format_title);
                TextView description = (TextView) convertView.findViewById(R.id.document_format_description);

                fileNameTxt.setText(item.title);
                description.setText(item.description);

                return convertView;
            }
        };

        formatFilesList.setAdapter(listAdapter);

        formatFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FileFormat format = (FileFormat) parent.getItemAtPosition(position);

                // The format map is created lazily on the first choice, since a printer may have
                // none.
                if (printerType.currentFormats == null) {
                    printerType.currentFormats = new HashMap<>();
                }

                // A new choice replaces any earlier one for the same document type.
                printerType.currentFormats.put(documentType, format);

                updateFormatTextViews();
                formatDialog.dismiss();
            }
        });

        formatDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFormatTextViews();
                formatDialog.dismiss();
            }
        });

        formatDialog.findViewById(R.id.alertImportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is stored in the field before asking for permission, so
                // onRequestPermissionsResult can run it once storage access is granted.
                afterPermissionRun = new Runnable() {
                    @Override
                    public void run() {
                        // When external storage is not mounted the import does nothing and shows
                        // no message.
                        boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

                        if (isSDPresent) {
                            // The picker starts at the external storage root and is given the
                            // ".sptf" extension.
                            fileDialog = new FileDialog(PrintersSettingsActivity.this, new File(Environment.getExternalStorageDirectory().toString()), ".sptf", false);
                            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                                public void fileSelected(File file) {

                                    // The stored name is built as u_document_model_language_name.
                                    // For a picked file "mine.sptf" it ends in "_mine", and its
                                    // "u_document_model" prefix is what getFormatFiles looks for,
                                    // so the file appears in later dialogs for the same document
                                    // and base type.
                                    String formatFileName = String.format("u_%s_%s_%s_%s",
                                            PrinterType.getDocumentName(documentType),
                                            PrinterType.getPrinterModel(printerType.getBaseType()),
                                            Manager.getManager().getCurrentLocale().getLanguage(),
                                            file.getName().replace(".sptf", ""));

                                    // Imports live in the app's private files folder, under
                                    // "formats".
                                    String targetDirectory = TeltariaPosApp.getContext().getFilesDir().toString() + "/formats";

                                    File fileTarget = new File(targetDirectory);
                                    if (!fileTarget.exists()) {
                                        // mkdir creates only the last folder level; if it fails
                                        // the import stops without a message.
                                        if (!fileTarget.mkdir()) {
                                            return;
                                        }
                                    }

                                    // An existing file with the same built name is overwritten by
                                    // the FileOutputStream below.
                                    File printFormatFile = new File(fileTarget + "/" + formatFileName);

                                    FileChannel src = null, dst = null;
                                    try {
                                        src = new FileInputStream(file).getChannel();
                                        dst = new FileOutputStream(printFormatFile).getChannel();
                                        // Copies the whole source, from position 0 for src.size()
                                        // bytes, in one channel transfer.
                                        dst.transferFrom(src, 0, src.size());
                                    } catch (IOException e) {
                                        Log.i("ImportUserFromat", String.format("Error copy file:%s", e.getMessage()));
                                        // A partial target is deleted only if its stream was
                                        // opened; a failure opening the source leaves nothing
                                        // behind to delete.
                                        if (dst != null) {
                                            printFormatFile.delete();
                                        }
                                        TeltariaPosApp.showAlert(PrintersSettingsActivity.this, String.format("Error copy file:%s", e.getMessage()));
                                        return;
                                    } finally {
                                        try {
                                            if (src != null) {
                                                src.close();
                                            }
                                            if (dst != null) {
                                                dst.close();
                                            }

                                        } catch (IOException e) {
                                            // close failures are ignored
                                        }
                                    }

                                    // The copied file is read back to build its FileFormat; if
                                    // that read fails the error is only logged and the file stays
                                    // on disk, to be listed the next time the dialog opens.
                                    try {
                                        InputStream is = new FileInputStream(printFormatFile);

                                        FileFormat fileFormat;
                                        try {
                                            fileFormat = PrinterType.getFileFormat(printFormatFile.getName(), is);
                                        } finally {
                                            is.close();
                                        }

                                        // Adding to the adapter shows the new format at once in
                                        // the open dialog without rescanning.
                                        listAdapter.add(fileFormat);
                                        listAdapter.notifyDataSetChanged();
                                    } catch (IOException e) {
                                        Log.i("ImportUserFromat", String.format("Error read format:%s", e.getMessage()));
                                    }

                                }
                            });
                            fileDialog.showDialog();
                        }
                    }
                };

                // The permission helper receives the same runnable that was stored in the field.
                TeltariaPosApp.askStoragePermission(PrintersSettingsActivity.this, false, afterPermissionRun);
            }
        });

        formatDialog.show();
    }


    /**
     * Wires the logo dialog, which lists image files kept in the app's "logo" folder, uploads a
     * tapped one to the printer in a background task, and lets the user import more images from
     * external storage.
     */
    private void configLogo() {
        findViewById(R.id.printer_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog logoDialog = new Dialog(PrintersSettingsActivity.this, R.style.ThemeDialogCustom);
                logoDialog.setContentView(R.layout.activity_printers_settings_logo);

                ListView logoImages = (ListView) logoDialog.findViewById(R.id.logo_files_listview);

                // If the folder is missing and cannot be created, the click returns before any
                // dialog is shown.
                File dir = new File(TeltariaPosApp.getContext().getFilesDir(), "/logo");
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        return;
                    }
                }

                ArrayList<File> logoFiles = new ArrayList<>();
                // Every file in the folder is listed, not only images; files that do not decode
                // show their name only.
                logoFiles.addAll(Arrays.asList(dir.listFiles()));

                // Layout id 0 again, because getView inflates the logo row itself.
                final ArrayAdapter<File> listAdapter = new ArrayAdapter<File>(PrintersSettingsActivity.this, 0, logoFiles) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_printers_settings_logo_row, parent, false);
                        }

                        ImageView logoImg = (ImageView) convertView.findViewById(R.id.logo_image);
                        TextView textData = (TextView) convertView.findViewById(R.id.logo_file_name);

                        String textDataStr;

                        if (getItem(position) != null) {
                            File imgFile = getItem(position);

                            // Each row decodes its image file on every getView call to show it and
                            // its size, e.g. "logo.png (384x120)".
                            Bitmap logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            if (logo != null) {
                                logoImg.setImageBitmap(logo);
                                textDataStr = String.format("%s (%sx%s)",
                                        imgFile.getName(),
                                        logo.getWidth(),
                                        logo.getHeight());
                            } else {
                                textDataStr = imgFile.getName();
                                // The image is cleared explicitly because a recycled row may still
                                // show the bitmap of another file.
                                logoImg.setImageBitmap(null);
                            }
                        } else {
                            // A null item is shown with the empty-logo text.
                            textDataStr = getString(R.string.activity_settings_logo_empty);

                            //remove logo image
                            logoImg.setImageBitmap(null);
                        }

                        textData.setText(textDataStr);

                        return convertView;
                    }
                };
                logoImages.setAdapter(listAdapter);

                logoImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Logos are refused for TELTARIA_POS printers before any task starts.
                        if (printerType.type == PrinterType.TELTARIA_POS) {
                            TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.configurari_comanda_unspported));
                            return;
                        }

                        // The chosen file is captured as final so the background task below can
                        // decode it.
                        final File imgFile = (File) parent.getItemAtPosition(position);

                        // Fiscal printers take one of two task classes depending on the controller
                        // class; any fiscal controller that is not a FiscalPrinterController is
                        // cast to FiscalPrintAppController. Non-fiscal printers use the mobile
                        // printer task.
                        if (printerType.fiscal) {
                            if (printerController instanceof FiscalPrinterController) {
                                new FiscalPrinterTask(PrintersSettingsActivity.this, (FiscalPrinterController) printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        // Decoding happens inside runInBackground rather than on
                                        // the UI thread; a file that does not decode returns false
                                        // and nothing is sent.
                                        publishProgress(getResources().getString(R.string.configurari_progress_load_logo));

                                        Bitmap logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        if (logo != null) {
                                            return printerController.loadLogo(logo);
                                        }

                                        return false;
                                    }

                                    @Override
                                    protected void onFinish() {
                                        // onFinish shows the same completion alert and does not
                                        // read the Boolean returned by runInBackground.
                                        TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                    }
                                }.execute();
                            } else {
                                new FiscalPrintAppTask(PrintersSettingsActivity.this, (FiscalPrintAppController) printerController) {
                                    @Override
                                    protected Boolean runInBackground(Object... params) {
                                        publishProgress(getResources().getString(R.string.configurari_progress_load_logo));

                                        Bitmap logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        if (logo != null) {
                                            return printerController.loadLogo(logo);
                                        }

                                        return false;
                                    }

                                    @Override
                                    protected void onFinish() {
                                        TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                    }
                                }.execute();
                            }
                        } else {
                            new MobilePrinterTask(PrintersSettingsActivity.this, (MobilePrinterController) printerController) {
                                @Override
                                protected Boolean runInBackground(Object... params) {
                                    publishProgress(getResources().getString(R.string.configurari_progress_load_logo));

                                    // The mobile path asks for ARGB_8888 pixels when decoding,
                                    // unlike the fiscal paths, which use the decoder defaults.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                                    Bitmap logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                                    if (logo != null) {
                                        // The upload goes through the controller's getDpp250()
                                        // object rather than the controller itself.
                                        return printerController.getDpp250().loadLogo(logo);
                                    }

                                    return false;
                                }

                                @Override
                                protected void onFinish() {
                                    TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.configurari_comanda_executata));
                                }
                            }.execute();
                        }
                    }
                });


                logoDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoDialog.dismiss();
                    }
                });

                logoDialog.findViewById(R.id.alertImportBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Overwrites any format-import action left in the field; only the last
                        // import tapped is run when permission arrives.
                        afterPermissionRun = new Runnable() {
                            @Override
                            public void run() {
                                boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

                                if (isSDPresent) {
                                    // Starts at the external storage root with an empty extension
                                    // string.
                                    fileDialog = new FileDialog(PrintersSettingsActivity.this, new File(Environment.getExternalStorageDirectory().toString()), "", false, true);

                                    fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                                        public void fileSelected(File file) {

                                            // Storage is checked again when a file is chosen,
                                            // since it may have been unmounted while the picker
                                            // was open.
                                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                                // The copy keeps the source file name; an existing
                                                // logo with that name is overwritten, and the
                                                // adapter then holds a second row for the same path
                                                // until the dialog is reopened.
                                                File dest = new File(TeltariaPosApp.getContext().getFilesDir(), "/logo/" + file.getName());

                                                FileChannel src = null, dst = null;
                                                try {
                                                    src = new FileInputStream(file).getChannel();
                                                    dst = new FileOutputStream(dest).getChannel();
                                                    dst.transferFrom(src, 0, src.size());

                                                    // The new file is listed only after the copy
                                                    // finished without an exception.
                                                    listAdapter.add(dest);
                                                    listAdapter.notifyDataSetChanged();
                                                } catch (IOException e) {
                                                    Log.i("importLogoFile", String.format("Error:%s", e.getMessage()));
                                                    // The partly written target is removed only if its
                                                    // output stream was opened.
                                                    if (dst != null) {
                                                        dest.delete();
                                                    }
                                                    TeltariaPosApp.showAlert(PrintersSettingsActivity.this, String.format("Error:%s", e.getMessage()));
                                                } finally {
                                                    try {
                                                        if (src != null) {
                                                            src.close();
                                                        }
                                                        if (dst != null) {
                                                            dst.close();
                                                        }
                                                    } catch (IOException e) {
                                                        Log.i("importLogoFile", String.format("Error src close:%s", e.getMessage()));
                                                    }
                                                }

                                            } else {
                                                TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.sdcard_unavailable));
                                            }
                                        }
                                    });
                                    fileDialog.showDialog();
                                } else {
                                    TeltariaPosApp.showAlert(PrintersSettingsActivity.this, getResources().getString(R.string.sdcard_unavailable));
                                }
                            }
                        };
                        TeltariaPosApp.askStoragePermission(PrintersSettingsActivity.this, false, afterPermissionRun);
                    }
                });

                logoDialog.show();

            }
        });
    }

    /**
     * Shows, for each of the five document types, the format title PrinterType returns for the
     * current resource language; when it returns null that label keeps its previous or layout
     * text.
     */
    private void updateFormatTextViews() {
        // This uses the resource configuration locale, while the import file name uses Manager's
        // current locale.
        Locale currentLocale = getResources().getConfiguration().locale;

        FileFormat format = printerType.getFormatFileName(Document.DOC_CHITANTA, currentLocale.getLanguage());
        if (format != null) {
            chitantaFromatTxt.setText(format.title);
        }

        format = printerType.getFormatFileName(Document.DOC_FACTURA, currentLocale.getLanguage());
        if (format != null) {
            facturaFromatTxt.setText(format.title);
        }

        format = printerType.getFormatFileName(Document.DOC_BON, currentLocale.getLanguage());
        if (format != null) {
            bonFormatTxt.setText(format.title);
        }

        format = printerType.getFormatFileName(Document.DOC_COMANDA, currentLocale.getLanguage());
        if (format != null) {
            comandaFromatTxt.setText(format.title);
        }

        format = printerType.getFormatFileName(Document.DOC_AVIZ, currentLocale.getLanguage());
        if (format != null) {
            avizFromatTxt.setText(format.title);
        }
    }

    /**
     * Collects the formats offered for one document type on a printer type given as an int, which
     * shadows the printerType field inside this method. Built-in asset files come first, then user
     * imports; each file is parsed by PrinterType.getFileFormat.
     */
    public ArrayList<FileFormat> getFormatFiles(int printerType, int documentType) {
        ArrayList<FileFormat> files = new ArrayList<>();

        // Built-in files are matched by a plain prefix, so "t_D_M" accepts any asset name starting
        // with it, such as "t_D_M_ro_std".
        String fileNamePattern = String.format("t_%s_%s", PrinterType.getDocumentName(documentType), PrinterType.getPrinterModel(printerType));

        //search in assets
        try {
            String[] formatFiles = getAssets().list("formats");
            for (String formatFile : formatFiles) {

                if (formatFile.startsWith(fileNamePattern)) {
                    // The stream is closed in the finally block even if parsing throws.
                    InputStream is = getAssets().open("formats/" + formatFile);
                    try {
                        files.add(PrinterType.getFileFormat(formatFile, is));
                    } finally {
                        is.close();
                    }
                }

            }
        } catch (IOException e) {
            // An IOException anywhere in the asset scan ends that scan, but the user-file scan
            // below still runs with what was found so far.
            Log.i("getFormatFiles", String.format("Error read asets files:%s", e.getMessage()));
        }

        //search in internal storage
        File formatDir = new File(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats");
        // Without a formats folder, that is before the first import, only the built-in formats are
        // returned.
        if (!formatDir.isDirectory()) {
            return files;
        }

        // User imports carry the "u_" prefix written by openFormatDialog, so only files imported
        // for this document and printer model match.
        fileNamePattern = String.format("u_%s_%s", PrinterType.getDocumentName(documentType), PrinterType.getPrinterModel(printerType));
        File[] formatFiles = formatDir.listFiles();

        // A file that cannot be read is skipped, and the scan goes on with the next one.
        for (File formatFile : formatFiles) {
            if (formatFile.getName().startsWith(fileNamePattern)) {
                try {
                    InputStream is = new FileInputStream(formatFile);
                    try {
                        files.add(PrinterType.getFileFormat(formatFile.getName(), is));
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.i("getFormatFiles", String.format("Error read asets files:%s", e.getMessage()));
                }
            }
        }


        return files;
    }

    /**
     * The action to run once storage permission is granted, shared by the format and logo import
     * buttons; whichever was tapped last is stored here.
     */
    private Runnable afterPermissionRun = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the storage request is handled. The stored action runs only if the first permission was
        // granted; a denied or cancelled request leaves it unused.
        switch (requestCode) {
            case TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The field may still be null if no import was started; the check avoids
                    // running anything then.
                    if (afterPermissionRun != null) {
                        afterPermissionRun.run();
                    }
                }
            }
        }
    }
}
