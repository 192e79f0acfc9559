/*
 * Shows the printer's enabled payment methods and the POS terminal option, and lets the user
 * change both. A dialog offers six payment checkboxes that map to codes 1 to 6. On OK the checked
 * codes go back to Manager, the summary text is rebuilt and the current basket is flagged. If
 * nothing is checked, the dialog stays open with an error that clears three seconds later. The
 * fields dialogErrorTxt and postRun are shared between the OK handler and the delayed clear so
 * repeated errors restart one timer. The POS checkbox writes its state to Manager straight away
 * and calls PosManager.getInstance on check or PosManager.reset on uncheck.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;

import java.util.ArrayList;

public class SettingsPagePrinter extends Fragment {
    private SettingsActivity baseActivity;
    private TextView payMethodsText;
    private CheckBox posCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SettingsActivity or this cast throws ClassCastException; baseActivity
        // is later used to look up strings.
        baseActivity = (SettingsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_settings_page_printer, container, false);

        payMethodsText = root.findViewById(R.id.fiscal_printer_pay_methods);
        // Must run after payMethodsText is assigned, because updatePayMethodsText writes into that
        // view.
        updatePayMethodsText();

        configPaymentTypesButton(root);

        posCheckBox = root.findViewById(R.id.use_pos_terminal_check);
        // The saved state is set before the listener is attached, so loading the screen does not
        // call setUsePosTerminal or PosManager.
        posCheckBox.setChecked(Manager.getManager().getUsePosTerminal());
        posCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Manager.getManager().setUsePosTerminal(true);
                    PosManager.getInstance();
                } else {
                    Manager.getManager().setUsePosTerminal(false);
                    PosManager.reset();
                }
            }
        });

        // Tapping the label flips the checkbox, which fires the listener above just as a direct
        // tap would.
        root.findViewById(R.id.use_pos_terminal_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                posCheckBox.setChecked(!posCheckBox.isChecked());
            }
        });

        return root;
    }

    private void configPaymentTypesButton(View rootView) {
        final View configBtn = rootView.findViewById(R.id.fiscal_printer_pay_methods_button);
        configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alert = new Dialog(getActivity(), R.style.ThemeDialogCustom);
                alert.setContentView(R.layout.activity_settings_printer_pay_methods);
                // Reassigned each time a dialog opens, so the delayed clear always targets the
                // error text of the latest dialog.
                dialogErrorTxt = alert.findViewById(R.id.errorTextView);
                final CheckBox cashCheckBox = alert.findViewById(R.id.cash_checkbox);
                final CheckBox cardCheckBox = alert.findViewById(R.id.card_checkbox);
                final CheckBox cecCheckBox = alert.findViewById(R.id.cec_checkbox);
                final CheckBox ticketCheckBox = alert.findViewById(R.id.ticket_checkbox);
                final CheckBox giftcardCheckBox = alert.findViewById(R.id.giftcard_checkbox);
                final CheckBox mobilpayCheckBox = alert.findViewById(R.id.mobilpay_checkbox);


                // Ticks the boxes for the codes already saved: 1 cash, 2 card, 3 cec, 4 ticket, 5
                // giftcard, 6 mobilpay; any other code ticks nothing.
                for (Integer i : Manager.getManager().getUserPayMethods()){
                    if (i == 1) cashCheckBox.setChecked(true);
                    if (i == 2) cardCheckBox.setChecked(true);
                    if (i == 3) cecCheckBox.setChecked(true);
                    if (i == 4) ticketCheckBox.setChecked(true);
                    if (i == 5) giftcardCheckBox.setChecked(true);
                    if (i == 6) mobilpayCheckBox.setChecked(true);
                }

                View okButton = alert.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes are collected in fixed ascending order whatever order they were
                        // saved in, so ticking ticket then cash gives [1, 4].
                        ArrayList<Integer> payMethods = new ArrayList<>();
                        if(cashCheckBox.isChecked()) payMethods.add(1);
                        if(cardCheckBox.isChecked()) payMethods.add(2);
                        if(cecCheckBox.isChecked()) payMethods.add(3);
                        if(ticketCheckBox.isChecked()) payMethods.add(4);
                        if(giftcardCheckBox.isChecked()) payMethods.add(5);
                        if(mobilpayCheckBox.isChecked()) payMethods.add(6);

                        // With nothing ticked, nothing is saved and the dialog stays open;
                        // removing the pending runnable before posting makes each click restart
                        // the full 3000 ms before the error is cleared.
                        if(payMethods.size() == 0){
                            dialogErrorTxt.setText(baseActivity.getString(R.string.fiscal_printer_pay_methods_not_enabled));
                            dialogErrorTxt.removeCallbacks(getPostRun());
                            dialogErrorTxt.postDelayed(getPostRun(), 3000);
                        } else {
                            // Saves first, so updatePayMethodsText reads the new list back from
                            // Manager when it rebuilds the summary.
                            Manager.getManager().setUsetPayMethods(payMethods.toArray(new Integer[payMethods.size()]));
                            updatePayMethodsText();
                            Manager.getManager().getCurrentBasket().setUpdatePayMethods(true);
                            alert.dismiss();
                        }
                    }
                });

                View cancelButton = alert.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Joins each method's name from Manager with ", " under a header line, so codes [1, 2] give
     * the header, a newline, then "name1, name2"; an empty list leaves only the header and a blank
     * second line.
     */
    private void updatePayMethodsText(){
        Integer[] payMethods = Manager.getManager().getUserPayMethods();
        String payMethodsStr = "";
        for (Integer methodInt : payMethods){
            if (payMethodsStr.length() > 0){
                payMethodsStr += ", ";
            }
            payMethodsStr += Manager.getManager().getPayMethodName(methodInt);
        }
        payMethodsText.setText(baseActivity.getString(R.string.fiscal_printer_payment_methods) + "\n" + payMethodsStr);
    }

    private Runnable postRun;
    private TextView dialogErrorTxt;

    /**
     * Creates the runnable once and returns the same instance afterwards, which removeCallbacks
     * needs in order to find and cancel an earlier post.
     */
    private Runnable getPostRun(){
        if (postRun == null){
            postRun = new Runnable() {
                @Override
                public void run() {
                    dialogErrorTxt.setText("");
                }
            };
        }
        return postRun;
    }
}
