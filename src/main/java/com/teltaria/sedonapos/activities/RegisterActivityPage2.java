/*
 * Second page of the registration wizard, for editing company details in the RegisterInfo obtained
 * from the hosting RegisterActivity. onAttach fetches that object and onCreateView copies its
 * values into twelve text fields. beforeLeave copies the fields back, and refuses to leave when
 * the name is empty or the share-capital text is not a number. onPageSelected sets the activity's
 * navigation buttons while this page is shown.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.pojos.RegisterInfo;
import com.teltaria.sedonapos.printer.PageSelected;

import java.math.BigDecimal;

public class RegisterActivityPage2 extends Fragment implements PageSelected {

    private RegisterActivity baseActivity;
    private RegisterInfo rinfo;

    private EditText companyName, companyCui, companyRC, companyAdresa, companyJudet,
            companyTelefon, companyCont, companyBanca, companyCapSoc,
            companyAlte1, companyAlte2, companyAlte3;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other host. onAttach runs before
        // onCreateView, so rinfo is already set when the fields are filled from it.
        baseActivity = (RegisterActivity) context;
        rinfo = baseActivity.getRegisterInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_register_page2, container, false);

        companyName = view.findViewById(R.id.register_company_name);
        companyCui = view.findViewById(R.id.register_company_cui);
        companyRC = view.findViewById(R.id.register_company_regcom);
        companyAdresa = view.findViewById(R.id.register_company_address);
        companyJudet = view.findViewById(R.id.register_company_judet);
        companyTelefon = view.findViewById(R.id.register_company_telefon);
        companyCont = view.findViewById(R.id.register_company_bank_account);
        companyBanca = view.findViewById(R.id.register_company_bank_name);
        companyCapSoc = view.findViewById(R.id.register_company_cap_soc);
        companyAlte1 = view.findViewById(R.id.register_company_alte1);
        companyAlte2 = view.findViewById(R.id.register_company_alte2);
        companyAlte3 = view.findViewById(R.id.register_company_alte3);

        companyName.setText(rinfo.company_nume);
        companyCui.setText(rinfo.company_cui);
        companyRC.setText(rinfo.company_regcom);
        companyAdresa.setText(rinfo.company_adresa);
        companyJudet.setText(rinfo.company_judet);
        companyTelefon.setText(rinfo.company_telefon);
        companyCont.setText(rinfo.company_cont);
        companyBanca.setText(rinfo.company_banca);
        // company_capsoc is a BigDecimal, so it is shown with toString, e.g. 1.5 becomes "1.5". A
        // null value leaves the field with no text.
        companyCapSoc.setText(rinfo.company_capsoc == null ? null : rinfo.company_capsoc.toString());
        companyAlte1.setText(rinfo.company_alte1);
        companyAlte2.setText(rinfo.company_alte2);
        companyAlte3.setText(rinfo.company_alte3);

        return view;
    }

    @Override
    public void onPageSelected(int currentPosition) {
        // Page 4 changes the Next label to its finish text, so the label is set again each time
        // this page is shown.
        baseActivity.setPreviousEnabled(true);
        baseActivity.setNextEnabled(true);
        baseActivity.setNextText(R.string.fiscal_printer_config_next_button);
    }

    @Override
    public boolean beforeLeave() {
        // Company name is the only required field. Returning false here happens before anything is
        // copied, so rinfo keeps all its earlier values.
        if (companyName.length() == 0)
            return false;

        // Values are stored as typed; an empty field stores an empty string over any earlier
        // value.
        rinfo.company_nume = companyName.getText().toString();
        rinfo.company_cui = companyCui.getText().toString();
        rinfo.company_regcom = companyRC.getText().toString();
        rinfo.company_adresa = companyAdresa.getText().toString();
        rinfo.company_judet = companyJudet.getText().toString();
        rinfo.company_telefon = companyTelefon.getText().toString();
        rinfo.company_cont = companyCont.getText().toString();
        rinfo.company_banca = companyBanca.getText().toString();
        try {
            // An empty field leaves company_capsoc as it was. A decimal comma is read as a point,
            // so "1,5" is stored as 1.5; text BigDecimal still cannot parse keeps the wizard on
            // this page.
            if (companyCapSoc.length() > 0)
                rinfo.company_capsoc = new BigDecimal(companyCapSoc.getText().toString().replace(',', '.'));
        } catch (Exception ex) {
            // By this point name through bank name have already been written to rinfo, while the
            // three extra fields still hold their earlier values.
            companyCapSoc.requestFocus();
            return false;
        }
        rinfo.company_alte1 = companyAlte1.getText().toString();
        rinfo.company_alte2 = companyAlte2.getText().toString();
        rinfo.company_alte3 = companyAlte3.getText().toString();

        // Returning true lets the wizard move to the next page.
        return true;
    }
}
