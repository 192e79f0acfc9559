/*
 * Lists every configured printer as a row showing its name, description, image, job count and
 * printing state, with buttons to retry, continue, cancel or open its settings. configPrinters
 * walks PrinterService.getPrinters() and builds one PrinterView per controller. Each PrinterView
 * inflates a row, appends it to the container and registers a handler with its controller. The
 * controller then drives the row by posting messages to that handler, which re-reads the state and
 * redraws. Returning from the add-printer screen, or from settings with result 1, clears the
 * container and rebuilds every row.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PrinterConfigDialog;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import java.lang.ref.WeakReference;

public class PrintersActivity extends Activity {

    /**
     * Request codes told apart in onActivityResult: settings is started from a row's config
     * button, add from the header's right area.
     */
    static final int PRINTER_SETTINGS_RESULT = 25;
    static final int PRINTER_ADD_RESULT = 26;

    private LinearLayout printerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers);

        // add the close function in dialog
        RelativeLayout relLayout;
        relLayout = (RelativeLayout) findViewById(R.id.headerArea);
        relLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintersActivity.this.onBackPressed();
            }
        });

        relLayout = (RelativeLayout) findViewById(R.id.headerRightArea);
        relLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrintersActivity.this, PrinterConfigDialog.class);
                // The add screen's result code is not checked, so any return from it rebuilds the
                // list.
                startActivityForResult(intent, PRINTER_ADD_RESULT);
            }
        });

        configPrinters();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // removeAllViews must come first because configPrinters only appends rows; without it
        // every printer would appear twice.
        if (requestCode == PRINTER_ADD_RESULT) {
            printerContainer.removeAllViews();
            configPrinters();
        }

        // result code 1: the printer was removed in the settings screen
        if ((requestCode == PRINTER_SETTINGS_RESULT) && (resultCode == 1)) {
            printerContainer.removeAllViews();
            configPrinters();
        }
    }

    /**
     * Builds one row per printer in list order. The loop index becomes the row's printerIndex
     * extra, so the settings screen addresses printers by their position in
     * PrinterService.getPrinters(). With an empty list no rows are added, but the basket menu is
     * still reconfigured.
     */
    private void configPrinters() {

        // Kept in a field so onActivityResult can clear this same container before rebuilding.
        printerContainer = (LinearLayout)findViewById(R.id.printers_container);

        for(int i = 0; i < PrinterService.getPrinters().size(); i++) {
            PrinterController printerCtrl = PrinterService.getPrinters().get(i);
            // The PrinterView is not stored. Its constructor attaches the row and registers with
            // the controller, and the click listeners it installs on the row capture it, keeping
            // it reachable while the row is.
            PrinterView pv = new PrinterView(printerContainer, printerCtrl, i, this);
        }

        // Runs after every rebuild, so the basket's printer menu is reconfigured whenever printers
        // are added or removed from this screen.
        Manager.getManager().getCurrentBasket().configBasketMenuPrinters();
    }

    /**
     * showing the status of the printers
     *
     */
    private static class PrinterView {

        private PrinterController printerController;
        private ProgressBar progressBar;
        private Button retryBtn;
        private Button continuaBtn;
        private Button renuntaBtn;
        private Button inchideBtn;
        private TextView printerMsgTxt;
        private TextView printerCount;
        private Handler handler;
        private PrintersActivity activity;

        /**
         * Fills the row from the controller, wires the buttons and draws the current state. Only
         * then does it register the handler and add the row to the parent, so the first message
         * from the controller finds every view field already bound.
         */
        public PrinterView(final ViewGroup parent, PrinterController printerController, final int index, final PrintersActivity activity) {
            this.activity = activity;
            this.printerController = printerController;
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.activity_printers_row, parent, false);

            ImageView imgView = (ImageView) rowView.findViewById(R.id.printer_image);
            // TELTARIA_POS is shown with the image of its base type
            if (printerController.getPrinterType().type == PrinterType.TELTARIA_POS) {
                imgView.setImageResource(PrinterType.getPrinterImage(printerController.getPrinterType().baseType));
            }
            else {
                imgView.setImageResource(PrinterType.getPrinterImage(printerController.getPrinterType().type));
            }

            TextView txtView = (TextView) rowView.findViewById(R.id.printer_name_line1);
            txtView.setText(printerController.getPrinterName());

            txtView = (TextView) rowView.findViewById(R.id.printer_name_line2);
            txtView.setText(printerController.getPrinterDescription());

            progressBar = (ProgressBar) rowView.findViewById(R.id.printer_progress);

            retryBtn = (Button)rowView.findViewById(R.id.print_retry_btn);
            continuaBtn = (Button)rowView.findViewById(R.id.print_continua_btn);
            renuntaBtn = (Button)rowView.findViewById(R.id.print_renunta_btn);
            inchideBtn = (Button)rowView.findViewById(R.id.print_inchide_btn);

            printerMsgTxt = (TextView) rowView.findViewById(R.id.printer_progress_label);
            printerCount = (TextView) rowView.findViewById(R.id.printer_progress_count);
            // Initial values. getPrinterState below overwrites the count, and also the message for
            // states 0 to 3.
            printerMsgTxt.setText(printerController.getLastProgressComment());
            printerCount.setText(String.valueOf(this.printerController.getJobCount()));

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener is shared by the four action buttons, so it tells them apart by
                    // view id. continua and renunta both go to continuePrint and differ only in
                    // the flag passed.
                    switch (v.getId()) {
                        case R.id.print_inchide_btn:
                            cancelPrint();
                            break;
                        case R.id.print_retry_btn:
                            retryPrint();
                            break;
                        case R.id.print_continua_btn:
                            continuePrint(true);
                            break;
                        case R.id.print_renunta_btn:
                            continuePrint(false);
                            break;
                    }
                }
            };

            ImageButton printerSettingsBtn = (ImageButton)rowView.findViewById(R.id.printer_config_button);
            printerSettingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parent.getContext(), PrintersSettingsActivity.class);
                    // index is the row's position in PrinterService.getPrinters(), which is how
                    // the settings screen finds the printer.
                    intent.putExtra("printerIndex", index);

                    // Started on the activity, not the row, so the result reaches
                    // PrintersActivity.onActivityResult, which rebuilds the list when the result
                    // code is 1.
                    activity.startActivityForResult(intent, PRINTER_SETTINGS_RESULT);
                }
            });

            retryBtn.setOnClickListener(onClickListener);
            continuaBtn.setOnClickListener(onClickListener);
            renuntaBtn.setOnClickListener(onClickListener);
            inchideBtn.setOnClickListener(onClickListener);

            // The no-argument Handler binds to the looper of the thread building the row. That is
            // the main thread here, since rows are built from onCreate and onActivityResult, so
            // controller messages are handled on the main thread.
            handler = new WeakRefHandler(this);
            getPrinterState();
            this.printerController.addHandler(handler);
            parent.addView(rowView);
        }

        /**
         * Maps the controller's printing state to the row. 0 hides progress and buttons and shows
         * the ready string; 1 shows progress with the last progress comment; 2 shows the error in
         * red with retry and inchide; 3 shows it with continua and renunta. Any other value leaves
         * the views as they are, but the job count is refreshed in every case.
         */
        private void getPrinterState() {
            switch(this.printerController.getPrintingState()) {
                case 0:
                    setProgreessVisible(false);
                    hideButtons();
                    setMessage(activity.getString(R.string.controller_imprimanta_pregatita));
                    break;

                case 1:
                    setProgreessVisible(true);
                    hideButtons();
                    setMessage(this.printerController.getLastProgressComment());
                    break;

                case 2:
                    setProgreessVisible(false);
                    showButtons(true, false, false, true);
                    setMessage(this.printerController.getLastPrinterError(), true);
                    break;

                case 3:
                    setProgreessVisible(false);
                    showButtons(false, true, true, false);
                    setMessage(this.printerController.getLastPrinterError(), true);
                    break;
            }

            printerCount.setText(String.valueOf(this.printerController.getJobCount()));
        }

        private void hideButtons() {
            retryBtn.setVisibility(View.GONE);
            inchideBtn.setVisibility(View.GONE);
            renuntaBtn.setVisibility(View.GONE);
            continuaBtn.setVisibility(View.GONE);
        }

        /**
         * Hides all four first, so only the buttons asked for remain visible, whatever was shown
         * before.
         */
        private void showButtons(boolean retry, boolean continua, boolean renunta, boolean inchide) {
            hideButtons();
            if (retry) {
                retryBtn.setVisibility(View.VISIBLE);
            }
            if (continua) {
                continuaBtn.setVisibility(View.VISIBLE);
            }
            if (renunta) {
                renuntaBtn.setVisibility(View.VISIBLE);
            }
            if (inchide) {
                inchideBtn.setVisibility(View.VISIBLE);
            }
        }


        /**
         * The flag is true from continua and false from renunta. The row switches to a busy look
         * at once, before the controller call, which is handed as a Runnable to
         * checkDevicePermissionAndRun. Later controller messages then redraw the row.
         */
        private void continuePrint(final boolean retry) {
            hideButtons();
            setProgreessVisible(true);
            // Clears any red error colour, while the error text itself stays until the next state
            // update.
            printerMsgTxt.setTextColor(Color.BLACK);
            Runnable ff = new Runnable() {
                @Override
                public void run() {
                    printerController.continuePrint(retry);
                }
            };
            TeltariaPosApp.checkDevicePermissionAndRun(this.printerController, ff);
        }

        private void retryPrint() {
            hideButtons();
            setProgreessVisible(true);
            printerMsgTxt.setTextColor(Color.BLACK);
            Runnable ff = new Runnable() {
                @Override
                public void run() {
                    printerController.retryPrint();
                }
            };
            TeltariaPosApp.checkDevicePermissionAndRun(this.printerController, ff);
        }

        /**
         * Unlike retry and continue, the controller's cancelPrint is called directly, without the
         * checkDevicePermissionAndRun wrapper, and is passed false.
         */
        private void cancelPrint() {
            hideButtons();
            setProgreessVisible(true);
            printerMsgTxt.setTextColor(Color.BLACK);
            this.printerController.cancelPrint(false);
        }

        private void setProgreessVisible(boolean visible) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        private void setMessage(String message) {
            setMessage(message, false);
        }

        /**
         * Error text is drawn red and everything else black, so a normal message after an error
         * never keeps the red colour.
         */
        private void setMessage(String message, boolean isError) {
            if (isError) {
                printerMsgTxt.setTextColor(Color.RED);
            }
            else {
                printerMsgTxt.setTextColor(Color.BLACK);
            }
            printerMsgTxt.setText(message);
        }


        /**
         * Holds its PrinterView only weakly, so the controller's reference to this handler does
         * not by itself keep a row alive. Once the view has been collected, messages are ignored.
         */
        private static class WeakRefHandler extends Handler {
            private WeakReference<PrinterView> ref;

            public WeakRefHandler(PrinterView context) {
                ref = new WeakReference<PrinterView>(context);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PrinterView printerView = ref.get();

                if (printerView == null) {
                    return;
                }

                // Messages 0 and 1 redraw from the controller's current state. Message 2 hides the
                // spinner and, unless arg1 is 1, shows only inchide with msg.obj as red error
                // text; with arg1 equal to 1, only the spinner is hidden. Other codes are ignored.
                switch(msg.what) {
                    case 0:
                    case 1:
                        printerView.getPrinterState();
                        break;


                    case 2:
                        printerView.setProgreessVisible(false);
                        if (msg.arg1 != 1) {
                            printerView.showButtons(false, false, false, true);
                            printerView.setMessage((String) msg.obj, true);
                        }
                        break;
                }
            }
        }
    }


}
