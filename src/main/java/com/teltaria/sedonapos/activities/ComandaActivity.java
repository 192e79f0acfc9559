/*
 * Builds a sales order (Comanda) from the basket's current receipt and lets the user review it,
 * edit its two dates and notes, then save and print it. onCreate binds the views and calls
 * configComanda, which fills currentComanda from the Manager singleton and pushes its values into
 * the fields through updateComandaView. Tapping the header's right area runs updateComandaFields
 * to read the edited values back, then print() to validate, save and print. close() ends the flow
 * by giving the basket a fresh receipt and finishing the activity.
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
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.SaveComandaCallBack;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ComandaActivity extends Activity {
    /**
     * The order being edited; it starts from the current receipt's client and products and is what
     * gets saved and handed to every printer.
     */
    private Comanda currentComanda;
    private EditText comandaNr;
    private EditText comandaData;
    private EditText comandaDataLivrare;
    private EditText comandaAltele1;
    private EditText comandaAltele2;
    private EditText comandaTotalTva;
    private EditText comandaTotalPlata;
    private EditText comandaTotalFaraTva;
    private EditText comandaCopii;
    private RelativeLayout headerRightArea;

    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormater;
    /**
     * Set by updateComandaFields: true only when both date fields parsed. The header click handler
     * reads it right after the call.
     */
    private boolean comandaFieldsValid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comanda);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // header area
        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headerRightArea = (RelativeLayout) findViewById(R.id.headerRightArea);
        headerRightArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while printing so a double tap cannot save or print the same comanda
                // twice. It is re-enabled when a date field cannot be read or when print() returns
                // true, meaning an alert was shown and the screen stays open.
                headerRightArea.setEnabled(false);

                updateComandaFields();
                if (!comandaFieldsValid) {
                    headerRightArea.setEnabled(true);
                    return;
                }

                if (print()) {
                    headerRightArea.setEnabled(true);
                }
            }
        });

        // One pattern serves display, the pickers and parsing, so a date field's text must match
        // it exactly or updateComandaFields rejects it.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        // Totals are shown with two decimals and grouping, e.g. 1234.5 becomes 1,234.50 where the
        // locale uses a comma for grouping.
        decimalFormater = new DecimalFormat("#,##0.00");

        // Replaced by a fresh instance in configComanda at the end of onCreate.
        currentComanda = new Comanda();

        comandaCopii = (EditText) findViewById(R.id.comanda_copii);
        // Starts at the configured default copy count.
        comandaCopii.setText(String.valueOf(Manager.getManager().getComandaCopies()));
        comandaCopii.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) view;
                    String curent = et.getText().toString();
                    // An empty or non-digit entry falls back to the default when focus leaves.
                    // print() calls this listener itself so that Integer.parseInt only sees
                    // digits.
                    if (curent.length() < 1 || !TextUtils.isDigitsOnly(curent)) {
                        et.setText(String.valueOf(Manager.getManager().getComandaCopies()));
                    }
                }
            }
        });

        comandaNr = (EditText) findViewById(R.id.numar_comanda);
        comandaData = (EditText) findViewById(R.id.comanda_data);
        comandaDataLivrare = (EditText) findViewById(R.id.comanda_data_livrarii);
        comandaAltele1 = (EditText) findViewById(R.id.comanda_obs1);
        comandaAltele2 = (EditText) findViewById(R.id.comanda_obs2);
        comandaTotalFaraTva = (EditText) findViewById(R.id.comanda_total_fara_tva);
        comandaTotalTva = (EditText) findViewById(R.id.comanda_total_tva);
        comandaTotalPlata = (EditText) findViewById(R.id.comanda_total_de_plata);

        // Must run after all fields are bound, because it ends by writing the order's values into
        // them.
        configComanda();
    }

    private void configComanda() {
        currentComanda = new Comanda();

        // The order number comes from the Manager, so the displayed number is whatever it reports
        // at this moment.
        int nr = Manager.getManager().getComandaCurrentNumber();
        currentComanda.setNumar(nr);

        currentComanda.setClient(Manager.getManager().getCurrentBasket().getCurrentBon().getClient());

        // The receipt's product entries are appended to the order's list and then totalled, so the
        // totals shown reflect exactly those lines.
        currentComanda.getProduse().addAll(Manager.getManager().getCurrentBasket().getCurrentBon().getProduse());

        currentComanda.calculateTotalComanda();

        // Opens a date/time picker seeded from the date field's current text, or from the order's
        // date when that text does not parse. Both callbacks share one Calendar, so the date
        // picked is combined with the time picked.
        final Runnable dataRun = new Runnable() {
            @Override
            public void run() {
                final Calendar cal = Calendar.getInstance();
                Date parsedDate;
                try {
                    parsedDate = dateFormat.parse(comandaData.getText().toString());
                } catch (ParseException e) {
                    parsedDate = currentComanda.getData();
                }
                cal.setTime(parsedDate);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                TeltariaPosApp.showDateTimePicker(ComandaActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
                        // Changes only year, month and day; hour, minute and second stay as
                        // parsed.
                        cal.set(i, i2, i3);
                    }
                }, year, month, day, new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                        cal.set(Calendar.HOUR_OF_DAY, i);
                        cal.set(Calendar.MINUTE, i2);
                        // The field is rewritten from the time callback, using the date already
                        // stored in the shared calendar by onDateSet.
                        comandaData.setText(dateFormat.format(cal.getTime()));
                    }
                }, hour, minute);
            }
        };

        // Same as dataRun but for the delivery date field and the order's delivery date.
        final Runnable dataLivrareRun = new Runnable() {
            @Override
            public void run() {
                final Calendar cal = Calendar.getInstance();
                Date parsedDate;
                try {
                    parsedDate = dateFormat.parse(comandaDataLivrare.getText().toString());
                } catch (ParseException e) {
                    parsedDate = currentComanda.getData_livrare();
                }
                cal.setTime(parsedDate);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                TeltariaPosApp.showDateTimePicker(ComandaActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
                        cal.set(i, i2, i3);
                    }
                }, year, month, day, new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                        cal.set(Calendar.HOUR_OF_DAY, i);
                        cal.set(Calendar.MINUTE, i2);
                        comandaDataLivrare.setText(dateFormat.format(cal.getTime()));
                    }
                }, hour, minute);
            }
        };

        // The button click and the long press on the surrounding layout both open the same picker.
        findViewById(R.id.comanda_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataRun.run();
            }
        });

        findViewById(R.id.comanda_data_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dataRun.run();
                return true;
            }
        });

        findViewById(R.id.comanda_data_livrarii_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataLivrareRun.run();
            }
        });

        findViewById(R.id.comanda_data_livrarii_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dataLivrareRun.run();
                return true;
            }
        });

        // Shows the number, both dates, the three totals and both notes of the freshly built
        // order.
        updateComandaView();
    }

    private void updateComandaView() {
        comandaNr.setText(String.valueOf(currentComanda.getNumar()));
        comandaData.setText(dateFormat.format(currentComanda.getData()));
        comandaDataLivrare.setText(dateFormat.format(currentComanda.getData_livrare()));

        comandaTotalFaraTva.setText(decimalFormater.format(currentComanda.getTotal_fara_tva()));
        comandaTotalTva.setText(decimalFormater.format(currentComanda.getTotal_tva()));
        comandaTotalPlata.setText(decimalFormater.format(currentComanda.getTotal_de_plata()));

        comandaAltele1.setText(currentComanda.getObs1());
        comandaAltele2.setText(currentComanda.getObs2());
    }

    private void updateComandaFields() {
        // Reset first, so an early return on a parse error leaves the flag false.
        comandaFieldsValid = false;
        Date parsedDate;
        try {
            parsedDate = dateFormat.parse(comandaData.getText().toString());
        } catch (ParseException e) {
            TeltariaPosApp.showAlert(this, e.getLocalizedMessage());
            return;
        }
        // The order date is stored before the delivery date is parsed, so if only the delivery
        // date fails, the new order date is already kept.
        currentComanda.setData(parsedDate);
        try {
            parsedDate = dateFormat.parse(comandaDataLivrare.getText().toString());
        } catch (ParseException e) {
            TeltariaPosApp.showAlert(this, e.getLocalizedMessage());
            return;
        }
        currentComanda.setData_livrare(parsedDate);
        comandaFieldsValid = true;

        // An emptied note field leaves the order's previous note in place instead of clearing it.
        if (comandaAltele1.getText().length() != 0) {
            currentComanda.setObs1(comandaAltele1.getText().toString());
        }
        if (comandaAltele2.getText().length() != 0) {
            currentComanda.setObs2(comandaAltele2.getText().toString());
        }
    }

    /**
     * Returns true when an alert was shown and the screen stays open (the caller then re-enables
     * the header). Returns false when the screen is closing or the no-printer dialog decides.
     */
    private boolean print() {
        // apelez onFocusChangeListener pentru comandaCopii, ca sa se reconfirme valoare (daca a fost stearsa camp...)
        comandaCopii.getOnFocusChangeListener().onFocusChange(comandaCopii, false);
        // Safe to parse here only because the listener call above has replaced empty or non-digit
        // text with the default.
        currentComanda.setCopies(Integer.parseInt(comandaCopii.getText().toString()));

        currentComanda.setGestiune(Manager.getManager().getCurrentAdministration());
        currentComanda.setPos(Manager.getManager().getCurrentPos());

        // Printers configured for order documents. With at least one, the order is validated,
        // saved and printed. With none, it is only saved.
        ArrayList<PrinterController> printers = PrinterService.getPrinters(Document.DOC_COMANDA);
        if (printers.size() > 0) {
            for (PrinterController controller : printers) {
                // The first printer that returns a message stops the flow before anything is
                // saved, and that message is shown.
                String val = controller.validate(currentComanda);
                if (val != null) {
                    TeltariaPosApp.showAlert(this, val);
                    return true;
                }
            }
            // The order is saved before printing starts. A save failure shows an alert and keeps
            // the screen open.
            if (!Manager.getManager().getDb().saveComanda(currentComanda, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_comanda));
                return true;
            }
            // Runs the print action for the printers starting at index 0. Each printer gets a
            // callback that saves the order again through the database with the reset flag it
            // passes.
            TeltariaPosApp.checkPrintersPermissionsAndRun(printers, 0, new PrinterRunnable() {
                @Override
                public void run(PrinterController controller) {
                    controller.print(currentComanda, new SaveComandaCallBack() {
                        @Override
                        public boolean onSave(Comanda comanda, boolean reset) {
                            return Manager.getManager().getDb().saveComanda(comanda, reset);
                        }
                    });
                }
            }, null);
        } else {
            if (!Manager.getManager().getDb().saveComanda(currentComanda, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_comanda));
                return true;
            }
            // When the no-printer warning is enabled, closing is left to the dialog's callback, so
            // returning false here keeps the header disabled while the dialog is up.
            if (Manager.getManager().getComandaPrinterWarning()) {
                TeltariaPosApp.showNoPrinterAlert(this, getString(R.string.activity_comanda_no_printer_confirm), Document.DOC_COMANDA, new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
                return false;
            }
        }
        // Reached after printing has been started, or after a save without printers and with the
        // warning off.
        close();

        return false;
    }

    private void close() {
        // Replacing the receipt empties the basket for the next sale and notifies its handlers
        // with message 0.
        Manager.getManager().getCurrentBasket().createNewBon();
        finish();
    }
}
