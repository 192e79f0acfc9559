/*
 * Runs the main sales screen. It shows the lines of the current receipt, which Manager's current
 * basket holds, and lets the operator add products, change quantity, price and discount, attach a
 * client and pick a document type before opening the payment or document activities. Products
 * reach the basket from the scan field (plain codes or barcode patterns), from a separate products
 * screen, or, in layout mode 1, from an embedded ProductsCatalog. Views are refreshed through a
 * WeakRefHandler registered with the current basket, which posts numbered messages. The sliding
 * side menu also lists each fiscal printer with its report, cash, unblock and ANAF download
 * commands. configLayout must run before any method that touches the views, because it inflates
 * the layout and fills the view fields.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.code.regexp.Matcher;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.ProductsCatalog;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;
import com.teltaria.sedonapos.printer.FiscalPrintAppController;
import com.teltaria.sedonapos.printer.FiscalPrintAppTask;
import com.teltaria.sedonapos.printer.FiscalPrinterController;
import com.teltaria.sedonapos.printer.FiscalPrinterTask;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;
import com.teltaria.sedonapos.scale.ScaleController;
import com.teltaria.sedonapos.scale.ScaleService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Besides the basket, this activity acts as the ProduseEditParent of the embedded ProductsCatalog.
 * The catalog reaches the product list, search field, department list and header area through the
 * getters at the end of the class, and those stay null unless layout mode 1 was configured.
 */
public class BasketActivity extends Activity implements ProduseEditParent {

    /**
     * Request code for SettingsActivity. On return, onActivityResult restarts the activity after a
     * language change or rebuilds the product adapter when the basket asks for it.
     */
    private static final int   ACTION_EDIT_SETTINGS  = 999;
    /**
     * Request code for a client pick that only attaches the client to the receipt.
     */
    public static final int    ACTION_SELECT_CLIENT_BASKET = 997;
    /**
     * Request code for a client pick made inside a document flow. After the client is attached,
     * onActivityResult continues to the activity chosen by the basket's stored document action.
     */
    public static final int    ACTION_SELECT_CLIENT_DOC    = 998;

    private SlidingMenu menuBasket;
    private ListView   basketList;
    private TextView   totalLabel;
    private TextView   clientName;
    private TextView   dialogErrorTxt;
    /**
     * Static, so it survives the finish-and-restart done in onActivityResult for a language
     * change; onDestroy clears it again.
     */
    private static boolean   reloaded=false;         // flag set when recreated after a language change in settings

    private LinearLayout   menuBasketPrinterLayout;
    /**
     * Wraps the current receipt's own product list, not a copy, so adds and removes through the
     * adapter change the receipt itself. setBasketAdapter rebuilds it whenever the receipt may
     * have been replaced.
     */
    ArrayAdapter<BonProdus> basketAdapter;

    /**
     * Registered with the current basket in configLayout so the basket can post refresh messages.
     * It is removed again in configLayout and onDestroy.
     */
    private Handler    handler;
    /**
     * Holds the action that needs storage permission. It is stored before askStoragePermission is
     * called and run from onRequestPermissionsResult once the permission is granted.
     */
    private Runnable   afterPermissionRun;
    private DecimalFormat df2p;
    private DecimalFormat df2;
    private DecimalFormat df3;

    /**
     * Loaded lazily from Manager on the first searchPattern call, then reused for every later scan
     * while this instance lives.
     */
    private List<BarcodePattern> codepatterns;
    private SearchEditText scanText;

    private ImageView syncIcon;
    private ImageView printIcon;
    private ImageView backupIcon;

    /**
     * Layout mode currently shown. 1 means basket plus embedded product catalog; any other value
     * means basket only. Every use of prodCatalog is guarded by a check for 1, because the catalog
     * is only built in that mode.
     */
    int screenOrintetation;

    /**
     * These product-side views are only assigned in layout mode 1, by configureProductsViews and
     * configureProductsAdapter, and handed to ProductsCatalog through the ProduseEditParent
     * getters.
     */
    private SearchEditText             searchEdit;
    private ProductsCatalog            prodCatalog;
    private RecyclerView departmentListview;
    private AdapterView<ListAdapter>   productList;
    private RelativeLayout             produseHeaderRightArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restart after a language change, the locale check in onResume runs before any
        // layout is inflated, so the views below load their strings in the new language.
        if (reloaded) {       // it was recreated
            onResume();
        }

        // df2p prints up to two decimals followed by a literal percent sign, so 12.5 shows as
        // "12.5%". df2 always shows two decimals with grouping, for example 1234.5 as "1,234.50"
        // under default-locale symbols. df3 shows up to three decimals, so 1.500 shows as "1.5".
        df2p = new DecimalFormat("0.##'%'");
        df2            = new DecimalFormat("#,##0.00");
        df3         = new DecimalFormat("#,##0.###");
        // With this flag, parse returns a BigDecimal instead of a Long or Double, which the
        // discount dialog depends on when it casts the parsed value.
        df2.setParseBigDecimal(true);
        df3.setParseBigDecimal(true);

        // display layout based on screen orientation
        if (getResources().getInteger(R.integer.screen_orientation) < 0) {
            configLayout(0);
        }
        else {
            configLayout(Manager.getManager().getBasketShowProducts());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the wanted layout mode the same way onCreate does. The layout is rebuilt only
        // when the mode differs from the one shown, so a change that keeps the same mode keeps the
        // current views and any open state.
        super.onConfigurationChanged(newConfig);

        //Check what type of layout do we want for the current screen.
        int newScreenSize;
        if (getResources().getInteger(R.integer.screen_orientation) < 0) {
            newScreenSize = 0;
        }
        else {
            newScreenSize = Manager.getManager().getBasketShowProducts();
        }
        if (newScreenSize != screenOrintetation) {
            // Reapplies the app locale before re-inflating, so the rebuilt layout uses the chosen
            // language rather than the one in the new system configuration.
            onResume();
            configLayout(newScreenSize);
        }
    }

    /**
     * Inflates the layout for the given mode and wires every control. It also rebinds the basket
     * adapter, registers a fresh handler with the basket and, in mode 1, builds the product
     * catalog. Calling it again replaces all views and builds a new sliding menu.
     */
    private void configLayout(int screenOrintation) {

        // Stored first, because code later in this method (the catalog setup and status checks)
        // and later handler messages read this field to decide whether the catalog exists.
        screenOrintetation = screenOrintation;
        if (screenOrintation == 1) {
            setContentView(R.layout.activity_basket_large);
        }
        else {
            setContentView(R.layout.activity_basket);
        }
        // The sliding menu is attached to the content view set just above, so it has to be rebuilt
        // after every setContentView.
        initSlidingMenu();

        RelativeLayout header = (RelativeLayout) findViewById(R.id.headerArea);
        // Tapping the header opens or closes the side menu.
        header.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // open menu
                menuBasket.toggle();
            }
        });

        RelativeLayout headerRight = (RelativeLayout) findViewById(R.id.headerRightArea);
        headerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open client selection
                Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                // The result comes back with ACTION_SELECT_CLIENT_BASKET, which only attaches the
                // client and does not start a document.
                startActivityForResult(intent, ACTION_SELECT_CLIENT_BASKET);
            }
        });

        basketList = (ListView) findViewById(R.id.cos_list);
        totalLabel = (TextView) findViewById(R.id.cos_row_footer_totalValue_textView);
        clientName = (TextView) findViewById(R.id.client);

        // Only the basket-only layout has an add button, and it opens the separate
        // ProductsActivity. In mode 1 products are picked from the embedded catalog instead.
        if (screenOrintation < 1) {     // basket only layout
            ImageButton buttonAdd = (ImageButton) findViewById(R.id.cos_add_button);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BasketActivity.this, ProductsActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageButton buttonScan = (ImageButton) findViewById(R.id.cos_scan_button);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the scan bar each tap: hidden when visible, and visible when hidden or
                // invisible.
                View scanBar = findViewById(R.id.scanBar);
                if (scanBar.getVisibility() == View.VISIBLE) {
                    scanBar.setVisibility(View.GONE);
                }
                else {
                    scanBar.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageButton buttonDiscount = (ImageButton) findViewById(R.id.cos_discount_button);
        buttonDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscountDialog();
            }
        });

        ImageButton buttonEmpty = (ImageButton) findViewById(R.id.cos_empty_button);
        buttonEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptyBasket();
            }
        });

        RelativeLayout payLayout = (RelativeLayout) findViewById(R.id.cos_pay_layout);
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receipt is validated first, and any failure shows its own alert. This pay
                // area also needs the fiscal-receipt document type to be enabled, while the pay
                // button below goes to payment after validation alone.
                if(!validateDoc()){
                    return;
                }
                if (Manager.getManager().getFiscalReceiptActive()) {
                    // The document action is stored on the shared basket before payment opens, so
                    // it travels with the basket rather than in the intent.
                    Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.BON);
                    openPayment();
                }
                else {
                    TeltariaPosApp.showAlert(BasketActivity.this, getString(R.string.basket_no_fiscal_receipt_permission));
                }
            }
        });

        Button payButton = (Button) findViewById(R.id.cos_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!validateDoc()){
                    return;
                }
                Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.BON);
                openPayment();
            }
        });

        ImageButton payMethod = (ImageButton)findViewById(R.id.cos_pay_method);
        payMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentMethods();
            }
        });

        // One listener is shared by the client name and the header's right area. It builds a
        // per-client action dialog only when the receipt has a client, and the return value tells
        // Android whether the long press was consumed.
        View.OnLongClickListener clientLongListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getCurrentBon().getId_client() != null) {
                    final Dialog longClickMenu = new Dialog(BasketActivity.this, R.style.ThemeDialogCustom);
                    longClickMenu.setContentView(R.layout.activity_basket_long_press_dialog);

                    // The client is looked up by the receipt's client id in the database cache
                    // each time, so the dialog shows current contact data.
                    final Client currentClient = Manager.getManager().getDb().getClients().get(getCurrentBon().getId_client());
                    if (currentClient.getEmail() != null && currentClient.getEmail().length() > 0) {
                        LayoutInflater inflater = longClickMenu.getLayoutInflater();
                        LinearLayout   actionsList = longClickMenu.findViewById(R.id.basket_menu_long_layout);
                        // Several addresses stored in one field are split on whitespace, commas
                        // and semicolons, so two addresses joined by "; " produce two email
                        // buttons.
                        for (final String email : currentClient.getEmail().split("[\\s,;]+")) {
                            Button emailButton = (Button) inflater.inflate(R.layout.activity_basket_long_press_action_button, actionsList, false);
                            emailButton.setText(String.format(getString(R.string.activity_basket_long_press_email), email));
                            emailButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // open email
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    // The message/rfc822 type limits the chooser to email apps. If
                                    // no app can take it, the catch below shows an alert instead
                                    // of crashing.
                                    emailIntent.setType("message/rfc822");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
                                    try {
                                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_title)));
                                    }
                                    catch (ActivityNotFoundException exception) {
                                        TeltariaPosApp.showAlert(BasketActivity.this, getString(R.string.send_email_no_client));
                                    }
                                    longClickMenu.dismiss();
                                }
                            });
                            // Inserting at index 0 puts each new button above the dialog's fixed
                            // buttons. As a result, the last address in the field appears at the
                            // top.
                            actionsList.addView(emailButton, 0);
                        }
                    }
                    // Call buttons are added only when the client has a phone value and some
                    // installed app handles ACTION_DIAL, so on devices without a dialer the option
                    // never appears.
                    if (currentClient.getTelefon() != null && currentClient.getTelefon().length() > 0 &&
                        TeltariaPosApp.isIntentAvailable(Intent.ACTION_DIAL)) {
                        LayoutInflater inflater = longClickMenu.getLayoutInflater();
                        LinearLayout   actionsList = longClickMenu.findViewById(R.id.basket_menu_long_layout);
                        for (final String phoneNumber : currentClient.getTelefon().split("[\\s,;]+")) {
                            Button phoneButton = (Button) inflater.inflate(R.layout.activity_basket_long_press_action_button, actionsList, false);
                            phoneButton.setText(String.format(getString(R.string.activity_basket_long_press_call), phoneNumber));
                            phoneButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // open dialer
                                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                    // A tel: URI with ACTION_DIAL only pre-fills the dialer; the
                                    // call is not placed until the user does it there.
                                    phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
                                    try {
                                        startActivity(phoneIntent);
                                    }
                                    catch (ActivityNotFoundException exception) {
                                        TeltariaPosApp.showAlert(BasketActivity.this, getString(R.string.phone_call_no_client));
                                    }
                                    longClickMenu.dismiss();
                                }
                            });
                            // Like the email buttons, each phone button goes to index 0. When both
                            // exist, the phone buttons end up above the email buttons.
                            actionsList.addView(phoneButton, 0);
                        }
                    }

                    Button clientDeleteButton = (Button) longClickMenu.findViewById(R.id.deleteButton);
                    clientDeleteButton.setText(getString(R.string.activity_basket_remove_client_label));
                    clientDeleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the id detaches the client from the receipt. refreshClient
                            // then hides the name line because the id is null.
                            getCurrentBon().setId_client(null);
                            refreshClient();
                            longClickMenu.dismiss();
                        }
                    });

                    View clientFormatButton = longClickMenu.findViewById(R.id.formatButton);
                    clientFormatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds a preview of the current client in each format listed in the
                            // resource array. The dialog shows these and passes the chosen index
                            // back as t.
                            final String[] clientBasketFormats = getResources().getStringArray(R.array.string_format_client_basket);
                            String[] basketFormats = new String[clientBasketFormats.length];
                            for (int i = 0; i < clientBasketFormats.length; i++) {
                                basketFormats[i] = currentClient.getDisplayBasket(clientBasketFormats[i]);
                            }
                            new SettingsFormatDialog(view.getContext(),
                                                     R.style.ThemeDialogCustom,
                                                     R.layout.activity_settings_layout_format_dialog,
                                                     basketFormats,
                                                     Manager.getManager().getClientBasketFormatIndex(),
                                                     new RunnableWithParam<Integer>() {
                                                         @Override
                                                         public void run() {
                                                             // Nothing changes when the same index is picked
                                                             // again. Otherwise the format string and its index
                                                             // are saved, and every cached client's basket
                                                             // display is reset so the new format is used on the
                                                             // next read, not only for this client.
                                                             if (Manager.getManager().getClientBasketFormatIndex() != t) {
                                                                 Manager.getManager().setClientBasketFormat(clientBasketFormats[t]);
                                                                 Manager.getManager().setClientBasketFormatIndex(t);
                                                                 for (int i = 0; i < Manager.getManager().getDb().getClients().size(); i++) {
                                                                     Manager.getManager().getDb().getClients().getByIndex(i).resetFormatBasket();
                                                                 }
                                                                 refreshClient();
                                                             }
                                                         }
                                                     }
                            ).show();

                            longClickMenu.dismiss();
                        }
                    });

                    View cancelButton = longClickMenu.findViewById(R.id.cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            longClickMenu.dismiss();
                        }
                    });

                    longClickMenu.show();
                }
                // The long press is consumed when the client dialog was shown.
                return getCurrentBon().getId_client() != null;
            }
        };
        clientName.setOnLongClickListener(clientLongListener);
        headerRight.setOnLongClickListener(clientLongListener);

        // The client line is drawn before the adapter is built. The adapter must exist before the
        // selection checks below call getCount.
        refreshClient();
        setBasketAdapter();

        // When the basket has lines but none is selected (index below zero), the first line
        // becomes selected. An empty basket keeps its negative index.
        if (basketAdapter.getCount() > 0) {
            if (Manager.getManager().getCurrentBasket().getSelectedProductIndex() < 0) {
                Manager.getManager().getCurrentBasket().setSelectedProductIndex(0);
                basketList.setSelection(0);
            }
        }

        // Scrolls the list to the stored selected line, which also restores the position after the
        // layout is rebuilt on a mode change.
        basketList.setSelection(Manager.getManager().getCurrentBasket().getSelectedProductIndex());

        // The previous handler is unregistered before the new one is added, so after a layout
        // rebuild the basket does not keep posting to a handler bound to the replaced views.
        if (handler != null) {
            Manager.getManager().getCurrentBasket().removeHandler(handler);
        }
        // The handler holds the activity only through a weak reference, so the basket's list of
        // handlers does not keep a destroyed activity in memory.
        handler = new WeakRefHandler(this);
        Manager.getManager().getCurrentBasket().addHandler(handler);

        scanText = findViewById(R.id.cos_scan_edit);
        // The IME "Go" action runs the code search; other editor actions are left unhandled for
        // the default behavior.
        scanText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    searchCode();
                    handled = true;
                }
                return handled;
            }
        });
        // A tap on the field's right drawable clears the scanned text; taps on other drawable
        // positions are ignored.
        scanText.setDrawableClickListener(new DrawableClickListener() {
            public void onClick(DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        scanText.setText(null);
                        break;

                    default:
                        break;
                }
            }

        });
        scanText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Key code 66 runs the same search as the IME action. If it arrives for both key
                // down and key up, the second call finds the field already emptied by the first
                // and does nothing.
                if (keyCode == 66) {
                    searchCode();
                    return true;
                }
                return false;
            }
        });

        syncIcon = (ImageView) findViewById(R.id.sync_icon);
        syncIcon.setDrawingCacheEnabled(true);
        // Each status icon starts from the current service state here. Afterwards handler messages
        // 6, 7 and 10 keep them up to date.
        updateSyncStatus();

        printIcon = (ImageView) findViewById(R.id.print_icon);
        updatePrintStatus();

        backupIcon = (ImageView) findViewById(R.id.backup_icon);
        updateBackupStatus();

        // configure product selection
        if (screenOrintation == 1) {        // basket with products layout
            Manager.getManager().getDb().getMeasureUnits();     // pentru incarcare cache unitati
            Manager.getManager().getDb().getDepartments(false); // pentru incarcare cache departamente
            Manager.getManager().getDb().getProducts();         // pentru incarcare cache produse
            RelativeLayout produseHeader = (RelativeLayout) findViewById(R.id.produseHeaderArea);
            produseHeader.setVisibility(View.INVISIBLE);
            produseHeaderRightArea = (RelativeLayout) findViewById(R.id.produseHeaderRightArea);
            configureProductsViews();
        }
    }

    /**
     * Builds the action that adds product prod[0] to the basket, asking the operator for the
     * values that the scan did not supply. Null cant or pret means the scan gave no quantity or
     * price. prod[2] marks a product weighed on a scale, prod[3] allows a typed quantity, and
     * prod[4] allows a price change, which also needs prod[5] or the operator's
     * PERMISSION_CHANGE_BASKET_PRICE. Each path ends in the basket's addQuantity, or in the scale
     * reader when the product is weighed and a scale is present.
     */
    private Runnable getAddBasketProdRun(final int[] prod, final BigDecimal cant, final BigDecimal pret) {
        return new Runnable() {
            @Override
            public void run() {
                // With no scanned quantity and quantity entry allowed, the quantity dialog opens
                // first, starting at zero, and prod[2] is passed on to it. After it is confirmed,
                // the price dialog follows only when a price change is allowed; otherwise the line
                // is added with a null price.
                if (cant == null && prod[3] == 1) {                             // Allow Quantity change
                    new BasketQuantityDialog(BasketActivity.this, new BigDecimal(0), prod[2] == 1) {
                        @Override
                        public boolean OnConfirm(BigDecimal nCant) {
                            if (prod[4] == 1 && (prod[5] == 1 ||
                                OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE))) {
                                // The price dialog starts from the catalog price of the product,
                                // and the confirmed price is added together with the quantity
                                // typed just before.
                                new BasketPriceDialog(BasketActivity.this,
                                                      Manager.getManager().getDb().getProducts().get(prod[0]).getPret()) {
                                    @Override
                                    public boolean OnConfirm(BigDecimal newPrice) {
                                        Manager.getManager().getCurrentBasket().addQuantity(BasketActivity.this, prod[0], nCant, newPrice);
                                        return true;
                                    }
                                }.show();
                            }
                            else {
                                Manager.getManager().getCurrentBasket().addQuantity(BasketActivity.this, prod[0], nCant, null);
                            }
                            return true;
                        }
                    }.show();
                }
                else {
                    // With a quantity already known, or quantity entry not allowed, the price
                    // dialog opens only when the scan carried no price and a price change is
                    // allowed.
                    if (pret == null && prod[4] == 1 && (prod[5] == 1 ||
                        OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE))) {
                        new BasketPriceDialog(BasketActivity.this,
                                              Manager.getManager().getDb().getProducts().get(prod[0]).getPret()) {
                            @Override
                            public boolean OnConfirm(BigDecimal newPrice) {
                                // After the new price is chosen, a scale-weighed product is read
                                // from the scale when scales are enabled and at least one is
                                // configured. Otherwise the quantity defaults to 1.000 when none
                                // was scanned.
                                if (prod[2] == 1 && Manager.getManager().getUseScale() && ScaleService.getScales().size() > 0) {     // scale
                                    Manager.getManager().getScaleAsyncReaderDialog().startReading(BasketActivity.this,
                                                                                                  prodCatalog,
                                                                                                  prod[0],
                                                                                                  newPrice);
                                }
                                else {
                                    Manager.getManager().getCurrentBasket().addQuantity(BasketActivity.this,
                                                                                        prod[0],
                                                                                        (cant == null) ? new BigDecimal(1).setScale(3, BigDecimal.ROUND_HALF_UP) : cant,
                                                                                        newPrice);
                                }
                                return true;
                            }
                        }.show();
                    }
                    else {
                        // Without a price dialog, a weighed product still goes to the scale reader
                        // only when no quantity was scanned; a scanned quantity is added as it is,
                        // together with the scanned price, which may be null.
                        if (cant == null && prod[2] == 1 && Manager.getManager().getUseScale() && ScaleService.getScales().size() > 0) {     // scale
                            Manager.getManager().getScaleAsyncReaderDialog().startReading(BasketActivity.this, prodCatalog, prod[0], pret);
                        }
                        else {
                            Manager.getManager().getCurrentBasket().addQuantity(BasketActivity.this,
                                                                                prod[0],
                                                                                (cant == null) ? new BigDecimal(1).setScale(3, BigDecimal.ROUND_HALF_UP) : cant,
                                                                                pret);
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing for an empty field. Barcode patterns are tried first, and only when none of
     * them yields a product is the whole text looked up as a plain product code.
     */
    private void searchCode() {
        if (scanText.length() > 0) {
            if (searchPattern(scanText.getText().toString())) {     // removes characters from scan text if there is a pattern
                // The field is cleared whether or not the pattern path ends in an add, so the next
                // scan starts empty even while a dialog from this one is still open.
                scanText.setText(null);
                return;
            }
            // The lookup returns an int array. Element 0 is the product id, with 0 meaning not
            // found, and element 1 is the status that addScannedProduct checks; the other elements
            // feed getAddBasketProdRun.
            int prod[] = Manager.getManager().getDb().getProdductByCode(scanText.getText().toString());
            scanText.setText(null);
            addScannedProduct(getAddBasketProdRun(prod, null, null), prod);
        }
    }

    // adds a scanned product to the basket using the Runnable passed as parameter, after the product status checks
    private void addScannedProduct(Runnable runnable, int[] prod) {
        // Any positive status adds at once. Status -3 and -2 are refused with an alert when
        // selling inactive products is off. When it is on, the operator must confirm, unless the
        // same product is already in the basket, in which case it is added without asking. Status
        // -1 only alerts. Status 0 or any other negative value adds nothing and shows no alert.
        if (prod[0] != 0) {
            int err = prod[1];
            if (err > 0) {
                runnable.run();
            }
            else {
                if (err == -3) {
                    if (!Manager.getManager().getSellingInactiveProds()) {
                        TeltariaPosApp.showAlert(this, getString(R.string.basket_product_inactive));
                    }
                    else {
                        if (!Manager.getManager().getCurrentBasket().getProductsIds().contains(prod[0])) {
                            TeltariaPosApp.showConfirmAlert(this, getString(R.string.basket_product_inactive_ask), runnable);
                        }
                        else {
                            runnable.run();
                        }
                    }
                }
                else if(err == -2) {
                	if (!Manager.getManager().getSellingInactiveProds()) {
                        TeltariaPosApp.showAlert(this, getString(R.string.basket_product_inactive_department));
                    }
                    else {
                    	if (!Manager.getManager().getCurrentBasket().getProductsIds().contains(prod[0])) {
                            TeltariaPosApp.showConfirmAlert(this, getString(R.string.basket_product_inactive_department_ask), runnable);
                        }
                        else {
                            runnable.run();
                        }
                    }
                }
                else if (err == -1) {
                	TeltariaPosApp.showAlert(this, getString(R.string.basket_product_notforsale));
                }
            }
        }
        else {
            TeltariaPosApp.showAlert(this, getString(R.string.basket_product_not_found));
        }
        // The notification sound plays after every scan attempt, whether the product was added,
        // refused or left waiting for a confirmation. Any failure here is printed and ignored,
        // including a NullPointerException when getRingtone finds no ringtone.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries each configured pattern in order and stops at the first one that both matches the text
     * and resolves a product. A pattern that matches but names no known product lets the search go
     * on to the next pattern. Returns true only when a product was handed to addScannedProduct.
     */
    private boolean searchPattern (String text) {
        if (codepatterns == null) {
            codepatterns = Manager.getManager().getBarcodePatterns();
        }

        for (BarcodePattern pattern : codepatterns) {
            Matcher matcher = pattern.getRegexPattern().matcher(text);
            // find() looks for a match anywhere in the text, so a pattern does not need to cover
            // the whole scan unless it is anchored.
            if (matcher.find()) {       // found a pattern
                int[] prod = null;
                BigDecimal cant = null;
                BigDecimal price = null;
                for (Map.Entry<String, String> e : matcher.namedGroups().entrySet()) {
                    int[] found;
                    switch (e.getKey()) {
                        case "B":
                            found = Manager.getManager().getDb().getProdductByCode(e.getValue());
                            if (found[0] != 0) {
                                prod = found;
                            }
                            break;
                        case "I":
                            found = Manager.getManager().getDb().getProdductByInternalCode(e.getValue());
                            if (found[0] != 0) {
                                prod = found;
                            }
                            break;
                        case "L":
                            found = Manager.getManager().getDb().getProdductByPluCode(e.getValue());
                            if (found[0] != 0) {
                                prod = found;
                            }
                            break;
                        case "Q":
                            // The digits are divided by 10 to the pattern's quantity decimals and
                            // kept at that scale. For example, the group "01500" with 3 decimals
                            // gives 1500 / 1000 = 1.500.
                            cant = new BigDecimal(e.getValue()).divide(new BigDecimal((int) Math.pow(10, pattern.getQuantityDecimals())), pattern.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP);
                            break;
                        case "P":
                            // Same scaling for the price: the group "1299" with 2 price decimals
                            // gives 12.99.
                            price = new BigDecimal(e.getValue()).divide(new BigDecimal((int) Math.pow(10, pattern.getPriceDecimals())), pattern.getPriceDecimals(), BigDecimal.ROUND_HALF_UP);
                    }
                }
                if (prod != null) {         // add product found in pattern to basket
                    // A scanned price is kept only when the product itself allows it (prod[5] is
                    // 1) or the operator has the price-change permission. Otherwise null is
                    // passed, so the normal price rules of getAddBasketProdRun apply. The scanned
                    // product still goes through the same status checks and sound as a plain code.
                    addScannedProduct(getAddBasketProdRun(prod,
                                                          cant,
                                                          prod[5] == 1 || OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE) ? price : null),
                                      prod);
                    return true;
                }
            }
        }
        return false;
    }

    private void updateBackupStatus() {
        // The warning icon is shown only when automatic backup is enabled and the last backup left
        // an error message; otherwise it is removed from the layout.
        if (Manager.getManager().getAutoBackupError() != null && Manager.getManager().getAutoBackup()) {     // error on last backup
            backupIcon.setVisibility(View.VISIBLE);
        } else {
            backupIcon.setVisibility(View.GONE);
        }
    }

    private void updatePrintStatus() {
        int printStatus;
        // Idle hides the icon, printing and error each show their own image, and any other status
        // leaves the icon as it was.
        printStatus = PrinterService.getPrintingStatus();
        if (printStatus == PrinterService.PRINT_IDLE) {
            printIcon.setVisibility(View.GONE);
        }
        else {
            if (printStatus == PrinterService.PRINT_PRINTING) {
                printIcon.setImageResource(R.drawable.printer_printing_26);
                printIcon.setVisibility(View.VISIBLE);
            }
            else {
                if (printStatus == PrinterService.PRINT_ERROR) {
                    printIcon.setImageResource(R.drawable.printer_error_26);
                    printIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateSyncStatus() {
        // A nonzero sync state means a sync is running. The rotating icon is started only when no
        // animation is attached, so repeated status messages do not restart the rotation.
        if (SyncManager.getInstance().getSyncState() != 0) {
            if (syncIcon.getAnimation() == null) {
                syncIcon.setVisibility(View.VISIBLE);
                syncIcon.setImageResource(R.drawable.sync_white_26);
                syncIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
            }
        }
        else {
            // Once the sync has stopped, a failed last sync keeps the icon with its error image. A
            // successful one removes the icon and, in mode 1, reapplies the product filter so the
            // catalog shows the synced data.
            if (!SyncManager.getInstance().getLastSyncSuccess()) {
                syncIcon.setAnimation(null);
                syncIcon.setImageResource(R.drawable.sync_white_error_26);
            }
            else {
                syncIcon.setAnimation(null);
                syncIcon.setVisibility(View.GONE);
                // refresh product catalog after sync
                if (screenOrintetation == 1 && prodCatalog != null) {
                    prodCatalog.applyProductsFilter();
                }
            }
        }
    }

    /**
     * Builds the catalog side of layout mode 1: search field, a ProductsCatalog bound to this
     * activity, a horizontal department list and the product list or grid. It reads views from the
     * current layout, so it only works after the large layout was set.
     */
    private void configureProductsViews() {
        Manager.getManager().getDb().getMeasureUnits();     // pentru incarcare cache unitati
        Manager.getManager().getDb().getDepartments(false); // pentru incarcare cache departamente
        Manager.getManager().getDb().getProducts();         // pentru incarcare cache produse
        RelativeLayout produseHeader = (RelativeLayout) findViewById(R.id.produseHeaderArea);
        produseHeader.setVisibility(View.INVISIBLE);
        produseHeaderRightArea = (RelativeLayout) findViewById(R.id.produseHeaderRightArea);

        searchEdit = (SearchEditText) findViewById(R.id.products_searcht);
        prodCatalog = new ProductsCatalog(this);

        departmentListview = (RecyclerView) findViewById(R.id.products_departments);
        departmentListview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));

        configureProductsAdapter();
    }

    /**
     * Product display style 0 uses the list view; any other value uses the grid. The unused one is
     * hidden and its adapter cleared, then the catalog binds itself to productList through
     * configureLayout. It runs again after settings change the style.
     */
    private void configureProductsAdapter() {
        // configure Products Display Style
        if (Manager.getManager().getProductDisplayStyle() == 0) {                   // ListView
            GridView productsGrid = (GridView) findViewById(R.id.products_products_Grid);
            productsGrid.setVisibility(View.GONE);
            productsGrid.setAdapter(null);
            productList = (ListView) findViewById(R.id.products_products_List);
            productList.setVisibility(View.VISIBLE);
        }
        else {
            ListView productsList = (ListView) findViewById(R.id.products_products_List);
            productsList.setVisibility(View.GONE);
            productsList.setAdapter(null);
            productList = (GridView) findViewById(R.id.products_products_Grid);
            productList.setVisibility(View.VISIBLE);
        }
        prodCatalog.configureLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the language part of the locales is compared, so two locales that differ only in
        // country do not trigger an update. When they differ, the default locale and the base
        // context's resources are switched to Manager's locale.
        if (getResources().getConfiguration().locale.getLanguage().compareTo(Manager.getManager().getCurrentLocale().getLanguage()) != 0) {
            Locale.setDefault(Manager.getManager().getCurrentLocale());
            Configuration config = new Configuration();
            config.locale = Manager.getManager().getCurrentLocale();
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops the basket from posting messages to this instance while it is
        // being torn down.
        if (handler != null) {
            Manager.getManager().getCurrentBasket().removeHandler(handler);
        }
        if (screenOrintetation == 1) {
            // In mode 1 the catalog saves its last selected department. The catalog exists only in
            // that mode, so the guard is needed.
            prodCatalog.setLastSelectedDepartment();
        }
        reloaded = false;       // if reloaded flag remains true it will try to redraw
        // When scales are in use, any pending scale reading is stopped and every open scale driver
        // is closed, so a new instance can open them again.
        if (Manager.getManager().getUseScale()) {
            if (Manager.getManager().getScaleAsyncReaderDialog().isOpen()) {
                Manager.getManager().getScaleAsyncReaderDialog().stopReading();
            }
            for (ScaleController scale: ScaleService.getScales()) {
                if (scale.isOpen()) {
                    scale.closeDriver();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Always read through Manager rather than cached, so after the basket starts a new receipt
     * this returns the new one. The adapter, however, still wraps the old list until
     * setBasketAdapter runs again.
     */
    public Bon getCurrentBon() {
        return Manager.getManager().getCurrentBasket().getCurrentBon();
    }

    /**
     * Selects the line first, because the basket's current product, used just below, follows the
     * selected index. The quantity dialog starts at the line's quantity and is told whether the
     * product inherits scale use.
     */
    private void openCantDialog(final int product) {
        Manager.getManager().getCurrentBasket().setSelectedProductIndex(product);
        basketList.setSelection(product);
        basketAdapter.notifyDataSetChanged();
        
        final BonProdus produs = Manager.getManager().getCurrentBasket().getCurrentProduct();
        new BasketQuantityDialog(BasketActivity.this, produs.getCantitate(), produs.getProdus().getInheritUseScale()) {
            @Override
            public boolean OnConfirm(BigDecimal cant) {
                // A true result from noNegativeSale refuses the new quantity (the error text names
                // missing stock). The error is shown and false is returned.
                if (Manager.getManager().getCurrentBasket().noNegativeSale(BasketActivity.this, produs, null, cant, false)) {
                    dialogErrorTxt.setText(R.string.basket_product_not_on_stock);
                    // The shared clearing runnable is removed before being posted again, so a
                    // second error restarts the three-second timer instead of being cleared early
                    // by the first one.
                    dialogErrorTxt.removeCallbacks(getPostRun());
                    dialogErrorTxt.postDelayed(getPostRun(), 3000);
                    return false;
                }
                // For a value discount, the line value after the change must still cover the
                // discount. With a positive quantity the discount may not exceed quantity times
                // price, and with a negative quantity it may not fall below it. For example, a
                // price of 5.00 with a 12.00 discount refuses a new quantity of 2, since 10.00 is
                // below 12.00.
                if(produs.getTip_discount() == 2 &&
                		(((cant.compareTo(BigDecimal.ZERO) == 1)&&(produs.getValoare_discount().compareTo(cant.multiply(produs.getPret())) == 1))||
                		 ((cant.compareTo(BigDecimal.ZERO) == -1)&&(produs.getValoare_discount().compareTo(cant.multiply(produs.getPret())) == -1)))){
                    dialogErrorTxt.setText(R.string.basket_validate_discount_value);
                    dialogErrorTxt.removeCallbacks(getPostRun());
                    dialogErrorTxt.postDelayed(getPostRun(), 3000);
                    return false;
                }
                // The quantity is applied, then the line totals and the receipt total are
                // recomputed, in that order, before the list, the catalog in mode 1 and the total
                // label are refreshed.
                produs.setCantitate(cant);
                produs.calculateTotals();
                Manager.getManager().getCurrentBasket().getCurrentBon().calculateTotalReceipt();
                basketAdapter.notifyDataSetChanged();
                if (screenOrintetation == 1) {
                    prodCatalog.refreshProductsAdapter();
                }
                updateTotalView();
                return true;
            }
        }.show();
    }

    /**
     * Selects the line the same way as openCantDialog and opens the price dialog at the line's
     * current price.
     */
    private void openPretDialog(int product) {
        Manager.getManager().getCurrentBasket().setSelectedProductIndex(product);
        basketList.setSelection(product);
        basketAdapter.notifyDataSetChanged();

        final BonProdus produs = Manager.getManager().getCurrentBasket().getCurrentProduct();
        new BasketPriceDialog(BasketActivity.this, produs.getPret()) {
            @Override
            public boolean OnConfirm(BigDecimal pret) {
                // A value discount must not exceed the new price times the current quantity. For
                // example, quantity 3 with a 10.00 discount refuses a new price of 3.00, because
                // 9.00 is below 10.00.
                if(produs.getTip_discount() == 2 &&
                   produs.getValoare_discount().compareTo(pret.multiply(produs.getCantitate())) == 1){
                    dialogErrorTxt.setText(R.string.basket_validate_discount_value);
                    dialogErrorTxt.removeCallbacks(getPostRun());
                    dialogErrorTxt.postDelayed(getPostRun(), 3000);
                    return false;
                }
                // The new price is stored, then line and receipt totals are recomputed before the
                // views are refreshed.
                produs.setPret(pret);
                produs.calculateTotals();
                getCurrentBon().calculateTotalReceipt();
                basketAdapter.notifyDataSetChanged();
                updateTotalView();
                return true;
            }
        }.show();
    }

    private void openDiscountDialog() {
        // Without a selected line there is nothing to discount, so no dialog opens.
        if (Manager.getManager().getCurrentBasket().getSelectedProductIndex() < 0) {
            return;
        }
        final BonProdus selectedProduct = Manager.getManager().getCurrentBasket().getCurrentProduct();
        final NumericKeyboardDialog discAlert = new NumericKeyboardDialog(this, R.style.ThemeDialogCustom);
        discAlert.setContentView(R.layout.activity_basket_discount);
        // The dialog's own keys supply the digits. The edit field's input type is set to none just
        // below so the system keyboard does not open.
        discAlert.configKeys();
        final EditText discEdit = (EditText)discAlert.findViewById(R.id.discount_editText);
        discEdit.setSelectAllOnFocus(true);
        // The field starts with the line's current discount in two-decimal form, and a tap selects
        // it all so the next key press replaces it.
        discEdit.setText(df2.format(selectedProduct.getValoare_discount()));
        discEdit.setInputType(InputType.TYPE_NULL);
        discEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discEdit.selectAll();
            }
        });

        Button discCancel = (Button)discAlert.findViewById(R.id.cancelButton);
        Button okButton = (Button)discAlert.findViewById(R.id.okButton);
        Button buttonPlus = (Button)discAlert.findViewById(R.id.buttonPlus);
        Button buttonMinus = (Button)discAlert.findViewById(R.id.buttonMinus);
        // The dialog's error text is stored in the field shared with the quantity and price
        // dialogs and with getPostRun, which clears whatever view it points to.
        dialogErrorTxt = (TextView)discAlert.findViewById(R.id.discErrorTxt);
        final RadioGroup discRadioType = (RadioGroup) discAlert.findViewById(R.id.discount_radio_type);
        final RadioGroup discRadioProduct = (RadioGroup) discAlert.findViewById(R.id.discount_radio_product);
        // The type radio reflects the line's discount, with type 1 shown as percent and any other
        // type as value. The scope always starts at the selected product.
        discRadioType.check(selectedProduct.getTip_discount() == 1 ? R.id.discount_radio_procentual : R.id.discount_radio_valoric);
        discRadioProduct.check(R.id.discount_radio_pe_produs);

        View.OnClickListener discClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()){
                    case R.id.cancelButton:
                        discAlert.dismiss();
                        break;
                    case R.id.buttonPlus:
                        BigDecimal discountValuePlus;
                        try{
                            // Plus and minus step the shown value by exactly 1, after rounding to
                            // two decimals, so "5.00" becomes "6.00" or "4.00". Text that cannot
                            // be parsed leaves the field unchanged.
                            discountValuePlus = (BigDecimal)df2.parse(discEdit.getText().toString());
                            discountValuePlus = discountValuePlus.setScale(2, BigDecimal.ROUND_HALF_UP);
                        }catch (ParseException e){
                            return;
                        }
                        BigDecimal afterPlus = discountValuePlus.add(new BigDecimal(1));
                        discEdit.setText(df2.format(afterPlus));
                        discEdit.selectAll();
                        break;
                    case R.id.buttonMinus:
                        BigDecimal discountValueMinus;
                        try{
                            discountValueMinus = (BigDecimal)df2.parse(discEdit.getText().toString());
                            discountValueMinus = discountValueMinus.setScale(2, BigDecimal.ROUND_HALF_UP);
                        }catch (ParseException e){
                            return;
                        }
                        BigDecimal afterMinus = discountValueMinus.subtract(new BigDecimal(1));
                        discEdit.setText(df2.format(afterMinus));
                        discEdit.selectAll();
                        break;
                    case R.id.okButton:
                        BigDecimal discountValue;
                        // The value radio gives type 2 and anything else gives type 1 (percent),
                        // matching the codes the row view uses to pick its format.
                        int discounType = discRadioType.getCheckedRadioButtonId() == R.id.discount_radio_valoric ? 2 : 1;
                        try{
                            discountValue = (BigDecimal)df2.parse(discEdit.getText().toString());
                            discountValue = discountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
                        }catch (ParseException e){
                            return;
                        }
                        BigDecimal maxDisc100 = new BigDecimal(100).setScale(2, BigDecimal.ROUND_HALF_UP);
                        //check inserted value
                        if(discounType == 1){
                            if((discountValue.compareTo(maxDisc100)==1)||(discountValue.compareTo(maxDisc100.negate())==-1)){
                                dialogErrorTxt.setVisibility(View.VISIBLE);
                                dialogErrorTxt.setText(getString(R.string.basket_validate_discount_percent));
                                dialogErrorTxt.removeCallbacks(getPostRun());
                                dialogErrorTxt.postDelayed(getPostRun(), 3000);
                                return;
                            }
                        }else{
                            // A value discount must lie within the database decimal range before
                            // its scope is checked.
                            if(discountValue.compareTo(DatabaseManager.MAX_DECIMAL)==1){
                                dialogErrorTxt.setVisibility(View.VISIBLE);
                                dialogErrorTxt.setText(getString(R.string.disc_max));
                                dialogErrorTxt.removeCallbacks(getPostRun());
                                dialogErrorTxt.postDelayed(getPostRun(), 3000);
                                return;

                            }else if(discountValue.compareTo(DatabaseManager.MIN_DECIMAL)==-1){
                                dialogErrorTxt.setVisibility(View.VISIBLE);
                                dialogErrorTxt.setText(getString(R.string.disc_min));
                                dialogErrorTxt.removeCallbacks(getPostRun());
                                dialogErrorTxt.postDelayed(getPostRun(), 3000);
                                return;
                            }else if(discRadioProduct.getCheckedRadioButtonId() == R.id.discount_radio_pe_bon){
                                // For the whole receipt, the discount may not exceed the gross
                                // total, that is the current total plus the discounts already
                                // applied, since the new discount replaces them.
                                if(discountValue.compareTo(getCurrentBon().getTotal().add(getCurrentBon().getTotalDiscount()))==1){
                                    dialogErrorTxt.setVisibility(View.VISIBLE);
                                    dialogErrorTxt.setText(getString(R.string.basket_validate_discount_value));
                                    dialogErrorTxt.removeCallbacks(getPostRun());
                                    dialogErrorTxt.postDelayed(getPostRun(), 3000);
                                    return;
                                }
                            }else{
                                BonProdus selectedDiscProd = Manager.getManager().getCurrentBasket().getCurrentProduct();
                                // For one line, the same sign rule as the quantity check applies:
                                // with a positive quantity the discount may not exceed the line's
                                // gross value, and with a negative quantity it may not fall below
                                // it.
                                if(((selectedDiscProd.getCantitate().compareTo(BigDecimal.ZERO) == 1)&&
                                     (discountValue.compareTo(selectedDiscProd.getValoare_brut()) == 1)) ||
                                   ((selectedDiscProd.getCantitate().compareTo(BigDecimal.ZERO) == -1)&&
                                     (discountValue.compareTo(selectedDiscProd.getValoare_brut()) == -1))){
                                    dialogErrorTxt.setVisibility(View.VISIBLE);
                                    dialogErrorTxt.setText(getString(R.string.basket_validate_discount_value));
                                    dialogErrorTxt.removeCallbacks(getPostRun());
                                    dialogErrorTxt.postDelayed(getPostRun(), 3000);
                                    return;
                                }
                            }
                        }
                        //check selected option
                        switch (discRadioProduct.getCheckedRadioButtonId()){
                            // Product scope changes only the selected line, replacing its type and
                            // value.
                            case R.id.discount_radio_pe_produs:
                                selectedProduct.setTip_discount(discounType);
                                selectedProduct.setValoare_discount(discountValue);
                                selectedProduct.calculateTotals();
                                break;
                            case R.id.discount_radio_pe_bon:
                                // A receipt-wide percent gives every line the same percent,
                                // replacing whatever discount each line had. The loop runs over
                                // the adapter count, which matches the receipt list that the
                                // adapter wraps.
                                if(discounType == 1){
                                    for(int i = 0; i < basketAdapter.getCount(); i++){
                                        BonProdus bonP = getCurrentBon().getProduse().get(i);
                                        bonP.setTip_discount(1);
                                        bonP.setValoare_discount(discountValue);
                                        bonP.calculateTotals();
                                    }
                                }else{
                                    // The factor keeps DECIMAL128 precision and is taken over the
                                    // gross total, since the new discount replaces the lines' old
                                    // ones; a zero gross total gives a factor of zero. Each line
                                    // then gets this factor times its gross value, rounded to cents.
                                    BigDecimal receiptTotal = getCurrentBon().getTotal().add(getCurrentBon().getTotalDiscount());
                                    BigDecimal diffFactor = receiptTotal.signum() == 0 ? BigDecimal.ZERO : discountValue.divide(receiptTotal, MathContext.DECIMAL128);
                                    BigDecimal distributedDisc = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
                                    for(int i = 0; i < basketAdapter.getCount(); i++){
                                        BonProdus bonP = getCurrentBon().getProduse().get(i);
                                        bonP.setTip_discount(2);
                                        BigDecimal currentDisc = (diffFactor.multiply(bonP.getValoare_brut())).setScale(2, BigDecimal.ROUND_HALF_UP);
                                        distributedDisc = distributedDisc.add(currentDisc);
                                        // The last line takes the rounding remainder, so the
                                        // shares add up exactly to the entered value. For example,
                                        // 10.00 over three lines of 10.00 gives 3.33 each, which
                                        // sum to 9.99, so the last line becomes 3.34.
                                        if(i >= basketAdapter.getCount() - 1){
                                            currentDisc = (currentDisc.add(discountValue.subtract(distributedDisc).setScale(2, BigDecimal.ROUND_HALF_UP))).setScale(2, BigDecimal.ROUND_HALF_UP);
                                        }
                                        bonP.setValoare_discount(currentDisc);
                                        bonP.calculateTotals();
                                    }
                                }
                                break;
                        }
                        // The receipt total is recomputed once, after all lines were updated, and
                        // only then are the list and total label refreshed and the dialog closed.
                        getCurrentBon().calculateTotalReceipt();
                        basketAdapter.notifyDataSetChanged();
                        updateTotalView();

                        discAlert.dismiss();
                        break;
                }
            }
        };

        okButton.setOnClickListener(discClick);
        discCancel.setOnClickListener(discClick);
        buttonPlus.setOnClickListener(discClick);
        buttonMinus.setOnClickListener(discClick);
        discAlert.show();
    }
    
    /**
     * One runnable is created lazily and reused, because removeCallbacks only cancels a runnable
     * that is the same object as the one posted. A new instance each time could not cancel a
     * pending clear.
     */
    private Runnable getPostRun() {
        if (postRun == null) {
            postRun = new Runnable() {
                @Override
                public void run() {
                    // Clears whichever error view dialogErrorTxt points to when the delay ends.
                    dialogErrorTxt.setText("");
                }
            };
        }
        return postRun;
    }
    private Runnable   postRun;

    /**
     * Checks the receipt before any document is started and shows an alert for the first problem
     * found. It requires at least one line, a total within the database decimal range, and each
     * line's net and gross values within that range.
     */
    private boolean validateDoc() {

        if (getCurrentBon().getProduse().size() <=0){
            TeltariaPosApp.showAlert(this, getString(R.string.activity_basket_no_products));
            return false;
        }

        if (getCurrentBon().getTotal().compareTo(DatabaseManager.MAX_DECIMAL) == 1){
            TeltariaPosApp.showAlert(this, getString(R.string.total_max));
            return false;
        }
        if (getCurrentBon().getTotal().compareTo(DatabaseManager.MIN_DECIMAL) == -1){
            TeltariaPosApp.showAlert(this, getString(R.string.total_min));
            return false;
        }

        for(BonProdus p : getCurrentBon().getProduse()){
            if (p.getValoare_net().compareTo(DatabaseManager.MAX_DECIMAL) == 1 || p.getValoare_brut().compareTo(DatabaseManager.MAX_DECIMAL) == 1){
                TeltariaPosApp.showAlert(this, getString(R.string.value_max));
                return false;
            }
            if (p.getValoare_net().compareTo(DatabaseManager.MIN_DECIMAL) == -1 || p.getValoare_brut().compareTo(DatabaseManager.MIN_DECIMAL) == -1){
                TeltariaPosApp.showAlert(this, getString(R.string.value_min));
                return false;
            }
        }
        return true;
    }
    private void openPayment() {
        Intent intent = new Intent(BasketActivity.this, PayActivity.class);
        startActivity(intent);
    }

    private void openFacturare(){
        Intent intent = new Intent(BasketActivity.this, FacturareActivity.class);
        // The Action extra tells FacturareActivity that it was opened from the basket.
        intent.putExtra("Action", FacturareActivity.ACTION_FROM_BASKET);
        startActivity(intent);
    }

    private void openAvizare() {
        Intent intent = new Intent(BasketActivity.this, AvizActivity.class);
        startActivity(intent);
    }

    private void openComanda(){
        Intent intent = new Intent(BasketActivity.this, ComandaActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the document dialog from the five document types that Manager reports as enabled. A
     * disabled type hides its button, and a combined button hides when either of its parts is
     * disabled. When no type is enabled, an alert replaces the dialog.
     */
    private void openPaymentMethods() {
        boolean fiscalReceiptDisabled = !Manager.getManager().getFiscalReceiptActive();
        boolean noticeDisabled = !Manager.getManager().getNoticeActive();
        boolean orderDisabled = !Manager.getManager().getOrderActive();
        boolean invoiceDisabled = !Manager.getManager().getInvoiceActive();
        boolean cashReceiptDisabled = !Manager.getManager().getCashReceiptActive();

        if (!fiscalReceiptDisabled || !invoiceDisabled || !cashReceiptDisabled || !orderDisabled || !noticeDisabled){
            final Dialog payDialog = new Dialog(this, R.style.ThemeDialogCustom);
            payDialog.setContentView(R.layout.activity_basket_document_dialog);

            Button bonButton = (Button) payDialog.findViewById(R.id.bonButton);
            Button bonFactura = (Button) payDialog.findViewById(R.id.bonFacturaButton);

            // When fiscal receipts are off, both the receipt button and the receipt-with-invoice
            // button are hidden.
            if (fiscalReceiptDisabled){     // hide button and line
                bonButton.setVisibility(View.GONE);
                bonFactura.setVisibility(View.GONE);
            }
            else {
                bonButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!validateDoc()){
                            return;
                        }
                        Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.BON);
                        openPayment();
                        payDialog.dismiss();
                    }
                });
            }

            Button facturaButton = (Button) payDialog.findViewById(R.id.facturaButton);
            Button facturaChitantaButton = (Button) payDialog.findViewById(R.id.facturaChitantaButton);

            // When invoices are off, the invoice button and both combined buttons that include an
            // invoice are hidden.
            if (invoiceDisabled){     // hide buttons and line
                facturaButton.setVisibility(View.GONE);
                bonFactura.setVisibility(View.GONE);
                facturaChitantaButton.setVisibility(View.GONE);
            }
            else {
                facturaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!validateDoc()){
                            return;
                        }
                        Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.FACTURA);

                        // An invoice needs a client. With one attached, invoicing opens at once;
                        // without one, the client picker opens with ACTION_SELECT_CLIENT_DOC and
                        // onActivityResult continues from the stored document action.
                        if (getCurrentBon().getId_client() != null) {
                            openFacturare();
                        }
                        else {
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }
                });
            }

            Button chitantaButton = (Button)payDialog.findViewById(R.id.chitantaButton);

            if (cashReceiptDisabled){
                chitantaButton.setVisibility(View.GONE);
                facturaChitantaButton.setVisibility(View.GONE);
            }
            else {
                chitantaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the cash receipt action, then follows the same client-first path
                        // into FacturareActivity.
                        Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.CHITANTA);

                        if (getCurrentBon().getId_client() != null) {
                            openFacturare();
                        }
                        else{
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }
                });
            }

            // The combined receipt-and-invoice listener is set only when both parts are enabled;
            // otherwise the button was hidden above.
            if (!fiscalReceiptDisabled && !invoiceDisabled){
                bonFactura.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!validateDoc()){
                            return;
                        }
                        // Action 3 goes to payment once a client is attached. onActivityResult
                        // checks for the same value 3 to open payment after the client picker.
                        Manager.getManager().getCurrentBasket().setDocumentAction(3);

                        if (getCurrentBon().getId_client() != null) {
                            openPayment();
                        }
                        else {
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }
                });
            }

            if (!invoiceDisabled && !cashReceiptDisabled){
                facturaChitantaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!validateDoc()){
                            return;
                        }
                        // Action 6 leads to FacturareActivity when a client is attached, or to the
                        // client picker first.
                        Manager.getManager().getCurrentBasket().setDocumentAction(6);

                        if (getCurrentBon().getId_client() != null) {
                            openFacturare();
                        }
                        else {
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }

                });
            }

            Button avizButton = (Button)payDialog.findViewById(R.id.avizButton);

            if (noticeDisabled){     // hide buttons and line
                avizButton.setVisibility(View.GONE);
            }
            else {
                avizButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!validateDoc()){
                            return;
                        }
                        // A notice (aviz) also needs a client, so it follows the same client-first
                        // path into AvizActivity.
                        Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.AVIZ);

                        if (getCurrentBon().getId_client() != null) {
                            openAvizare();
                        }
                        else {
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }

                });
            }

            Button comandaButton = (Button)payDialog.findViewById(R.id.comandaButton);

            if (orderDisabled){     // hide buttons and line
                comandaButton.setVisibility(View.GONE);
            }
            else {
                comandaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!validateDoc()){
                            return;
                        }
                        // An order (comanda) follows the same client-first path into
                        // ComandaActivity.
                        Manager.getManager().getCurrentBasket().setDocumentAction(DocumentAction.COMANDA);

                        if (getCurrentBon().getId_client() != null) {
                            openComanda();
                        }
                        else {
                            Intent intent = new Intent(BasketActivity.this, ClientsActivity.class);
                            startActivityForResult(intent, ACTION_SELECT_CLIENT_DOC);
                        }
                        payDialog.dismiss();
                    }

                });
            }
            payDialog.show();
        }
        else {
            TeltariaPosApp.showAlert(this, getResources().getString(R.string.basket_no_document_permission));
        }
    }

    /**
     * Builds a new adapter over the current receipt's product list and wires tap and long-press
     * handling. It is called from configLayout and from handler message 0, so a replaced receipt
     * gets a fresh adapter.
     */
    void setBasketAdapter() {
        basketAdapter = new ArrayAdapter<BonProdus>(this, R.layout.activity_basket_row_item, getCurrentBon().getProduse()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // The two price-change settings are read for each row drawn, so a settings change
                // shows on the next redraw without rebuilding the adapter.
                boolean allowProductPriceChange = Manager.getManager().getAllowProductPriceChange();
                boolean allowServicePriceChange = Manager.getManager().getAllowServicePriceChange();

                View row = convertView;
                // Recycled rows are reused as they are, so every view state set below must be set
                // on both branches of each condition.
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.activity_basket_row_item, parent, false);
                }

                BonProdus product = getItem(position);
                if (product != null) {
                    TextView    itemNo  = (TextView)  row.findViewById(R.id.row_item_itemno);
                    TextView    quant   = (TextView)  row.findViewById(R.id.row_item_itemname);
                    TextView    price   = (TextView)  row.findViewById(R.id.row_item_price);
                    TextView    cant    = (TextView)  row.findViewById(R.id.row_item_quantity);
                    TextView    disc    = (TextView)  row.findViewById(R.id.row_item_discount);
                    TextView value = (TextView) row.findViewById(R.id.row_item_value);
                    ImageView selected  = (ImageView) row.findViewById(R.id.row_item_selector);

                    if (cant != null && quant != null && price != null) {
                        // Line numbers are 1-based positions in the list, so the first line shows
                        // "1.".
                        itemNo.setText(String.valueOf(position+1) + ".");
                        quant.setText(product.getDisplayName());
                        cant.setText(df3.format(product.getCantitate()));
                        value.setText(df2.format(product.getValoare_net()));

                        // compareTo ignores scale, so 1.000 counts as one. The unit price is
                        // hidden only for a single undiscounted unit, which leaves that row to
                        // show just the line value.
                        if (product.getCantitate().compareTo(BigDecimal.ONE) == 0 && product.getValoare_discount().compareTo(BigDecimal.ZERO) == 0) {
                            price.setVisibility(View.INVISIBLE);
                        }
                        else{
                            price.setVisibility(View.VISIBLE);
                            price.setText(df2.format(product.getPret()));
                        }

                        if(product.getValoare_discount().compareTo(BigDecimal.ZERO) == 0){
                            disc.setVisibility(View.INVISIBLE);
                        }else{
                            disc.setVisibility(View.VISIBLE);
                            // Discount type 1 is drawn as a percent (for example "10%") and any
                            // other type as an amount with two decimals.
                            if(product.getTip_discount() == 1){
                                disc.setText(df2p.format(product.getValoare_discount()));
                            }else{
                                disc.setText(df2.format(product.getValoare_discount()));
                            }
                        }

                        // A tap on the quantity of any row opens the quantity dialog for that
                        // position, which also makes it the selected line.
                        cant.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openCantDialog(position);
                            }
                        });

                        // Goods need the product price-change setting plus the operator
                        // permission, while services need only the service price-change setting.
                        // Only then does the value cell get the highlight color and open the price
                        // dialog on tap.
                        boolean service = product.getProdus().getService();

                        // allow price change
                        if ((allowProductPriceChange && !service &&
                             OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE)) ||
                            (allowServicePriceChange && service)) {
                            value.setBackgroundColor(BasketActivity.this.getResources().getColor(R.color.row_back_color2));
                            value.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openPretDialog(position);
                                }
                            });
                        }
                        else {      // restore configuration when used for recycling
                            // The white background and null listener undo a highlight left by a
                            // recycled row that allowed price change.
                            value.setBackgroundColor(Color.WHITE);
                            value.setOnClickListener(null);
                        }
                    }

                    // The selector mark shows only on the row at the basket's selected index and
                    // is hidden on recycled rows.
                    if (position == Manager.getManager().getCurrentBasket().getSelectedProductIndex()) {
                        selected.setVisibility(View.VISIBLE);
                    }
                    else {
                        selected.setVisibility(View.INVISIBLE);
                    }
                }
                return(row);
            }

            @Override
            public void add(BonProdus object) {
                super.add(object);
                object.calculateTotals();
                getCurrentBon().calculateTotalReceipt();
                updateTotalView();
            }

            @Override
            public void remove(BonProdus object) {
                super.remove(object);
                getCurrentBon().calculateTotalReceipt();
                updateTotalView();
            }
        };
        basketList.setAdapter(basketAdapter);
        basketList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A long press first makes the pressed line the selected one, because every action
                // in the menu below works on the selected index.
                Manager.getManager().getCurrentBasket().setSelectedProductIndex(i);
                basketList.setSelection(i);
                basketAdapter.notifyDataSetChanged();

                final Dialog longClickMenu = new Dialog(BasketActivity.this, R.style.ThemeDialogCustom);
                longClickMenu.setContentView(R.layout.activity_basket_long_press_dialog);

                View deleteProductButton = longClickMenu.findViewById(R.id.deleteButton);
                deleteProductButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                                      getString(R.string.activity_basket_long_press_confirm_delete),
                                                      new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              // Deletes the line at the selected index once
                                                              // confirmed. Afterwards the selection moves to the
                                                              // first line, or to -1 when the basket is now empty.
                                                              basketAdapter.remove(basketAdapter.getItem(Manager.getManager().getCurrentBasket().getSelectedProductIndex()));
                                                              Manager.getManager().getCurrentBasket().setSelectedProductIndex((basketAdapter.getCount() > 0) ? 0 : -1);
                                                              basketList.setSelection(Manager.getManager().getCurrentBasket().getSelectedProductIndex());
                                                              basketAdapter.notifyDataSetChanged();

                                                              // In mode 1 the catalog is refreshed after a delete
                                                              // as well.
                                                              if (screenOrintetation == 1) {
                                                                  prodCatalog.refreshProductsAdapter();
                                                              }
                                                              longClickMenu.dismiss();
                                                          }
                                                      }
                                                      );
                    }
                });

                Button afterProductTextButton = (Button) longClickMenu.findViewById(R.id.textButton);
                afterProductTextButton.setVisibility(View.VISIBLE);
                afterProductTextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Dialog afterPTextDialog = new Dialog(BasketActivity.this, R.style.ThemeDialogCustom);
                        afterPTextDialog.setContentView(R.layout.dialog_input_text);

                        final EditText afterPTextField = (EditText) afterPTextDialog.findViewById(R.id.inputText);
                        afterPTextField.setSelectAllOnFocus(true);
                        afterPTextField.setHint(getString(R.string.activity_basket_after_product_text_edit_hint));

                        // The text is edited on the selected line. An empty field replaces a null
                        // text, and confirming stores whatever the field holds, including an empty
                        // string.
                        final BonProdus bonProdus = Manager.getManager().getCurrentBasket().getCurrentProduct();
                        if (bonProdus.getAfter_product_text() != null) {
                            afterPTextField.setText(bonProdus.getAfter_product_text());
                        }
                        else {
                            afterPTextField.setText("");
                        }

                        // Multi-line input with no Enter action lets Enter insert a line break
                        // instead of closing the dialog.
                        afterPTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                        afterPTextField.setSingleLine(false);
                        afterPTextField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                        afterPTextDialog.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // Both buttons force the soft keyboard hidden, since it was opened
                                // explicitly by showKeyboard below.
                                BasketActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                                bonProdus.setAfter_product_text(afterPTextField.getText().toString());
                                afterPTextDialog.dismiss();
                            }
                        });
                        afterPTextDialog.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                BasketActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                afterPTextDialog.dismiss();
                            }
                        });
                        afterPTextDialog.show();
                        TeltariaPosApp.showKeyboard(true, BasketActivity.this);

                        longClickMenu.dismiss();
                    }
                });

                View productFormatButton = longClickMenu.findViewById(R.id.formatButton);
                productFormatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String[] prodFormats = getResources().getStringArray(R.array.string_format_product_basket);
                        String[] basketFormats = new String[prodFormats.length];
                        for (int i = 0; i < prodFormats.length; i++) {
                            // Each preview renders the selected line in one of the formats from
                            // the resource array, so the operator sees the real product text in
                            // each style.
                            basketFormats[i] = basketAdapter.getItem(Manager.getManager().getCurrentBasket().getSelectedProductIndex()).getDisplayName(prodFormats[i]);
                        }
                        new SettingsFormatDialog(BasketActivity.this,
                                                 R.style.ThemeDialogCustom,
                                                 R.layout.activity_settings_layout_format_dialog,
                                                 basketFormats,
                                                 Manager.getManager().getBasketProductFormatIndex(),
                                                 new RunnableWithParam<Integer>() {
                                                     @Override
                                                     public void run() {
                                                         // A different choice saves the format string and
                                                         // index for all lines, refreshes the cached display
                                                         // text of each line on the receipt, and redraws the
                                                         // list.
                                                         if (Manager.getManager().getBasketProductFormatIndex() != t) {
                                                             Manager.getManager().setBasketProductFormat(prodFormats[t]);
                                                             Manager.getManager().setBasketProductFormatIndex(t);
                                                             for (BonProdus product: getCurrentBon().getProduse()) {
                                                                 product.refreshDisplayFormat();
                                                             }
                                                             basketAdapter.notifyDataSetChanged();
                                                         }
                                                     }
                                                 }
                        ).show();

                        longClickMenu.dismiss();
                    }
                });

                View cancelButton = longClickMenu.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        longClickMenu.dismiss();
                    }
                });

                longClickMenu.show();
                return false;
            }
        });
        basketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap only moves the selection mark, without scrolling or opening a
                // dialog.
                Manager.getManager().getCurrentBasket().setSelectedProductIndex(i);
                basketAdapter.notifyDataSetChanged();
            }
        });
        // The footer total is redrawn for the receipt that the new adapter wraps.
        updateTotalView();
    }

    private void emptyBasket() {
        // The basket starts a new, empty receipt after the operator confirms.
        TeltariaPosApp.showConfirmAlert(this, getResources().getString(R.string.alert_empty_basket), new Runnable() {
            @Override
            public void run() {
                Manager.getManager().getCurrentBasket().createNewBon();
            }
        });
    }

    private void refreshClient() {
        // The name line is shown only for a receipt with a client, using the client's basket
        // display text. Otherwise it is hidden and emptied.
        if (getCurrentBon().getId_client() != null) {
            clientName.setVisibility(View.VISIBLE);
            clientName.setText(Manager.getManager().getDb().getClients().get(getCurrentBon().getId_client()).getDisplayBasket());
        }
        else {
            clientName.setVisibility(View.GONE);
            clientName.setText("");
        }
    }

    private void updateTotalView() {
        totalLabel.setText(df2.format(getCurrentBon().getTotal()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 129 toggles the soft keyboard. The event is still passed on to the default
        // handling afterwards.
        if (keyCode == 129) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A restart request from the basket wins over every request code. The flag is cleared
        // first so it fires once, MainActivity is brought to the top of a cleared task and this
        // activity finishes.
        if (Manager.getManager().getCurrentBasket().isRestartApp()) {
            Manager.getManager().getCurrentBasket().setRestartApp(false);
            Intent intent = new Intent(TeltariaPosApp.getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;         // no need to process further response codes
        }

        if (requestCode == ACTION_SELECT_CLIENT_BASKET) {   // asociaza client la bon
            if (resultCode != RESULT_OK) {
                return;
            }
            // A client id of 0 means no client came back, so the receipt keeps its current client.
            int clientId = data.getIntExtra("ClientId", 0);
            if (clientId != 0) {
                Manager.getManager().getCurrentBasket().getCurrentBon().setId_client(clientId);
                refreshClient();
            }
        }
        else {
            if (requestCode == ACTION_SELECT_CLIENT_DOC) {  // action de doc
                if (resultCode != RESULT_OK) {
                    return;
                }
                int clientId = data.getIntExtra("ClientId", 0);
                if (clientId != 0) {
                    Manager.getManager().getCurrentBasket().getCurrentBon().setId_client(clientId);
                    refreshClient();
                    // The stored document action picks the next activity once the client is
                    // attached. NONE stops here, order opens ComandaActivity, action 3 opens
                    // payment, any action with the FACTURA or CHITANTA bit opens
                    // FacturareActivity, and a notice opens AvizActivity.
                    if (Manager.getManager().getCurrentBasket().getDocumentAction() == DocumentAction.NONE){
                        return;
                    }else if(Manager.getManager().getCurrentBasket().getDocumentAction() == DocumentAction.COMANDA){
                        openComanda();
                        return;
                    }else if(Manager.getManager().getCurrentBasket().getDocumentAction() == 3){
                        openPayment();
                        return;
                    }
                    else if((Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.FACTURA) == DocumentAction.FACTURA ||
                            (Manager.getManager().getCurrentBasket().getDocumentAction() & DocumentAction.CHITANTA) == DocumentAction.CHITANTA ){
                        openFacturare();
                        return;
                    }else if(Manager.getManager().getCurrentBasket().getDocumentAction() == DocumentAction.AVIZ){
                        openAvizare();
                        return;
                    }
                }
            }
            else if (requestCode == ACTION_EDIT_SETTINGS) {   // return from settings
                CurrentBasket cBasket = Manager.getManager().getCurrentBasket();

                // A language change sets the static reloaded flag, finishes this instance and
                // starts the same intent, so the new instance runs the locale update in onCreate
                // before inflating.
                if (cBasket.isUpdateLanguage()) {
                    cBasket.setUpdateLanguage(false);
                    Intent intent = getIntent();
                    reloaded = true;
                    finish();
                    startActivity(intent);
                }

                // A changed product display style rebuilds the list or grid and reapplies the
                // department and product filter, but only in mode 1 where the catalog exists.
                if (cBasket.isConfigureProductsAdapter() && screenOrintetation == 1) {
                    configureProductsAdapter();
                    prodCatalog.applyDeptProdFilter();
                }
            }
        }

        // Coming back from a saved product edit refreshes the catalog's departments in mode 1.
        if (screenOrintetation == 1  && requestCode == ProductsCatalog.EDIT_PRODUCT_ACTION && resultCode == RESULT_OK) {    // return from product activity
            prodCatalog.refreshDepartmentsAdapter();
        }
    }

    private void setSlidingMenuWidth(){
        menuBasket.setShadowWidthRes(R.dimen.shadow_width);
        menuBasket.setBehindWidthRes(R.dimen.slidingmenu_width);
    }

    /**
     * Builds the left sliding menu, fills in the administration and point-of-sale names when set,
     * lists the fiscal printers and wires each menu button. Most buttons start their activity and
     * close the menu half a second later.
     */
    private void initSlidingMenu(){
        menuBasket = new SlidingMenu(this);
        menuBasket.setMode(SlidingMenu.LEFT);
        menuBasket.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menuBasket.setShadowDrawable(R.drawable.shadow);
        setSlidingMenuWidth();
        // A fade degree of 0.35 dims the content partly while the menu slides over it.
        menuBasket.setFadeDegree(0.35f);
        menuBasket.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
        menuBasket.setMenu(R.layout.menu);

        boolean adminPosLayoutVisibile = false;
        if (Manager.getManager().getCurrentAdministration() != null) {
            TextView admTextView = (TextView) menuBasket.findViewById(R.id.menu_admin_textview);
            admTextView.setText(Manager.getManager().getCurrentAdministration().getNume());
            menuBasket.findViewById(R.id.menu_admin_layout).setVisibility(View.VISIBLE);
            adminPosLayoutVisibile = true;
        }
        if (Manager.getManager().getCurrentPos() != null) {
            TextView posTextView = (TextView) menuBasket.findViewById(R.id.menu_pos_textview);
            posTextView.setText(Manager.getManager().getCurrentPos().getNume());
            menuBasket.findViewById(R.id.menu_pos_layout).setVisibility(View.VISIBLE);
            adminPosLayoutVisibile = true;
        }
        // The separator line under the administration and point-of-sale rows shows only when at
        // least one of them is shown.
        if (adminPosLayoutVisibile) {       // added admin or pos and they need the bottom line separator
            menuBasket.findViewById(R.id.menu_admin_pos_line_view).setVisibility(View.VISIBLE);
        }

        menuBasketPrinterLayout = (LinearLayout)menuBasket.findViewById(R.id.printer_options_list);
        configMenuBasketPrinters();

        Button helpButton = menuBasket.findViewById(R.id.menu_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open help screen
                startActivity(new Intent(BasketActivity.this, HelpActivity.class));
                // The menu is closed half a second after the new activity starts, so it is already
                // closed on return.
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });

        Button operatorButton = (Button) menuBasket.findViewById(R.id.menu_operator_button);
        // The operator button shows the current operator's name. Changing operator needs
        // confirmation, then opens OperatorsActivity on a cleared task, starts a new receipt and
        // finishes this activity.
        operatorButton.setText(Manager.getManager().getCurrentOperatorName());
        operatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open operators activity
                TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                              getString(R.string.activity_basket_change_operator_confirmation),
                                              new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      Intent intent = new Intent(TeltariaPosApp.getContext(), OperatorsActivity.class);
                                                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                      startActivity(intent);
                                                      Manager.getManager().getCurrentBasket().createNewBon();
                                                      finish();
                                                  }
                                              }
                );
            }
        });

        Button monetarButton = (Button) menuBasket.findViewById(R.id.menu_monetar_button);
        monetarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open records activity
                Intent intent = new Intent(BasketActivity.this, RecordsActivity.class);
                startActivity(intent);
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });

        Button printersButton = (Button) menuBasket.findViewById(R.id.menu_printers_button);
        printersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open printers activity
                Intent intent = new Intent(BasketActivity.this, PrintersActivity.class);
                startActivity(intent);
                // allow time for menu to close
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });

        Button rapoarteButton = (Button) menuBasket.findViewById(R.id.menu_rapoarte_button);
        rapoarteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open reports activity
                Intent intent = new Intent(BasketActivity.this, ReportsActivity.class);
                startActivity(intent);
                // allow time for menu to close
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });

        Button settingsButton = (Button) menuBasket.findViewById(R.id.menu_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open settings activity
                Intent intent = new Intent(BasketActivity.this, SettingsActivity.class);
                // Settings are opened for a result so onActivityResult can handle a language or
                // display-style change on return.
                startActivityForResult(intent, ACTION_EDIT_SETTINGS);
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });

        Button syncButton = (Button) menuBasket.findViewById(R.id.menu_sync_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open sync activity
                Intent intent = new Intent(BasketActivity.this, SyncActivity.class);
                startActivity(intent);
                menuBasket.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuBasket.toggle();    // close menu
                    }
                }, 500);
            }
        });
    }

    /**
     * Rebuilds the printer section from scratch on each call (also from handler message 3). Only
     * FiscalPrinterController and FiscalPrintAppController printers get an entry.
     * FiscalPrinterController commands run through runTaskAfterDevicePermission, while
     * FiscalPrintAppController tasks are executed directly.
     */
    public void configMenuBasketPrinters() {
        menuBasketPrinterLayout.removeAllViews();

        for (int i = 0 ; i < PrinterService.getPrinters().size() ; i++) {
            final PrinterController printer = PrinterService.getPrinters().get(i);
            if (printer instanceof FiscalPrinterController || printer instanceof FiscalPrintAppController) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View menu = inflater.inflate(R.layout.menu_printer_options, menuBasketPrinterLayout, false);
                TextView printerName = (TextView)menu.findViewById(R.id.printer_name_text_view);
                printerName.setText(printer.getPrinterName());
                View xRep = menu.findViewById(R.id.printer_raport_x);
                // The X report uses the ready-made task of whichever controller kind the printer
                // is.
                xRep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (printer instanceof FiscalPrinterController) {
                            final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                            FiscalPrinterTask.runTaskAfterDevicePermission(FiscalPrinterTask.getReportXTask(BasketActivity.this, fmcObj));
                        }
                        else {
                            final FiscalPrintAppController fmcObj = (FiscalPrintAppController)printer;
                            FiscalPrintAppTask.getReportXTask(BasketActivity.this, fmcObj).execute();
                        }
                    }
                });

                View zRep = menu.findViewById(R.id.printer_raport_z);
                // The Z report is chosen the same way as the X report, per controller kind.
                zRep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (printer instanceof FiscalPrinterController) {
                            final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                            FiscalPrinterTask.runTaskAfterDevicePermission(FiscalPrinterTask.getReportZTask(BasketActivity.this, fmcObj));
                        }
                        else {
                            final FiscalPrintAppController fmcObj = (FiscalPrintAppController)printer;
                            FiscalPrintAppTask.getReportZTask(BasketActivity.this, fmcObj).execute();
                        }
                    }
                });

                View clearDRAWERS   = menu.findViewById(R.id.printer_depunere);
                clearDRAWERS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Asks for an amount and sends it to the printer as a cash movement. Both
                    // controller kinds parse it with US symbols and the "0.00" pattern and refuse
                    // negative amounts.
                    inputDialog(getResources().getString(R.string.rapoarte_depunere_sertar),
                                getResources().getString(R.string.rapoarte_depunere_sertar_intro),
                                true, new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                if (printer instanceof FiscalPrinterController) {
                                    final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                                    FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                        // face suma in background
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_progress_depunere_sertar));

                                            // A FiscalPrinterController refuses the cash movement
                                            // unless its Z report status is OK, and the task is
                                            // told through zerror.
                                            if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                                zerror = true;
                                                return false;
                                            }

                                            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                                            DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
                                            decimalFormat.setParseBigDecimal(true);

                                            BigDecimal amount;
                                            try {
                                                // DecimalFormat.parse reads the longest valid
                                                // prefix, so "12.50" gives 12.50 while "12,50" stops
                                                // at the comma and gives 12. Text with no leading
                                                // number throws ParseException and shows the
                                                // invalid-parameters message.
                                                amount = (BigDecimal)decimalFormat.parse(t);
                                            }
                                            catch (ParseException e){
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            if (amount.compareTo(BigDecimal.ZERO) == -1) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }
                                            // The deposit passes the parsed amount as it is,
                                            // positive.
                                            return printerController.getFmp10().addWithDrawMoney(amount);
                                        }

                                        @Override
                                        protected void onFinish() {
                                            TeltariaPosApp.showAlert(BasketActivity.this,
                                                                   getResources().getString(R.string.configurari_comanda_executata));
                                        }
                                    });
                                }
                                else {
                                    final FiscalPrintAppController fmcObj = (FiscalPrintAppController)printer;
                                    new FiscalPrintAppTask(BasketActivity.this, fmcObj) {
                                        // face suma in background
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_progress_depunere_sertar));

                                            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                                            DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
                                            decimalFormat.setParseBigDecimal(true);

                                            BigDecimal amount;
                                            try {
                                                amount = (BigDecimal)decimalFormat.parse(t);
                                            }
                                            catch (ParseException e){
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            if (amount.compareTo(BigDecimal.ZERO) == -1) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }
                                            // For the print-app controller, the check is done on
                                            // the parsed amount, but the typed text itself is what
                                            // gets sent.
                                            return printerController.addWithdrawMoney(t);
                                        }

                                        @Override
                                        protected void onFinish() {
                                            TeltariaPosApp.showAlert(BasketActivity.this,
                                                                   getResources().getString(R.string.configurari_comanda_executata));
                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                });

                View addDRAWERS   = menu.findViewById(R.id.printer_retragere);
                addDRAWERS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for an amount to withdraw and runs the same parsing and checks as
                        // the deposit.
                        inputDialog(getResources().getString(R.string.rapoarte_retragere_sertar),
                                    getResources().getString(R.string.rapoarte_retragere_sertar_intro),
                                    true, new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                if (printer instanceof FiscalPrinterController) {
                                    final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                                    FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                        // face suma in background
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_progress_retragere_sertar));

                                            if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
                                                zerror = true;
                                                return false;
                                            }

                                            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                                            DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
                                            decimalFormat.setParseBigDecimal(true);

                                            BigDecimal amount;
                                            try {
                                                amount = (BigDecimal)decimalFormat.parse(t);
                                            }
                                            catch (ParseException e){
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            if (amount.compareTo(BigDecimal.ZERO) == -1) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            // A withdrawal is sent as the negated amount, so 12.50
                                            // becomes -12.50.
                                            amount = amount.negate();
                                            return printerController.getFmp10().addWithDrawMoney(amount);
                                        }

                                        @Override
                                        protected void onFinish() {
                                            TeltariaPosApp.showAlert(BasketActivity.this,
                                                                   getResources().getString(R.string.configurari_comanda_executata));
                                        }
                                    });
                                }
                                else {
                                    final FiscalPrintAppController fmcObj = (FiscalPrintAppController)printer;
                                    new FiscalPrintAppTask(BasketActivity.this, fmcObj) {
                                        // face suma in background
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_progress_retragere_sertar));

                                            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                                            DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
                                            decimalFormat.setParseBigDecimal(true);

                                            BigDecimal amount;
                                            try {
                                                amount = (BigDecimal)decimalFormat.parse(t);
                                            }
                                            catch (ParseException e){
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            if (amount.compareTo(BigDecimal.ZERO) == -1) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            amount = amount.negate();
                                            // The print-app controller gets the negated amount as
                                            // text, for example "-12.50".
                                            return printerController.addWithdrawMoney(amount.toString());
                                        }

                                        @Override
                                        protected void onFinish() {
                                            TeltariaPosApp.showAlert(BasketActivity.this,
                                                                   getResources().getString(R.string.configurari_comanda_executata));
                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                });

                View unBlockPrinter   = menu.findViewById(R.id.printer_deblocare);
                unBlockPrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unblocking uses the fiscal device's check-and-resolve call or the
                        // print-app controller's unblock call, and shows the same alert text for
                        // both.
                        if (printer instanceof FiscalPrinterController) {
                            final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                            FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                @Override
                                protected Boolean runInBackground(Object... params) {
                                    publishProgress(getResources().getString(R.string.configurari_progress_deblocare_imprimanta));
                                    return printerController.getFmp10().checkAndResolveAndReturnError();
                                }

                                @Override
                                protected void onFinish() {
                                    TeltariaPosApp.showAlert(BasketActivity.this,
                                                           getResources().getString(R.string.configurari_imprimanta_deblocata));
                                }
                            });
                        }
                        else {
                            new FiscalPrintAppTask(BasketActivity.this, (FiscalPrintAppController) printer) {
                                @Override
                                protected Boolean runInBackground(Object... params) {
                                    publishProgress(getResources().getString(R.string.configurari_progress_deblocare_imprimanta));
                                    return printerController.unblockPrinter();
                                }

                                @Override
                                protected void onFinish() {
                                    TeltariaPosApp.showAlert(BasketActivity.this,
                                                           getResources().getString(R.string.configurari_imprimanta_deblocata));
                                }
                            }.execute();
                        }
                    }
                });

                View printPeriodicReport = menu.findViewById(R.id.printer_raport_periodic);
                printPeriodicReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for a fiscal report period as two ddMMyy values separated by a
                        // comma, with an optional third number. A nonzero third number selects the
                        // detailed report, and a missing or zero one the short report.
                        inputDialog(getResources().getString(R.string.rapoarte_raport_fiscal_perioada_title),
                                    getResources().getString(R.string.rapoarte_raport_fiscal_perioada_label),
                                    true, new RunnableWithParam<String>() {
                            @Override
                            public void run() {
                                if (printer instanceof FiscalPrinterController) {
                                    final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                                    FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_raport_fiscal_perioada_title));

                                            Date dateFrom;
                                            Date dateTo;
                                            String dateFormat = "ddMMyy";
                                            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
                                            String[] parameters = t.split(",");

                                            // Fewer than two comma-separated parts, an unparsable
                                            // date or a non-numeric third part all end the task
                                            // with the invalid-parameters message before anything
                                            // is sent to the printer.
                                            if (parameters.length < 2) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            boolean detailedprint;

                                            try {
                                                dateFrom = format.parse(parameters[0]);
                                                dateTo = format.parse(parameters[1]);
                                                detailedprint = parameters.length > 2 && Integer.parseInt(parameters[2]) != 0;
                                            }
                                            catch (ParseException | NumberFormatException e) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            if (detailedprint) {
                                                return printerController.getFmp10().printDetailedFiscalReport(dateFrom, dateTo);
                                            }
                                            else {
                                                return printerController.getFmp10().printShortFiscalReport(dateFrom, dateTo);
                                            }
                                        }
                                    });
                                }
                                else {
                                    new FiscalPrintAppTask(BasketActivity.this, (FiscalPrintAppController) printer) {
                                        @Override
                                        protected Boolean runInBackground(Object... params) {
                                            publishProgress(getResources().getString(R.string.rapoarte_raport_fiscal_perioada_title));

                                            boolean detailedprint;

                                            String dateFormat = "ddMMyy";
                                            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
                                            String[] parameters = t.split(",");

                                            if (parameters.length < 2) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            try {
                                                // The print-app controller only validates the two
                                                // dates here and then receives the original text
                                                // parts, not parsed dates.
                                                format.parse(parameters[0]);
                                                format.parse(parameters[1]);
                                                detailedprint = parameters.length > 2 && Integer.parseInt(parameters[2]) != 0;
                                            }
                                            catch (ParseException | NumberFormatException e) {
                                                info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                return false;
                                            }

                                            return printerController.printDetailedFiscalReport(detailedprint, parameters[0], parameters[1]);
                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                });

                // The ANAF download by Z report number is shown only for printer types that
                // support it. Storage permission is asked first, and the rest of the flow waits in
                // afterPermissionRun until it is granted.
                if (PrinterType.supportsAnafNumberDownload(printer.getPrinterType().type)) {
                    Button printAnafNrZReport = (Button) menu.findViewById(R.id.printer_raport_anaf_nr_z);
                    printAnafNrZReport.setVisibility(View.VISIBLE);
                    printAnafNrZReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            afterPermissionRun = new Runnable() {
                                @Override
                                public void run() {
                                    inputDialog(getResources().getString(R.string.rapoarte_anaf_pe_nr_z),
                                                getResources().getString(R.string.rapoarte_anaf_pe_nr_z_intro),
                                                true, new RunnableWithParam<String>() {
                                        @Override
                                        public void run() {
                                            if (printer instanceof FiscalPrinterController) {
                                                final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                                                // Files from this controller go under TeltariaPOS/Anaf
                                                // on external storage, and the success message shows
                                                // that path.
                                                final String outPath = Environment.getExternalStorageDirectory().getPath() + "/TeltariaPOS/Anaf/";
                                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                                    // Filled in the background step and read in onFinish
                                                    // to choose between the no-files alert and the email
                                                    // offer.
                                                    ArrayList<File> files;

                                                    @Override
                                                    protected Boolean runInBackground(Object... params) {
                                                        publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                        int fromReport;
                                                        int toReport;

                                                        String[] parameters = t.split(",");

                                                        // Exactly two comma-separated integers are required,
                                                        // and the end number must not be lower than the
                                                        // start. For example, "5,9" asks for reports 5
                                                        // through 9 and "9,5" is refused.
                                                        if (parameters.length != 2) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        try {
                                                            fromReport = Integer.parseInt(parameters[0]);
                                                            toReport = Integer.parseInt(parameters[1]);
                                                        } catch (NumberFormatException e) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        if (toReport < fromReport) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        files = printerController.getFmp10().downloadANAF(fromReport, toReport, outPath);
                                                        // A null file list means the download failed, and
                                                        // the device's last error message becomes the task's
                                                        // info text.
                                                        if (files == null) {
                                                            info = printerController.getFmp10().getLastErrorMessage();
                                                            return false;
                                                        }
                                                        return true;
                                                    }

                                                    @Override
                                                    protected void onFinish() {
                                                        // An empty list only tells the operator that no
                                                        // files were found. Otherwise a confirmation shows
                                                        // the output path and, if accepted, sends the files
                                                        // by email.
                                                        if (files.size() == 0) {
                                                            TeltariaPosApp.showAlert(BasketActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                        }
                                                        else {
                                                            TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                                                                          String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), outPath),
                                                                                          new Runnable() {
                                                                                              @Override public void run() {
                                                                                                  TeltariaPosApp.sendAnafEmail(BasketActivity.this, files);
                                                                                              }
                                                                                          }
                                                            );
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                final FiscalPrintAppController fmcObj = (FiscalPrintAppController) printer;
                                                new FiscalPrintAppTask(BasketActivity.this, fmcObj) {
                                                    ArrayList<File> files;

                                                    @Override
                                                    protected Boolean runInBackground(Object... params) {
                                                        publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                        int fromReport;
                                                        int toReport;

                                                        String[] parameters = t.split(",");

                                                        if (parameters.length != 2) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        try {
                                                            fromReport = Integer.parseInt(parameters[0]);
                                                            toReport = Integer.parseInt(parameters[1]);
                                                        } catch (NumberFormatException e) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        if (toReport < fromReport) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        // The print-app controller gets the "nrz" mode with
                                                        // the original number strings and reports its own
                                                        // files path in the success message.
                                                        files = printerController.downloadANAF("nrz", parameters[0], parameters[1]);
                                                        if (files == null) {
                                                            info = printerController.getLastPrinterError();
                                                            return false;
                                                        }
                                                        return true;
                                                    }

                                                    @Override
                                                    protected void onFinish() {
                                                        if (files.size() == 0) {
                                                            TeltariaPosApp.showAlert(BasketActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                        }
                                                        else {
                                                            TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                                                                          String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), printerController.getAnafFilesPath()),
                                                                                          new Runnable() {
                                                                                              @Override public void run() {
                                                                                                  TeltariaPosApp.sendAnafEmail(BasketActivity.this, files);
                                                                                              }
                                                                                          }
                                                            );
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        }
                                    });
                                }
                            };
                            TeltariaPosApp.askStoragePermission(BasketActivity.this, false, afterPermissionRun);
                        }
                    });
                }

                // The ANAF download by period is offered only for printer types that support it
                // and follows the same permission-first flow as the download by Z number.
                if (PrinterType.supportsAnafPeriodDownload(printer.getPrinterType().type)) {
                    Button printAnafPeriodReport = menu.findViewById(R.id.printer_raport_anaf_periodic);
                    printAnafPeriodReport.setVisibility(View.VISIBLE);
                    printAnafPeriodReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            afterPermissionRun = new Runnable() {
                                @Override
                                public void run() {
                                    inputDialog(getResources().getString(R.string.rapoarte_anaf_pe_perioada),
                                                getResources().getString(R.string.rapoarte_cote_tva_pe_perioada_intro),
                                                true, new RunnableWithParam<String>() {
                                        @Override
                                        public void run() {
                                            if (printer instanceof FiscalPrinterController) {
                                                final FiscalPrinterController fmcObj = (FiscalPrinterController) printer;
                                                final String destPath = Environment.getExternalStorageDirectory().getPath() + "/TeltariaPOS/Anaf/";
                                                FiscalPrinterTask.runTaskAfterDevicePermission(new FiscalPrinterTask(BasketActivity.this, fmcObj) {
                                                    ArrayList<File> files;

                                                    @Override
                                                    protected Boolean runInBackground(Object... params) {
                                                        publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                        Date dateFrom;
                                                        Date dateTo;
                                                        String dateFormat = "ddMMyy";
                                                        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
                                                        String[] parameters = t.split(",");

                                                        // Exactly two ddMMyy dates are needed here, with no
                                                        // third part, and the end date must not be earlier
                                                        // than the start date.
                                                        if (parameters.length != 2) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        try {
                                                            dateFrom = format.parse(parameters[0]);
                                                            dateTo = format.parse(parameters[1]);
                                                        } catch (ParseException e) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        if (dateTo.compareTo(dateFrom) < 0) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        // The FiscalPrinterController version downloads
                                                        // between the parsed dates into the same
                                                        // external-storage folder used by the Z-number
                                                        // download.
                                                        files = printerController.getFmp10().downloadANAF(dateFrom, dateTo, destPath);
                                                        if (files == null) {
                                                            info = printerController.getFmp10().getLastErrorMessage();
                                                            return false;
                                                        }
                                                        return true;
                                                    }

                                                    @Override
                                                    protected void onFinish() {
                                                        if (files.size() == 0) {
                                                            TeltariaPosApp.showAlert(BasketActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                        }
                                                        else {
                                                            TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                                                                          String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), destPath),
                                                                                          new Runnable() {
                                                                                              @Override
                                                                                              public void run() {
                                                                                                  TeltariaPosApp.sendAnafEmail(BasketActivity.this, files);
                                                                                              }
                                                                                          }
                                                            );
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                final FiscalPrintAppController fmcObj = (FiscalPrintAppController) printer;
                                                new FiscalPrintAppTask(BasketActivity.this, fmcObj) {
                                                    ArrayList<File> files;

                                                    @Override
                                                    protected Boolean runInBackground(Object... params) {
                                                        publishProgress(getResources().getString(R.string.configurari_anaf_files_download));
                                                        Date dateFrom;
                                                        Date dateTo;
                                                        String dateFormat = "ddMMyy";
                                                        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
                                                        String[] parameters = t.split(",");

                                                        if (parameters.length != 2) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        try {
                                                            dateFrom = format.parse(parameters[0]);
                                                            dateTo = format.parse(parameters[1]);
                                                        } catch (ParseException e) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        if (dateTo.compareTo(dateFrom) < 0) {
                                                            info = getResources().getString(R.string.rapoarte_parametri_incorecti);
                                                            return false;
                                                        }

                                                        // The print-app controller gets the "data" mode with
                                                        // the original date strings.
                                                        files = printerController.downloadANAF("data", parameters[0], parameters[1]);
                                                        if (files == null) {
                                                            info = printerController.getLastPrinterError();
                                                            return false;
                                                        }
                                                        return true;
                                                    }

                                                    @Override
                                                    protected void onFinish() {
                                                        if (files.size() == 0) {
                                                            TeltariaPosApp.showAlert(BasketActivity.this, getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_lipsa));
                                                        }
                                                        else {
                                                            TeltariaPosApp.showConfirmAlert(BasketActivity.this,
                                                                                          String.format(getResources().getString(R.string.rapoarte_descarcare_fisiere_anaf_succes), printerController.getAnafFilesPath()),
                                                                                          new Runnable() {
                                                                                              @Override
                                                                                              public void run() {
                                                                                                  TeltariaPosApp.sendAnafEmail(BasketActivity.this, files);
                                                                                              }
                                                                                          }
                                                            );
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        }
                                    });
                                }
                            };
                            TeltariaPosApp.askStoragePermission(BasketActivity.this, false, afterPermissionRun);
                        }
                    });
                }

                menuBasketPrinterLayout.addView(menu);
            }
        }
    }

    /**
     * Shows a one-field input dialog and opens the soft keyboard. On Continue, the typed text is
     * handed to cmd through setParam before cmd runs, which is how the printer commands above read
     * it as t. Cancel only hides the keyboard.
     */
    private void inputDialog(String title, String message, boolean enforceNumeric, final RunnableWithParam<String> cmd) {
        final EditText input = new EditText(this);
        // A numeric request uses the phone input class, which opens a keypad, while the other
        // request uses plain text input.
        input.setInputType(enforceNumeric ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(true);
        input.requestFocus();
        TeltariaPosApp.showKeyboard(true, this);
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setView(input)
        .setNegativeButton(R.string.anuleaza, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TeltariaPosApp.showKeyboard(false, BasketActivity.this);
            }
        })
        .setPositiveButton(R.string.continua, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cmd.setParam(input.getText().toString());
                cmd.run();
            }
        }).show();
    }

    /**
     * Only the storage permission request is handled. The stored action runs only when the first
     * result is granted, and a denial does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (afterPermissionRun != null) {
                    afterPermissionRun.run();
                }
            }
        }
    }

    /**
     * Static, so the handler keeps no implicit reference to the activity. The weak reference lets
     * a finished activity be collected, and messages that arrive after that are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<BasketActivity> ref;
        WeakRefHandler(BasketActivity ref) {
            this.ref = new WeakReference<>(ref);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BasketActivity  localRef = this.ref.get();
            if (localRef == null) {
                return;
            }
            switch (msg.what) {
                case 0:         // update whole basket
                    localRef.refreshClient();
                    // A full update rebuilds the adapter rather than just notifying it, because
                    // the basket may now hold a different receipt whose product list the old
                    // adapter does not wrap.
                    localRef.setBasketAdapter();
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.refreshProductsAdapter();
                    }
                    break;

                case 1:         // update total
                    localRef.basketAdapter.notifyDataSetChanged();
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.refreshProductsAdapter();
                    }
                    localRef.updateTotalView();
                    // After a total update the list also scrolls to the basket's selected line,
                    // which may have moved to a newly added product.
                    localRef.basketList.setSelection(Manager.getManager().getCurrentBasket().getSelectedProductIndex());
                    break;

                case 2:         // refresh client
                    localRef.refreshClient();
                    break;

                case 3:         // refresh printers menu
                    localRef.configMenuBasketPrinters();
                    break;

                case 4:         // refresh basket products
                    localRef.basketAdapter.notifyDataSetChanged();
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.refreshProductsAdapter();
                    }
                    break;

                case 5:         // refresh departments and sync status
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.refreshDepartmentsAdapter();
                    }
                    localRef.updateSyncStatus();
                    break;

                case 6:         // refresh sync status
                    localRef.updateSyncStatus();
                    break;

                case 7:         // printing status
                    localRef.updatePrintStatus();
                    break;

                case 8:         // refresh products
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.applyProductsFilter();
                    }
                    break;

                case 9:         // refresh departments
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.refreshDepartmentsAdapter();
                    }
                    break;

                case 10:        // backup status
                    localRef.updateBackupStatus();
                    break;

                case 20:        // add product permission
                    if (localRef.screenOrintetation == 1) {
                        localRef.prodCatalog.setAddProductPermission();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With the menu closed, Back asks for confirmation before leaving the basket. With the
        // menu open, Back only closes it.
        if (!menuBasket.isMenuShowing()) {
            TeltariaPosApp.showConfirmAlert(this, getString(R.string.activity_basket_confirm_close), new Runnable() {
                @Override
                public void run() {
                    BasketActivity.super.onBackPressed();
                }
            });
        }
        else {
            menuBasket.toggle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key toggles the sliding menu, and returning false keeps the standard options
        // menu from showing.
        menuBasket.toggle();
        return false;
    }

    /**
     * Returns whichever list or grid configureProductsAdapter made active, or null outside layout
     * mode 1.
     */
    @Override public AdapterView<ListAdapter> getProductList() {
        return this.productList;
    }
    @Override public SearchEditText getSearchEdit() {
        return this.searchEdit;
    }
    @Override public RecyclerView getDepartmentListView() {
        return this.departmentListview;
    }
    @Override public RelativeLayout getProduseHeaderRightArea() {
        return this.produseHeaderRightArea;
    }
    /**
     * The result comes back with EDIT_PRODUCT_ACTION, which refreshes the departments in layout
     * mode 1.
     */
    @Override public void openEditProduct(int productId) {
        Intent intent = new Intent(this, ProductsDetails.class);
        intent.putExtra("productId", productId);
        startActivityForResult(intent, ProductsCatalog.EDIT_PRODUCT_ACTION);
    }

    /**
     * Lets ProductsCatalog use this activity as its context and for starting activities.
     */
    @Override public Activity getActivity() {
        return this;
    }

    public void onScannerCamera(View view) {
    }
}
