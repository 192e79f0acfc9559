/*
 * Builds a delivery note (Aviz) from the current basket's bon, lets the user set its date,
 * delegate, transport and notes, then saves it and sends it to the aviz printers. onCreate looks
 * up the views and calls configAviz, which fills currentAviz from Manager (number, client,
 * products, totals) and copies it into the form through updateAvizView. The header right area
 * reads the form back into currentAviz with updateAvizFields and then calls print. print validates
 * against every aviz printer, saves, starts printing and closes the screen by starting a new bon.
 * The form fields must be copied into currentAviz before print runs.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.PrinterRunnable;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.SaveAvizCallBack;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AvizActivity  extends Activity {
    /**
     * Aviz being edited; configAviz replaces the instance created in onCreate, and every later
     * step reads and writes this field.
     */
    private Aviz currentAviz;
    /**
     * Used both to show and to parse the date field, so typed text must match the two-digit
     * day.month.year hour:minute:second pattern or saving is refused.
     */
    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormater;
    private RelativeLayout headerRightArea;

    private EditText avizCopii;
    private EditText avizSerie;
    private EditText avizNr;
    private EditText avizData;
    private EditText avizDelegatNume;
    private EditText avizDelegatCI;
    private EditText avizMijlocTransport;
    private EditText avizAltele1;
    private EditText avizAltele2;
    private EditText avizTotalFaraTva;
    private EditText avizTotalTva;
    private EditText avizTotalPlata;

    @Override
    public void onCreate(Bundle savedInstaneState) {
        super.onCreate(savedInstaneState);
        setContentView(R.layout.activity_aviz);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The header's left area acts as a back button.
        this.findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvizActivity.this.onBackPressed();
            }
        });
        headerRightArea = (RelativeLayout) this.findViewById(R.id.headerRightArea);
        headerRightArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button is re-enabled when the date does not parse, or when print() returns
                // true, which it does after a validation or save error so the user can retry. In
                // every other case it stays disabled because the screen is closing or a no-printer
                // dialog is open.
                headerRightArea.setEnabled(false);
                try {
                    // Parsed only to check the text; the parser's own message is shown if it
                    // fails.
                    dateFormat.parse(avizData.getText().toString());
                } catch (ParseException exc) {
                    TeltariaPosApp.showAlert(AvizActivity.this, exc.getMessage());
                    headerRightArea.setEnabled(true);
                    return;
                }
                updateAvizFields();
                if (print()) {
                    headerRightArea.setEnabled(true);
                }
            }
        });

        // Both formatters must exist before configAviz runs, because updateAvizView formats with
        // them; Locale.US keeps the digits and separators of the date text fixed.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        decimalFormater = new DecimalFormat("#,##0.00");

        currentAviz = new Aviz();
        avizCopii = (EditText) findViewById(R.id.aviz_copii);
        // The copy count starts from the stored aviz default.
        avizCopii.setText(String.valueOf(Manager.getManager().getAvizCopies()));
        avizCopii.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) view;
                    String confirmCopies = editText.getText().toString();
                    // isDigitsOnly accepts an empty string, so the length check is needed; on
                    // leaving the field, empty or non-digit text is put back to the default, which
                    // print relies on before its parseInt.
                    if (confirmCopies.length() < 1 || !TextUtils.isDigitsOnly(confirmCopies))
                        editText.setText(String.valueOf(Manager.getManager().getAvizCopies()));
                }
            }
        });
        avizSerie = (EditText) findViewById(R.id.aviz_serie);
        avizNr = (EditText) findViewById(R.id.aviz_numar);
        avizData = (EditText) findViewById(R.id.aviz_data);
        avizDelegatNume = (EditText) findViewById(R.id.aviz_delegat_nume);
        avizDelegatCI = (EditText) findViewById(R.id.aviz_delegat_ci);
        avizMijlocTransport = (EditText) findViewById(R.id.aviz_mijloc_trasport);
        avizAltele1 = (EditText) findViewById(R.id.aviz_obs1);
        avizAltele2 = (EditText) findViewById(R.id.aviz_obs2);
        avizTotalFaraTva = (EditText) findViewById(R.id.aviz_total_fara_tva);
        avizTotalTva = (EditText) findViewById(R.id.aviz_total_tva);
        avizTotalPlata = (EditText) findViewById(R.id.aviz_total_de_plata);

        // Runs last because updateAvizView writes into the views found above.
        configAviz();
    }

    private void configAviz() {
        currentAviz = new Aviz();
        // The number comes from Manager, while the client and the product entries are taken from
        // the bon currently in the basket.
        currentAviz.setNumar(Manager.getManager().getAvizCurrentNumber());
        currentAviz.setClient(Manager.getManager().getCurrentBasket().getCurrentBon().getClient());
        currentAviz.getProduse().addAll(Manager.getManager().getCurrentBasket().getCurrentBon().getProduse());
        // Totals are computed here, before updateAvizView formats them.
        currentAviz.calculateTotalAviz();

        // One runnable serves both the date button and a long press on the date row.
        final Runnable dataRun = new Runnable() {
            @Override
            public void run() {
                // The calendar is captured by both picker callbacks: the date callback only
                // changes c, and the time callback writes c into the field, so a picked date shows
                // once the time callback runs.
                final Calendar c = Calendar.getInstance();
                try {
                    c.setTime(dateFormat.parse(avizData.getText().toString()));
                } catch (ParseException exc) {
                    c.setTime(currentAviz.getData());
                }

                // Preselect the picker with the entered date, or the aviz date if it can't be parsed
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                TeltariaPosApp.showDateTimePicker(AvizActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Calendar.set(year, month, day) leaves the hour and minute in c
                        // unchanged.
                        c.set(year, month, day);
                    }
                }, year, month, day, new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        avizData.setText(dateFormat.format(c.getTime()));
                    }
                }, hour, minute);
            }
        };

        findViewById(R.id.aviz_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataRun.run();
            }
        });

        findViewById(R.id.aviz_data_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dataRun.run();
                return true;
            }
        });

        updateAvizView();
    }

    /**
     * Copies currentAviz into the form; the delegate and transport fields are not filled here.
     * Totals use grouping and two decimals, e.g. 1234.5 shows as 1,234.50 in an English locale.
     */
    private void updateAvizView() {
        avizSerie.setText(currentAviz.getSerie());
        avizNr.setText(String.valueOf(currentAviz.getNumar()));
        avizData.setText(dateFormat.format(currentAviz.getData()));
        avizTotalFaraTva.setText(decimalFormater.format(currentAviz.getTotal_fara_tva()));
        avizTotalTva.setText(decimalFormater.format(currentAviz.getTotal_tva()));
        avizTotalPlata.setText(decimalFormater.format(currentAviz.getTotal_de_plata()));

        avizAltele1.setText(currentAviz.getObs1());
        avizAltele2.setText(currentAviz.getObs2());
    }

    /**
     * Returns without changing anything if the date does not parse. An empty field leaves the
     * aviz's earlier value, so clearing a text box does not clear that value.
     */
    private void updateAvizFields() {
        Date avizDay;
        try {
            avizDay = dateFormat.parse(avizData.getText().toString());
        } catch (ParseException exc) {
            return;
        }
        currentAviz.setData(avizDay);
        if (avizDelegatNume.getText().length() != 0)
            currentAviz.setDelegat_nume(avizDelegatNume.getText().toString());
        if (avizDelegatCI.getText().length() != 0)
            currentAviz.setDelegat_ci(avizDelegatCI.getText().toString());
        if (avizMijlocTransport.getText().length() != 0)
            currentAviz.setMijloc_transport(avizMijlocTransport.getText().toString());
        if (avizAltele1.getText().length() != 0)
            currentAviz.setObs1(avizAltele1.getText().toString());
        if (avizAltele2.getText().length() != 0)
            currentAviz.setObs2(avizAltele2.getText().toString());
    }

    private boolean print() {
        // Runs the copy-count focus check by hand so the text is known to be digits before
        // parseInt.
        avizCopii.getOnFocusChangeListener().onFocusChange(avizCopii, false);
        currentAviz.setCopies(Integer.parseInt(avizCopii.getText().toString()));
        currentAviz.setGestiune(Manager.getManager().getCurrentAdministration());
        currentAviz.setPos(Manager.getManager().getCurrentPos());

        // Only printers set up for the aviz document type.
        ArrayList<PrinterController> printers = PrinterService.getPrinters(Document.DOC_AVIZ);
        if (printers.size() > 0){
            // Every printer validates before anything is saved; the first error message stops
            // printing and returns true so the user can fix it and retry.
            for (PrinterController printerController : printers){
                String errorValidate;
                if ((errorValidate = printerController.validate(currentAviz)) != null) {
                    TeltariaPosApp.showAlert(AvizActivity.this, errorValidate);
                    return true;
                }
            }

            // Saved with itemsPrinted set to true before printing; each controller's callback may
            // save again with its own printed flag.
            if (!Manager.getManager().getDb().saveAviz(currentAviz, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_aviz));
                return true;
            }

            // Printers are processed starting from index 0 through the permission check. close()
            // below runs as soon as this call returns.
            TeltariaPosApp.checkPrintersPermissionsAndRun(printers, 0, new PrinterRunnable() {
                @Override
                public void run(PrinterController controller) {
                    controller.print(currentAviz, new SaveAvizCallBack() {
                        @Override
                        public boolean onSave(Aviz aviz, boolean itemsPrinted) {
                            return Manager.getManager().getDb().saveAviz(aviz, itemsPrinted);
                        }
                    });
                }
            },null);
        } else {
             // With no printer configured the aviz is still saved.
             if (!Manager.getManager().getDb().saveAviz(currentAviz, true)) {
                 TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_aviz));
                 return true;
             }
            // When the no-printer warning is on, closing is left to the dialog's runnable, and
            // false keeps the button disabled while the dialog is open.
            if(Manager.getManager().getAvizPrinterWarning()){
                TeltariaPosApp.showNoPrinterAlert(AvizActivity.this, getString(R.string.activity_aviz_no_printer_confirm), Document.DOC_AVIZ,
                    new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                return false;
            }
        }
        close();
        return false;
    }

    /**
     * Starting a new bon means the products just put on the aviz are not left in the basket.
     */
    private void close() {
        Manager.getManager().getCurrentBasket().createNewBon();
        finish();
    }
}
