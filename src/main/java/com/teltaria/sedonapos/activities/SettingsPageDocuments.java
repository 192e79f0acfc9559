/*
 * Screen for per-document print settings covering bon, factura, chitanta, aviz and comanda: active
 * flags, copy counts, series, current numbers, printer-warning and delegat/collate flags, plus a
 * PDF logo and a PDF format for the four kinds other than bon. onCreateView copies each value from
 * the Manager singleton into its widget. Checkboxes write back at once through change listeners.
 * Text fields are checked when focus leaves, reverted again by onStop, and written to Manager only
 * in onDestroy. openFormatDialog and showLogoDialog list choices, store the pick through Manager,
 * and can copy a file from external storage into the app's files directory after a storage
 * permission step run through the host SettingsActivity.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.FileDialog;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.FileFormat;
import com.teltaria.sedonapos.printer.PrinterType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

/**
 * places to configure how we print our documents from app
 */
public class SettingsPageDocuments extends Fragment {
    /**
     * Checked state maps straight to Manager's factura collate flag, with no inversion, unlike the
     * warning boxes.
     */
    private CheckBox facturaCollateChit;
    /**
     * Shown inverted: the box is checked when Manager's bon printer warning is false, and its
     * listener stores the negation, so checking it turns the warning off. The factura, chitanta,
     * comanda and aviz warning boxes follow the same rule.
     */
    private CheckBox bonPrinterWarning;
    private CheckBox bonPrintNonFiscal;
    /**
     * When focus leaves a copies or number field, it falls back to the stored value unless it
     * holds at least one character and only digits. Its text reaches Manager only in onDestroy,
     * where it is parsed with Integer.parseInt.
     */
    private EditText bonCopiesEdit, bonNumberEdit;
    /**
     * Series fields accept any non-empty text. Only empty text is replaced by the stored series
     * when focus leaves, and the text is stored unparsed in onDestroy.
     */
    private EditText facturaCopiesEdit, facturaSeriesEdit, facturaNumberEdit;
    private EditText chitantaCopiesEdit, chitantaSeriesEdit, chitantaNumberEdit;
    private EditText comandaCopiesEdit, comandaNumberEdit;
    private EditText avizCopiesEdit, avizSeriesEdit, avizNumberEdit;
    private CheckBox facturaPrinterWarning;
    private CheckBox chitantaPrinterWarning;
    private CheckBox comandaPrinterWarning;
    private CheckBox avizPrinterWarning;
    /**
     * Delegat-operator boxes for aviz and factura map directly to their Manager flags: checked
     * means true.
     */
    private CheckBox avizOperatorDelegat;
    private CheckBox facturaOperatorDelegat;
    /**
     * Each label shows the title of the PDF format currently chosen for its document kind.
     * updateFormatTextViews fills them and leaves a label unchanged when Manager returns no
     * format.
     */
    private TextView facturaFormatText, chitantaFormatText, comandaFormatText, avizFormatText;
    /**
     * One active box per document kind. Each toggle is written to Manager at once through the
     * box's listener, not saved later with the text fields.
     */
    private CheckBox bonActiveCheckBox;
    private CheckBox facturaActiveCheckBox;
    private CheckBox chitantaActiveCheckBox;
    private CheckBox comandaActiveCheckBox;
    private CheckBox avizActiveCheckBox;
    /**
     * Host activity, set in onAttach. The dialogs use it as their context, to raise
     * savePdfFormats, and to hold the runnable handed to the storage permission request.
     */
    private SettingsActivity baseActivity;
    /**
     * Holds the file picker opened by the format dialog's import button. The logo import builds
     * its own local picker and does not use this field.
     */
    private FileDialog fileDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast throws ClassCastException if the fragment is attached to any activity other
        // than a SettingsActivity, so it can only be hosted there.
        baseActivity = (SettingsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to
        // container.
        View rootView = inflater.inflate(R.layout.activity_settings_page_documents, container, false);
        bonCopiesEdit = (EditText) rootView.findViewById(R.id.fiscal_receipt_copies_editText);
        bonNumberEdit = (EditText) rootView.findViewById(R.id.fiscal_receipt_number_editText);
        bonPrintNonFiscal = (CheckBox) rootView.findViewById(R.id.bon_print_nonfiscal_checkbox);
        bonPrinterWarning = (CheckBox) rootView.findViewById(R.id.bon_printer_ask_configure);

        facturaCopiesEdit = (EditText) rootView.findViewById(R.id.invoice_copies_editText);
        facturaSeriesEdit = (EditText) rootView.findViewById(R.id.invoice_series_editText);
        facturaNumberEdit = (EditText) rootView.findViewById(R.id.invoice_number_editText);
        facturaPrinterWarning = (CheckBox) rootView.findViewById(R.id.factura_printer_ask_configure);
        facturaCollateChit = (CheckBox) rootView.findViewById(R.id.factura_printer_collate_chit);
        facturaOperatorDelegat = (CheckBox) rootView.findViewById(R.id.factura_printer_delegat_operator);

        chitantaCopiesEdit = (EditText) rootView.findViewById(R.id.cash_receipt_copies_editText);
        chitantaSeriesEdit = (EditText) rootView.findViewById(R.id.cash_receipt_series_editText);
        chitantaNumberEdit = (EditText) rootView.findViewById(R.id.cash_receipt_number_editText);
        chitantaPrinterWarning = (CheckBox) rootView.findViewById(R.id.chitanta_printer_ask_configure);

        comandaCopiesEdit = (EditText) rootView.findViewById(R.id.order_copies_editText);
        comandaNumberEdit = (EditText) rootView.findViewById(R.id.order_number_editText);
        comandaPrinterWarning = (CheckBox) rootView.findViewById(R.id.comanda_printer_ask_configure);

        facturaFormatText = (TextView) rootView.findViewById(R.id.pdf_factura_format_label);
        chitantaFormatText = (TextView) rootView.findViewById(R.id.pdf_chitanta_format_label);
        comandaFormatText = (TextView) rootView.findViewById(R.id.pdf_comanda_format_label);

        //aviz print
        avizCopiesEdit = (EditText) rootView.findViewById(R.id.notice_copies_editText);
        avizSeriesEdit = (EditText) rootView.findViewById(R.id.notice_series_editText);
        avizNumberEdit = (EditText) rootView.findViewById(R.id.notice_number_editText);
        avizPrinterWarning = (CheckBox) rootView.findViewById(R.id.aviz_printer_ask_configure);
        avizFormatText = (TextView) rootView.findViewById(R.id.pdf_aviz_format_label);
        avizOperatorDelegat = (CheckBox) rootView.findViewById(R.id.aviz_printer_delegat_operator);

        bonActiveCheckBox = (CheckBox) rootView.findViewById(R.id.bon_active_check_box);
        facturaActiveCheckBox = (CheckBox) rootView.findViewById(R.id.factura_active_check_box);
        chitantaActiveCheckBox = (CheckBox) rootView.findViewById(R.id.chitanta_active_check_box);
        avizActiveCheckBox = (CheckBox) rootView.findViewById(R.id.aviz_active_check_box);
        comandaActiveCheckBox = (CheckBox) rootView.findViewById(R.id.comanda_active_check_box);
        // Each active box gets its stored value before its listener is set. Loading therefore does
        // not call the setter back with the value it just read.
        bonActiveCheckBox.setChecked(Manager.getManager().getFiscalReceiptActive());
        bonActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setFiscalReceiptActive(b);
            }
        });

        facturaActiveCheckBox.setChecked(Manager.getManager().getInvoiceActive());
        facturaActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setInvoiceActive(b);
            }
        });

        chitantaActiveCheckBox.setChecked(Manager.getManager().getCashReceiptActive());
        chitantaActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setCashReceiptActive(b);
            }
        });

        avizActiveCheckBox.setChecked(Manager.getManager().getNoticeActive());
        avizActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setNoticeActive(b);
            }
        });

        comandaActiveCheckBox.setChecked(Manager.getManager().getOrderActive());
        comandaActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setOrderActive(b);
            }
        });

        // Starts with the stored bon copy count. Typed text stays only in the widget until
        // onDestroy parses and stores it.
        bonCopiesEdit.setText(String.valueOf(Manager.getManager().getBonCopies()));
        bonCopiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state, so the check runs only when focus leaves. Text "3x" or
                // "" is replaced by the stored count. Text "04" is kept and later parses to 4.
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getBonCopies()));
                }
            }
        });

        // Same revert rule as the copies field, checked against the stored current bon number.
        bonNumberEdit.setText(String.valueOf(Manager.getManager().getBonCurrentNumber()));
        bonNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getBonCurrentNumber()));
                }
            }
        });


        // Initial bon flag states are set here, but their listeners are attached further down, so
        // this load does not write to Manager. The warning box shows the negated flag.
        bonPrintNonFiscal.setChecked(Manager.getManager().getBonPrintNonFiscalReceipt());
        bonPrinterWarning.setChecked(!Manager.getManager().getBonPrinterWarning());


        facturaCopiesEdit.setText(String.valueOf(Manager.getManager().getFacturaCopies()));
        facturaCopiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getFacturaCopies()));
                }
            }
        });

        // The series is free text, so only the empty case is reverted and digits are not required.
        // For example, "A1" is kept as typed.
        facturaSeriesEdit.setText(String.valueOf(Manager.getManager().getFacturaCurrentSerie()));
        facturaSeriesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1)
                        editText.setText(String.valueOf(Manager.getManager().getFacturaCurrentSerie()));
                }
            }
        });

        // Same digits-only revert rule as the copies field, checked against the stored current
        // factura number.
        facturaNumberEdit.setText(String.valueOf(Manager.getManager().getFacturaCurrentNumber()));
        facturaNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getFacturaCurrentNumber()));
                }
            }
        });

        // A stored warning of true shows an unchecked box. The collate and delegat boxes show
        // their flags as stored.
        facturaPrinterWarning.setChecked(!Manager.getManager().getFacturaPrinterWarning());
        facturaCollateChit.setChecked(Manager.getManager().getFacturaCollateChit());
        facturaOperatorDelegat.setChecked(Manager.getManager().getFacturaDelegatOperator());

        // The chitanta fields follow the factura pattern: copies and number need digits, and the
        // series only needs text.
        chitantaCopiesEdit.setText(String.valueOf(Manager.getManager().getChitantaCopies()));
        chitantaCopiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getChitantaCopies()));
                }
            }
        });
        chitantaSeriesEdit.setText(String.valueOf(Manager.getManager().getChitantaCurrentSerie()));
        chitantaSeriesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1)
                        editText.setText(String.valueOf(Manager.getManager().getChitantaCurrentSerie()));
                }
            }
        });

        chitantaNumberEdit.setText(String.valueOf(Manager.getManager().getChitantaCurrentNumber()));
        chitantaNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getChitantaCurrentNumber()));
                }
            }
        });

        // Inverted like the other warning boxes. Its listener is attached with the remaining flag
        // listeners below.
        chitantaPrinterWarning.setChecked(!Manager.getManager().getChitantaPrinterWarning());

        // The aviz fields repeat the chitanta pattern with the aviz getters.
        avizCopiesEdit.setText(String.valueOf(Manager.getManager().getAvizCopies()));
        avizCopiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getAvizCopies()));
                }
            }
        });
        avizSeriesEdit.setText(String.valueOf(Manager.getManager().getAvizCurrentSerie()));
        avizSeriesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1)
                        editText.setText(String.valueOf(Manager.getManager().getAvizCurrentSerie()));
                }
            }
        });

        avizNumberEdit.setText(String.valueOf(Manager.getManager().getAvizCurrentNumber()));
        avizNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getAvizCurrentNumber()));
                }
            }
        });
        // Unlike the other warning boxes, aviz gets its listener right after its initial
        // setChecked. The order still keeps the load from writing back, and the listener stores
        // the negation of the box state.
        avizPrinterWarning.setChecked(!Manager.getManager().getAvizPrinterWarning());
        avizPrinterWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setAvizPrinterWarning(!b);
            }
        });
        // The aviz delegat flag is shown as stored, before its listener is attached below.
        avizOperatorDelegat.setChecked(Manager.getManager().getAvizDelegatOperator());


        // Comanda has no series field, only copies and a current number, both with the digits-only
        // rule.
        comandaCopiesEdit.setText(String.valueOf(Manager.getManager().getComandaCopies()));
        comandaCopiesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getComandaCopies()));
                }
            }
        });
        comandaNumberEdit.setText(String.valueOf(Manager.getManager().getComandaCurrentNumber()));
        comandaNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    EditText editText = (EditText) view;
                    String copiesStr = editText.getText().toString();
                    if (copiesStr.length() < 1 || !TextUtils.isDigitsOnly(copiesStr))
                        editText.setText(String.valueOf(Manager.getManager().getComandaCurrentNumber()));
                }
            }
        });
        // The comanda warning flag is shown inverted, before its listener is attached.
        comandaPrinterWarning.setChecked(!Manager.getManager().getComandaPrinterWarning());

        // These flag listeners are attached only now, after every initial setChecked above.
        // Attaching them earlier would make the load call the setter for every box whose state
        // changed from the default.
        bonPrintNonFiscal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setBonPrintNonFiscalReceipt(b);
            }
        });
        // Stores the negation of the box state, matching the inverted display set at load.
        bonPrinterWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setBonPrinterWarning(!b);
            }
        });
        facturaPrinterWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setFacturaPrinterWarning(!b);
            }
        });
        facturaCollateChit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setFacturaCollateChit(b);
            }
        });
        facturaOperatorDelegat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setFacturaDelegatOperator(b);
            }
        });
        chitantaPrinterWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setChitantaPrinterWarning(!b);
            }
        });
        avizOperatorDelegat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setAvizDelegatOperator(b);
            }
        });
        comandaPrinterWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Manager.getManager().setComandaPrinterWarning(!b);
            }
        });

        // Tapping a text label toggles its box. setChecked then fires the box's listener, so the
        // change reaches Manager the same way as a direct tap.
        rootView.findViewById(R.id.bon_print_nonfiscal_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bonPrintNonFiscal.setChecked(!bonPrintNonFiscal.isChecked());
            }
        });
        rootView.findViewById(R.id.bon_printer_ask_configure_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bonPrinterWarning.setChecked(!bonPrinterWarning.isChecked());
            }
        });
        rootView.findViewById(R.id.factura_printer_ask_configure_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facturaPrinterWarning.setChecked(!facturaPrinterWarning.isChecked());
            }
        });
        rootView.findViewById(R.id.factura_printer_collate_chit_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facturaCollateChit.setChecked(!facturaCollateChit.isChecked());
            }
        });
        rootView.findViewById(R.id.factura_printer_delegat_operator_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facturaOperatorDelegat.setChecked(!facturaOperatorDelegat.isChecked());
            }
        });
        rootView.findViewById(R.id.chitanta_printer_ask_configure_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chitantaPrinterWarning.setChecked(!chitantaPrinterWarning.isChecked());
            }
        });
        rootView.findViewById(R.id.comanda_printer_ask_configure_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comandaPrinterWarning.setChecked(!comandaPrinterWarning.isChecked());
            }
        });

        rootView.findViewById(R.id.aviz_printer_ask_configure_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                avizPrinterWarning.setChecked(!avizPrinterWarning.isChecked());
            }
        });
        rootView.findViewById(R.id.aviz_printer_delegat_operator_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                avizOperatorDelegat.setChecked(!avizOperatorDelegat.isChecked());
            }
        });


        // Logo buttons open the logo picker for the four kinds with PDF output. The Document
        // constant passed on selects which Manager logo setter is used.
        rootView.findViewById(R.id.factura_pdf_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoDialog(Document.DOC_FACTURA);
            }
        });
        rootView.findViewById(R.id.chitanta_pdf_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoDialog(Document.DOC_CHITANTA);
            }
        });
        rootView.findViewById(R.id.aviz_pdf_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoDialog(Document.DOC_AVIZ);
            }
        });
        rootView.findViewById(R.id.comanda_pdf_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoDialog(Document.DOC_COMANDA);
            }
        });


        // Format buttons open the PDF format picker. The Document constant passed on becomes the
        // key under which the chosen format is stored.
        rootView.findViewById(R.id.pdf_factura_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFormatDialog(Document.DOC_FACTURA);
            }
        });
        rootView.findViewById(R.id.pdf_chitanta_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFormatDialog(Document.DOC_CHITANTA);
            }
        });
        rootView.findViewById(R.id.pdf_comanda_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFormatDialog(Document.DOC_COMANDA);
            }
        });
        rootView.findViewById(R.id.pdf_aviz_format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFormatDialog(Document.DOC_AVIZ);
            }
        });


        // Active labels toggle their boxes the same way the flag labels do, which fires the active
        // listener.
        rootView.findViewById(R.id.bon_active_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bonActiveCheckBox.setChecked(!bonActiveCheckBox.isChecked());
            }
        });

        rootView.findViewById(R.id.factura_active_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facturaActiveCheckBox.setChecked(!facturaActiveCheckBox.isChecked());
            }
        });

        rootView.findViewById(R.id.chitanta_active_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chitantaActiveCheckBox.setChecked(!chitantaActiveCheckBox.isChecked());
            }
        });

        rootView.findViewById(R.id.aviz_active_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                avizActiveCheckBox.setChecked(!avizActiveCheckBox.isChecked());
            }
        });

        rootView.findViewById(R.id.comanda_active_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comandaActiveCheckBox.setChecked(!comandaActiveCheckBox.isChecked());
            }
        });

        // The labels are filled last, once every format TextView has been found.
        updateFormatTextViews();

        return rootView;
    }

    @Override
    public void onStop() {
        // Calling each field's own focus listener with false also runs the revert step on the
        // field that may still hold focus, which a real focus change would not yet have done.
        // Numeric fields therefore hold digit text by the time onDestroy parses them. Series
        // fields go through the same call, where only the empty case changes anything.
        bonCopiesEdit.getOnFocusChangeListener().onFocusChange(bonCopiesEdit, false);
        facturaCopiesEdit.getOnFocusChangeListener().onFocusChange(facturaCopiesEdit, false);
        chitantaCopiesEdit.getOnFocusChangeListener().onFocusChange(chitantaCopiesEdit, false);
        avizCopiesEdit.getOnFocusChangeListener().onFocusChange(avizCopiesEdit, false);
        comandaCopiesEdit.getOnFocusChangeListener().onFocusChange(comandaCopiesEdit, false);
        bonNumberEdit.getOnFocusChangeListener().onFocusChange(bonNumberEdit, false);
        facturaNumberEdit.getOnFocusChangeListener().onFocusChange(facturaNumberEdit, false);
        chitantaNumberEdit.getOnFocusChangeListener().onFocusChange(chitantaNumberEdit, false);
        comandaNumberEdit.getOnFocusChangeListener().onFocusChange(comandaNumberEdit, false);
        avizNumberEdit.getOnFocusChangeListener().onFocusChange(avizNumberEdit, false);
        facturaSeriesEdit.getOnFocusChangeListener().onFocusChange(facturaSeriesEdit, false);
        chitantaSeriesEdit.getOnFocusChangeListener().onFocusChange(chitantaSeriesEdit, false);
        avizSeriesEdit.getOnFocusChangeListener().onFocusChange(avizSeriesEdit, false);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard through the fragment's activity before the views are torn down.
        TeltariaPosApp.showKeyboard(false, getActivity());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Writes copies, numbers and series back to Manager. An empty field is skipped and keeps
        // the stored value. Because onStop ran the revert step first, "12" in a copies field is
        // stored as 12.
        if (bonCopiesEdit.length() > 0)
            Manager.getManager().setBonCopies(Integer.parseInt(bonCopiesEdit.getText().toString()));
        if (bonNumberEdit.length() > 0)
            Manager.getManager().setBonCurrentNumber(Integer.parseInt(bonNumberEdit.getText().toString()));
        if (facturaCopiesEdit.length() > 0)
            Manager.getManager().setFacturaCopies(Integer.parseInt(facturaCopiesEdit.getText().toString()));
        // Series text is stored as typed, without parsing.
        if (facturaSeriesEdit.length() > 0)
            Manager.getManager().setFacturaCurrentSerie(facturaSeriesEdit.getText().toString());
        if (facturaNumberEdit.length() > 0)
            Manager.getManager().setFacturaCurrentNumber(Integer.parseInt(facturaNumberEdit.getText().toString()));
        if (chitantaCopiesEdit.length() > 0)
            Manager.getManager().setChitantaCopies(Integer.parseInt(chitantaCopiesEdit.getText().toString()));
        if (chitantaSeriesEdit.length() > 0)
            Manager.getManager().setChitantaCurrentSerie(chitantaSeriesEdit.getText().toString());
        if (chitantaNumberEdit.length() > 0)
            Manager.getManager().setChitantaCurrentNumber(Integer.parseInt(chitantaNumberEdit.getText().toString()));
        if (avizCopiesEdit.length() > 0)
            Manager.getManager().setAvizCopies(Integer.parseInt(avizCopiesEdit.getText().toString()));
        if (avizSeriesEdit.length() > 0)
            Manager.getManager().setAvizCurrentSerie(avizSeriesEdit.getText().toString());
        if (avizNumberEdit.length() > 0)
            Manager.getManager().setAvizCurrentNumber(Integer.parseInt(avizNumberEdit.getText().toString()));
        if (comandaCopiesEdit.length() > 0)
            Manager.getManager().setComandaCopies(Integer.parseInt(comandaCopiesEdit.getText().toString()));
        if (comandaNumberEdit.length() > 0)
            Manager.getManager().setComandaCurrentNumber(Integer.parseInt(comandaNumberEdit.getText().toString()));

        super.onDestroy();
    }

    /**
     * Looks up the current format for each of the four kinds using the UI language and shows its
     * title. The lookups are independent, and a null result leaves that label as it was.
     */
    private void updateFormatTextViews() {
        // Only the language code of this locale is passed on, not its country.
        Locale locale = getResources().getConfiguration().locale;
        FileFormat fileFormat = Manager.getManager().getPdfFormatFileName(Document.DOC_CHITANTA, locale.getLanguage());
        if (fileFormat != null)
            chitantaFormatText.setText(fileFormat.title);
        fileFormat = Manager.getManager().getPdfFormatFileName(Document.DOC_FACTURA, locale.getLanguage());
        if (fileFormat != null) {
            facturaFormatText.setText(fileFormat.title);
        }
        fileFormat = Manager.getManager().getPdfFormatFileName(Document.DOC_AVIZ, locale.getLanguage());
        if (fileFormat != null) {
            avizFormatText.setText(fileFormat.title);
        }
        fileFormat = Manager.getManager().getPdfFormatFileName(Document.DOC_COMANDA, locale.getLanguage());
        if (fileFormat != null) {
            comandaFormatText.setText(fileFormat.title);
        }
    }

    /**
     * Lists the PDF formats for documentType, stores the tapped one as current, and lets the user
     * import a .sptf file from external storage into the open list.
     */
    private void openFormatDialog(final int documentType) {
        // The dialog is themed with ThemeDialogCustom and uses a layout holding the list, a cancel
        // button and an import button.
        final Dialog formatDialog = new Dialog(baseActivity, R.style.ThemeDialogCustom);
        formatDialog.setContentView(R.layout.activity_printers_settings_format);
        ListView formatListView = (ListView) formatDialog.findViewById(R.id.format_files_listview);
        // Resource id 0 is passed because getView below inflates its own row layout, so the
        // adapter's default view is never built. The items come from Manager.getPdfFormatFiles for
        // this kind.
        final ArrayAdapter<FileFormat> listAdapter = new ArrayAdapter<FileFormat>(baseActivity, 0,
                Manager.getManager().getPdfFormatFiles(baseActivity, documentType)) {
            @Override
            public View getView(final int position, View rowView, ViewGroup parent) {
                final FileFormat printerFormat = getItem(position);
                // A recycled row is reused when the ListView supplies one. Only a null rowView is
                // inflated.
                if (rowView == null) {
                    rowView = LayoutInflater.from(getContext()).
                            inflate(R.layout.activity_printers_settings_format_row, parent, false);
                }
                TextView titleText = (TextView) rowView.findViewById(R.id.document_format_title);
                TextView descriptionText = (TextView) rowView.findViewById(R.id.document_format_description);
                // Each row shows the format's title and description from its FileFormat.
                titleText.setText(printerFormat.title);
                descriptionText.setText(printerFormat.description);
                return rowView;
            }
        };
        formatListView.setAdapter(listAdapter);
        formatListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces this kind's entry in Manager's current-format map and raises
                // savePdfFormats on the activity. The labels are then refreshed before the dialog
                // closes.
                FileFormat ticketFormat = (FileFormat) parent.getItemAtPosition(position);
                Manager.getManager().getCurrentPdfFormats().put(documentType, ticketFormat);
                baseActivity.savePdfFormats = true;
                updateFormatTextViews();
                formatDialog.dismiss();
            }
        });
        // Cancel changes nothing stored but still refreshes the labels before closing.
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
                // The import work is stored in afterPermissionRun on the activity, replacing any
                // runnable kept there, and handed to askStoragePermission, which decides when it
                // runs.
                baseActivity.afterPermissionRun = new Runnable() {
                    @Override
                    public void run() {
                        // Without mounted external storage no picker is shown, and the user gets
                        // the storage-unavailable alert instead.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // The picker starts at the external storage root and is given the
                            // .sptf extension and false as its last argument.
                            fileDialog = new FileDialog(baseActivity, new File(Environment.getExternalStorageDirectory()
                                    .toString()), ".sptf", false);
                            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                                @Override
                                public void fileSelected(File external_file) {
                                    FileChannel src = null;
                                    FileChannel dst = null;
                                    try {
                                        String fileName = String.format("u_%s_%s_%s_%s",
                                                PrinterType.getDocumentName(documentType), "pdf", Manager.getManager().getCurrentLocale().getLanguage(),
                                                external_file.getName().replace(".sptf", ""));

                                        // Imports go to the formats folder under the app's files
                                        // directory. The folder is created if missing, and if
                                        // mkdir fails the whole import does nothing further.
                                        File formatsDir = new File(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats");
                                        if (formatsDir.exists() || formatsDir.mkdir()) {
                                            // FileOutputStream truncates an existing file of the
                                            // same name, so importing the same file again replaces
                                            // the earlier copy.
                                            File file = new File(formatsDir + "/" + fileName);
                                            try {
                                                src = new FileInputStream(external_file).getChannel();
                                                dst = new FileOutputStream(file).getChannel();
                                                // transferFrom copies src.size() bytes into the
                                                // destination starting at position 0.
                                                dst.transferFrom(src, 0, src.size());
                                            } catch (IOException e) {
                                                Log.i("ImportUserFromat", String.format("Error copy file:%s", e.getMessage()));
                                                // A failed copy deletes the partly written file and
                                                // tells the user before returning. The outer finally
                                                // still runs.
                                                if (dst != null) {
                                                    file.delete();
                                                }
                                                TeltariaPosApp.showAlert(baseActivity, String.format("Error copy file:%s", e.getMessage()));
                                                // Returning here skips the parse step, so a failed
                                                // copy adds no row to the list.
                                                return;
                                            } finally {
                                                // Both channels are closed once the copy ends,
                                                // before the new file is opened again for reading.
                                                try {
                                                    if (src != null)
                                                        src.close();
                                                    if (dst != null)
                                                        dst.close();
                                                } catch (IOException e) {
                                                }
                                            }
                                            // The copy in the formats folder is parsed under its
                                            // new name, not the external file, so the added row
                                            // matches what is stored.
                                            try {
                                                InputStream inputStream = new FileInputStream(file);
                                                FileFormat fileFormat;
                                                try {
                                                    fileFormat = PrinterType.getFileFormat(file.getName(), inputStream);
                                                } finally {
                                                    inputStream.close();
                                                }
                                                // The new format appears in the open list without
                                                // being selected. The user still taps it to make it
                                                // current.
                                                listAdapter.add(fileFormat);
                                                listAdapter.notifyDataSetChanged();
                                            } catch (IOException e) {
                                                // A read failure is only logged, and the copied file
                                                // stays in the formats folder.
                                                Log.i("ImportUserFromat", String.format("Error read format:%s", e.getMessage()));
                                            }
                                        }
                                    } finally {
                                        // The channels are closed a second time here. Closing a
                                        // FileChannel that is already closed has no further
                                        // effect.
                                        try {
                                            if (src != null)
                                                src.close();
                                            if (dst != null)
                                                dst.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            });
                            fileDialog.showDialog();
                        } else {
                            TeltariaPosApp.showAlert(getActivity(), baseActivity.getString(R.string.sdcard_unavailable));
                        }
                    }
                };
                // The permission request receives the runnable stored just above.
                TeltariaPosApp.askStoragePermission(baseActivity, false, baseActivity.afterPermissionRun);
            }
        });
        // The dialog is shown only after every listener is set.
        formatDialog.show();
    }

    /**
     * Lists JPEG logos from the logo folder in the app's files directory, plus an empty entry. The
     * picked one is stored Base64-encoded as the PDF logo of docType, and the user can also import
     * a .jpeg file from external storage.
     */
    private void showLogoDialog(final int docType) {
        final Dialog logoDialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        logoDialog.setContentView(R.layout.activity_printers_settings_logo);
        ListView logoListView = (ListView) logoDialog.findViewById(R.id.logo_files_listview);
        // If the logo folder is missing and cannot be created, the method returns before showing
        // anything, and the built dialog is dropped.
        File logoDir = new File(TeltariaPosApp.getContext().getFilesDir(), "/logo");
        if (!logoDir.exists() && !logoDir.mkdir()) {
            return;
        }
        ArrayList<File> srcList = new ArrayList<>();
        // The null first item is the no-logo row. Picking it stores an empty string as the logo.
        srcList.add(null); //empty file
        // Only names ending in lower-case .jpg or .jpeg are listed, so LOGO.JPG is left out.
        // listFiles gives no fixed order.
        for (File srcFile : logoDir.listFiles()) {
            if (srcFile.getName().endsWith(".jpg") || srcFile.getName().endsWith(".jpeg"))
                srcList.add(srcFile);
        }
        // Rows are built here, since resource 0 gives the adapter no default layout.
        final ArrayAdapter<File> listAdapter = new ArrayAdapter<File>(getActivity(), 0, srcList) {
            @Override
            public View getView(final int position, View rowView, ViewGroup parent) {
                if (rowView == null) {
                    rowView = LayoutInflater.from(getContext()).
                            inflate(R.layout.activity_printers_settings_logo_row, parent, false);
                }
                ImageView logoImageView = (ImageView) rowView.findViewById(R.id.logo_image);
                TextView logoFileText = (TextView) rowView.findViewById(R.id.logo_file_name);
                // A null item is the empty row. It shows the empty-logo text and clears any image
                // left on a recycled row.
                File file = getItem(position);
                String logoDescription;
                if (file != null) {
                    // Each bind decodes the whole file again. A file that fails to decode shows
                    // only its name and no image.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        logoImageView.setImageBitmap(bitmap);
                        // A 300 by 120 image named logo.jpg is shown as "logo.jpg (300x120)".
                        logoDescription = String.format("%s (%sx%s)", file.getName(), bitmap.getWidth(), bitmap.getHeight());
                    } else {
                        logoDescription = file.getName();
                        logoImageView.setImageBitmap(null);
                    }
                } else {
                    logoDescription = baseActivity.getString(R.string.activity_settings_logo_empty);
                    logoImageView.setImageBitmap(null);
                }
                logoFileText.setText(logoDescription);
                return rowView;
            }
        };
        logoListView.setAdapter(listAdapter);
        logoListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // outputStream stays null for the empty row, which selects the empty-string branch
                // in each case below.
                ByteArrayOutputStream outputStream = null;
                if (parent.getItemAtPosition(position) != null) {
                    // A file that no longer decodes triggers the invalid-image alert. The dialog
                    // stays open and the stored logo is unchanged.
                    Bitmap bitmap = BitmapFactory.decodeFile(((File)parent.getItemAtPosition(position)).getAbsolutePath());
                    if (bitmap == null) {
                        TeltariaPosApp.showAlert(getActivity(), baseActivity.getString(R.string.invalid_image));
                        return;
                    }
                    outputStream = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 100, whatever the source file's
                    // own compression was, then turned into single-line Base64 text with NO_WRAP.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
                // Only the four kinds that have logo buttons have a case. Any other docType stores
                // nothing and just closes the dialog.
                switch (docType) {
                    // Each case stores either the Base64 text or "" through that kind's own
                    // Manager setter.
                    case Document.DOC_FACTURA:
                        if (outputStream != null)
                            Manager.getManager().setFacturaPdfLogo(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
                        else
                            Manager.getManager().setFacturaPdfLogo("");
                        break;
                    case Document.DOC_CHITANTA:
                        if (outputStream != null)
                            Manager.getManager().setChitantaPdfLogo(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
                        else
                            Manager.getManager().setChitantaPdfLogo("");
                        break;
                    case Document.DOC_AVIZ:
                        if (outputStream != null)
                            Manager.getManager().setAvizPdfLogo(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
                        else
                            Manager.getManager().setAvizPdfLogo("");
                        break;
                    case Document.DOC_COMANDA:
                        if (outputStream != null)
                            Manager.getManager().setComandaPdfLogo(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
                        else
                            Manager.getManager().setComandaPdfLogo("");
                        break;
                }

                logoDialog.dismiss();
            }
        });
        // Cancel closes the dialog without touching any stored logo.
        logoDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoDialog.dismiss();
            }
        });
        logoDialog.findViewById(R.id.alertImportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the format import: the runnable replaces whatever
                // afterPermissionRun held and is run when askStoragePermission allows.
                baseActivity.afterPermissionRun = new Runnable() {
                    @Override
                    public void run() {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // This picker is a local variable, so the fileDialog field is
                            // untouched. It is given the .jpeg extension, false, and an extra true
                            // argument.
                            FileDialog fileDialog = new FileDialog(getActivity(), new File(Environment.getExternalStorageDirectory()
                                    .toString()), ".jpeg", false, true);
                            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                                @Override
                                public void fileSelected(File external_file) {
                                    FileChannel src = null;
                                    FileChannel dst = null;
                                    try {
                                        // External storage is checked again when a file is picked,
                                        // since its state can change while the picker is open.
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            // The copy keeps the picked name inside the logo
                                            // folder. A file already there with that name is
                                            // overwritten, and the list gains another row for the
                                            // same path.
                                            File dstPath = new File(TeltariaPosApp.getContext().getFilesDir(), "/logo/" + external_file.getName());
                                            try {
                                                src = new FileInputStream(external_file).getChannel();
                                                dst = new FileOutputStream(dstPath).getChannel();
                                                dst.transferFrom(src, 0, src.size());

                                                // A row is added only after transferFrom returns
                                                // without throwing. It is not selected until the
                                                // user taps it.
                                                listAdapter.add(dstPath);
                                                listAdapter.notifyDataSetChanged();
                                            } catch (IOException e) {
                                                // On a failed copy the partly written file is
                                                // deleted and the user is told.
                                                Log.i("importLogoFile", String.format("Error:%s", e.getMessage()));
                                                if (dst != null) {
                                                    dstPath.delete();
                                                }
                                                TeltariaPosApp.showAlert(getActivity(), String.format("Error:%s", e.getMessage()));
                                            } finally {
                                                // The channels are closed once the copy ends, and
                                                // close errors are logged.
                                                try {
                                                    if (src != null)
                                                        src.close();
                                                    if (dst != null)
                                                        dst.close();
                                                } catch (IOException e) {
                                                    Log.i("importLogoFile", String.format("Error src close:%s", e.getMessage()));
                                                }
                                            }
                                        } else {
                                            // Storage was unmounted after the picker opened, so
                                            // nothing is copied and the user is alerted.
                                            TeltariaPosApp.showAlert(getActivity(), baseActivity.getString(R.string.sdcard_unavailable));
                                        }
                                    } finally {
                                        // A second close of the same channels has no further
                                        // effect on a channel that is already closed.
                                        try {
                                            if (src != null)
                                                src.close();
                                            if (dst != null)
                                                dst.close();
                                        } catch (IOException e) {
                                            Log.i("importLogoFile", String.format("Error src close:%s", e.getMessage()));
                                        }
                                    }
                                }
                            });
                            fileDialog.showDialog();
                        } else {
                            // Without mounted external storage the picker is not shown at all.
                            TeltariaPosApp.showAlert(getActivity(), baseActivity.getString(R.string.sdcard_unavailable));
                        }
                    }
                };
                // The permission request receives the runnable stored just above.
                TeltariaPosApp.askStoragePermission(baseActivity, false, baseActivity.afterPermissionRun);
            }
        });
        // The dialog is shown only after the list and both buttons are wired.
        logoDialog.show();
    }
}
