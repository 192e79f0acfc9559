/*
 * Turns the current basket's bon into an invoice, a cash receipt or both, or adds a receipt to an
 * invoice taken from the records. The basket's document action is a bitmask whose FACTURA and
 * CHITANTA bits choose which of these happens. onCreate reads the intent's "Action" extra, shows
 * the matching layouts, and builds the documents in configFactura and then configChitanta, because
 * the receipt's sum and description come from the invoice. The save button copies form fields into
 * the objects; print then validates, saves the receipt, saves the invoice and starts printing.
 * printFactura and printChitanta share copy counters and a collate flag when copies are
 * interleaved, and close resets the bon, returns ids to a records caller and finishes.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.PrinterRunnable;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.SaveChitantaCallBack;
import com.teltaria.sedonapos.printer.SaveFacturaCallBack;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FacturareActivity extends Activity {

    /**
     * Values of the intent extra "Action" read in onCreate; when the extra is missing,
     * ACTION_FROM_BASKET is used.
     */
    public static final int ACTION_FROM_BASKET = 1;
    public static final int ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA = 2;

    LinearLayout facturaLayout;
    EditText facturaCopii;
    EditText facturaSerie;
    EditText facturaNumar;
    EditText facturaData;
    EditText facturaMetodaPlata;
    EditText facturaTotalFaraTva;
    EditText facturaTotalTva;
    EditText facturaTotalDePlata;
    EditText facturaDelegatNume;
    EditText facturaDelegatCI;
    EditText facturaMijlocTransport;
    EditText facturaObs1;
    EditText facturaObs2;
    TextView windowTitle;

    LinearLayout chitantaLayout;
    RelativeLayout chitantaHeader;
    Button chitantaAddButton;
    EditText chitantaCopii;
    EditText chitantaSerie;
    EditText chitantaNumar;
    EditText chitantaData;
    EditText chitantaDescriere;
    EditText chitantaSuma;
    EditText chitantaObs1;
    EditText chitantaObs2;

    private SimpleDateFormat dateFormat;
    private DecimalFormat decimalFormater;
    private RelativeLayout headerRightArea;

    /**
     * Taken from the basket when the activity object is constructed, before onCreate runs;
     * configFactura and configChitanta copy its client, and configFactura also copies its
     * products.
     */
    private final Bon currentBon = Manager.getManager().getCurrentBasket().getCurrentBon();
    /**
     * Set only by configFactura when the FACTURA bit is on; it stays null in the records path,
     * where no invoice form is shown.
     */
    Factura currentFactura;
    private int initAction = ACTION_FROM_BASKET;

    /**
     * The stored invoice a receipt is being added to; non-null only in
     * ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA, where saveFactura records the receipt as a payment
     * on it.
     */
    private Factura recordsFactura = null;
    /**
     * Null while no receipt is being made. The add/remove button's remove branch clears it so
     * configChitanta builds a fresh one on the next add, and the text watcher and validateDocs
     * treat null as "no receipt".
     */
    Chitanta currentChitanta;
    /**
     * Copies still to print in collated mode; printFactura sets both, and its completion runnable
     * and printChitanta's completion count them down.
     */
    private int remainingFacturaCopies, remainingChitantaCopies;
    /**
     * True while printFactura interleaves invoice and receipt copies; it makes printChitanta send
     * one receipt copy per call and leave closing the screen to printFactura.
     */
    private boolean fromFacturaCollate;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_facturare);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // One pattern for parsing and formatting every date field, so text written by the pickers
        // parses back in the same form.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        // Formats sums with two decimals and digit grouping, e.g. 1234.5 as "1,234.50" in a locale
        // that groups with ','; with BigDecimal parsing, typed sums keep exact decimal values.
        decimalFormater = new DecimalFormat("#,##0.00");
        decimalFormater.setParseBigDecimal(true);

        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headerRightArea = (RelativeLayout) findViewById(R.id.headerRightArea);
        headerRightArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled first so a second tap cannot start a second save; it is enabled again
                // when print reports the user may retry, or later by a print completion.
                headerRightArea.setEnabled(false);
                // Form values go into the objects before print reads them; each bit of the
                // document action is tested on its own with a mask.
                if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA){
                    updateFacturaFields();
                }
                if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA){
                    // On a bad receipt date the screen is already closing, so the button stays
                    // disabled and nothing is saved or printed.
                    if(!updateChitantaFields()){
                        return;
                    }
                }
                if(print()){
                    headerRightArea.setEnabled(true);
                }
            }
        });

        facturaLayout = (LinearLayout) findViewById(R.id.factura_layout);
        chitantaLayout = (LinearLayout) findViewById(R.id.chitanta_layout);
        chitantaAddButton = (Button) findViewById(R.id.chitanta_button);
        chitantaHeader = (RelativeLayout) findViewById(R.id.chitanta_header);
        windowTitle = (TextView) findViewById(R.id.headerLabel);

        // Field lookups run before the records branch below, which writes into the receipt fields.
        setupFacturaCampuri();
        setupChitantaCampuri();

        if(getIntent() != null){
            initAction = getIntent().getIntExtra("Action", ACTION_FROM_BASKET);
        }

        // A receipt for a stored invoice: the action becomes receipt only, so the invoice layout
        // is hidden and configFactura builds nothing.
        if(initAction == ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA) {
            Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.CHITANTA);

            currentChitanta = new Chitanta();
            currentChitanta.setNumar(Manager.getManager().getChitantaCurrentNumber());

            // IdFactura is passed to getFacturi().get; when the extra is missing, 0 is used.
            recordsFactura = Manager.getManager().getDb().getFacturi().get(
                    getIntent().getIntExtra("IdFactura", 0));

            currentChitanta.setClient(recordsFactura.getClient());

            // Fills sum and description from the stored invoice; since currentChitanta is now set,
            // configChitanta returns later without doing any work.
            setChitantaDataFromFactura(recordsFactura);
        }

        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA){
            facturaLayout.setVisibility(View.VISIBLE);
        } else {
            // Receipt-only screen: with no invoice the receipt cannot be removed, so the receipt
            // header is hidden and the add/remove button is made invisible.
            facturaLayout.setVisibility(View.GONE);
            chitantaHeader.setVisibility(View.GONE);
            windowTitle.setText(R.string.activity_chitanta_title);
            chitantaAddButton.setVisibility(View.INVISIBLE);
        }

        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA){
            chitantaLayout.setVisibility(View.VISIBLE);
        } else {
            chitantaLayout.setVisibility(View.GONE);
        }
        // Button text follows the receipt layout's visibility set just above.
        updateChitantaButton();

        chitantaAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Removing the receipt clears the CHITANTA bit and drops the object, so a later
                // add starts from a new receipt with a fresh number.
                if (chitantaLayout.getVisibility() == View.VISIBLE){
                    int action = Manager.getManager().getCurrentBasket().getDocumentAction();
                    action &= ~ DocumentAction.CHITANTA;
                    Manager.getManager().getCurrentBasket().setDocumentAction(action);
                    chitantaLayout.setVisibility(View.GONE);
                    updateChitantaButton();
                    currentChitanta = null;
                } else {
                    int action = Manager.getManager().getCurrentBasket().getDocumentAction();
                    action |= DocumentAction.CHITANTA;
                    Manager.getManager().getCurrentBasket().setDocumentAction(action);
                    chitantaLayout.setVisibility(View.VISIBLE);
                    // Copies the edited invoice fields into currentFactura first, so
                    // configChitanta builds the receipt sum and description from what is on
                    // screen.
                    updateFacturaFields();
                    configChitanta();
                    updateChitantaButton();
                }
            }
        });

        // Order matters: configChitanta reads currentFactura when both bits are set.
        configFactura();
        configChitanta();
    }

    /**
     * Builds a new invoice from currentBon when the FACTURA bit is on; otherwise it leaves
     * currentFactura null and installs no date listeners.
     */
    private void configFactura(){
        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA) {
            currentFactura = new Factura();

            // Opens the date and time picker, starting from the date in the field
            final Runnable dataRun = new Runnable() {
                public void run()
                {
                    // One Calendar is shared by both picker callbacks: the date callback sets
                    // year, month and day, and the field is rewritten only from the time callback,
                    // so it shows the picked day with the picked time.
                    final Calendar cal = Calendar.getInstance();

                    Date currentDate;
                    try {
                        // Falls back to the invoice's stored date when the field text does not
                        // match dateFormat.
                        currentDate = dateFormat.parse(facturaData.getText().toString());
                    } catch (ParseException e) {
                        currentDate = currentFactura.getData();
                    }

                    cal.setTime(currentDate);
                    int year = cal.get(Calendar.YEAR);
                    // Calendar months start at 0, and the date picker and its callback use the
                    // same numbering, so the value passes through unchanged.
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);

                    TeltariaPosApp.showDateTimePicker(FacturareActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                    cal.set(i, i1, i2);
                                }
                            }, year, month, day,
                            new TimePicker.OnTimeChangedListener() {
                                @Override
                                public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                                    cal.set(Calendar.HOUR_OF_DAY, i);
                                    cal.set(Calendar.MINUTE, i1);
                                    facturaData.setText(dateFormat.format(cal.getTime()));
                                }
                            }, hour, minute);
                }
            };

            findViewById(R.id.factura_data_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dataRun.run();
                }
            });

            // A long press on the whole date row opens the same picker; returning true consumes
            // the press so no click follows it.
            findViewById(R.id.factura_data_layout).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    dataRun.run();
                    return true;
                }
            });

            currentFactura.setClient(currentBon.getClient());
            currentFactura.setFrom_bon(false);
            currentFactura.setFrom_aviz(false);
            // The bon's products are added to the invoice's list, and the totals are recomputed
            // from them before the view shows them.
            currentFactura.getProduse().addAll(currentBon.getProduse());
            currentFactura.calculateTotalFactura();

            // In onCreate currentChitanta is still null here, so the text watcher fired by these
            // setText calls returns at once.
            updateFacturaView();
        }
    }

    /**
     * Builds the receipt once, when the CHITANTA bit is on and none exists. In the records path
     * onCreate has already made it, so nothing here runs there, the date listeners included.
     */
    private void configChitanta(){
        if(currentChitanta != null){
            return;
        }
        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA) {
            currentChitanta = new Chitanta();
            currentChitanta.setNumar(Manager.getManager().getChitantaCurrentNumber());
            currentChitanta.setClient(currentBon.getClient());

            // Opens the date and time picker, starting from the date in the field
            final Runnable dataRun = new Runnable() {
                public void run()
                {
                    final Calendar cal = Calendar.getInstance();

                    Date currentDate;
                    try {
                        currentDate = dateFormat.parse(chitantaData.getText().toString());
                    } catch (ParseException e) {
                        currentDate = currentChitanta.getData();
                    }

                    cal.setTime(currentDate);
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);

                    TeltariaPosApp.showDateTimePicker(FacturareActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                    cal.set(i, i1, i2);
                                }
                            }, year, month, day,
                            new TimePicker.OnTimeChangedListener() {
                                @Override
                                public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                                    cal.set(Calendar.HOUR_OF_DAY, i);
                                    cal.set(Calendar.MINUTE, i1);
                                    chitantaData.setText(dateFormat.format(cal.getTime()));
                                }
                            }, hour, minute);
                }
            };

            findViewById(R.id.chitanta_data_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dataRun.run();
                }
            });

            findViewById(R.id.chitanta_data_layout).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    dataRun.run();
                    return true;
                }
            });

            // With an invoice, the receipt takes the invoice's amount due and description, and the
            // invoice's payment method becomes cash. updateFacturaView then rewrites the invoice
            // fields, which fires the text watcher and rebuilds the description from the on-screen
            // series, number and date.
            if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA) {
                setChitantaDataFromFactura(currentFactura);
                currentFactura.setMetoda_plata(getString(R.string.payment_method_cash));
                updateFacturaView();
            } else {
                updateChitantaView();
            }
        }
    }

    /**
     * The sum is the invoice's amount still to collect. The description has the same form the text
     * watcher builds from the fields; with series A and number 12 it reads "c/v factura A 12 / "
     * followed by the date in dateFormat.
     */
    private void setChitantaDataFromFactura(Factura factura){
        currentChitanta.setSuma(factura.getSumaDeIncasat());
        currentChitanta.setDescriere(String.format("c/v factura %s %s / %s",
                factura.getSerie(), factura.getNumar(), dateFormat.format(factura.getData())));
        updateChitantaView();
    }

    private void updateChitantaButton(){
        if(chitantaLayout.getVisibility() == View.VISIBLE){
            chitantaAddButton.setText(R.string.activity_chitanta_button_del);
        } else {
            chitantaAddButton.setText(R.string.activity_chitanta_button_add);
        }
    }

    private void setupFacturaCampuri(){
        facturaCopii = (EditText) findViewById(R.id.factura_copii);
        // Starts from the configured default number of invoice copies.
        facturaCopii.setText(String.valueOf(Manager.getManager().getFacturaCopies()));
        facturaCopii.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus loss, empty or non-digit text reverts to the configured default, e.g.
                // "2a" becomes the setting. The length test is needed because
                // TextUtils.isDigitsOnly accepts an empty string. print calls this listener
                // directly, so later Integer.parseInt sees digits.
                if(!hasFocus) {
                    EditText editText = (EditText) view;
                    String text = editText.getText().toString();
                    if(text.length() < 1 ||
                            !TextUtils.isDigitsOnly(text)){
                        editText.setText(
                            String.valueOf(Manager.getManager().getFacturaCopies()));
                    }
                }
            }
        });
        facturaSerie = (EditText) findViewById(R.id.factura_serie);
        // Edits to series, number and date rebuild the receipt description through
        // facturaSerieTextWatcher.
        facturaSerie.addTextChangedListener(facturaSerieTextWatcher);
        facturaNumar = (EditText) findViewById(R.id.factura_numar);
        facturaNumar.addTextChangedListener(facturaSerieTextWatcher);
        facturaData = (EditText) findViewById(R.id.factura_data);
        facturaData.addTextChangedListener(facturaSerieTextWatcher);
        facturaMetodaPlata = (EditText) findViewById(R.id.factura_metoda_plata);
        facturaTotalFaraTva = (EditText) findViewById(R.id.factura_total_fara_tva);
        facturaTotalTva = (EditText) findViewById(R.id.factura_total_tva);
        facturaTotalDePlata = (EditText) findViewById(R.id.factura_total_de_plata);
        facturaDelegatNume = (EditText) findViewById(R.id.factura_delegat_nume);
        facturaDelegatCI = (EditText) findViewById(R.id.factura_delegat_ci);
        facturaMijlocTransport = (EditText) findViewById(R.id.factura_mijloc_trasport);
        facturaObs1 = (EditText) findViewById(R.id.factura_obs1);
        facturaObs2 = (EditText) findViewById(R.id.factura_obs2);
    }

    private void setupChitantaCampuri(){
        chitantaCopii = (EditText) findViewById(R.id.chitanta_copii);
        // Same default and revert rule as the invoice copies, using the receipt copies setting.
        chitantaCopii.setText(String.valueOf(Manager.getManager().getChitantaCopies()));
        chitantaCopii.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    EditText editText = (EditText) view;
                    String text = editText.getText().toString();
                    if(text.length() < 1 ||
                            !TextUtils.isDigitsOnly(text)){
                        editText.setText(
                            String.valueOf(Manager.getManager().getChitantaCopies()));
                    }
                }
            }
        });
        chitantaSerie = (EditText) findViewById(R.id.chitanta_serie);
        chitantaNumar = (EditText) findViewById(R.id.chitanta_numar);
        chitantaData = (EditText) findViewById(R.id.chitanta_data);
        chitantaDescriere = (EditText) findViewById(R.id.chitanta_descriere);
        chitantaSuma = (EditText) findViewById(R.id.chitanta_suma);
        chitantaObs1 = (EditText) findViewById(R.id.chitanta_obs1);
        chitantaObs2 = (EditText) findViewById(R.id.chitanta_obs2);

        // Empty text reverts to the receipt's current sum. Other text is parsed, rounded half-up
        // to 2 decimals and reformatted, e.g. "12.345" becomes "12.35" where '.' is the decimal
        // separator. Text that does not parse is left as typed, and the filter is put back either
        // way.
        chitantaSuma.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    EditText editText = (EditText) view;
                    String text = editText.getText().toString();
                    if(text.length() < 1){
                        editText.setText(decimalFormater.format(currentChitanta.getSuma()));
                    } else {
                        editText.setFilters(new InputFilter[]{});
                        try {
                            editText.setText(decimalFormater.format(
                                (((BigDecimal) decimalFormater.parse(editText.getText().toString())).setScale(
                                    2, BigDecimal.ROUND_HALF_UP))));
                        } catch (ParseException e) {
                        }
                        editText.setFilters(new InputFilter[]{pretInputFilter});
                    }
                }
            }
        });
    }

    /**
     * Copies currentChitanta into the receipt fields; getNumar() must be non-null because toString
     * is called on it.
     */
    private void updateChitantaView(){
        chitantaSerie.setText(currentChitanta.getSerie());
        chitantaNumar.setText(currentChitanta.getNumar().toString());
        chitantaData.setText(dateFormat.format(currentChitanta.getData()));
        chitantaDescriere.setText(currentChitanta.getDescriere());
        // Removed before setText and installed after it for the same reason: the formatted sum
        // may hold grouping separators that the filter would convert.
        chitantaSuma.setFilters(new InputFilter[]{});
        chitantaSuma.setText(decimalFormater.format(currentChitanta.getSuma()));
        chitantaObs1.setText(currentChitanta.getObs1());
        chitantaObs2.setText(currentChitanta.getObs2());
        chitantaSuma.setFilters(new InputFilter[]{pretInputFilter});
    }

    // Returns false when the date does not parse: the screen closes and nothing is saved
    private boolean updateChitantaFields(){
        // Integer.parseInt throws NumberFormatException when the number field is empty or is not a
        // whole number.
        currentChitanta.setNumar(Integer.parseInt(chitantaNumar.getText().toString()));
        Date date = new Date();
        try {
            date = dateFormat.parse(chitantaData.getText().toString());
        } catch (ParseException e) {
            onBackPressed();
            return false;
        }
        currentChitanta.setData(date);
        // A blank description or note keeps the object's previous value rather than clearing it.
        if(chitantaDescriere.getText().length() != 0){
            currentChitanta.setDescriere(chitantaDescriere.getText().toString());
        }
        // A sum that does not parse is stored as zero; a parsed sum is scaled to 2 decimals
        // half-up, e.g. 7.005 becomes 7.01, before validateDocs checks its range.
        BigDecimal suma = BigDecimal.ZERO;
        try {
            suma = (BigDecimal)decimalFormater.parse(chitantaSuma.getText().toString());
            suma = suma.setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (ParseException e) { }
        currentChitanta.setSuma(suma);
        if(chitantaObs1.getText().length() != 0){
            currentChitanta.setObs1(chitantaObs1.getText().toString());
        }
        if(chitantaObs2.getText().length() != 0){
            currentChitanta.setObs2(chitantaObs2.getText().toString());
        }
        return true;
    }

    /**
     * Series and totals appear only in this direction; updateFacturaFields never reads them back,
     * so those fields show the object's values.
     */
    private void updateFacturaView(){
        facturaSerie.setText(currentFactura.getSerie());
        facturaNumar.setText(String.valueOf(currentFactura.getNumar()));
        facturaData.setText(dateFormat.format(currentFactura.getData()));
        facturaMetodaPlata.setText(currentFactura.getMetoda_plata());
        facturaTotalFaraTva.setText(decimalFormater.format(currentFactura.getTotal_fara_tva()));
        facturaTotalTva.setText(decimalFormater.format(currentFactura.getTotal_tva()));
        facturaTotalDePlata.setText(decimalFormater.format(currentFactura.getTotal_de_plata()));
        facturaDelegatNume.setText(currentFactura.getDelegat_nume());
        facturaDelegatCI.setText(currentFactura.getDelegat_ci());
        facturaMijlocTransport.setText(currentFactura.getMijloc_transport());
        facturaObs1.setText(currentFactura.getObs1());
        facturaObs2.setText(currentFactura.getObs2());
    }

    private void updateFacturaFields(){
        // Integer.parseInt throws NumberFormatException when the invoice number field is empty or
        // is not a whole number.
        currentFactura.setNumar(Integer.parseInt(facturaNumar.getText().toString()));
        Date date = new Date();
        try {
            // An unparseable invoice date is replaced by the current time, whereas a bad receipt
            // date closes the screen.
            date = dateFormat.parse(facturaData.getText().toString());
        } catch (ParseException e) { }
        currentFactura.setData(date);
        // A blank payment method, delegate, transport or note keeps the object's previous value.
        if(facturaMetodaPlata.getText().length() != 0){
            currentFactura.setMetoda_plata(facturaMetodaPlata.getText().toString());
        }
        if(facturaDelegatNume.getText().length() != 0){
            currentFactura.setDelegat_nume(facturaDelegatNume.getText().toString());
        }
        if(facturaDelegatCI.getText().length() != 0){
            currentFactura.setDelegat_ci(facturaDelegatCI.getText().toString());
        }
        if(facturaMijlocTransport.getText().length() != 0){
            currentFactura.setMijloc_transport(facturaMijlocTransport.getText().toString());
        }
        if(facturaObs1.getText().length() != 0){
            currentFactura.setObs1(facturaObs1.getText().toString());
        }
        if(facturaObs2.getText().length() != 0){
            currentFactura.setObs2(facturaObs2.getText().toString());
        }
    }

    /**
     * Only the receipt total is range-checked against the database limits; each failure shows an
     * alert and returns false, which print turns into re-enabling the save button.
     */
    private boolean validateDocs(){
        if(currentChitanta != null) {
            if (currentChitanta.getTotal().compareTo(DatabaseManager.MAX_DECIMAL) == 1) {
                TeltariaPosApp.showAlert(this, getString(R.string.sum_max));
                return false;
            }
            if (currentChitanta.getTotal().compareTo(DatabaseManager.MIN_DECIMAL) == -1) {
                TeltariaPosApp.showAlert(this, getString(R.string.sum_min));
                return false;
            }
        }
        return true;
    }

    // Returns true when the save button should be enabled again
    private boolean print(){
        // Calls the focus-loss handlers directly, so the copy counts are normalized even when a
        // field still has focus.
        facturaCopii.getOnFocusChangeListener().onFocusChange(facturaCopii, false);
        chitantaCopii.getOnFocusChangeListener().onFocusChange(chitantaCopii, false);
        // The sum reverts to the receipt's own, so it is normalized only when there is a receipt.
        if(currentChitanta != null)
            chitantaSuma.getOnFocusChangeListener().onFocusChange(chitantaSuma, false);
        // A short-circuit chain: a failed check or save stops the rest and re-enables the button.
        // The receipt is saved before the invoice because the invoice links it as a payment by id.
        // printFactura returns true after an alert that waits for the user, and false when
        // printing or closing has started or is left to a callback.
        if(!validateDocs() ||
           !saveChitanta() ||
           !saveFactura() ||
           printFactura()) {
            return true;
        }
        return false;
    }

    private boolean saveFactura(){
        // Records path: the receipt just saved becomes a payment on the stored invoice, which is
        // then saved again.
        if(recordsFactura != null) {
            // A second save after a failed one finds the receipt already added
            if (recordsFactura.getIncasareByChitantaId(currentChitanta.getId()) == null)
                recordsFactura.addIncasare(currentChitanta, currentChitanta.getTotal());
            if (!Manager.getManager().getDb().saveFactura(recordsFactura, true, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_factura));
                return false;
            }
        }

        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA) {
            // Stamps the invoice with the current administration and POS before saving.
            currentFactura.setGestiune(Manager.getManager().getCurrentAdministration());
            currentFactura.setPos(Manager.getManager().getCurrentPos());

            if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA) {
                // The receipt needs an id before it is linked; print saves it first, so this call
                // is made only while its id is still 0.
                if (currentChitanta.getId() == 0 && !saveChitanta()) {
                    return false;
                }
                // Links the receipt total as a payment on the new invoice, at most once per
                // receipt id.
                if (currentFactura.getIncasareByChitantaId(currentChitanta.getId()) == null)
                    currentFactura.addIncasare(currentChitanta, currentChitanta.getTotal());
            }
            if (!Manager.getManager().getDb().saveFactura(currentFactura, true, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_factura));
                return false;
            }
        }
        return true;
    }

    /**
     * With the CHITANTA bit off there is nothing to save, and the method reports success.
     */
    private boolean saveChitanta(){
        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA) {
            currentChitanta.setGestiune(Manager.getManager().getCurrentAdministration());
            currentChitanta.setPos(Manager.getManager().getCurrentPos());

            // The second argument is true only for a receipt made on its own from the basket; it
            // is false in the records path and whenever an invoice is made along with it.
            if (!Manager.getManager().getDb().saveChitanta(currentChitanta,
                initAction != ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA &&
                (Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) != DocumentAction.FACTURA)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_chitanta));
                return false;
            }
        }
        return true;
    }

    private boolean printFactura(){
        // Reset on every print so a previous collated run does not change how printChitanta
        // behaves.
        fromFacturaCollate = false;
        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA) {
            // print has just normalized the copies field, so it holds digits here.
            currentFactura.setCopies(Integer.parseInt(facturaCopii.getText().toString()));
            final ArrayList<PrinterController> facturaPrinters = PrinterService.getPrinters(Document.DOC_FACTURA);
            if(facturaPrinters.size() > 0) {
                for(PrinterController printerController : facturaPrinters) {
                    // Each invoice printer validates first; the first error shows an alert,
                    // nothing is printed, and true lets the button be used again.
                    String eroare = printerController.validate(currentFactura);
                    if (eroare != null) {
                            TeltariaPosApp.showAlert(FacturareActivity.this, eroare);
                        return true;
                    }
                }
                // Collated mode, turned on by a setting and used only with more than one copy: the
                // invoice is sent with one copy at a time, and the counters remember how many of
                // each document remain.
                if(Manager.getManager().getFacturaCollateChit() &&
                    currentFactura.getCopies() > 1){
                    fromFacturaCollate = true;
                    remainingFacturaCopies = currentFactura.getCopies();
                    currentFactura.setCopies(1);
                    if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA) {
                        remainingChitantaCopies = Integer.parseInt(chitantaCopii.getText().toString());
                    }
                    // The per-printer action prints the first single invoice copy; the completion
                    // runnable handles the remaining copies and the receipt.
                    TeltariaPosApp.checkPrintersPermissionsAndRun(facturaPrinters, 0,
                        new PrinterRunnable() {
                            @Override
                            public void run(PrinterController printerController) {
                                printerController.print(currentFactura, new SaveFacturaCallBack() {
                                    @Override
                                    public boolean onSave(Factura factura, boolean isFactura) {
                                        return Manager.getManager().getDb().saveFactura(factura, isFactura, true);
                                    }
                                });
                            }
                        }, new Runnable() {
                        @Override
                            public void run() {
                                // Pre-decrement: with 3 invoice copies the body runs while the
                                // counter is 2 and 1, so two more copies follow the first, each
                                // preceded by one receipt call, and one more printChitanta call
                                // comes after the loop.
                                while(--remainingFacturaCopies > 0) {
                                    printChitanta();
                                    for(PrinterController printerController : facturaPrinters) {
                                        printerController.print(currentFactura, new SaveFacturaCallBack() {
                                            @Override
                                            public boolean onSave(Factura factura, boolean isFactura) {
                                                return Manager.getManager().getDb().saveFactura(factura, isFactura, true);
                                            }
                                        });
                                    }
                                }
                                // In collated mode printChitanta returns false unless an alert was
                                // shown, so the screen closes here; after an alert the button is
                                // enabled again instead.
                                if (!printChitanta()) {
                                    close();
                                } else {
                                    headerRightArea.setEnabled(true);
                                }
                            }
                    });
                } else {
                    // Normal mode: every copy goes in the invoice's own print jobs, and the
                    // receipt is printed only from the completion.
                    TeltariaPosApp.checkPrintersPermissionsAndRun(facturaPrinters, 0,
                        new PrinterRunnable() {
                            @Override
                            public void run(PrinterController printerController) {
                                printerController.print(currentFactura, new SaveFacturaCallBack() {
                                    @Override
                                    public boolean onSave(Factura factura, boolean isFactura) {
                                        return Manager.getManager().getDb().saveFactura(factura, isFactura, true);
                                    }
                                });
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // A true result means an alert is waiting, so the button is
                                // enabled again.
                                if(printChitanta()) {
                                    headerRightArea.setEnabled(true);
                                }
                            }
                        });
                }
            } else {
                // No invoice printer: with the warning setting on, the user confirms in a dialog
                // whose runnable goes on to the receipt; with it off, the receipt step runs
                // straight away.
                if(Manager.getManager().getFacturaPrinterWarning()) {
                    TeltariaPosApp.showNoPrinterAlert(FacturareActivity.this,
                            getString(R.string.activity_facturare_no_invoice_printer_confirm), Document.DOC_FACTURA, new Runnable() {
                        public void run() {
                            if (printChitanta()) {
                                headerRightArea.setEnabled(true);
                            }
                        }
                    });
                } else {
                    return printChitanta();
                }
            }
        } else {
            return printChitanta();
        }
        // Printing goes on in callbacks, so the button stays disabled for now.
        return false;
    }

    /**
     * Prints the receipt when the CHITANTA bit is on, then closes the screen unless collated
     * invoice printing is running. It returns true only after an alert that leaves the screen
     * open.
     */
    private boolean printChitanta(){
        if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA) {
            currentChitanta.setCopies(Integer.parseInt(chitantaCopii.getText().toString()));
            final ArrayList<PrinterController> chitantaPrinters = PrinterService.getPrinters(Document.DOC_CHITANTA);
            if(chitantaPrinters.size() > 0) {
                for(PrinterController printerController : chitantaPrinters) {
                    String eroare = printerController.validate(currentChitanta);
                    if (eroare != null) {
                            TeltariaPosApp.showAlert(FacturareActivity.this, eroare);
                        return true;
                    }
                }
                // In collated mode each call sends one receipt copy. Its completion counts that
                // copy down and, once no invoice copies remain, prints all leftover receipt copies
                // in a loop.
                if(fromFacturaCollate){
                        currentChitanta.setCopies(1);
                    // When the receipt copies are used up, later calls print nothing; with 3
                    // invoice copies and 1 receipt copy, only the first call prints.
                    if(remainingChitantaCopies > 0) {
                        TeltariaPosApp.checkPrintersPermissionsAndRun(chitantaPrinters, 0,
                            new PrinterRunnable() {
                                @Override
                                public void run(PrinterController printerController) {
                                    printerController.print(currentChitanta, new SaveChitantaCallBack() {
                                        @Override
                                        public boolean onSave(Chitanta chitanta) {
                                                    return Manager.getManager().getDb().saveChitanta(chitanta, true);
                                        }
                                    });
                                }
                            }, new Runnable() {
                            @Override
                            public void run() {
                                remainingChitantaCopies--;
                                if(remainingFacturaCopies < 1) {
                                    while(remainingChitantaCopies > 0){
                                        for(PrinterController printerController : chitantaPrinters) {
                                            printerController.print(currentChitanta, new SaveChitantaCallBack() {
                                                @Override
                                                public boolean onSave(Chitanta chitanta) {
                                                    return Manager.getManager().getDb().saveChitanta(chitanta, true);
                                                }
                                            });
                                        }
                                        remainingChitantaCopies--;
                                    }
                                }
                            }
                        });
                    }
                    // Returns false so that printFactura's completion decides when to close.
                    return false;
                } else {
                    // Normal mode: the receipt is sent with the copy count set above and no
                    // completion; the close below runs right after this is started.
                    TeltariaPosApp.checkPrintersPermissionsAndRun(chitantaPrinters, 0,
                        new PrinterRunnable() {
                            @Override
                            public void run(PrinterController printerController) {
                                printerController.print(currentChitanta, new SaveChitantaCallBack() {
                                    @Override
                                    public boolean onSave(Chitanta chitanta) {
                                                return Manager.getManager().getDb().saveChitanta(chitanta, true);
                                    }
                                });
                            }
                        }, null);
                }
            } else if (Manager.getManager().getChitantaPrinterWarning()){
                TeltariaPosApp.showNoPrinterAlert(FacturareActivity.this,
                        getString(R.string.activity_facturare_no_cash_receipt_printer_confirm), Document.DOC_CHITANTA, new Runnable() {
                    public void run() {
                        close();
                    }
                });
                return true;
            }
        }
        // In collated printing the caller in printFactura closes once its copies are sent.
        if(!fromFacturaCollate)
            close();
        return false;
    }

    private void close(){
        // A new bon is started unless the action is exactly CHITANTA, so a receipt on its own
        // leaves the basket as it was, while an invoice clears it.
        if(Manager.getManager().getCurrentBasket().getDocumentAction() != DocumentAction.CHITANTA) {
            Manager.getManager().getCurrentBasket().createNewBon();
        }
        // The caller gets the receipt id and, when known, the invoice id as the result.
        if(initAction == ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("IdChitanta", currentChitanta.getId());
            if(recordsFactura != null){
                returnIntent.putExtra("IdFactura", recordsFactura.getId());
            }
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Keeps the receipt description in step with the invoice's series, number and date fields;
     * when no receipt exists it does nothing.
     */
    private TextWatcher facturaSerieTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        public void afterTextChanged(Editable editable) {
            if(currentChitanta == null)
                return;

            // Starts from the invoice's stored date and uses the field text only when it parses.
            Date currentDate = currentFactura.getData();
            try {
                currentDate = dateFormat.parse(facturaData.getText().toString());
            } catch (ParseException e) {
            }

            String descriere = String.format("c/v factura %s %s / %s",
                facturaSerie.getText(), facturaNumar.getText(), dateFormat.format(currentDate));

            currentChitanta.setDescriere(descriere);
            // Writing this field does not trigger the watcher again, since the watcher is attached
            // only to the invoice fields.
            chitantaDescriere.setText(currentChitanta.getDescriere());
        }
    };

    /**
     * Accepts sums typed with either '.' or ',' by mapping both to the default locale's decimal
     * separator.
     */
    private InputFilter pretInputFilter = new InputFilter() {
        private final char decimal_locale = (new DecimalFormatSymbols()).getDecimalSeparator();
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Edits that arrive as a SpannableStringBuilder are changed in place and returned,
            // with only the separators mapped. Each replacement swaps one char for one, so the
            // indices of the remaining chars do not move.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (currentChar == '.' || currentChar == ',' ) {
                        sourceAsSpannableBuilder.replace(i, i + 1, String.valueOf(decimal_locale));
                    }
                }
                return source;
            } else {
                // Other input keeps digits and mapped separators and drops everything else, e.g.
                // "1 234,5" becomes "1234", the separator, then "5"; the returned string replaces
                // the inserted text.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (Character.isDigit(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    } else if (currentChar == '.' || currentChar == ',' ) {
                        filteredStringBuilder.append(decimal_locale);
                    }
                }
                return filteredStringBuilder.toString();
            }
        }
    };
}
