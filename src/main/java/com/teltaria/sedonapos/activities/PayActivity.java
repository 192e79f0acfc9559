/*
 * Payment screen for the basket's current receipt. It shows one row per payment method of the
 * user, each with an amount field fed by an on-screen keypad, and recalculates total, remaining
 * and change after every edit. All amounts go straight into the Bon taken from the basket at
 * construction, so the fields, the reset button and the bank terminal task all change the same
 * object. Printing validates, numbers, saves and prints the receipt, then may build, save and
 * print an invoice, and at the end replaces the basket's receipt and finishes the activity.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.PrinterRunnable;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.SaveBonCallBack;
import com.teltaria.sedonapos.printer.SaveFacturaCallBack;
import com.zenmero.ecrlibrary.ECRCmdSaleReq;
import com.zenmero.ecrlibrary.ECRCmdSaleRes;
import com.zenmero.ecrlibrary.ECRProtocolRopeco;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class PayActivity extends Activity  {

    /**
     * Set once in the constructor and never replaced, so every listener in this activity reads and
     * writes this same receipt until close() asks the basket for a new one.
     */
    private final Bon currentBon;
    private TextView totalTxt;
    private TextView remainingTxt;
    private TextView changeTxt;
    /**
     * Invisible view that takes focus when the keypad hides. That pulls focus off the payment
     * field, whose focus listener then rewrites its text from the stored sum.
     */
    private View hideFocus;

    /**
     * Formats and parses every amount shown here. With setParseBigDecimal enabled in onCreate,
     * parse returns a BigDecimal, which the payment field watcher casts to. For example, 1234.5
     * shows as "1,234.50" in an English locale.
     */
    final DecimalFormat decimalFormater = new DecimalFormat("#,##0.00");

    private TableLayout keys;
    /**
     * Its label is set in configKeys to the locale's decimal separator, and getKeyCode reads that
     * label back to pick the comma or period key code.
     */
    Button decimalButton;

    private Button printButton;

    private ScrollView scrollView;
    /**
     * How many pixels the sums layout reaches below the area left above the footer. The layout
     * listener measures it once, and adjustPaymentsScroll uses it only while it is positive.
     */
    private int scrollHeight;

    /**
     * Runs before onCreate, so the basket must already hold a receipt when this activity is
     * created.
     */
    public PayActivity() {
        currentBon = Manager.getManager().getCurrentBasket().getCurrentBon();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        hideFocus=findViewById(R.id.hide_focus);

        // Must run before any parse, or parse would return Long or Double and the cast in the
        // payment field watcher would fail.
        decimalFormater.setParseBigDecimal(true);

        findViewById(R.id.headerLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs before the payment rows are built, because their focus listeners call showKeys,
        // which uses the keypad fields.
        configKeys();

        totalTxt = (TextView) findViewById(R.id.payment_total_value);
        remainingTxt = (TextView) findViewById(R.id.payment_remaining_value);
        changeTxt = (TextView) findViewById(R.id.payment_change_value);

        // The three total views must exist before this call; the rows built next also call it
        // whenever their text changes.
        updateTotalsViews();

        configPayMethods();
        configInfoButton();
        configCuiButton();
        configResetButton();
        configPrintButton();

        scrollView=(ScrollView)findViewById(R.id.pays_scroll_view);

        final ViewGroup rootView = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        // Measures once, after the first layout pass, because view heights are zero before layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout()
            {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The footer height is fixed at 202 dp and converted to pixels. Example: with
                // density 2.0 the footer is 404 px, so a 1800 px root leaves 1396 px. A sums
                // layout ending at 1500 gives scrollHeight 104.
                final int footerHeight = (int)(202.0f * metrics.density);
                int rootViewHeight=rootView.getHeight()-footerHeight;
                int scrollViewMaxBottom=findViewById(R.id.payment_sumns_layout).getBottom();
                scrollHeight=scrollViewMaxBottom-rootViewHeight;

                // The listener is removed after one run, so scrollHeight keeps its first value
                // even if the layout changes later. The older method name is used below API 16.
                if (Build.VERSION.SDK_INT < 16) {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * While the keypad is open, back only closes it; a second back leaves the screen.
     */
    public void onBackPressed() {
        if(keys.getVisibility()==View.VISIBLE) {
            hideKeys();
            return;
        }
        super.onBackPressed();
    }

    private void configKeys() {
        keys=(TableLayout)findViewById(R.id.keyboard);
        // The keypad starts hidden and shows only when a payment field gains focus.
        keys.setVisibility(View.GONE);
        decimalButton=(Button)keys.findViewById(R.id.key_decimal);
        NumberFormat decimalFormat = NumberFormat.getInstance();
        // getInstance may return a NumberFormat that is not a DecimalFormat. The button then keeps
        // its layout text.
        if(decimalFormat instanceof DecimalFormat){
            char decimalSeparator = ((DecimalFormat)decimalFormat).getDecimalFormatSymbols().getDecimalSeparator();
            decimalButton.setText(String.valueOf(decimalSeparator));
        }
    }

    private void configPayMethods() {
        LinearLayout list=(LinearLayout)findViewById(R.id.payment_type_list);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds one row per method id from the manager, in that order. Each row's EditText
        // carries the method id as its tag, and its button carries the EditText, so handlers and
        // resetPay can find both.
        for(Integer methodPayId: Manager.getManager().getUserPayMethods()) {
            View row = inflater.inflate(R.layout.activity_payment_row, list,false);
            Button button = (Button)row.findViewById(R.id.payment_button);
            EditText edit = (EditText)row.findViewById(R.id.payment_edit);
            edit.setTag(methodPayId);
            button.setTag(edit);
            // Select-all makes the first keypad digit replace the shown amount instead of
            // appending to it.
            edit.setSelectAllOnFocus(true);
            // TYPE_NULL keeps the system keyboard away, so text reaches the field only through the
            // key events sent by onKeyClick.
            edit.setInputType(InputType.TYPE_NULL);
            edit.setText(decimalFormater.format(currentBon.getPayMethodSum(methodPayId)));
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                EditText editView=null;
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        editView=(EditText)v;
                        showKeys();
                    }
                    // On focus loss the field is rewritten from the receipt's stored sum, so a
                    // partial entry like "12" becomes the formatted "12.00". That rewrite also
                    // fires afterTextChanged again with the normalized text.
                    if(!hasFocus)
                        if(editView!=null)
                            editView.setText(decimalFormater.format(currentBon.getPayMethodSum(methodPayId)));
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field counts as zero for this method, for example after deleting
                    // every digit.
                    if(s.toString().length()==0) {
                        currentBon.setPayMethod(methodPayId, BigDecimal.ZERO);
                        updateTotalsViews();
                        return;
                    }
                    try {
                        // Text that does not parse leaves the method's previous sum on the receipt
                        // and the totals unchanged.
                        BigDecimal value = (BigDecimal)decimalFormater.parse(s.toString());
                        currentBon.setPayMethod(methodPayId, value);
                        updateTotalsViews();
                    }
                    catch(ParseException ignored) {
                    }
                }
            });

            button.setText(Manager.getManager().getPayMethodName(methodPayId));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeys();
                    // Closes the keypad first, so the focused field's focus-loss rewrite happens
                    // before this row is filled.
                    BigDecimal remaining = currentBon.getRemainingValue();
                    // With nothing left to pay the tap does nothing, so a method is never filled
                    // past the total this way.
                    if(remaining.compareTo(BigDecimal.ZERO)==0)
                        return;

                    EditText linkedEdit = (EditText)v.getTag();

                    // Method id 2 goes to the external bank terminal when the manager enables it.
                    // The field is then filled only after a successful sale, in onPostExecute.
                    if(methodPayId==2 && Manager.getManager().getUsePosTerminal()) {
                        openBankPos(remaining,linkedEdit);
                        return;
                    }

                    // The field gets what this method already holds plus the remaining value.
                    // Example: remaining 70.00 with 30.00 already on this method sets 100.00.
                    // Setting the text triggers the watcher, which stores the sum and refreshes
                    // the totals.
                    BigDecimal prevValue = currentBon.getPayMethodSum(methodPayId);
                    linkedEdit.setText(decimalFormater.format(remaining.add(prevValue)));
                }
            });
            list.addView(row);
        }
    }

    private void openMobilpay(BigDecimal remaining,EditText linkedEdit) {
    }

    private void openBankPos(final BigDecimal amountValue, final EditText linkedEdit) {
        // The terminal takes the amount in minor units as a zero-padded string of at least twelve
        // digits. Example: 12.50 becomes 1250.00 and formats as "000000001250".
        DecimalFormat amountFormat = new DecimalFormat("#000000000000");
        String amount=amountFormat.format(amountValue.multiply(new BigDecimal(100)));
        // A new random id per attempt is passed to the sale request as its unique transaction id.
        final String transactionId= UUID.randomUUID().toString();

        new AsyncTask<String, String, Boolean>() {
            private Dialog progressDialog;
            private TextView progressTextView;
            private ProgressBar progressBar;
            private Button button;
            private Handler handler;
            private String lastErrorMessage;

            // Written on the background thread and read by the dialog button on the UI thread, so
            // it goes through the synchronized getter and setter.
            private int state;

            private final int STATE_DO_SALE = 1;
            private final int STATE_ERROR = 2;
            private final int STATE_CANCEL = 3;

            final PosManager posManager= PosManager.getInstance();

            private synchronized int getState() {
                return state;
            }

            private synchronized void setState(int state2) {
                state = state2;
            }

            // Runs only from onProgressUpdate on the UI thread. During a sale the button hides and
            // the spinner shows. After an error the button reappears as the only way to close the
            // dialog.
            private void updateView() {
                switch (state) {
                    case STATE_DO_SALE:
                        button.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case STATE_ERROR:
                        button.setText("Inchide");
                        button.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            // Unregisters the handler added in onPreExecute before dismissing, so the PosManager
            // stops posting to a closed dialog.
            private void closeDialog() {
                if(handler!=null)
                    posManager.removeHandler(handler);
                progressDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog=new Dialog(PayActivity.this,R.style.ThemeDialogCustom);
                progressDialog.setContentView(R.layout.activity_payment_icmp);
                // The dialog cannot be cancelled, so it stays open until a successful sale or an
                // error, and its button closes it only in the error state.
                progressDialog.setCancelable(false);
                progressTextView=(TextView)progressDialog.findViewById(R.id.ingenico_comment);
                progressBar=(ProgressBar)progressDialog.findViewById(R.id.ingenico_progress);
                button=(Button)progressDialog.findViewById(R.id.ingenico_button);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(getState()==STATE_ERROR)
                            closeDialog();
                    }
                });

                // Bound to the main looper so messages from PosManager are handled on the UI
                // thread; here they are only logged.
                handler=new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if(msg.what == 0)
                            Log.i("handleMessage", "handleMessage");
                    }
                };
                posManager.addHandler(handler);
                progressDialog.show();

            }

            @Override
            protected void onProgressUpdate(String... values) {
                progressTextView.setText(values[0]);
                updateView();
            }

            @Override
            protected Boolean doInBackground(String... parms) {

                // Each failure path sets the error state before publishing its message, so
                // updateView shows the close button together with the message.
                if (!posManager.getConnected()) {
                    setState(STATE_ERROR);
                    lastErrorMessage="Terminal not connected.";
                    publishProgress(lastErrorMessage);
                    return false;
                }

                setState(STATE_DO_SALE);

                publishProgress("Connecting...");
                // Sets the port on the shared connection before connecting; a nonzero result from
                // connect is treated as failure.
                posManager.getComm().setPortNumber(5070);
                if (posManager.getComm().connect() != 0) {
                    setState(STATE_ERROR);
                    lastErrorMessage = "CONNECT ERROR";
                    publishProgress(lastErrorMessage);
                    return false;
                }

                ECRCmdSaleReq saleReq = new ECRCmdSaleReq();
                // parms[0] is the padded amount and parms[1] the transaction id, in the order
                // given to execute().
                saleReq.setAmount(parms[0]);
                saleReq.setCashbackAmount("00000000000000");
                saleReq.setCurrencyName("RON");
                saleReq.setCurrencyCode("946");
                saleReq.setTransactionUniqId(parms[1]);
                saleReq.setAdditionalReceiptInfo("Va multulmesc!");

                ECRProtocolRopeco pos=new ECRProtocolRopeco(posManager.getComm());

                publishProgress("Login...");
                // Login waits up to 15 seconds. A failed login disconnects before reporting, since
                // the connection is already open.
                if(pos.login(15*1000L)!=0) {
                    setState(STATE_ERROR);
                    posManager.getComm().disconnect();
                    lastErrorMessage = "LOGIN ERROR";
                    publishProgress(lastErrorMessage);
                    return false;
                }

                publishProgress("Sale...\nWait for transaction to confirm!");
                ECRCmdSaleRes saleRes=new ECRCmdSaleRes();
                // The sale may wait up to 120 seconds for the terminal. The connection is closed
                // after it whatever the result.
                int errCode=pos.doSale(saleReq,saleRes,120*1000L);

                publishProgress("Disconecting...");
                posManager.getComm().disconnect();

                if(errCode!=0) {
                    // The host's response text is shown when the terminal sent one; otherwise a
                    // generic message is shown.
                    if(saleRes.getHostRespText()!=null) {
                        lastErrorMessage = saleRes.getHostRespText();
                    } else {
                        lastErrorMessage = "SALE ERROR";
                    }
                    setState(STATE_ERROR);
                    publishProgress(lastErrorMessage);
                    return false;
                }

                // Only a successful sale attaches the terminal response to the receipt, for later
                // use with the saved document.
                currentBon.setEcrCmdSaleRes(saleRes);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On failure the dialog stays open with the error and its close button.
                if(result==false)
                    return;

                closeDialog();
                // Adds the charged amount to what method 2 already held and writes it to the row's
                // field. The field's watcher then stores it on the receipt and refreshes the
                // totals.
                BigDecimal sumnPaid=currentBon.getPayMethodSum(2);
                BigDecimal updatedSum=amountValue.add(sumnPaid);
                linkedEdit.setText(decimalFormater.format(updatedSum));

                BigDecimal remaining = currentBon.getRemainingValue();
                // When the terminal payment covers the rest, printing starts on its own with the
                // button disabled. It is re-enabled only if printBon reports that the flow stopped
                // early.
                if (remaining.compareTo(BigDecimal.ZERO) == 0) {
                    printButton.setEnabled(false);
                    if(printBon())
                        printButton.setEnabled(true);
                }
            }

        }.execute(amount,transactionId);

    }

    private void configInfoButton() {
        Button button = (Button)findViewById(R.id.pay_info_button);
        // A tap edits the receipt's text before the footer; a long press below edits its text
        // after the header. The two dialogs are otherwise identical.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog infoDialog = new Dialog(PayActivity.this, R.style.ThemeDialogCustom);
                infoDialog.setContentView(R.layout.dialog_input_text);
                final EditText infoEdit = (EditText) infoDialog.findViewById(R.id.inputText);
                infoEdit.setSelectAllOnFocus(true);
                infoEdit.setText(currentBon.getBeforeFooterText());

                infoDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons hide the soft keyboard opened by showKeyboard below, so it
                        // does not stay up after the dialog closes.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        infoDialog.dismiss();
                    }
                });

                infoDialog.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = infoEdit.getText().toString();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        currentBon.setBeforeFooterText(value);
                        infoDialog.dismiss();
                    }
                });
                infoDialog.show();

                // Called after show() so the keyboard opens over the dialog's text field.
                TeltariaPosApp.showKeyboard(true, PayActivity.this);
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Dialog infoDialog = new Dialog(PayActivity.this, R.style.ThemeDialogCustom);
                infoDialog.setContentView(R.layout.dialog_input_text);
                final EditText infoEdit = (EditText) infoDialog.findViewById(R.id.inputText);
                infoEdit.setSelectAllOnFocus(true);
                infoEdit.setText(currentBon.getAfterHeaderText());

                infoDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        infoDialog.dismiss();
                    }
                });

                infoDialog.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = infoEdit.getText().toString();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        currentBon.setAfterHeaderText(value);
                        infoDialog.dismiss();
                    }
                });
                infoDialog.show();

                TeltariaPosApp.showKeyboard(true, PayActivity.this);
                return true;
            }
        });
    }

    private void configCuiButton() {
        Button button = (Button)findViewById(R.id.pay_setCUI_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog cuiAlert = new Dialog(PayActivity.this, R.style.ThemeDialogCustom);
                cuiAlert.setContentView(R.layout.dialog_input_text);

                final TextView errorTxt = (TextView) cuiAlert.findViewById(R.id.errorText);

                final EditText cuiEdit = (EditText) cuiAlert.findViewById(R.id.inputText);
                cuiEdit.setHint(getString(R.string.cui_hint));
                cuiEdit.setSelectAllOnFocus(true);
                cuiEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The error line is cleared as soon as any text is typed. Nothing in this
                        // dialog writes an error into it.
                        if (s.toString().length() > 0)
                            errorTxt.setText("");
                    }
                });
                cuiEdit.setText(currentBon.getCui_beneficar());

                cuiAlert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        cuiAlert.dismiss();
                    }
                });

                cuiAlert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        // Stores the text as typed on the receipt when OK is pressed; cancel
                        // leaves the previous value.
                        currentBon.setCui_beneficar(cuiEdit.getText().toString());
                        cuiAlert.dismiss();
                    }
                });

                cuiAlert.show();
                TeltariaPosApp.showKeyboard(true, PayActivity.this);
            }
        });
    }

    private void configResetButton() {
        Button button = (Button)findViewById(R.id.pay_resetmethods_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPay();
            }
        });
    }

    /**
     * Both the amount paid and the change must not exceed the database's maximum decimal;
     * compareTo returning 1 means greater.
     */
    private boolean validateBon() {
        if (currentBon.getTotalPaid().compareTo(DatabaseManager.MAX_DECIMAL) == 1) {
            TeltariaPosApp.showAlert(this, getString(R.string.total_max));
            return false;
        }
        if (currentBon.getChangeValue().compareTo(DatabaseManager.MAX_DECIMAL) == 1) {
            TeltariaPosApp.showAlert(this, getString(R.string.total_max));
            return false;
        }
        return true;
    }

    /**
     * Returns true when the flow stopped and the print button should be enabled again. Returns
     * false when printing continues in callbacks or the activity is closing.
     */
    private boolean printBon() {
        if(!validateBon())
            return true;
        
        // Stamps the receipt with the current administration, POS, time, operator and copy count
        // before it is numbered and saved.
        currentBon.setGestiune(Manager.getManager().getCurrentAdministration());
        currentBon.setPos(Manager.getManager().getCurrentPos());
        currentBon.setData_ora(new Date());
        currentBon.setId_operator(Manager.getManager().getCurrentOperatorId());
        currentBon.setCopies(Manager.getManager().getBonCopies());

        // A receipt with products, zero total and no payments gets a zero payment with method id
        // 1, so it is saved with at least one payment.
        if(currentBon.getProduse().size()>0 && currentBon.getTotal().compareTo(BigDecimal.ZERO)==0 && currentBon.getPlati().size()==0) {
            BonPlata plata=new BonPlata();
            plata.setId_metoda_plata(1);
            plata.setSuma(BigDecimal.ZERO);
            currentBon.getPlati().add(plata);
        }

        final Bon bon = currentBon;

        final int documentAction = Manager.getManager().getCurrentBasket().getDocumentAction();
        final boolean notifySync;
        // Sync notification is sent with the receipt save only when no invoice follows. When the
        // FACTURA bit is set, the receipt save inside printFactura carries it on the
        // no-invoice-printer path.
        if((documentAction&DocumentAction.FACTURA)!=DocumentAction.FACTURA) {
            notifySync = true;
        }
        else
            notifySync=false;

        ArrayList<PrinterController> printers= PrinterService.getPrinters(Document.DOC_BON);
        if(printers.size()>0)
        {
            // Every printer validates before anything is saved or printed, so one rejection stops
            // all of them.
            for(PrinterController printer: printers)
            {
                String error = printer.validate(bon);
                if (error != null) {
                    TeltariaPosApp.showAlert(PayActivity.this, error);
                    return true;
                }
            }

            bon.setNumar(Manager.getManager().getBonCurrentNumber());
            // The receipt is saved and numbered before printing. Each printer's callback below
            // saves the completed receipt again with the real sync flags.
            if (!Manager.getManager().getDb().saveBon(bon, true, true, false)) {
                TeltariaPosApp.showAlert(PayActivity.this, getString(R.string.controller_eroare_salvare_bon));
                return true;
            }

            // Goes through the printer list from index 0. The second Runnable runs printFactura
            // after the printers, and it re-enables the button only if that stops early.
            TeltariaPosApp.checkPrintersPermissionsAndRun(printers, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printer) {
                            printer.print(bon, new SaveBonCallBack() {
                                public boolean onSave(Bon completeBon, boolean synced, boolean backup) {
                                    return Manager.getManager().getDb().saveBon(completeBon, synced, backup, notifySync);
                                }
                            });
                        }
                    }, new Runnable() {
                        public void run() {
                            if(printFactura())
                                printButton.setEnabled(true);
                        }
                    }
            );

            // Printing and the invoice step go on in callbacks, so the button stays disabled for
            // now.
            return false;
        }

        bon.setNumar(Manager.getManager().getBonCurrentNumber());
        // Without receipt printers the single save carries the sync notification directly.
        if (!Manager.getManager().getDb().saveBon(bon, true, true, notifySync)) {
            TeltariaPosApp.showAlert(PayActivity.this, getString(R.string.controller_eroare_salvare_bon));
            return true;
        }

        // When the warning setting is on, the user must confirm going on without a receipt
        // printer; the invoice step runs only from that confirmation.
        if(Manager.getManager().getBonPrinterWarning()) {
            TeltariaPosApp.showNoPrinterAlert(PayActivity.this, getString(R.string.activity_pay_no_fiscal_receipt_printer_confirm), Document.DOC_BON, new Runnable() {
                @Override
                public void run() {
                    if(printFactura())
                        printButton.setEnabled(true);
                }
            });
            return false;
        }

        return printFactura();
    }

    /**
     * Same return contract as printBon. Without the FACTURA bit in the basket's document action it
     * just closes the screen.
     */
    private boolean printFactura() {
        final int documentAction = Manager.getManager().getCurrentBasket().getDocumentAction();
        if ((documentAction & DocumentAction.FACTURA) != DocumentAction.FACTURA)
        {
            close();
            return false;
        }

        Bon bon = currentBon;
        final Factura factura = new Factura();
        factura.setGestiune(Manager.getManager().getCurrentAdministration());
        factura.setPos(Manager.getManager().getCurrentPos());
        factura.setId_client(bon.getId_client());
        // The invoice is built from this receipt: same client, the next invoice number, the
        // receipt as its only source document and one collection equal to the receipt total.
        factura.setNumar(Manager.getManager().getFacturaCurrentNumber());

        factura.setFrom_bon(true);
        factura.setFrom_aviz(false);
        factura.getBonuri().add(bon);
        factura.calculateTotalFactura();
        factura.addIncasare(bon, bon.getTotal());
        factura.setCopies(Manager.getManager().getFacturaCopies());

        ArrayList<PrinterController> printers = PrinterService.getPrinters(Document.DOC_FACTURA);
        if (printers.size() > 0) {
            for (PrinterController printer : printers) {
                String error = printer.validate(factura);
                if (error != null) {
                    TeltariaPosApp.showAlert(this, error);
                    return true;
                }
            }

            // The invoice is saved first so it has an id, which is then written onto the receipt,
            // and the receipt is saved again to keep the link.
            if (!Manager.getManager().getDb().saveFactura(factura, true, false)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_factura));
                return true;
            }

            bon.setId_factura(factura.getId());
            if (!Manager.getManager().getDb().saveBon(bon, false, false, false)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_bon));
                return true;
            }

            // A null completion means nothing runs after these printers. Control falls through to
            // close() below.
            TeltariaPosApp.checkPrintersPermissionsAndRun(printers, 0, new PrinterRunnable() {
                @Override
                public void run(PrinterController printer) {
                    printer.print(factura, new SaveFacturaCallBack(){
                        public boolean onSave(Factura completeFactura, boolean synced) {
                            return Manager.getManager().getDb().saveFactura(completeFactura, synced, true);
                        }});
                }
            }, null);
        }
        else {
            if (!Manager.getManager().getDb().saveFactura(factura, true, false)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_factura));
                return true;
            }

            bon.setId_factura(factura.getId());
            // This is the save that carries the sync notification held back in printBon when an
            // invoice follows.
            if (!Manager.getManager().getDb().saveBon(bon, false, false, true)) {
                TeltariaPosApp.showAlert(this, getString(R.string.controller_eroare_salvare_bon));
                return true;
            }

            // With the warning enabled, closing waits for the user's confirmation instead of
            // happening at once.
            if(Manager.getManager().getFacturaPrinterWarning()) {
                TeltariaPosApp.showNoPrinterAlert(this, getString(R.string.activity_facturare_no_invoice_printer_confirm), Document.DOC_FACTURA, new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        }
                );
                return false;
            }
        }

        close();
        return false;
    }

    /**
     * Gives the basket a fresh receipt before finishing, so the next payment screen starts from an
     * empty one.
     */
    private void close() {
        Manager.getManager().getCurrentBasket().createNewBon();
        finish();
    }

    private void configPrintButton() {
        printButton = (Button) findViewById(R.id.pay_print_button);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before printing so a second tap cannot start another print. printBon's
                // result decides whether it comes back on.
                printButton.setEnabled(false);
                if(printBon())
                    printButton.setEnabled(true);
            }
        });
    }

    /**
     * Clears every payment and recalculates the receipt, then rewrites each row from the now-empty
     * sums. Each rewrite passes through that row's text watcher again.
     */
    private void resetPay() {
        currentBon.getPlati().clear();
        currentBon.calculateTotalReceipt();
        updateTotalsViews();
        LinearLayout list=(LinearLayout)findViewById(R.id.payment_type_list);
        int rows=list.getChildCount();
        for(int i=0;i<rows;i++) {
            View row=list.getChildAt(i);
            EditText edit = (EditText)row.findViewById(R.id.payment_edit);
            // The tag set in configPayMethods is the method id for this row.
            int methodPayId=(Integer)edit.getTag();
            edit.setText(decimalFormater.format(currentBon.getPayMethodSum(methodPayId)));
        }
    }

    private void updateTotalsViews() {
        totalTxt.setText(decimalFormater.format(currentBon.getTotal()));
        remainingTxt.setText(decimalFormater.format(currentBon.getRemainingValue()));
        changeTxt.setText(decimalFormater.format(currentBon.getChangeValue()));
    }

    /**
     * Keypad buttons send key events to whichever view has focus. With no focused view the tap is
     * ignored.
     */
    public void onKeyClick(View v) {
        View focus=getCurrentFocus();
        if(focus==null)
            return;
        int keyCode=getKeyCode(v.getId());
        // The back key of this keypad closes it instead of deleting a character.
        if(keyCode==KeyEvent.KEYCODE_DEL) {
            hideKeys();
            return;
        }
        focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Maps keypad button ids to key codes. An id not listed returns 0, KEYCODE_UNKNOWN.
     */
    private int getKeyCode(int id) {
        switch(id) {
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
            case R.id.key_back:
                return KeyEvent.KEYCODE_DEL;
            case R.id.key_decimal:
                String decimal=decimalButton.getText().toString();
                if(decimal.compareTo(",")==0)
                    return KeyEvent.KEYCODE_COMMA;
                return KeyEvent.KEYCODE_PERIOD;
        }
        return 0;
    }

    private void showKeys() {
        adjustPaymentsScroll();
        keys.setVisibility(View.VISIBLE);
    }

    private void adjustPaymentsScroll() {
        // Shrinks the scroll view only from its full MATCH_PARENT height, so repeated showKeys
        // calls shrink it just once. Example: 1200 px tall with scrollHeight 104 becomes 1200 -
        // 104 - 5 = 1091 px.
        if(scrollView.getLayoutParams().height==ViewGroup.LayoutParams.MATCH_PARENT && scrollHeight>0) {
            scrollView.getLayoutParams().height=scrollView.getHeight()-scrollHeight-5;
            scrollView.requestLayout();
        }
    }

    /**
     * Undoes adjustPaymentsScroll by going back to MATCH_PARENT, which lets the next showKeys
     * shrink it again.
     */
    private void restorePaymentsScroll() {
        scrollView.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
        scrollView.requestLayout();
    }

    private void hideKeys() {
        restorePaymentsScroll();
        keys.setVisibility(View.GONE);
        // Moving focus to the hidden view makes the payment field lose focus, which reformats its
        // text from the receipt.
        hideFocus.requestFocus();
    }
}
