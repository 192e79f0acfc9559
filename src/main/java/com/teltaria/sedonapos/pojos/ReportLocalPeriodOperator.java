/*
 * Builds a report of the current operator's sales, discounts, payments and per-product lines over
 * a date range, with optional filters on administration, terminal, client and document kind.
 * getReportView inflates the screen once and wires spinners, date pickers and dialogs. Each of
 * these changes reportData or documentFlags and then calls updateView, which reruns three SQLite
 * queries and refreshes the totals and product rows. The same reportData feeds the outputs:
 * getReportPrintFormat runs a JavaScript format script in Rhino that writes into a StringBuffer.
 * printReport sends that text to a printer, getPdfDocument writes it to a file, and getJsonFile
 * serializes reportData with Gson. With noView set, updateView only fills reportData, and print
 * errors go to lastErrorMessage instead of alerts.
 */
package com.teltaria.sedonapos.pojos;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.ClientsActivity;
import com.teltaria.sedonapos.activities.ReportsActivity;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.ChoosePrinterDialog;
import com.teltaria.sedonapos.printer.FileFormat;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ScriptableObject;

public class ReportLocalPeriodOperator implements Report {

    /**
     * Holds the report's filters and results, shared between updateView, which fills it, and the
     * print script and Gson, which read it. data_inceput and data_sfarsit are the lower and upper
     * bounds of every query's date range. A null gestiune or terminal, or one whose id is 0, means
     * that filter is not applied.
     */
    public class ReportData {
        public String operator;
        public Date data_inceput;
        public Date data_sfarsit;
        public BigDecimal total_vanzari;
        public BigDecimal total_discount;
        public BigDecimal total_incasari;
        public String documente;
        public Client client;
        public Gestiune gestiune;
        public Pos terminal;
        private ArrayList<ReportDataDetail> details;

        /**
         * Creates the list on first use, so callers never get null. updateView clears it and
         * refills it on each run.
         */
        public ArrayList<ReportDataDetail> getDetails() {
            if (details == null) {
                details = new ArrayList<ReportDataDetail>();
            }
            return details;
        }
    }

    /**
     * One grouped product line from the third query in updateView. cant is the summed quantity at
     * scale 3; pret and valoare are at scale 2, and valoare is the summed net value for that name
     * and price.
     */
    public class ReportDataDetail {
        public String nume;
        public BigDecimal cant;
        public BigDecimal pret;
        public BigDecimal valoare;
    }

    /**
     * Bit flags for documentFlags. Each is a distinct power of two, so they combine with | and are
     * tested with &; for example, fiscal receipt plus invoice gives 1 | 2 = 3. The product queries
     * join only the fiscal receipt, invoice, notice and order tables. The cash receipt bit only
     * affects the payments query.
     */
    static int DOCUMENT_FISCAL_RECEIPT = 1;
    static int DOCUMENT_INVOICE = 2;
    static int DOCUMENT_NOTICE = 4;
    static int DOCUMENT_ORDER = 8;
    static int DOCUMENT_CASH_RECEIPT = 16;

    /**
     * Context used for strings, dialogs and starting intents. setBaseActivity can replace it after
     * construction.
     */
    private Context baseActivity;
    /**
     * Date format used for the on-screen dates and for the export file names.
     */
    private SimpleDateFormat dfd = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Money format with grouping and exactly two decimals, so 1234.5 shows as "1,234.50".
     */
    private DecimalFormat df2 = new DecimalFormat("#,##0.00");
    /**
     * Quantity format with up to three decimals and no trailing zeros, so 2.500 shows as "2.5".
     */
    private DecimalFormat df3 = new DecimalFormat("#,##0.###");
    private TextView operatorTextView;
    private TextView dataInceputTextView;
    private TextView dataSfarsitTextView;
    private TextView totalTextView;
    private TextView incasariTextView;
    private TextView discountTextView;
    private TextView clientTextView;
    private Spinner gestiuneSpinner;
    private Spinner posSpinner;
    private BaseAdapter gestiuneAdapter;
    private BaseAdapter posAdapter;
    /**
     * Cached root view; once it is set, getReportView returns it without inflating or wiring
     * anything again.
     */
    private View convertView = null;
    private LayoutInflater inflater;
    private LinearLayout prodListView;
    private TextView documentTextView;
    /**
     * Bitmask of the DOCUMENT_* kinds included in the totals. It is loaded from Manager and
     * written back there only when the documents dialog is confirmed with at least one box
     * checked.
     */
    private int documentFlags;
    private TextView dialogErrorTxt;
    private TextView gestiuneTextView;
    /**
     * Created once by getPostRun, so removeCallbacks can find and cancel the same instance that
     * was posted.
     */
    private Runnable postRun;
    private ReportData reportData;
    /**
     * When true, updateView touches no widgets and printReport stores errors in lastErrorMessage
     * instead of showing alerts.
     */
    private boolean noView;
    private String lastErrorMessage;
    private TextView posTextView;
    /**
     * Marks that the default printer should be cleared. It is only applied when the settings
     * dialog's OK button is pressed, so Cancel leaves the saved printer unchanged.
     */
    private boolean delPrinterClicked;

    /**
     * Sets up reportData without any views for the given range. gestiune and terminal stay null
     * here, so updateView applies no administration or terminal filter. The operator name is only
     * for display; the queries filter by getCurrentOperatorId.
     */
    public ReportLocalPeriodOperator(Context baseActivity, boolean noView, Date data_inceput, Date data_sfarsit) {
        this.baseActivity = baseActivity;
        this.noView = noView;
        reportData = new ReportData();
        reportData.data_inceput = data_inceput;
        reportData.data_sfarsit = data_sfarsit;
        reportData.operator = Manager.getManager().getCurrentOperatorName();

        documentFlags = Manager.getManager().getReportLocalPeriod_docFlags();
    }

    /**
     * Sets only the context. noView stays false, and reportData and documentFlags are created
     * later in getReportView.
     */
    public ReportLocalPeriodOperator(Context baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public View getReportView(LayoutInflater inflater, ViewGroup container) {
        // Returns the already wired view so listeners and adapters are not created twice for the
        // same screen.
        if (convertView != null) {
            return convertView;
        }
        this.inflater = inflater;

        // Reread here because the single-argument constructor never loads the flags.
        documentFlags = Manager.getManager().getReportLocalPeriod_docFlags();
        View root = inflater.inflate(R.layout.activity_reports_local_period_operator, container, false);

        // Starts a fresh report where both bounds are the current moment. updateView formats the
        // start as a bare day and the end as that day's last second, so the initial report covers
        // today.
        reportData = new ReportData();
        dataInceputTextView = (TextView) root.findViewById(R.id.rap_op_day_data_inceput_text);
        dataSfarsitTextView = (TextView) root.findViewById(R.id.rap_op_day_data_sfarsit_text);
        reportData.data_inceput = new Date();
        reportData.data_sfarsit = new Date();
        reportData.operator = Manager.getManager().getCurrentOperatorName();

        // Without a current administration the selector is hidden and reportData.gestiune stays
        // null, which removes that filter from every query.
        if (Manager.getManager().getCurrentAdministration() == null) {
            root.findViewById(R.id.rap_op_period_gestiune_layout).setVisibility(View.GONE);
        } else {
            // Starts with the current administration until the spinner reports a selection through
            // its listener.
            reportData.gestiune = Manager.getManager().getCurrentAdministration();
            gestiuneSpinner = (Spinner) root.findViewById(R.id.rap_op_period_gestiune_spinner);
            final ArrayList<Gestiune> gestiuniOperator = new ArrayList<Gestiune>();
            // Synthetic first entry with id 0 and the localized "all" label. The queries skip the
            // administration filter when the selected id equals 0.
            Gestiune tmp = new Gestiune();
            tmp.setId(0);
            tmp.setNume(baseActivity.getResources().getString(R.string.report_local_period_day_toate));
            gestiuniOperator.add(tmp);
            // Offers the operator's permitted administrations when that list is non-empty, and
            // otherwise every administration in the database.
            gestiuniOperator.addAll((Manager.getManager().getCurrentOperator().getGestiuniPermise().size() > 0 ?
                    Manager.getManager().getCurrentOperator().getGestiuniPermise() :
                    Manager.getManager().getDb().getAdministrations().getArrayList()));
            gestiuneAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return gestiuniOperator.size();
                }

                @Override
                public Object getItem(int position) {
                    return gestiuniOperator.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return gestiuniOperator.get(position).getId().intValue();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // Reuses the recycled row when the spinner passes one, and inflates a new
                        // row otherwise.
                        convertView = LayoutInflater.from(baseActivity).inflate(R.layout.activity_reports_admin_row, parent, false);
                    }
                    TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    text1.setText(((Gestiune) getItem(position)).getNume());
                    return convertView;
                }
            };
            gestiuneSpinner.setAdapter(gestiuneAdapter);
            gestiuneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the chosen entry, which may be the id 0 "all" entry, then reruns the
                    // queries.
                    reportData.gestiune = (Gestiune) gestiuneSpinner.getItemAtPosition(i);
                    updateView();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // A null selection removes the administration filter, the same as choosing the
                    // id 0 entry.
                    reportData.gestiune = null;
                    updateView();
                }
            });
        }

        // Same pattern as the administration selector: hidden when there is no current terminal,
        // otherwise an id 0 "all" entry followed by every terminal in the database.
        if (Manager.getManager().getCurrentPos() == null) {
            root.findViewById(R.id.rap_op_period_pos_layout).setVisibility(View.GONE);
        } else {
            reportData.terminal = Manager.getManager().getCurrentPos();
            posSpinner = (Spinner) root.findViewById(R.id.rap_op_period_terminal_spinner);
            final ArrayList<Pos> posuri = new ArrayList<Pos>();
            Pos tmp = new Pos();
            tmp.setId(0);
            tmp.setNume(baseActivity.getResources().getString(R.string.report_local_period_day_toate));
            posuri.add(tmp);
            posuri.addAll(Manager.getManager().getDb().getPosTerminals().getArrayList());
            posAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return posuri.size();
                }

                @Override
                public Object getItem(int position) {
                    return posuri.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return posuri.get(position).getId().intValue();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(baseActivity).inflate(R.layout.activity_reports_admin_row, parent, false);
                    }
                    TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    text1.setText(((Pos) getItem(position)).getNume());
                    return convertView;
                }
            };
            posSpinner.setAdapter(posAdapter);
            posSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    reportData.terminal = (Pos) posSpinner.getItemAtPosition(i);
                    updateView();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    reportData.terminal = null;
                    updateView();
                }
            });
        }

        // Opens a picker on the current start date. Calendar months are 0-based, which is why
        // onDateSet passes monthOfYear + 1.
        dataInceputTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                c.setTime(reportData.data_inceput);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                TeltariaPosApp.showDatePicker(baseActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                reportData.data_inceput = UserFunctions.getDate(year, monthOfYear + 1, dayOfMonth, false);
                                // Keeps the range ordered. If the end is 05.03 and the start
                                // becomes 10.03, the end is moved to 10.03 as well.
                                if (reportData.data_inceput.compareTo(reportData.data_sfarsit) > 0) {
                                    reportData.data_sfarsit = reportData.data_inceput;
                                }
                                updateView();
                            }
                        }, year, month, day);
            }
        });

        dataSfarsitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(reportData.data_sfarsit);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                TeltariaPosApp.showDatePicker(baseActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                reportData.data_sfarsit = UserFunctions.getDate(year, monthOfYear + 1, dayOfMonth, false);
                                // Mirror of the start picker: an end earlier than the start pulls
                                // the start back to the same day.
                                if (reportData.data_sfarsit.compareTo(reportData.data_inceput) < 0) {
                                    reportData.data_inceput = reportData.data_sfarsit;
                                }
                                updateView();
                            }
                        }, year, month, day);
            }
        });

        clientTextView = (TextView) root.findViewById(R.id.rap_op_period_client_text);
        documentTextView = (TextView) root.findViewById(R.id.rap_op_period_document_text);

        operatorTextView = (TextView) root.findViewById(R.id.rap_op_day_opetator_text);

        totalTextView = (TextView) root.findViewById(R.id.rap_op_day_total_vanzari_text);
        discountTextView = (TextView) root.findViewById(R.id.rap_op_day_total_discount_text);
        incasariTextView = (TextView) root.findViewById(R.id.rap_op_day_total_incasari_text);

        prodListView = (LinearLayout) root.findViewById(R.id.productsListView);

        // Fills the totals and product list for the initial filters. updateDocumentsText then
        // shows the enabled document kinds and copies them into reportData.documente.
        updateView();
        updateDocumentsText();
        // Starts client selection with option 7 and request code 998, but only when the context is
        // a ReportsActivity. updateView later reads that activity's useClient and clientId fields.
        clientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(baseActivity, ClientsActivity.class);
                intent.putExtra("Options", 7);
                if (baseActivity instanceof ReportsActivity) {
                    ((ReportsActivity) baseActivity).startActivityForResult(intent, 998);
                }
            }
        });

        documentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each time it opens, the document selection dialog presets its checkboxes from
                // the current documentFlags.
                final Dialog alert = new Dialog(baseActivity, R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.activity_reports_documents_selection);
                dialogErrorTxt = (TextView) alert.findViewById(R.id.errorTextView);
                final CheckBox fiscalCB = (CheckBox) alert.findViewById(R.id.bon_checkbox),
                        invoiceCB = (CheckBox) alert.findViewById(R.id.factura_checkbox),
                        noticeCB = (CheckBox) alert.findViewById(R.id.aviz_checkbox),
                        orderCB = (CheckBox) alert.findViewById(R.id.comanda_checkbox),
                        cashCB = (CheckBox) alert.findViewById(R.id.chitanta_checkbox);
                if ((documentFlags & DOCUMENT_FISCAL_RECEIPT) == DOCUMENT_FISCAL_RECEIPT) {
                    fiscalCB.setChecked(true);
                }
                if ((documentFlags & DOCUMENT_INVOICE) == DOCUMENT_INVOICE) {
                    invoiceCB.setChecked(true);
                }
                if ((documentFlags & DOCUMENT_CASH_RECEIPT) == DOCUMENT_CASH_RECEIPT) {
                    cashCB.setChecked(true);
                }
                if ((documentFlags & DOCUMENT_NOTICE) == DOCUMENT_NOTICE) {
                    noticeCB.setChecked(true);
                }
                if ((documentFlags & DOCUMENT_ORDER) == DOCUMENT_ORDER) {
                    orderCB.setChecked(true);
                }
                View okBtn = alert.findViewById(R.id.okButton);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the mask from scratch out of the checked boxes; for example,
                        // fiscal and cash receipt give 1 | 16 = 17.
                        int df = 0;
                        if (fiscalCB.isChecked()) {
                            df = df | DOCUMENT_FISCAL_RECEIPT;
                        }
                        if (invoiceCB.isChecked()) {
                            df = df | DOCUMENT_INVOICE;
                        }
                        if (cashCB.isChecked()) {
                            df = df | DOCUMENT_CASH_RECEIPT;
                        }
                        if (noticeCB.isChecked()) {
                            df = df | DOCUMENT_NOTICE;
                        }
                        if (orderCB.isChecked()) {
                            df = df | DOCUMENT_ORDER;
                        }
                        // Rejects an empty selection and keeps the dialog open. Removing the
                        // pending runnable before posting it again restarts the 3 second timer
                        // that clears the message, instead of letting an older post clear it
                        // early.
                        if (df == 0) {
                            dialogErrorTxt.setText(baseActivity.getString(R.string.report_local_period_documents_not_enabled));
                            dialogErrorTxt.removeCallbacks(getPostRun());
                            dialogErrorTxt.postDelayed(getPostRun(), 3000);
                            return;
                        }
                        // Saves and persists the mask first, then refreshes the label and the
                        // totals so both use the new flags.
                        documentFlags = df;
                        Manager.getManager().setReportLocalPeriod_docFlags(documentFlags);
                        updateDocumentsText();
                        updateView();
                        alert.dismiss();
                    }
                });
                View anulBtn = alert.findViewById(R.id.cancelButton);
                anulBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });

        ImageButton pdfExportBtn = (ImageButton) root.findViewById(R.id.report_btn_pdf);
        pdfExportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders and writes the PDF. A null result means rendering or writing failed, and
                // nothing is opened.
                File f = getPdfDocument(reportData);
                if (f != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FileProvider needs the authority to match a provider declared by the app.
                    // The read grant flag lets the viewer open the content URI.
                    Uri photoURI = FileProvider.getUriForFile(baseActivity, "com.teltaria.sedonapos.fileProvider", f);
                    intent.setDataAndType(photoURI, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        baseActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.activity_records_no_app));
                    }
                }
            }
        });


        ImageButton jsonExportBtn = (ImageButton) root.findViewById(R.id.report_btn_email);
        jsonExportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String state = Environment.getExternalStorageState();
                // Both exported files live on external storage, so the export is only offered
                // while it is mounted.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String subject = baseActivity.getString(R.string.report_local_period_day_desc1),
                            message = baseActivity.getString(R.string.report_op_day_export_json_message);
                    // Multiple attachments with an email MIME type. Each file is attached only if
                    // it was written and is readable, so the list can end up with one item or
                    // none.
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    ArrayList<Uri> uris = new ArrayList();
                    File f = getJsonFile(reportData);
                    if (f != null && f.exists() && f.canRead()) {
                        Uri jsonUri = FileProvider.getUriForFile(baseActivity, "com.teltaria.sedonapos.fileProvider", f);
                        uris.add(jsonUri);
                    }
                    f = getPdfDocument(reportData);
                    if (f != null && f.exists() && f.canRead()) {
                        Uri jsonUri = FileProvider.getUriForFile(baseActivity, "com.teltaria.sedonapos.fileProvider", f);
                        uris.add(jsonUri);
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    baseActivity.startActivity(Intent.createChooser(intent, ""));
                } else {
                    String errMesg = baseActivity.getString(R.string.sdcard_unavailable);
                    TeltariaPosApp.showAlert(baseActivity, errMesg);
                }

            }
        });

        ImageButton printBtn = (ImageButton) root.findViewById(R.id.report_btn_print);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the saved report printer first. Without one, a single available printer is
                // used directly. Several printers open a chooser and return early, and printing
                // then happens in the callback after the device permission check. With no printers
                // at all, printer stays null and printReport shows the error.
                PrinterController printer = PrinterService.getPrinter(Manager.getManager().getReportLocalPeriod_printer());
                if (printer == null) {
                    if (PrinterService.getPrinters().size() == 1) {
                        printer = PrinterService.getPrinterController(0);
                    } else if (PrinterService.getPrinters().size() > 1) {
                        new ChoosePrinterDialog(baseActivity, new ChoosePrinterDialog.AfterChooseCallback() {
                            @Override
                            public void afterChoose(final PrinterController selectedPrinter, boolean saveAsDefault) {
                                if (saveAsDefault) {
                                    // Stores the chosen printer's device address as the report
                                    // default, so later prints skip the chooser.
                                    Manager.getManager().setReportLocalPeriod_printer(selectedPrinter.getPrinterType().deviceAddress);
                                }
                                TeltariaPosApp.checkDevicePermissionAndRun(selectedPrinter, new Runnable() {
                                    @Override
                                    public void run() {
                                        printReport(selectedPrinter, true);
                                    }
                                });
                            }
                        });
                        return;
                    }
                }
                printReport(printer, true);
            }
        });

        ImageButton settingsBtn = (ImageButton) root.findViewById(R.id.report_btn_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alert = new Dialog(baseActivity, R.style.ThemeDialogCustom);
                // Reset on every opening so a delete from a cancelled earlier dialog is not
                // carried over.
                delPrinterClicked = false;
                alert.setContentView(R.layout.activity_reports_local_day_operator_settings);

                final CheckBox printZCheck = (CheckBox) alert.findViewById(R.id.printer_print_z_check);
                // These two checkboxes only read and store Manager settings; nothing in this class
                // uses them while building the report.
                printZCheck.setChecked(Manager.getManager().getReportLocalPeriod_printZ());

                final CheckBox printBeforeZCheck = (CheckBox) alert.findViewById(R.id.printer_print_before_z_check);
                printBeforeZCheck.setChecked(Manager.getManager().getReportLocalPeriod_printBeforeZ());

                PrinterController printer = PrinterService.getPrinter(Manager.getManager().getReportLocalPeriod_printer());
                final TextView printerName = (TextView) alert.findViewById(R.id.printer_name_line1);
                final TextView printerDescription = (TextView) alert.findViewById(R.id.printer_name_line2);
                if (printer != null) {
                    printerName.setText(printer.getPrinterName());
                    printerDescription.setText(printer.getPrinterDescription());
                } else {
                    printerName.setText(R.string.rap_op_day_no_default_pronter);
                    printerDescription.setText(null);
                    // With no default printer there is nothing to clear, so the delete button
                    // starts disabled.
                    alert.findViewById(R.id.printer_del_button).setEnabled(false);
                }

                alert.findViewById(R.id.printer_del_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only updates the dialog and marks the flag. The saved printer is cleared
                        // on OK.
                        delPrinterClicked = true;
                        printerName.setText(R.string.rap_op_day_no_default_pronter);
                        printerDescription.setText(null);
                        alert.findViewById(R.id.printer_del_button).setEnabled(false);
                    }
                });
                alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (delPrinterClicked) {
                            Manager.getManager().setReportLocalPeriod_printer(null);
                        }
                        Manager.getManager().setReportLocalPeriod_printZ(printZCheck.isChecked());
                        Manager.getManager().setReportLocalPeriod_printBeforeZ(printBeforeZCheck.isChecked());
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
        });

        // Cached so a later call returns this view.
        convertView = root;
        return root;
    }

    /**
     * Renders the report for the given printer and sends it. Returns false with a message when
     * there is no printer or no format could be produced, and otherwise returns
     * printer.printText's result. chooseDocFormat is passed through unchanged.
     */
    public boolean printReport(PrinterController printer, boolean chooseDocFormat) {
        if (printer == null) {
            if (noView) {
                lastErrorMessage = baseActivity.getString(R.string.activity_pay_no_fiscal_receipt_printer);
            } else {
                TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.activity_pay_no_fiscal_receipt_printer));
            }
            return false;
        }
        TextDocument doc = new TextDocument();
        doc.setComment(baseActivity.getString(R.string.report_local_period_day_desc1));
        // A null result covers a missing format file, a read error or a script error, all of which
        // getReportPrintFormat logs and turns into null.
        String toPrint = getReportPrintFormat(reportData, printer);
        if (toPrint == null) {
            String err = "No format";
            if (noView) {
                lastErrorMessage = err;
            } else {
                TeltariaPosApp.showAlert(baseActivity, err);
            }
            return false;
        }
        doc.setTextToPrint(toPrint);
        return printer.printText(doc, chooseDocFormat);
    }

    /**
     * Lazily creates the single runnable that blanks the dialog error text. It reads the
     * dialogErrorTxt field when it runs, so it clears the text in the most recently opened
     * documents dialog.
     */
    private Runnable getPostRun() {
        if (postRun == null) {
            postRun = new Runnable() {
                @Override
                public void run() {
                    dialogErrorTxt.setText("");
                }
            };
        }
        return postRun;
    }

    /**
     * Joins the labels of the enabled kinds with ", " in the order fiscal receipt, invoice, cash
     * receipt, notice, order; this order differs from the bit values. Flags 3 give the receipt
     * label followed by the invoice label. The result is shown and also stored in
     * reportData.documente for the print script and the JSON.
     */
    private void updateDocumentsText() {
        String docText = "";
        if ((documentFlags & DOCUMENT_FISCAL_RECEIPT) == DOCUMENT_FISCAL_RECEIPT) {
            docText = baseActivity.getString(R.string.settings_page_documents_bon);
        }
        if ((documentFlags & DOCUMENT_INVOICE) == DOCUMENT_INVOICE) {
            docText += (docText.length() > 0 ? ", " : "");
            docText += baseActivity.getString(R.string.settings_page_documents_factura);
        }
        if ((documentFlags & DOCUMENT_CASH_RECEIPT) == DOCUMENT_CASH_RECEIPT) {
            docText += (docText.length() > 0 ? ", " : "");
            docText += baseActivity.getString(R.string.settings_page_documents_chitanta);
        }
        if ((documentFlags & DOCUMENT_NOTICE) == DOCUMENT_NOTICE) {
            docText += (docText.length() > 0 ? ", " : "");
            docText += baseActivity.getString(R.string.settings_page_documents_aviz);
        }
        if ((documentFlags & DOCUMENT_ORDER) == DOCUMENT_ORDER) {
            docText += (docText.length() > 0 ? ", " : "");
            docText += baseActivity.getString(R.string.settings_page_documents_comanda);
        }
        documentTextView.setText(docText);
        reportData.documente = docText;
    }

    @Override
    public void updateView() {
        // The client filter depends on ReportsActivity fields. Any other context, or none, means
        // all clients.
        ReportsActivity parentActivity = (baseActivity instanceof ReportsActivity ? (ReportsActivity) baseActivity : null);
        // In noView mode this block is skipped and reportData.client is left as it was.
        if (!noView) {
            dataInceputTextView.setText(dfd.format(reportData.data_inceput));
            dataSfarsitTextView.setText(dfd.format(reportData.data_sfarsit));

            operatorTextView.setText(reportData.operator);
            Client c = null;
            // clientId 0 and null are markers rather than real clients, so a client record is
            // loaded only for other values.
            if (parentActivity != null && parentActivity.clientId != null && parentActivity.clientId != 0) {
                c = Manager.getManager().getDb().getClients().get(parentActivity.clientId);
            }
            reportData.client = c;
            // The label follows the same three cases as the query filter. When useClient is set, a
            // null clientId means documents without a client, 0 means documents with any client,
            // and any other id means that client. When useClient is not set, all clients are
            // included.
            clientTextView.setText((parentActivity != null && parentActivity.useClient ? (parentActivity.clientId == null ? baseActivity.getString(R.string.report_local_period_day_fara_clienti) : (parentActivity.clientId == 0 ? baseActivity.getString(R.string.report_local_period_day_doar_clienti) : c.getName())) : baseActivity.getString(R.string.report_local_period_day_toti_clientii)));
        }
        SQLiteDatabase db = Manager.getManager().getDb().getMyDb();
        // The start bound has no time part, and the end bound always carries the last second of
        // its day, so every query covers whole days from the start day through the end day.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.US);
        Cursor c = null;

        try {
            // Each LEFT JOIN for a disabled kind uses the condition 1 = 2, so its columns are
            // always null. COALESCE then takes the date of whichever enabled document the line
            // belongs to. Lines whose only documents are disabled have a null date, fail BETWEEN
            // and drop out. For example, with only invoices enabled, the date is f.data and the
            // operator test reduces to f.id_operator. SQLite total() returns 0.0 when no rows
            // match, so the totals become zero rather than null.
            String query = "SELECT total(bp.valoare_net) as total_vanzari, total(bp.valoare_discount_real) as total_discount\n" +
                    "FROM bonuri_produse bp \n" +
                    String.format("LEFT JOIN bonuri b on %s \n", ((documentFlags & DOCUMENT_FISCAL_RECEIPT) == DOCUMENT_FISCAL_RECEIPT ? "bp.id_bon = b.id" : "1 = 2")) +
                    String.format("LEFT JOIN facturi f on %s \n", ((documentFlags & DOCUMENT_INVOICE) == DOCUMENT_INVOICE ? "bp.id_factura = f.id" : "1 = 2")) +
                    String.format("LEFT JOIN avize a on %s \n", ((documentFlags & DOCUMENT_NOTICE) == DOCUMENT_NOTICE ? "bp.id_aviz = a.id" : "1 = 2")) +
                    String.format("LEFT JOIN comenzi c on %s \n", ((documentFlags & DOCUMENT_ORDER) == DOCUMENT_ORDER ? "bp.id_comanda = c.id" : "1 = 2")) +
                    "WHERE COALESCE(f.data,b.data_ora,a.data,c.data) BETWEEN ? and ?\n" +
                    "AND (f.id_operator = ? OR b.id_operator = ? OR a.id_operator = ? OR c.id_operator = ?)\n" +
                    (reportData.gestiune != null && !reportData.gestiune.getId().equals(0) ? String.format(" AND (f.id_gestiune = %d OR b.id_gestiune = %<d OR a.id_gestiune = %<d OR c.id_gestiune = %<d)\n", reportData.gestiune.getId()) : "") +
                    (reportData.terminal != null && !reportData.terminal.getId().equals(0) ? String.format(" AND (f.id_pos = %d OR b.id_pos = %<d OR a.id_pos = %<d OR c.id_pos = %<d)\n", reportData.terminal.getId()) : "") +
                    (parentActivity != null && parentActivity.useClient ?
                            (parentActivity.clientId == null ?
                                    " AND (f.id_client is null and b.id_client is null and a.id_client is null and c.id_client is null);" :
                                    (parentActivity.clientId.equals(0) ?
                                            " AND (f.id_client is not null OR b.id_client is not null OR a.id_client is not null OR c.id_client is not null);" :
                                            String.format(" AND (f.id_client = %d OR b.id_client = %<d OR a.id_client = %<d OR c.id_client = %<d);", parentActivity.clientId))) : ";");
            // Arguments must follow the placeholder order: start, end, then the operator id four
            // times, once for each OR branch.
            c = db.rawQuery(query, new String[]{sdf1.format(reportData.data_inceput), sdf2.format(reportData.data_sfarsit), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId())});
            if (c.moveToFirst()) {
                // Converts the double sums to BigDecimal and rounds half up to two decimals, so
                // 12.345 becomes 12.35.
                reportData.total_vanzari = new BigDecimal(c.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
                reportData.total_discount = new BigDecimal(c.getDouble(1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!noView) {
                    totalTextView.setText(df2.format(reportData.total_vanzari));
                    discountTextView.setText(df2.format(reportData.total_discount));
                }
            }
            c.close();
            // Adds fiscal receipt payments whose id_metoda_plata is 1 to cash receipt amounts.
            // Each branch is disabled by 1 = 2 when its flag is off. UNION ALL keeps equal amounts
            // from different rows. The closing parenthesis of the derived table comes at the end
            // of the client clause, so every variant of that clause ends with ")".
            c = db.rawQuery("SELECT total(suma) AS total_incasari\n" +
                            "FROM (\n" +
                            "SELECT suma \n" +
                            "FROM bonuri_plati bp  INNER JOIN bonuri b on bp.id_bon = b.id \n" +
                            String.format("WHERE %s AND b.data_ora BETWEEN ? and ?\n", ((documentFlags & DOCUMENT_FISCAL_RECEIPT) == DOCUMENT_FISCAL_RECEIPT ? "id_metoda_plata = 1" : "1 = 2")) +
                            "AND b.id_operator = ?\n" +
                            (reportData.gestiune != null && !reportData.gestiune.getId().equals(0) ? String.format(" AND b.id_gestiune = %d\n", reportData.gestiune.getId()) : "") +
                            (reportData.terminal != null && !reportData.terminal.getId().equals(0) ? String.format(" AND b.id_pos = %d\n", reportData.terminal.getId()) : "") +
                            (parentActivity != null && parentActivity.useClient ?
                                    (parentActivity.clientId == null ? " AND b.id_client is null\n" : (parentActivity.clientId.equals(0) ? " AND b.id_client is not null\n" : String.format(" AND b.id_client = %d\n", parentActivity.clientId))) : "") +
                            "UNION ALL\n" +
                            "SELECT suma\n" +
                            "FROM chitante c\n" +
                            String.format("WHERE %s AND c.data BETWEEN ? and ?\n", ((documentFlags & DOCUMENT_CASH_RECEIPT) == DOCUMENT_CASH_RECEIPT ? "1 = 1" : "1 = 2")) +
                            "AND c.id_operator = ?\n" +
                            (reportData.gestiune != null && !reportData.gestiune.getId().equals(0) ? String.format(" AND c.id_gestiune = %d\n", reportData.gestiune.getId()) : "") +
                            (reportData.terminal != null && !reportData.terminal.getId().equals(0) ? String.format(" AND c.id_pos = %d\n", reportData.terminal.getId()) : "") +
                            (parentActivity != null && parentActivity.useClient ?
                                    (parentActivity.clientId == null ? " AND c.id_client is null);" : (parentActivity.clientId.equals(0) ? " AND c.id_client IS NOT NULL);" : String.format(" AND c.id_client = %d);", parentActivity.clientId))) : ");")
                    , new String[]{sdf1.format(reportData.data_inceput), sdf2.format(reportData.data_sfarsit), String.valueOf(Manager.getManager().getCurrentOperatorId()), sdf1.format(reportData.data_inceput), sdf2.format(reportData.data_sfarsit), String.valueOf(Manager.getManager().getCurrentOperatorId())}
            );
            // Six arguments: start, end and operator for the receipts branch, then the same three
            // for the cash receipts branch.
            if (c.moveToFirst()) {
                reportData.total_incasari = new BigDecimal(c.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!noView) {
                    incasariTextView.setText(df2.format(reportData.total_incasari));
                }
            }
            c.close();
            // Counts result rows and decides which existing list rows are reused and how many
            // leftovers are removed afterwards.
            int i = 0;
            // Uses the same document, date, operator, administration, terminal and client filters
            // as the first query, grouped by product id, name and price. A product sold as 2 at
            // 5.00 and 1 at 6.00 therefore gives two rows, worth 10.00 and 6.00.
            c = db.rawQuery("SELECT  p.nume , sum(bp.cantitate) as total_cantitate, bp.pret, sum(bp.valoare_net) as valoare,sum(valoare_discount_real) as discount\n" +
                            "FROM bonuri_produse bp \n" +
                            "LEFT JOIN produse p ON bp.id_produs = p.id\n" +
                            String.format("LEFT JOIN bonuri b on %s \n", ((documentFlags & DOCUMENT_FISCAL_RECEIPT) == DOCUMENT_FISCAL_RECEIPT ? "bp.id_bon = b.id" : "1 = 2")) +
                            String.format("LEFT JOIN facturi f on %s \n", ((documentFlags & DOCUMENT_INVOICE) == DOCUMENT_INVOICE ? "bp.id_factura = f.id" : "1 = 2")) +
                            String.format("LEFT JOIN avize a on %s \n", ((documentFlags & DOCUMENT_NOTICE) == DOCUMENT_NOTICE ? "bp.id_aviz = a.id" : "1 = 2")) +
                            String.format("LEFT JOIN comenzi c on %s \n", ((documentFlags & DOCUMENT_ORDER) == DOCUMENT_ORDER ? "bp.id_comanda = c.id" : "1 = 2")) +
                            "WHERE COALESCE(f.data,b.data_ora,a.data,c.data) BETWEEN ? and ?\n" +
                            "AND (f.id_operator = ? OR b.id_operator = ? OR a.id_operator = ? OR c.id_operator = ?)\n" +
                            (reportData.gestiune != null && !reportData.gestiune.getId().equals(0) ? String.format(" AND (f.id_gestiune = %d OR b.id_gestiune = %<d OR a.id_gestiune = %<d OR c.id_gestiune = %<d)\n", reportData.gestiune.getId()) : "") +
                            (reportData.terminal != null && !reportData.terminal.getId().equals(0) ? String.format(" AND (f.id_pos = %d OR b.id_pos = %<d OR a.id_pos = %<d OR c.id_pos = %<d)\n", reportData.terminal.getId()) : "") +
                            (parentActivity != null && parentActivity.useClient ?
                                    (parentActivity != null && parentActivity.clientId != null ?
                                            (parentActivity.clientId.equals(0) ?
                                                    " AND (f.id_client is not null OR b.id_client is not null OR a.id_client is not null OR c.id_client is not null)\n" :
                                                    String.format(" AND (f.id_client = %d OR b.id_client = %<d OR a.id_client = %<d OR c.id_client = %<d)\n", parentActivity.clientId)) :
                                            " AND (f.id_client is null and b.id_client is null and a.id_client is null and c.id_client is null)\n") : "\n") +
                            "GROUP BY bp.id_produs, p.nume, bp.pret;"
                    , new String[]{sdf1.format(reportData.data_inceput), sdf2.format(reportData.data_sfarsit), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId()), String.valueOf(Manager.getManager().getCurrentOperatorId())}
            );
            // Cleared before refilling so repeated updateView calls do not append duplicate lines.
            reportData.getDetails().clear();
            if (c.moveToFirst()) {
                do {
                    i++;
                    ReportDataDetail rt = new ReportDataDetail();
                    rt.nume = c.getString(0);
                    rt.cant = new BigDecimal(c.getDouble(1)).setScale(3, BigDecimal.ROUND_HALF_UP);
                    rt.pret = new BigDecimal(c.getDouble(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    rt.valoare = new BigDecimal(c.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    reportData.getDetails().add(rt);
                    if (!noView) {
                        View row;
                        // Reuses existing rows and inflates only when there are more results than
                        // children. With 3 rows shown and 5 results, rows 1 to 3 are rewritten and
                        // 2 are added.
                        if (prodListView.getChildCount() < i) {
                            row = inflater.inflate(R.layout.activity_reports_local_day_operator_row, prodListView, false);
                            prodListView.addView(row);
                        } else {
                            row = prodListView.getChildAt(i - 1);
                        }
                        ((TextView) row.findViewById(R.id.rap_op_day_row_name)).setText(rt.nume);
                        ((TextView) row.findViewById(R.id.rap_op_day_row_cant)).setText(df3.format(rt.cant));
                        ((TextView) row.findViewById(R.id.rap_op_day_row_pret)).setText(df2.format(rt.pret));
                        ((TextView) row.findViewById(R.id.rap_op_day_row_valoare)).setText(df2.format(rt.valoare));
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!noView) {
                // Drop leftover rows from a previous, longer result
                while (prodListView.getChildCount() > 0 && prodListView.getChildCount() > i) {
                    prodListView.removeViewAt(prodListView.getChildCount() - 1);
                }
            }
        } catch (Exception exc) {
            Log.i("ReportLocalDayOperator", exc.getMessage());
        } finally {
            // Closes a cursor that an exception left open; the normal path has already closed each
            // one.
            if (c != null && c.isClosed() == false) {
                c.close();
            }
        }

    }

    @Override
    public String getDesc1() {
        // Also used as the print document comment, the email subject and the prefix of the export
        // file names.
        return baseActivity.getString(R.string.report_local_period_day_desc1);
    }

    @Override
    public String getDesc2() {
        return baseActivity.getString(R.string.report_local_op_day_desc2);
    }

    @Override
    public void setBaseActivity(ReportsActivity reportsActivity) {
        this.baseActivity = reportsActivity;
    }

    /**
     * Returns the rendered report text, or null on any failure. A null printer selects the PDF
     * format and adds the PDF helper functions to the script. The script gets sb, reportData,
     * comerciant, langLocale and, when there is a printer, logoHeight; the result is whatever the
     * script appended to sb.
     */
    public String getReportPrintFormat(ReportData reportData, PrinterController printer) {
        PrinterType printerType = (printer != null ? printer.getPrinterType() : null);
        StringBuffer sb = new StringBuffer();
        String javaScriptFormat = null, langLocale = Manager.getManager().getCurrentLocale().getLanguage();
        Comerciant comerciant = Manager.getManager().getDb().getComerciant();
        // Each enter must be matched by an exit on the same thread, which is why every return path
        // below calls Context.exit.
        org.mozilla.javascript.Context jsContext = org.mozilla.javascript.Context.enter();
        // Level -1 runs the script in interpreted mode, which Rhino needs on Android because it
        // cannot load generated JVM bytecode there.
        jsContext.setOptimizationLevel(-1);
        ScriptableObject s = null;
        try {
            // Base type 0 stands for no printer and makes getFormatFileName pick the PDF format.
            FileFormat fileFormat = getFormatFileName(printerType == null ? 0 : printerType.getBaseType(), langLocale);
            if (fileFormat == null) {
                org.mozilla.javascript.Context.exit();
                return null;
            }
            InputStream is = null;
            // Paths starting with "t_" are read from the app's bundled assets under formats; any
            // other path is read from the formats folder in the app's private files directory.
            if (fileFormat.path.startsWith("t_")) {
                is = TeltariaPosApp.getContext().getAssets().open("formats/" + fileFormat.path);
            } else {
                //data/data/com.teltaria.sedonapos/files/formats/
                is = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + fileFormat.path);
            }
            javaScriptFormat = Manager.readStream(is);
        } catch (Exception e) {
            Log.i("getReportPrintFormat", "Error:" + e.getMessage());
            org.mozilla.javascript.Context.exit();
            return null;
        }

        try {
            s = jsContext.initStandardObjects();
            ScriptableObject.putProperty(s, "sb", org.mozilla.javascript.Context.javaToJS(sb, s));
            ScriptableObject.putProperty(s, "reportData", org.mozilla.javascript.Context.javaToJS(reportData, s));
            ScriptableObject.putProperty(s, "comerciant", org.mozilla.javascript.Context.javaToJS(comerciant, s));
            ScriptableObject.putProperty(s, "langLocale", org.mozilla.javascript.Context.javaToJS(langLocale, s));
            if (printer != null) {
                ScriptableObject.putProperty(s, "logoHeight", org.mozilla.javascript.Context.javaToJS(printer.getLogoHeight(), s));
            }
            // Concatenates the shared functions, the PDF functions for PDF output, and the format
            // script, then evaluates them as one source. The name and line number only label error
            // messages.
            jsContext.evaluateString(s, Manager.getJSFunctions() + (printerType == null ? Manager.getJSpdfFunctions() : "") + javaScriptFormat, "formatRaportOperatorDay:", 1, null);

        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            // Returns null on a script error; the finally block still exits the context.
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        return sb.toString();
    }

    /**
     * Writes reportData as JSON to the export folder on external storage and returns the file, or
     * null when the folder cannot be created or the file cannot be opened. The name is built from
     * the field this.reportData while the content comes from the argument; the buttons pass the
     * field, so both match. PrintWriter truncates an existing file, so exporting again with the
     * same operator and dates replaces the earlier export.
     */
    public File getJsonFile(ReportData reportData) {
        try {
            File file = new File(
                    Environment.getExternalStorageDirectory() +
                            "/TeltariaPOS/export/" + baseActivity.getString(R.string.report_local_period_day_desc1) + "_" +
                            this.reportData.operator + "_" + dfd.format(this.reportData.data_inceput) + "_" + dfd.format(this.reportData.data_sfarsit) +
                            ".json"
            );
            // An alert is shown only when the folder is missing and cannot be created; in that
            // case the method falls through and returns null.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.sd_write_error));
            } else {
                PrintWriter writer = new PrintWriter(file);
                // Dates are written with time and zone offset rather than in Gson's default
                // locale-dependent form.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                String s = gson.toJson(reportData);
                writer.println(s);
                writer.close();
                return file;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the asset name from the report key, the printer model or "pdf", and the language.
     * Type 0 with language "en" gives "t_report_cl_period_pdf_en". If the asset is missing, open
     * throws and the method returns null, which printReport reports as "No format". The stream is
     * closed in finally after PrinterType.getFileFormat has used it.
     */
    private FileFormat getFormatFileName(int printerType, String langLocale) {
        String filename = String.format("t_%s_%s_%s", "report_cl_period", (printerType == 0 ? "pdf" : PrinterType.getPrinterModel(printerType)), langLocale);
        InputStream is = null;
        try {
            is = TeltariaPosApp.getContext().getAssets().open("formats/" + filename);
            return PrinterType.getFileFormat(filename, is);
        } catch (IOException exc) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException exc) {
            }
        }
    }


    /**
     * Renders with a null printer to get the PDF text, writes it next to the JSON export under the
     * same base name, and returns the file or null. A rendering failure returns null before any
     * folder or file is created.
     */
    public File getPdfDocument(ReportData reportData) {
        try {
            File file = new File(
                    Environment.getExternalStorageDirectory() +
                            "/TeltariaPOS/export/" + baseActivity.getString(R.string.report_local_period_day_desc1) + "_" +
                            this.reportData.operator + "_" + dfd.format(this.reportData.data_inceput) + "_" + dfd.format(this.reportData.data_sfarsit) +
                            ".pdf"
            );
            String pdf = getReportPrintFormat(reportData, null);
            if (pdf == null) {
                return null;
            }
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.sd_write_error));
            } else {
                PrintWriter writer = new PrintWriter(file);
                int countOcc = 0;
                // Counts page objects for the page count. The [^s] excludes "/Type /Pages", so
                // three page objects plus one pages node give a count of 3.
                Pattern p = Pattern.compile("/Type\\s*/Page[^s]");
                Matcher m = p.matcher(pdf);

                while (m.find()) {
                    countOcc += 1;
                }
                // Replace the page-count placeholder with the number of pages found
                pdf = pdf.replace("!@$!#!@#%@!@&#!#*@#!", String.valueOf(countOcc));
                writer.println(pdf);
                writer.close();
                return file;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set only by printReport in noView mode and never cleared, so it may hold an error from an
     * earlier call.
     */
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public int getImageId() {
        return R.drawable.today_50;
    }
}
