/*
 * Third wizard page, which collects operator details into the RegisterInfo held by the hosting
 * RegisterActivity. onCreateView only finds the fields and does not load rinfo into them, so they
 * start from the layout. beforeLeave copies every field into rinfo, and only when name and PIN are
 * both filled in.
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

public class RegisterActivityPage3 extends Fragment implements PageSelected {

    private RegisterActivity baseActivity;
    private RegisterInfo rinfo;

    private EditText operatorName, operatorCnp, operatorPin, operatorCI, operatorAuto,
            operatorObs1, operatorObs2, operatorObs3, operatorObs4, operatorObs5;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (RegisterActivity) context;
        // rinfo is the object getRegisterInfo returns at attach time; beforeLeave writes into it.
        rinfo = baseActivity.getRegisterInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_register_page3, container, false);

        operatorName = view.findViewById(R.id.register_operator_name);
        operatorCnp = view.findViewById(R.id.register_operator_cnp);
        operatorPin = view.findViewById(R.id.register_operator_pin);
        operatorCI = view.findViewById(R.id.register_operator_ci);
        operatorAuto = view.findViewById(R.id.register_operator_auto);
        operatorObs1 = view.findViewById(R.id.register_operator_obs1);
        operatorObs2 = view.findViewById(R.id.register_operator_obs2);
        operatorObs3 = view.findViewById(R.id.register_operator_obs3);
        operatorObs4 = view.findViewById(R.id.register_operator_obs4);
        operatorObs5 = view.findViewById(R.id.register_operator_obs5);
        return view;
    }

    @Override
    public void onPageSelected(int currentPosition) {
        // The Next label is not set here, so it keeps the text page 2 last gave it.
        baseActivity.setPreviousEnabled(true);
        baseActivity.setNextEnabled(true);
    }

    @Override
    public boolean beforeLeave() {

        // Name and PIN are required. If either is empty, nothing is saved and false keeps the
        // wizard on this page; every other field may be left empty.
        if (operatorName.length() == 0 ||
                operatorPin.length() == 0)
            return false;

        // Each value is stored as typed, so an empty field becomes an empty string.
        rinfo.operator_nume = operatorName.getText().toString();
        rinfo.operator_cnp = operatorCnp.getText().toString();
        rinfo.operator_pin = operatorPin.getText().toString();
        rinfo.operator_ci = operatorCI.getText().toString();
        rinfo.operator_auto = operatorAuto.getText().toString();
        rinfo.operator_obs1 = operatorObs1.getText().toString();
        rinfo.operator_obs2 = operatorObs2.getText().toString();
        rinfo.operator_obs3 = operatorObs3.getText().toString();
        rinfo.operator_obs4 = operatorObs4.getText().toString();
        rinfo.operator_obs5 = operatorObs5.getText().toString();

        return true;
    }
}
