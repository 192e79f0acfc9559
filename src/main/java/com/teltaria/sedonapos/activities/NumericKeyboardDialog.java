/*
 * Dialog with an on-screen numeric keypad that types into whichever view in the dialog has focus,
 * by dispatching key events to it. configKeys must be called after the dialog's content holding
 * R.id.keyboard is set, since it looks up every button and attaches the shared listener;
 * setKeysEnabled uses those fields, so it also needs configKeys to have run. The decimal key shows
 * the default locale's decimal separator and sends the key code matching that character.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.teltaria.sedonapos.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class NumericKeyboardDialog extends Dialog {
    private TableLayout keys;
    private Button decimalButton;
    private Button keyBack;
    private Button key0;
    private Button key1;
    private Button key2;
    private Button key3;
    private Button key4;
    private Button key5;
    private Button key6;
    private Button key7;
    private Button key8;
    private Button key9;

    public NumericKeyboardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void configKeys() {
        // findViewById returns null before the dialog's content view is set, and the following
        // lookups would then fail with NullPointerException.
        keys = (TableLayout) findViewById(R.id.keyboard);
        key0 = (Button) keys.findViewById(R.id.key_0);
        key0.setOnClickListener(btnClick);
        key1 = (Button) keys.findViewById(R.id.key_1);
        key1.setOnClickListener(btnClick);
        key2 = (Button) keys.findViewById(R.id.key_2);
        key2.setOnClickListener(btnClick);
        key3 = (Button) keys.findViewById(R.id.key_3);
        key3.setOnClickListener(btnClick);
        key4 = (Button) keys.findViewById(R.id.key_4);
        key4.setOnClickListener(btnClick);
        key5 = (Button) keys.findViewById(R.id.key_5);
        key5.setOnClickListener(btnClick);
        key6 = (Button) keys.findViewById(R.id.key_6);
        key6.setOnClickListener(btnClick);
        key7 = (Button) keys.findViewById(R.id.key_7);
        key7.setOnClickListener(btnClick);
        key8 = (Button) keys.findViewById(R.id.key_8);
        key8.setOnClickListener(btnClick);
        key9 = (Button) keys.findViewById(R.id.key_9);
        key9.setOnClickListener(btnClick);
        decimalButton = (Button) keys.findViewById(R.id.key_decimal);
        decimalButton.setOnClickListener(btnClick);

        // Uses the default locale, e.g. a German locale gives ',' and a US locale gives '.'; if
        // the format is not a DecimalFormat, the button keeps its layout text.
        NumberFormat numberFormat = NumberFormat.getInstance();
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();

            char decimalSeparator = symbols.getDecimalSeparator();
            decimalButton.setText(String.valueOf(decimalSeparator));
        }

        keyBack = (Button) keys.findViewById(R.id.key_back);
        keyBack.setOnClickListener(btnClick);
    }

    public void setKeysEnabled(boolean enabled) {
        // Disabled keys are also grayed so their state is visible.
        int color = enabled ? Color.BLACK : Color.GRAY;

        decimalButton.setEnabled(enabled);
        decimalButton.setTextColor(color);
        keyBack.setEnabled(enabled);
        keyBack.setTextColor(color);

        key0.setEnabled(enabled);
        key0.setTextColor(color);
        key1.setEnabled(enabled);
        key1.setTextColor(color);
        key2.setEnabled(enabled);
        key2.setTextColor(color);
        key3.setEnabled(enabled);
        key3.setTextColor(color);
        key4.setEnabled(enabled);
        key4.setTextColor(color);
        key5.setEnabled(enabled);
        key5.setTextColor(color);
        key6.setEnabled(enabled);
        key6.setTextColor(color);
        key7.setEnabled(enabled);
        key7.setTextColor(color);
        key8.setEnabled(enabled);
        key8.setTextColor(color);
        key9.setEnabled(enabled);
        key9.setTextColor(color);
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no focused view in the dialog, a click does nothing.
            View focus = NumericKeyboardDialog.this.getCurrentFocus();

            if (focus != null) {
                int keyCode = getKeyCode(v.getId());
                // Each click sends one key-down event carrying the key code to the focused view.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                focus.dispatchKeyEvent(event);
            }
        }
    };

    private int getKeyCode(int id) {
        switch (id) {
            case R.id.key_0:
                return KeyEvent.KEYCODE_0;
            case R.id.key_1:
                return KeyEvent.KEYCODE_1;
            case R.id.key_2:
                return KeyEvent.KEYCODE_2;
            case R.id.key_3:
                return KeyEvent.KEYCODE_3;
            case R.id.key_4:
                return KeyEvent.KEYCODE_4;
            case R.id.key_5:
                return KeyEvent.KEYCODE_5;
            case R.id.key_6:
                return KeyEvent.KEYCODE_6;
            case R.id.key_7:
                return KeyEvent.KEYCODE_7;
            case R.id.key_8:
                return KeyEvent.KEYCODE_8;
            case R.id.key_9:
                return KeyEvent.KEYCODE_9;
            case R.id.key_decimal:
                // Decided from the button text set in configKeys: "," sends KEYCODE_COMMA, and any
                // other text, including ".", sends KEYCODE_PERIOD.
                return decimalButton.getText().toString().compareTo(",") == 0 ? KeyEvent.KEYCODE_COMMA : KeyEvent.KEYCODE_PERIOD;
            case R.id.key_back:
                return KeyEvent.KEYCODE_MINUS;
            default:
                // Any other id maps to 0, which is KeyEvent.KEYCODE_UNKNOWN.
                return 0;
        }
    }
}
