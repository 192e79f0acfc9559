/*
 * Edits one client record: it loads the client named by the "id" intent extra, or starts a new
 * one, fills the form, and lets the user add or remove delegate rows before saving. Saving runs in
 * a fixed order: checkClient validates the form, then saveClient copies the fields back into
 * currentClient and persists it through the Manager's database. delegateViews and delDelegateIds
 * together track delegate edits until save. Existing delegates keep their client-list order at the
 * front of delegateViews and new rows come after them, while removed existing delegates are
 * recorded by index. On success the activity returns the client id as its result.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Delegat;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Form screen for one client; the save control in the header is only wired up when the operator
 * holds the client-edit permission.
 */
public class ClientEditActivity extends Activity {

    private CustomEditText afEdit;
    private CustomEditText numeEdit;
    private CustomEditText adresaEdit;
    private CustomEditText judetEdit;
    private CustomEditText emailEdit;
    private CustomEditText telefonEdit;
    private CustomEditText cuiEdit;
    private CustomEditText regcomEdit;
    private CustomEditText contEdit;
    private CustomEditText bancaEdit;
    private Client currentClient;
    /**
     * Stays 0 when no "id" extra is passed, and 0 means a new client is created instead of loaded.
     */
    private int intentClientId;
    private CustomEditText discEdit;
    private CustomEditText alte1Edit;
    private CustomEditText alte2Edit;
    private CustomEditText alte3Edit;
    private CustomEditText alte4Edit;
    private CustomEditText alte5Edit;
    private Spinner activeSpinner;
    /**
     * One inflated row per delegate on screen, in display order, with the client's existing
     * delegates first and newly added rows after them; saveClient relies on this order to pair
     * rows with delegates.
     */
    private ArrayList<View> delegateViews;
    private LinearLayout delegateLayout;
    private Button delegateAddButton;
    private int nrDelegati;
    /**
     * Positions in the client's delegate list of existing delegates the user removed; they are
     * applied and cleared only in saveClient.
     */
    private ArrayList<Integer> delDelegateIds;

    /**
     * Shows two decimals with grouping, so a discount of 1234.5 displays as "1,234.50" in a locale
     * using ',' for grouping and '.' for decimals.
     */
    private final DecimalFormat df = new DecimalFormat("#,##0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients_edit);
        // Keep the soft keyboard hidden when the window opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Makes df.parse return a BigDecimal, which the casts in the focus listener and in
        // saveClient depend on.
        df.setParseBigDecimal(true);

        final RelativeLayout leftArea = (RelativeLayout) findViewById(R.id.headerArea);
        leftArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RelativeLayout rightArea = (RelativeLayout) findViewById(R.id.headerRightArea);
        if (OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CLIENT_EDIT)) {
            rightArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkClient();
                }
            });
        }
        else {
            rightArea.setVisibility(View.GONE);
        }

        numeEdit = (CustomEditText) findViewById(R.id.nameEditText);
        adresaEdit = (CustomEditText) findViewById(R.id.addressEditText);
        judetEdit = (CustomEditText) findViewById(R.id.countyEditText);
        emailEdit = (CustomEditText) findViewById(R.id.emailEditText);
        telefonEdit = (CustomEditText) findViewById(R.id.telefonEditText);
        afEdit = (CustomEditText) findViewById(R.id.afEditText);
        cuiEdit = (CustomEditText) findViewById(R.id.fiscalNoEditText);
        regcomEdit = (CustomEditText) findViewById(R.id.registerEditText);
        contEdit = (CustomEditText) findViewById(R.id.accountEditText);
        bancaEdit = (CustomEditText) findViewById(R.id.bankEditText);
        discEdit = (CustomEditText) findViewById(R.id.discountEditText);
        alte1Edit = (CustomEditText) findViewById(R.id.other1EditText);
        alte2Edit = (CustomEditText) findViewById(R.id.other2EditText);
        alte3Edit = (CustomEditText) findViewById(R.id.other3EditText);
        alte4Edit = (CustomEditText) findViewById(R.id.other4EditText);
        alte5Edit = (CustomEditText) findViewById(R.id.other5EditText);
        delegateLayout = (LinearLayout) findViewById(R.id.clientDelegateLayout);
        delegateAddButton = (Button) findViewById(R.id.add_delegate_button);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("id")) {
                intentClientId = extras.getInt("id");
            }
        }

        if (intentClientId != 0) {
            currentClient = Manager.getManager().getDb().getClients().get(intentClientId);
        }
        else {
            currentClient = new Client();
        }
        nrDelegati = currentClient.getDelegati().size();

        numeEdit.setText(currentClient.getName());
        adresaEdit.setText(currentClient.getAdresa());
        judetEdit.setText(currentClient.getJudet());
        emailEdit.setText(currentClient.getEmail());
        telefonEdit.setText(currentClient.getTelefon());
        afEdit.setText(currentClient.getAf());
        cuiEdit.setText(currentClient.getCodFiscal());
        regcomEdit.setText(currentClient.getRegCom());
        contEdit.setText(currentClient.getCont());
        bancaEdit.setText(currentClient.getBanca());
        // Set before the input filter is installed below, so the grouping separators in the
        // formatted value are not rewritten by the filter.
        discEdit.setText(df.format(currentClient.getDiscount()));
        alte1Edit.setText(currentClient.getAlte1());
        alte2Edit.setText(currentClient.getAlte2());
        alte3Edit.setText(currentClient.getAlte3());
        alte4Edit.setText(currentClient.getAlte4());
        alte5Edit.setText(currentClient.getAlte5());

        discEdit.setFilters(new InputFilter[]{pretInputFilter});
        discEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the discount field, the text is reparsed and shown again as a
                // rounded, formatted value.
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    // The filter is removed while the formatted text is written back, because a
                    // plain string passing through it would have its grouping ',' turned into the
                    // decimal separator, so "1,234.50" would become "1.234.50".
                    et.setFilters(new InputFilter[0]);

                    try {
                        // Example with '.' decimals: typing "12.345" parses to 12.345, rounds
                        // half-up to 12.35 and is shown as "12.35"; unparsable text is left as
                        // typed.
                        et.setText(df.format(((BigDecimal)df.parse(et.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)));
                    } catch (ParseException e) {
                    }

                    et.setFilters(new InputFilter[]{pretInputFilter});
                }
            }
        });

        // Active spinner
        List<String> yesNoList = new ArrayList<String>();
        yesNoList.add(getString(R.string.general_yes));
        yesNoList.add(getString(R.string.general_no));
        activeSpinner = (Spinner) findViewById(R.id.active_spinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, yesNoList);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        activeSpinner.setAdapter(dataAdapter);
        // Position 0 is "yes", so an active client selects the first entry; saveClient reads the
        // same mapping back.
        activeSpinner.setSelection(currentClient.getActive() ? 0 : 1);
        activeSpinner.setFocusable(true);
        activeSpinner.setFocusableInTouchMode(true);
        activeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Taking focus on touch moves focus off the field being edited, so, for
                    // example, the discount field runs its reformatting before the dropdown opens;
                    // returning false lets the spinner still handle the touch.
                    activeSpinner.requestFocus();
                }
                return false;
            }
        });

        delegateViews = new ArrayList<View>();
        delDelegateIds = new ArrayList<Integer>();

        // Rows are added in the client's delegate order, which gives the index pairing saveClient
        // uses for existing delegates.
        for(final Delegat delegat : currentClient.getDelegati()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View delegateLayoutView = inflater.inflate(R.layout.activity_clients_delegate_edit, delegateLayout, false);
            addDelegateView(delegat, delegateLayout, delegateLayoutView);
        }

        delegateAddButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View delegateLayoutView = inflater.inflate(R.layout.activity_clients_delegate_edit, delegateLayout, false);
                        // A null delegate yields an empty row that saveClient later turns into a
                        // new delegate.
                        addDelegateView(null, delegateLayout, delegateLayoutView);
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Every exit routed through this method, including the header's back area and a successful
        // save, makes this keyboard call before the activity closes.
        TeltariaPosApp.showKeyboard(false, this);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills one delegate row from the given delegate, or leaves it blank when delegat is null,
     * attaches a confirmed delete action, and appends the row to both the layout and
     * delegateViews.
     */
    private void addDelegateView(final Delegat delegat, final LinearLayout delegateLayout, final View delegateLayoutView) {
        CustomEditText cee;

        cee = (CustomEditText) delegateLayoutView.findViewById(R.id.delegateNameEditText);
        cee.setText(delegat != null ? delegat.getNume() : "");

        cee = (CustomEditText) delegateLayoutView.findViewById(R.id.ciEditText);
        cee.setText(delegat != null ? delegat.getCi() : "");

        cee = (CustomEditText) delegateLayoutView.findViewById(R.id.mijlocTransportEditText);
        cee.setText(delegat != null ? delegat.getMijloc_transport() : "");

        delegateLayoutView.findViewById(R.id.del_delegate_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TeltariaPosApp.showConfirmAlert(
                                ClientEditActivity.this,
                                getString(R.string.activity_client_edit_del_delegate_confirm),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row is dropped from the screen and from
                                        // delegateViews at once, so the remaining rows keep their
                                        // relative order for saveClient.
                                        delegateLayout.removeView(delegateLayoutView);
                                        delegateViews.remove(delegateLayoutView);
                                        // Only existing delegates need a recorded removal; a new
                                        // row has no stored entry, so dropping its view is enough.
                                        if (delegat != null) {
                                            // The client's delegate list is not changed until
                                            // save, so indexOf still returns the delegate's
                                            // original position here.
                                            delDelegateIds.add(currentClient.getDelegati().indexOf(delegat));
                                        }
                                    }
                                }
                        );
                    }
                }
        );

        delegateLayout.addView(delegateLayoutView);
        delegateViews.add(delegateLayoutView);
    }

    /**
     * Each check that fails shows an alert and stops, so nothing is written to currentClient
     * unless the name is filled in, the client is editable and every delegate row has a name.
     */
    private void checkClient() {
        if (numeEdit.getText().length() == 0) {
            TeltariaPosApp.showAlert(this, getString(R.string.clienti_validare_nume));
            return;
        }

        if (!currentClient.getEditable()) {
            TeltariaPosApp.showAlert(this, getString(R.string.clienti_not_editable));
            return;
        }

        for (int i = 0; i < delegateViews.size(); i++) {
            CustomEditText cee = (CustomEditText) delegateViews.get(i).findViewById(R.id.delegateNameEditText);

            if (cee.length() == 0) {
                TeltariaPosApp.showAlert(this, getString(R.string.clienti_validare_delegat_nume));
                return;
            }
        }

        saveClient();
    }

    private void saveClient() {
        currentClient.setName(numeEdit.getText().toString());
        // Empty optional fields are stored as null, while the required name is stored as typed.
        currentClient.setAf(afEdit.length() > 0 ? afEdit.getText().toString() : null);
        currentClient.setCodFiscal(cuiEdit.length() > 0 ? cuiEdit.getText().toString() : null);
        currentClient.setRegCom(regcomEdit.length() > 0 ? regcomEdit.getText().toString() : null);
        currentClient.setAdresa(adresaEdit.length() > 0 ? adresaEdit.getText().toString() : null);
        currentClient.setJudet(judetEdit.length() > 0 ? judetEdit.getText().toString() : null);
        currentClient.setEmail(emailEdit.length() > 0 ? emailEdit.getText().toString() : null);
        currentClient.setTelefon(telefonEdit.length() > 0 ? telefonEdit.getText().toString() : null);
        currentClient.setCont(contEdit.length() > 0 ? contEdit.getText().toString() : null);
        currentClient.setBanca(bancaEdit.length() > 0 ? bancaEdit.getText().toString() : null);
        currentClient.setAlte1(alte1Edit.length() > 0 ? alte1Edit.getText().toString() : null);
        currentClient.setAlte2(alte2Edit.length() > 0 ? alte2Edit.getText().toString() : null);
        currentClient.setAlte3(alte3Edit.length() > 0 ? alte3Edit.getText().toString() : null);
        currentClient.setAlte4(alte4Edit.length() > 0 ? alte4Edit.getText().toString() : null);
        currentClient.setAlte5(alte5Edit.length() > 0 ? alte5Edit.getText().toString() : null);
        currentClient.setActive(activeSpinner.getSelectedItemPosition() == 0 ? true : false);

        try {
            // If the discount text cannot be parsed, the client keeps its previous discount.
            currentClient.setDiscount(((BigDecimal) df.parse(discEdit.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (ParseException e) {
        }

        // stergere delegati (highest index first, so earlier removals don't shift later ones)
        Collections.sort(delDelegateIds, Collections.<Integer>reverseOrder());
        for(int i = 0; i < delDelegateIds.size(); i++) {
            if (delDelegateIds.get(i) < currentClient.getDelegati().size()) {
                // The cast selects the remove-by-index overload rather than remove-by-object. With
                // removals at positions 0 and 2, index 2 goes first, so the delegate at 0 is still
                // at 0 when it is removed.
                currentClient.getDelegati().remove((int) delDelegateIds.get(i));
            }
        }
        // Clearing prevents a second save attempt, for example after a failed database write, from
        // removing delegates again.
        delDelegateIds.clear();

        // modificari delegati existenti
        for(int i = 0; i < currentClient.getDelegati().size(); i++) {
            // After the removals, the first delegate entries line up one-to-one with the first
            // rows in delegateViews, because removed rows were taken out of that list too.
            currentClient.getDelegati().get(i).setNume(((CustomEditText) delegateViews.get(i).findViewById(R.id.delegateNameEditText)).getText().toString());
            currentClient.getDelegati().get(i).setCi(((CustomEditText) delegateViews.get(i).findViewById(R.id.ciEditText)).getText().toString());
            currentClient.getDelegati().get(i).setMijloc_transport(((CustomEditText) delegateViews.get(i).findViewById(R.id.mijlocTransportEditText)).getText().toString());
        }

        // inserari delegati
        for (int i = currentClient.getDelegati().size(); i < delegateViews.size(); i++) {
            Delegat delegat = new Delegat();

            delegat.setNume(((CustomEditText) delegateViews.get(i).findViewById(R.id.delegateNameEditText)).getText().toString());
            delegat.setCi(((CustomEditText) delegateViews.get(i).findViewById(R.id.ciEditText)).getText().toString());
            delegat.setMijloc_transport(((CustomEditText) delegateViews.get(i).findViewById(R.id.mijlocTransportEditText)).getText().toString());
            delegat.setId_client(currentClient.getId());
            currentClient.getDelegati().add(delegat);
        }

        // On failure the activity stays open and currentClient already holds the edited values.
        if (!Manager.getManager().getDb().saveClient(currentClient, true)) {
            TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_client));
            return;
        }

        // Clears the client's cached formatted text so the new values show, then makes the current
        // basket pick up the changed client.
        currentClient.resetFormatLine();
        currentClient.resetFormatBasket();
        Manager.getManager().getCurrentBasket().refreshClient();

        Intent intent = new Intent();

        // The caller receives the saved client's id under "ClientId", which for a new client is
        // read after the database save.
        intent.putExtra("ClientId", currentClient.getId().intValue());
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    // Replaces '.' and ',' with the locale decimal separator and drops other non-digit characters
    private InputFilter pretInputFilter = new InputFilter() {
        // Taken from the default locale once, when the filter is created.
        private final char decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Edits typed into the field arrive as a SpannableStringBuilder, which is changed in
            // place and returned, so '.' and ',' become the locale separator and every other
            // character passes through unchanged.
            if(source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                for (int i = end-1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (currentChar == '.' || currentChar == ',') {
                        sourceAsSpannableBuilder.replace(i, i+1, String.valueOf(decimalSeparator));
                    }
                }
                return source;
            }
            else {
                // Any other source is rebuilt keeping only digits and separators; with '.' as the
                // separator, "12,5a" becomes "12.5".
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (Character.isDigit(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    } else if (currentChar == '.' || currentChar == ',') {
                        filteredStringBuilder.append(decimalSeparator);
                    }
                }
                return filteredStringBuilder.toString();
            }
        }
    };
}
