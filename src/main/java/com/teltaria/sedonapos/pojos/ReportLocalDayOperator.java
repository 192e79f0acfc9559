/*
 * Builds the day report of the current operator: sales, discounts and cash taken for one date, and
 * the products sold, read from the local SQLite tables for the document types picked in a bitmask.
 * getReportView inflates the screen once and wires the date picker, the document picker, PDF
 * export, e-mail, print and settings, and each change calls updateView to query again. updateView
 * fills ReportData, which the print path hands to a JavaScript template with a StringBuffer the
 * script writes into. The same text becomes the PDF when no printer is given, and the JSON export
 * is the ReportData serialized by Gson. With noView set, the screen is skipped and errors go to
 * lastErrorMessage instead of alerts.
 */
package com.teltaria.sedonapos.pojos;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltaria.sedonapos.R;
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

public class ReportLocalDayOperator  implements Report {

    /**
     * Holds the last query results; it is created in the Context constructor or in getReportView,
     * so with the Activity constructor it stays null until the view is built.
     */
    private ReportData reportData;
    private String lastErrorMessage;
    /**
     * Day format for the date label and for the export file names, e.g. 05.03.2021.
     */
    private SimpleDateFormat dfd = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Money format: two fixed decimals with grouping, so 1234.5 shows as 1,234.50.
     */
    private DecimalFormat df2 = new DecimalFormat("#,##0.00");
    /**
     * Quantity format: up to three decimals, so 2.500 shows as 2.5 and 3.000 as 3.
     */
    private DecimalFormat df3 = new DecimalFormat("#,##0.###");
    private TextView dataTextView;
    private TextView operatorTextView;
    private TextView documentTextView;
    private TextView totalTextView;
    private TextView discountTextView;
    private TextView incasariTextView;
    private LinearLayout prodListView;
    private Context baseActivity;
    private LayoutInflater inflater;
    /**
     * Bitmask of the DOCUMENT_* values below; each value is a separate bit, so fiscal receipts
     * plus invoices is 1 | 2 = 3.
     */
    private int documentFlags;
    /**
     * Cached root view; getReportView returns it on later calls instead of inflating again.
     */
    private View convertView;
    static int DOCUMENT_FISCAL_RECEIPT = 1;
    static int DOCUMENT_INVOICE = 2;
    static int DOCUMENT_NOTICE = 4;
    static int DOCUMENT_ORDER = 8;
    static int DOCUMENT_CASH_RECEIPT = 16;
    private TextView dialogErrorTxt;
    /**
     * One lazily made Runnable that clears the dialog error, kept so removeCallbacks can cancel
     * the pending copy.
     */
    private Runnable postRun;
    private boolean noView;
    /**
     * Set when the default printer is removed in the settings dialog; the stored setting only
     * changes if OK is then pressed.
     */
    private boolean delPrinterClicked;



    /**
     * Result of one updateView run; the print script and Gson read these fields directly.
     */
    public class ReportData{
        public Date data;
        public String operator;
        public String documente;
        public BigDecimal total_vanzari;
        public BigDecimal total_discount;
        public BigDecimal total_incasari;
        private ArrayList<ReportDataDetail> details;
        /**
         * Creates the list on first use, so callers and the JSON never see a null list after
         * updateView.
         */
        public ArrayList<ReportDataDetail> getDetails(){
            if (details==null)
                details = new ArrayList<ReportDataDetail>();
            return details;
        }

    }

    /**
     * One grouped row per product and unit price, as returned by the third query in updateView.
     */
    public class ReportDataDetail{
        public String nume;
        public BigDecimal cant;
        public BigDecimal pret;
        public BigDecimal valoare;
    }

    public ReportLocalDayOperator(Activity baseActivity){
        this.baseActivity=baseActivity;
    }

    /**
     * Used without a screen: the date is given, the operator and document flags are read from
     * Manager, and updateView then only fills reportData.
     */
    public ReportLocalDayOperator(Context baseActivity, boolean noView, Date data) {

        this.baseActivity=baseActivity;
        this.noView=noView;
        reportData = new ReportData();
        reportData.data=data;
        reportData.operator = Manager.getManager().getCurrentOperatorName();
        documentFlags = Manager.getManager().getReportLocalOpDay_docFlags();

    }

    @Override
    public int getImageId() {
        return R.drawable.today_50;
    }

    @Override
    public View getReportView(final LayoutInflater inflater, ViewGroup container) {

        // Later calls return the cached view untouched, keeping the user's date and flags.
        if (convertView!=null) return convertView;

        this.inflater=inflater;

        documentFlags =  Manager.getManager().getReportLocalOpDay_docFlags();

        View  v = inflater.inflate(R.layout.activity_reports_local_day_operator, container,false);

        // Replaces any data from the constructor, so the screen always starts on today's date.
        reportData = new ReportData();

        dataTextView = (TextView) v.findViewById(R.id.rap_op_day_data_text);
        reportData.data=new Date(); // setam valoarea
        reportData.operator = Manager.getManager().getCurrentOperatorName();

        dataTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Calendar c = Calendar.getInstance();
                c.setTime(reportData.data);
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                TeltariaPosApp.showDatePicker(baseActivity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker reports 0-based months, hence the +1; the date picked
                                // then drives every query in updateView.
                                reportData.data=UserFunctions.getDate(year,monthOfYear+1,dayOfMonth,false);
                                updateView();

                            }
                        }, mYear, mMonth, mDay);
            }
        });

        operatorTextView= (TextView) v.findViewById(R.id.rap_op_day_opetator_text);
        documentTextView = (TextView) v.findViewById(R.id.rap_op_period_document_text);
        totalTextView = (TextView) v.findViewById(R.id.rap_op_day_total_vanzari_text);
        discountTextView = (TextView) v.findViewById(R.id.rap_op_day_total_discount_text);
        incasariTextView = (TextView) v.findViewById(R.id.rap_op_day_total_incasari_text);

        prodListView = (LinearLayout) v.findViewById(R.id.productsListView);

        // Fills the totals and rows first; updateDocumentsText then sets the document label and
        // reportData.documente.
        updateView();

        updateDocumentsText();

        documentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog alert = new Dialog(baseActivity,R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.activity_reports_documents_selection);

                dialogErrorTxt = (TextView) alert.findViewById(R.id.errorTextView);

                final CheckBox SimpleCbox =  alert.findViewById(R.id.bon_checkbox);
                final CheckBox invoiceCbox =  alert.findViewById(R.id.factura_checkbox);
                final CheckBox noticeCbox =  alert.findViewById(R.id.aviz_checkbox);
                final CheckBox orderCbox =  alert.findViewById(R.id.comanda_checkbox);
                final CheckBox cashRecCbox =  alert.findViewById(R.id.chitanta_checkbox);


                // Pre-ticks one box for each bit set in the current flags.
                if ((documentFlags & ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT) == ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT)
                    SimpleCbox.setChecked(true);

                if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_INVOICE) == ReportLocalDayOperator.DOCUMENT_INVOICE)
                    invoiceCbox.setChecked(true);

                if ((documentFlags & ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT) == ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT)
                    cashRecCbox.setChecked(true);

                if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_NOTICE) == ReportLocalDayOperator.DOCUMENT_NOTICE)
                    noticeCbox.setChecked(true);

                if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_ORDER) == ReportLocalDayOperator.DOCUMENT_ORDER)
                    orderCbox.setChecked(true);



                alert.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Rebuilds the mask from the boxes, e.g. invoice and order ticked gives 2
                        // | 8 = 10.
                        int flags=0;
                        if (SimpleCbox.isChecked())
                            flags = flags | ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT;

                        if (invoiceCbox.isChecked())
                            flags = flags | ReportLocalDayOperator.DOCUMENT_INVOICE;

                        if (cashRecCbox.isChecked())
                            flags = flags | ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT;

                        if (noticeCbox.isChecked())
                            flags = flags | ReportLocalDayOperator.DOCUMENT_NOTICE;

                        if (orderCbox.isChecked())
                            flags = flags | ReportLocalDayOperator.DOCUMENT_ORDER;

                        // An empty mask is refused: the error shows for 3000 ms and the dialog
                        // stays open.
                        if (flags==0){

                            dialogErrorTxt.setText(baseActivity.getString(R.string.report_local_period_documents_not_enabled));
                            // Cancels the previous clear, so repeated clicks restart the 3 second
                            // timer.
                            dialogErrorTxt.removeCallbacks(getPostRun());
                            dialogErrorTxt.postDelayed(getPostRun(),3000);
                            return;
                        }
                        else{
                            documentFlags=flags;
                            // The flags are stored in Manager so the next screen and the Context
                            // constructor use the same choice.
                            Manager.getManager().setReportLocalOpDay_docFlags(flags);
                            updateDocumentsText();
                            updateView();
                            alert.dismiss();
                        }


                    }
                });

                alert.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });


                alert.show();
            }
        });


        ImageButton exportJsonButton=  v.findViewById(R.id.report_btn_pdf);
        exportJsonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A null result means the folder could not be made or no template output came
                // back; nothing is opened then.
                File fl = getPdfDocument(reportData);

                if (fl!=null){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through the app's FileProvider authority with a read
                    // grant, as a plain file path cannot be opened by another app.
                    Uri apkURI = FileProvider.getUriForFile(
                            baseActivity,
                            "com.teltaria.sedonapos.fileProvider", fl);

                    intent.setDataAndType(apkURI, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try{
                        baseActivity.startActivity(intent);
                    }catch (ActivityNotFoundException e){
                        TeltariaPosApp.showAlert(baseActivity,
                                baseActivity.getString(R.string.activity_records_no_app ));
                    }
                }


            }
        });


        ImageButton sendEmailButton=  v.findViewById(R.id.report_btn_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The JSON and PDF are both written under external storage, so both need it
                // mounted.
                String state = Environment.getExternalStorageState();
                if(Environment.MEDIA_MOUNTED.equals(state)) {

                    String subject=baseActivity.getString(R.string.report_local_op_day_desc1);

                    String body = baseActivity.getString(R.string.report_op_day_export_json_message);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

                    ArrayList<Uri> uris = new ArrayList<>();

                    // Add data to the intent, the receiving app will decide
                    // what to do with it.
                    File fl = getJsonFile(reportData);

                    // Only files that exist and can be read are attached; if both fail, the
                    // chooser opens with no attachments.
                    if (fl != null && fl.exists() && fl.canRead()) {
                        Uri u = FileProvider.getUriForFile(baseActivity,
                                "com.teltaria.sedonapos.fileProvider", fl);
                        uris.add(u);

                    }


                    fl = getPdfDocument(reportData);
                    if (fl != null && fl.exists() && fl.canRead()) {
                        Uri u = FileProvider.getUriForFile(baseActivity,
                                "com.teltaria.sedonapos.fileProvider", fl);
                        uris.add(u);

                    }

                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


                    baseActivity.startActivity(Intent.createChooser(emailIntent, ""));
                } else {
                    TeltariaPosApp.showAlert(baseActivity,baseActivity.getString(R.string.sdcard_unavailable));
                }


            }
        });


        ImageButton printJsonButton=  v.findViewById(R.id.report_btn_print);
        printJsonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PrinterController printer=null;

                // Printer choice: the saved default address first, then the only printer if
                // exactly one exists, otherwise a chooser dialog.
                String devAddress = Manager.getManager().getReportLocalOpDay_printer();

                printer=PrinterService.getPrinter(devAddress);

                // With no printers at all, printer stays null and printReport shows the
                // missing-printer error.
                if (printer==null){
                    if (PrinterService.getPrinters().size()==1){
                        printer = PrinterService.getPrinterController(0);
                    }else{
                        if (PrinterService.getPrinters().size()>1){
                            new ChoosePrinterDialog(baseActivity, new ChoosePrinterDialog.AfterChooseCallback() {
                                @Override
                                public void afterChoose(final PrinterController printer, boolean setAsDefault) {
                                    // Saving as default stores the device address, so later prints
                                    // skip the chooser.
                                    if (setAsDefault)
                                        Manager.getManager().setReportLocalOpDay_printer(printer.getPrinterType().deviceAddress);
                                     TeltariaPosApp.checkDevicePermissionAndRun(printer, new Runnable() {
                                        @Override
                                        public void run() {
                                            printReport(printer, true);
                                        }
                                    });
                                }
                            });
                            // The dialog callback prints later, so this click must not fall
                            // through to the print below.
                            return;
                        }
                    }
                }

                printReport(printer, true);

            }
        });

        ImageButton settingsButton=  v.findViewById(R.id.report_btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final Dialog alert = new Dialog(baseActivity,R.style.ThemeDialogCustom);
                // Reset on each open so a removal left over from a cancelled dialog is not
                // applied.
                delPrinterClicked=false;

                alert.setContentView(R.layout.activity_reports_local_day_operator_settings);

                final CheckBox printZCheckBox =  alert.findViewById(R.id.printer_print_z_check);
                printZCheckBox.setChecked(Manager.getManager().getReportLocalOpDay_printZ());

                final CheckBox printBeforeZCheckBox =  alert.findViewById(R.id.printer_print_before_z_check);
                printBeforeZCheckBox.setChecked(Manager.getManager().getReportLocalOpDay_printBeforeZ());


                PrinterController printer=null;
                String devAddress = Manager.getManager().getReportLocalOpDay_printer();

                printer=PrinterService.getPrinter(devAddress);
                final TextView printerName =  (TextView) alert.findViewById(R.id.printer_name_line1);
                final TextView printerDescription =  (TextView) alert.findViewById(R.id.printer_name_line2);

                if (printer!=null){
                    printerName.setText(printer.getPrinterName());
                    printerDescription.setText(printer.getPrinterDescription());
                }else{
                    printerName.setText(R.string.rap_op_day_no_default_pronter);
                    printerDescription.setText(null);
                    // With no default set there is nothing to remove, so the button is disabled.
                    alert.findViewById(R.id.printer_del_button).setEnabled(false);
                }

                alert.findViewById(R.id.printer_del_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only the dialog labels change here; the stored default is cleared on OK,
                        // and Cancel keeps it.
                        delPrinterClicked=true;

                        printerName.setText(R.string.rap_op_day_no_default_pronter);
                        printerDescription.setText(null);
                        alert.findViewById(R.id.printer_del_button).setEnabled(false);

                    }
                });

                alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (delPrinterClicked)
                            Manager.getManager().setReportLocalOpDay_printer(null);

                        Manager.getManager().setReportLocalOpDay_printZ(printZCheckBox.isChecked());
                        Manager.getManager().setReportLocalOpDay_printBeforeZ(printBeforeZCheckBox.isChecked());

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

       convertView=v;

        return v;
    }


    /**
     * Renders the report with the printer's template and sends it; returns false for a null
     * printer, a missing template or output or a failed print, reporting the first two as an alert
     * or through lastErrorMessage in noView mode.
     */
    public boolean printReport(PrinterController printer, boolean isPreview) {

        if (printer==null){

            if (noView)
                lastErrorMessage = baseActivity.getString(R.string.activity_pay_no_fiscal_receipt_printer);
            else
                TeltariaPosApp.showAlert(baseActivity,
                        baseActivity.getString(R.string.activity_pay_no_fiscal_receipt_printer ));

            return false;
        }

        TextDocument document = new TextDocument();
        document.setComment(baseActivity.getString(R.string.report_local_op_day_desc1));
        // Uses whatever updateView left in reportData, so updateView must run before printing.
        String txt = getReportPrintFormat(reportData,printer);

        if (txt == null) {
            if (noView)
                lastErrorMessage = "No format";
            else
                TeltariaPosApp.showAlert(baseActivity,"No format");

            return false;
        }

        document.setTextToPrint(txt);

        // isPreview is passed straight to the printer controller, which decides what it does.
        if (!printer.printText(document,isPreview)) {
            return false;
        }


        return true;
    }

    /**
     * The same instance is always returned, which is what lets removeCallbacks find the posted
     * one.
     */
    private Runnable getPostRun(){
        if(postRun==null){
            postRun=new Runnable() {
                @Override
                public void run() {
                    dialogErrorTxt.setText("");
                }
            };
        }
        return postRun;
    }

    /**
     * Joins the names of the selected types with ", " in a fixed order: fiscal receipt, invoice,
     * cash receipt, notice, order; e.g. flags 3 give the receipt and invoice names.
     */
    private void updateDocumentsText(){

        String txt="";
        if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT) ==  ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT)
            txt=txt+baseActivity.getString(R.string.settings_page_documents_bon);

        if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_INVOICE) == ReportLocalDayOperator.DOCUMENT_INVOICE){
            if (txt.length()>0) txt=txt+", ";
            txt=txt+baseActivity.getString(R.string.settings_page_documents_factura);
        }

        if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT) == ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT){
            if (txt.length()>0) txt=txt+", ";
            txt=txt+baseActivity.getString(R.string.settings_page_documents_chitanta);
        }

        if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_NOTICE) ==  ReportLocalDayOperator.DOCUMENT_NOTICE){
            if (txt.length()>0) txt=txt+", ";
            txt=txt+baseActivity.getString(R.string.settings_page_documents_aviz);
        }

        if ((documentFlags &  ReportLocalDayOperator.DOCUMENT_ORDER) ==  ReportLocalDayOperator.DOCUMENT_ORDER){
            if (txt.length()>0) txt=txt+", ";
            txt=txt+baseActivity.getString(R.string.settings_page_documents_comanda);
        }

        documentTextView.setText(txt);
        // Kept in the data so the print template and the JSON show which types were counted.
        reportData.documente=txt;

    }

    @Override
    public void updateView(){
        if (!noView) {
            dataTextView.setText(dfd.format(reportData.data));
            operatorTextView.setText(reportData.operator);
        }

        SQLiteDatabase db = Manager.getManager().getDb().getMyDb();
        Cursor curs=null;
        try{

            // Total vanzari si total incasari

            SimpleDateFormat ddDb = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat ddDbEnding = new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.US);


            // total() returns 0.0 when no rows match, so the totals come back as 0.00 rather than
            // null.
            curs = db.rawQuery("SELECT total(bp.valoare_net) as total_vanzari, total(bp.valoare_discount_real) as total_discount\n" +
                    "FROM bonuri_produse bp \n" +
                    String.format("LEFT JOIN bonuri b on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT)== ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT ? "bp.id_bon = b.id" : "1 = 2") +
                    String.format("LEFT JOIN facturi f on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_INVOICE)== ReportLocalDayOperator.DOCUMENT_INVOICE ? "bp.id_factura = f.id" : "1 = 2") +
                    String.format("LEFT JOIN avize a on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_NOTICE)==  ReportLocalDayOperator.DOCUMENT_NOTICE ? "bp.id_aviz = a.id" : "1 = 2") +
                    String.format("LEFT JOIN comenzi c on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_ORDER)==  ReportLocalDayOperator.DOCUMENT_ORDER ? "bp.id_comanda = c.id" : "1 = 2") +
                    "WHERE COALESCE(f.data,b.data_ora,a.data,c.data) BETWEEN ? and ?\n" +
                    "AND (f.id_operator = ? OR b.id_operator = ? OR a.id_operator = ? OR c.id_operator = ?);",
                    new String[]{ddDb.format(reportData.data),ddDbEnding.format(reportData.data)
                            , String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId())
                    });
            if (curs.moveToFirst()) {
                // The double is rounded half up to cents, e.g. 10.005 as stored in binary may land
                // on 10.00 or 10.01 depending on its exact value.
                reportData.total_vanzari = new BigDecimal(curs.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
                reportData.total_discount = new BigDecimal(curs.getDouble(1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!noView){
                    totalTextView.setText(df2.format(reportData.total_vanzari));
                    discountTextView.setText(df2.format(reportData.total_discount));
                }

            }
            curs.close();

            // Cash taken adds payment lines of fiscal receipts with id_metoda_plata = 1 to the
            // amounts of cash receipts; each branch is switched off with "1 = 2" when its type is
            // not selected.
            curs = db.rawQuery("SELECT total(suma) AS total_incasari\n" +
                    "FROM (\n" +
                    "SELECT suma \n" +
                    "FROM bonuri_plati bp  INNER JOIN bonuri b on bp.id_bon = b.id \n"  +
                    String.format("WHERE %s AND b.data_ora BETWEEN ? and ?\n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT)== ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT ? "id_metoda_plata = 1" : "1 = 2") +
                    "AND b.id_operator = ?\n"+
                    "UNION ALL\n" +
                    "SELECT suma\n" +
                    "FROM chitante c\n" +
                    String.format("WHERE %s AND c.data BETWEEN ? and ?\n",(documentFlags&  ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT)== ReportLocalDayOperator.DOCUMENT_CASH_RECEIPT ? "1 = 1" : "1 = 2") +
                    "AND c.id_operator = ?\n"+
                    ");",
                    new String[]{ddDb.format(reportData.data),ddDbEnding.format(reportData.data)
                            , String.valueOf(Manager.getManager().getCurrentOperatorId())
                            , ddDb.format(reportData.data),ddDbEnding.format(reportData.data)
                            , String.valueOf(Manager.getManager().getCurrentOperatorId())


                    });
            if (curs.moveToFirst()) {
                reportData.total_incasari = new BigDecimal(curs.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!noView)
                    incasariTextView.setText(df2.format(reportData.total_incasari));
            }
            curs.close();


            // Same joins and filters as the totals query, grouped by product and unit price, so
            // one product sold at two prices gives two rows.
            curs = db.rawQuery(
                    "SELECT  p.nume , sum(bp.cantitate) as total_cantitate, bp.pret, sum(bp.valoare_net) as valoare,sum(valoare_discount_real) as discount\n"+
                    "FROM bonuri_produse bp \n" +
                            "LEFT JOIN produse p ON bp.id_produs = p.id\n"+
                            String.format("LEFT JOIN bonuri b on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT)== ReportLocalDayOperator.DOCUMENT_FISCAL_RECEIPT ? "bp.id_bon = b.id" : "1 = 2") +
                            String.format("LEFT JOIN facturi f on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_INVOICE)== ReportLocalDayOperator.DOCUMENT_INVOICE ? "bp.id_factura = f.id" : "1 = 2") +
                            String.format("LEFT JOIN avize a on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_NOTICE)==  ReportLocalDayOperator.DOCUMENT_NOTICE ? "bp.id_aviz = a.id" : "1 = 2") +
                            String.format("LEFT JOIN comenzi c on %s \n",(documentFlags &  ReportLocalDayOperator.DOCUMENT_ORDER)==  ReportLocalDayOperator.DOCUMENT_ORDER ? "bp.id_comanda = c.id" : "1 = 2") +
                            "WHERE COALESCE(f.data,b.data_ora,a.data,c.data) BETWEEN ? and ?\n" +
                            "AND (f.id_operator = ? OR b.id_operator = ? OR a.id_operator = ? OR c.id_operator = ?)\n" +
                            "GROUP BY bp.id_produs, p.nume,bp.pret ;",
                    new String[]{ddDb.format(reportData.data),ddDbEnding.format(reportData.data)
                            , String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId()),
                            String.valueOf(Manager.getManager().getCurrentOperatorId())
                    });

            // Cleared first so a new date or new flags never keep rows from the previous run.
            reportData.getDetails().clear();
            int counter=0;

            if (curs.moveToFirst()) {

                // 1-based index of the current row; ends one past the last row
                counter=1;
                do{

                    ReportDataDetail rdd= new ReportDataDetail();
                    rdd.nume=curs.getString(0);
                    // The quantity keeps 3 places, as df3 shows it.
                    rdd.cant=new BigDecimal(curs.getDouble(1)).setScale(3, BigDecimal.ROUND_HALF_UP);
                    rdd.pret=new BigDecimal(curs.getDouble(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    rdd.valoare=new BigDecimal(curs.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP);

                    reportData.getDetails().add(rdd);
                    if (!noView) {

                        View v;
                        // Rows are reused by position and only inflated when there are fewer
                        // children than rows so far; inflater is the one saved in getReportView.
                        if (prodListView.getChildCount() < counter) {
                            v = inflater.inflate(R.layout.activity_reports_local_day_operator_row, prodListView, false);
                            prodListView.addView(v);
                        } else {
                            v = prodListView.getChildAt(counter - 1);
                        }

                        ((TextView) v.findViewById(R.id.rap_op_day_row_name)).setText(rdd.nume);
                        ((TextView) v.findViewById(R.id.rap_op_day_row_cant)).setText(df3.format(rdd.cant));
                        ((TextView) v.findViewById(R.id.rap_op_day_row_pret)).setText(df2.format(rdd.pret));
                        ((TextView) v.findViewById(R.id.rap_op_day_row_valoare)).setText(df2.format(rdd.valoare));
                    }

                    counter++;
                }while(curs.moveToNext());

            }
            curs.close();


            // Stergem orice in plus
            if (!noView) {
                // Trims children past the last row: with 3 rows counter ends at 4 and children
                // beyond 3 go; with no rows counter stays 0 and all are removed.
                while (prodListView.getChildCount() > 0 && prodListView.getChildCount() >= counter) {
                    prodListView.removeViewAt(prodListView.getChildCount() - 1);    // sterge ultimul
                }
            }

        }catch(Exception ex){
            // Any query or view error is only logged, so reportData may be left partly updated.
            Log.i("ReportLocalDayOperator",ex.getMessage());
        }finally{
            // Closes the cursor if an exception skipped the explicit close calls.
            if (curs!=null && !curs.isClosed()) curs.close();

        }
    }

    @Override
    public String getDesc1() {
        return baseActivity.getString(R.string.report_local_op_day_desc1);
    }

    @Override
    public String getDesc2() {
        return baseActivity.getString(R.string.report_local_op_day_desc2);
    }

    @Override
    public void setBaseActivity(ReportsActivity parentActivity) {
        baseActivity=parentActivity;
    }


    /**
     * Runs a JavaScript template that writes the report into a StringBuffer; a null printer
     * selects the PDF template and PDF helper functions, and any failure gives null.
     */
    public String getReportPrintFormat(ReportData rd,  PrinterController printer)
    {
        PrinterType printerType=null;
        if (printer!=null)
            printerType= printer.getPrinterType();

        StringBuffer sb = new StringBuffer();
        String locale = Manager.getManager().getCurrentLocale().getLanguage();

        Comerciant comerciant=Manager.getManager().getDb().getComerciant();

        String outPrint;

        org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
        context.setOptimizationLevel(-1);

        try
        {
            // Base type 0 means no printer and maps to the "pdf" template in getFormatFileName.
            FileFormat ff = getFormatFileName(printerType==null?0:printerType.getBaseType(),locale);
            if (ff == null) {
                org.mozilla.javascript.Context.exit();
                return null;
            }
            InputStream json=null;

            // Names starting with "t_" are bundled assets; others are read from the formats folder
            // in the app's files directory.
            if (ff.path.startsWith("t_"))
              json= TeltariaPosApp.getContext().getAssets().open("formats/"+ff.path);
            else
              json=new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString()+"/formats/"+ff.path);

            String formatJs = Manager.readStream(json);

            try{
                ScriptableObject scope = context.initStandardObjects();
                // The script sees sb, reportData, comerciant and langLocale, plus logoHeight when
                // a printer is given; its output is whatever it appends to sb.
                ScriptableObject.putProperty(scope, "sb", org.mozilla.javascript.Context.javaToJS(sb, scope));
                ScriptableObject.putProperty(scope, "reportData",org.mozilla.javascript.Context.javaToJS(rd,scope));
                ScriptableObject.putProperty(scope, "comerciant", org.mozilla.javascript.Context.javaToJS(comerciant,scope));
                ScriptableObject.putProperty(scope, "langLocale", org.mozilla.javascript.Context.javaToJS(locale,scope));
                if (printer!=null)
                    ScriptableObject.putProperty(scope, "logoHeight", org.mozilla.javascript.Context.javaToJS(printer.getLogoHeight(),scope));


                // The shared JavaScript helpers are put before the template so the template can
                // call them.
                String jsf = Manager.getJSFunctions();
                if (printerType==null)
                    jsf += Manager.getJSpdfFunctions();


                context.evaluateString(scope,jsf+formatJs,"formatRaportOperatorDay:",1,null);
            }
            catch(Exception e){
                Log.i("JS", e.getMessage());
                return null;
            }
            finally {
                // Every path through here leaves the script context it entered.
                org.mozilla.javascript.Context.exit();
            }

            outPrint = sb.toString();

        }catch(Exception ex){
            org.mozilla.javascript.Context.exit();
            Log.i("getReportPrintFormat","Error:"+ex.getMessage());
            return null;
        }

        return outPrint;
    }


    /**
     * Writes rd as JSON to the export folder; the file name comes from this report's own operator
     * and date, not from rd, and a file of that name is overwritten.
     */
    public File getJsonFile(ReportData rd){


        File fname = new File(Environment.getExternalStorageDirectory() +
                "/TeltariaPOS/export/"+baseActivity.getString(R.string.report_local_op_day_desc1)+"_"+reportData.operator+"_"+dfd.format(reportData.data)+".json");


        File parent = fname.getParentFile();
        // Fails with an alert when the export folder is missing and cannot be created.
        if (!parent.exists() && !parent.mkdirs()) {
            TeltariaPosApp.showAlert(baseActivity,
                    baseActivity.getString(R.string.sd_write_error ));
            return null;
        }

        try {
            PrintWriter out = new PrintWriter(fname);

            String currentDateString = "yyyy-MM-dd'T'HH:mm:ssZ";

            // Dates are written with a time zone offset, e.g. 2021-03-05T14:30:00+0200; Gson also
            // writes the private details list.
            Gson gson= new GsonBuilder()
                    .setDateFormat(currentDateString)
                    .create();

            String json = gson.toJson(rd);


            out.println(json);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return fname;

    }


    /**
     * Looks up the template named t_report_op_day_<model or pdf>_<language> in the bundled
     * formats; a missing asset gives null.
     */
    private FileFormat getFormatFileName(int printerType, String locale){

        String fname=String.format("t_%s_%s_%s","report_op_day",printerType==0?"pdf":PrinterType.getPrinterModel(printerType),locale);
        InputStream json=null;
        try {
            json = TeltariaPosApp.getContext().getAssets().open("formats/"+fname);
            // The stream is only passed to PrinterType.getFileFormat; the finally block closes it.
            return PrinterType.getFileFormat(fname,json);

        } catch (IOException e) {
            return null;
        }finally{
            try {
                if (json!=null)json.close();
            } catch (IOException e) {    }
        }
    }

    /**
     * Runs the PDF template with no printer and saves its text as a .pdf in the export folder,
     * named like the JSON file; returns null on a folder, template or write failure.
     */
    public File getPdfDocument(ReportData rd){


        int pages=0;

        File fname = new File(Environment.getExternalStorageDirectory() +
                "/TeltariaPOS/export/"+baseActivity.getString(R.string.report_local_op_day_desc1)+"_"+reportData.operator+"_"+dfd.format(reportData.data)+".pdf");

        // The template runs before the folder check, so a folder error is still reported even when
        // the template fails.
        String reportPrintFormat = getReportPrintFormat(rd,null);

        File parent = fname.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            TeltariaPosApp.showAlert(baseActivity,
                    baseActivity.getString(R.string.sd_write_error ));
            return null;
        }

        if (reportPrintFormat == null)
            return null;

        try {
            PrintWriter out = new PrintWriter(fname);


            // Counts page objects: "/Type /Page" needs one more character that is not "s", so
            // "/Type /Pages" is left out; two pages and one Pages node give 2.
            Pattern pattern = Pattern.compile("/Type\\s*/Page[^s]");
            Matcher matcher = pattern.matcher(reportPrintFormat);
            while (matcher.find()) {
                pages++;
            }

            // the template holds a placeholder for the total page count
            reportPrintFormat = reportPrintFormat.replace("!@$!#!@#%@!@&#!#*@#!",String.valueOf(pages));

            out.println(reportPrintFormat);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return fname;

    }

    /**
     * Only set by printReport in noView mode; it is not cleared by a later successful print.
     */
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

}
