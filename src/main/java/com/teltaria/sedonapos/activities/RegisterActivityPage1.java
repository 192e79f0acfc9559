/*
 * Implements the first registration page, which edits the email, the password typed twice and
 * three free-text fields held in the RegisterInfo from RegisterActivity. The fields are filled
 * from that object each time the view is built. beforeLeave writes them back and reports whether
 * the page may be left.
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

public class RegisterActivityPage1 extends Fragment implements PageSelected {

    private RegisterInfo rinfo;
    private RegisterActivity baseActivity;
    private EditText retypePassText;
    private EditText passEditText;
    private EditText emailEditText;
    private EditText obs1EditText;
    private EditText obs2EditText;
    private EditText obs3EditText;

    public RegisterActivityPage1() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The activity and its RegisterInfo are taken here because onCreateView, which runs later,
        // fills the fields from rinfo.
        baseActivity = (RegisterActivity) activity;
        rinfo = baseActivity.getRegisterInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_register_page1, container, false);
        emailEditText = view.findViewById(R.id.register_login_email);
        passEditText = view.findViewById(R.id.register_login_password);
        retypePassText = view.findViewById(R.id.register_login_password_retype);
        obs1EditText = view.findViewById(R.id.register_login_obs1);
        obs2EditText = view.findViewById(R.id.register_login_obs2);
        obs3EditText = view.findViewById(R.id.register_login_obs3);
        emailEditText.setText(rinfo.email);
        passEditText.setText(rinfo.parola);
        // The retype field is filled from the same stored password, so returning to this page
        // shows a matching pair.
        retypePassText.setText(rinfo.parola);
        obs1EditText.setText(rinfo.obs);
        obs2EditText.setText(rinfo.obs2);
        obs3EditText.setText(rinfo.obs3);
        return view;
    }

    @Override
    public void onPageSelected(int previousPage) {
        // Entering this page enables both buttons and sets the Next label.
        baseActivity.setPreviousEnabled(true);
        baseActivity.setNextEnabled(true);
        baseActivity.setNextText(R.string.fiscal_printer_config_next_button);
    }

    @Override
    public boolean beforeLeave() {
        boolean ret;
        // Email, password and retype are required: if any is empty, nothing is stored and false is
        // returned. Otherwise all six values are stored even when the passwords differ, and the
        // result is whether they match. For example, abc against abd stores both values and
        // returns false.
        if (emailEditText.length() == 0 || passEditText.length() == 0 || retypePassText.length() == 0) {
            ret = false;
        } else {
            rinfo.email = emailEditText.getText().toString();
            rinfo.parola = passEditText.getText().toString();
            rinfo.parola2 = retypePassText.getText().toString();
            rinfo.obs = obs1EditText.getText().toString();
            rinfo.obs2 = obs2EditText.getText().toString();
            rinfo.obs3 = obs3EditText.getText().toString();
            ret = rinfo.parola.equals(rinfo.parola2);
        }
        return ret;
    }
}
