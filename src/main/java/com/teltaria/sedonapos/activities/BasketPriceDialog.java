/*
 * Shows a numeric-key dialog for editing a price, starting from the given value, and passes the
 * confirmed value to the subclass's OnConfirm. Text is parsed with df2 as a BigDecimal rounded
 * half-up to two decimals. Plus and minus step by one. OK rejects zero, negative values and values
 * above DatabaseManager.MAX_DECIMAL, and shows a message that clears after three seconds. The
 * dialog closes on cancel, or when OnConfirm returns true.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.DatabaseManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

public abstract class  BasketPriceDialog {
        private DecimalFormat df2 = new DecimalFormat("#,##0.00");
        private final NumericKeyboardDialog pretAlert;
        protected TextView dialogErrorTxt;
        private Runnable postRun;

        public BasketPriceDialog(Context context, BigDecimal bigDecimal){
            // Makes parse return a BigDecimal, which the casts below rely on, so no binary
            // floating-point rounding happens.
            df2.setParseBigDecimal(true);
            pretAlert = new NumericKeyboardDialog(context, R.style.ThemeDialogCustom);
            pretAlert.setContentView(R.layout.activity_basket_quantity_dialog);
            pretAlert.configKeys();

            final EditText pretEdit = ((EditText)pretAlert.findViewById(R.id.cantitate_editText));
            pretEdit.setText(df2.format(bigDecimal));
            // TYPE_NULL stops the system soft keyboard from opening for this field.
            pretEdit.setInputType(InputType.TYPE_NULL);
            pretEdit.setSelectAllOnFocus(true);
            pretEdit.setEnabled(true);
            pretEdit.requestFocus();
            pretEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pretEdit.selectAll();
                }
            });

            dialogErrorTxt = (TextView)pretAlert.findViewById(R.id.cantErrorTxt);
            Button buttonMinus = ((Button)pretAlert.findViewById(R.id.buttonMinus));
            Button buttonPlus = ((Button)pretAlert.findViewById(R.id.buttonPlus));
            Button okButton = ((Button)pretAlert.findViewById(R.id.okButton));
            Button cancelButton = ((Button)pretAlert.findViewById(R.id.cancelButton));

            buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BigDecimal newPrice;
                    try {
                        // Text that does not parse leaves the value unchanged.
                        newPrice = ((BigDecimal) df2.parse(pretEdit.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    } catch (ParseException exc) { return; }

                    newPrice = newPrice.subtract(new BigDecimal(1));

                    // Stepping down never shows zero: from 1.00 the value jumps to -1.00, and OK
                    // then refuses it.
                    if (newPrice.compareTo(BigDecimal.ZERO) != 0) {
                        pretEdit.setText(df2.format(newPrice));
                        pretEdit.selectAll();
                    } else {
                        pretEdit.setText(df2.format(new BigDecimal(-1)));
                    }
                }
            });
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BigDecimal newPrice;
                    try {
                        newPrice = ((BigDecimal) df2.parse(pretEdit.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    } catch (ParseException exc) { return; }

                    newPrice = newPrice.add(new BigDecimal(1));

                    // The same rule going up: from -1.00 the value jumps to 1.00 instead of 0.00.
                    if (newPrice.compareTo(BigDecimal.ZERO) != 0) {
                        pretEdit.setText(df2.format(newPrice));
                        pretEdit.selectAll();
                    } else {
                        pretEdit.setText(df2.format(new BigDecimal(1)));
                    }
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BigDecimal newPrice;
                    try {
                        newPrice = ((BigDecimal) df2.parse(pretEdit.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    } catch (ParseException exc) { return; }

                    // Zero and negative prices are both refused, with the same message.
                    if (newPrice.compareTo(BigDecimal.ZERO) == 0 || newPrice.compareTo(BigDecimal.ZERO) == -1) {
                        dialogErrorTxt.setText(R.string.price_zero);
                        // Removing the pending clear before posting again restarts the
                        // three-second timer, so an earlier clear cannot wipe a newer message too
                        // soon.
                        dialogErrorTxt.removeCallbacks(getPostRun());
                        dialogErrorTxt.postDelayed(getPostRun(), 3000);
                    } else if (newPrice.compareTo(DatabaseManager.MAX_DECIMAL) == 1) {
                        dialogErrorTxt.setText(R.string.price_max);
                        dialogErrorTxt.removeCallbacks(getPostRun());
                        dialogErrorTxt.postDelayed(getPostRun(), 3000);
                    } else {
                        // If OnConfirm returns false the dialog stays open, so the user can change
                        // the price.
                        if(OnConfirm(newPrice))
                            pretAlert.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pretAlert.dismiss();
                }
            });
        }

        public void show()
        {
            pretAlert.show();
        }

        /**
         * Creates one Runnable and reuses it, so removeCallbacks matches the instance that was
         * posted before.
         */
        protected Runnable getPostRun() {
            if (postRun == null) {
                postRun = new Runnable() {
                    @Override
                    public void run() {
                        dialogErrorTxt.setText("");
                    }
                };
            }
            return postRun;
        }

    /**
     * Receives a price already rounded to two decimals, greater than zero and not above
     * MAX_DECIMAL; returning true closes the dialog.
     */
    public abstract boolean OnConfirm(final BigDecimal newPrice);
}
