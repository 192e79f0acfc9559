package com.teltaria.sedonapos.devices;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltaria.fiscalprint.standin.FiscalPrintStandIn;
import com.teltaria.sedonapos.AppTest;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterType;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;


import static org.robolectric.Shadows.shadowOf;

/** What the device tests share: the signed-in basket, and the Fiscal Print app stand-in's harness. */
abstract class DeviceTest extends AppTest {

    private ActivityController<BasketActivity> basket;

    @After
    public void closeBasket() {
        // its onDestroy stops the scale reader and closes the scales
        if (basket != null) basket.pause().stop().destroy();
    }

    /** The basket as the operator reaches it after signing in. */
    BasketActivity openBasket() throws Exception {
        signIn();
        basket = Robolectric.buildActivity(BasketActivity.class).setup();
        return basket.get();
    }

    /** Scans a barcode into the basket's scan field. */
    static BasketActivity scan(BasketActivity basket, String barcode) {
        EditText scan = basket.findViewById(R.id.cos_scan_edit);
        scan.setText(barcode);
        scan.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        return basket;
    }

    /** The basket's pay button, and the payment screen it opens. */
    static PayActivity pay(BasketActivity basket) {
        basket.findViewById(R.id.cos_pay_button).performClick();
        return Robolectric.buildActivity(PayActivity.class, shadowOf(basket).getNextStartedActivity()).setup().get();
    }

    /** The payment screen's button of a pay method, by its row (cash, card, ...). */
    static void payWith(PayActivity pay, int row) {
        ((LinearLayout) pay.findViewById(R.id.payment_type_list)).getChildAt(row).findViewById(R.id.payment_button).performClick();
    }

    /**
     * Installs the Fiscal Print app (its launcher activity) and stores a fiscal printer on it for
     * receipts, as the printer wizard (FP-700, which only prints through that app) and the printer
     * settings store it. The printer's last document was 41 and its last Z report 6.
     */
    static FiscalPrintStandIn addFiscalPrintAppPrinter() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName(FiscalPrintStandIn.PACKAGE, "com.teltaria.fiscalprint.MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, filter);

        PrinterType printer = printer(PrinterType.FP700, "00:11:22:33:44:55", Document.DOC_BON);
        printer.connectionType = 16;
        addPrinter(printer);
        return new FiscalPrintStandIn(RuntimeEnvironment.getApplication(), 41, 6);
    }

    /**
     * Hands the app's next Fiscal Print intent to the stand-in and delivers its answer. The
     * controller's queue thread starts listening for the answer only after it started the intent,
     * so the answer goes once that thread waits.
     */
    static Intent answerFiscalPrint(FiscalPrintStandIn app) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] intent = new Intent[1];
        waitFor("a Fiscal Print intent", 30000, () -> {
            intent[0] = shadow.getNextStartedService();
            return intent[0] != null && FiscalPrintStandIn.PACKAGE.equals(intent[0].getComponent().getPackageName());
        });
        waitFor("the Fiscal Print queue to wait", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("FpAppQueue") && t.getState() == Thread.State.TIMED_WAITING));
        // Robolectric also lists the intent the controller binds the service with
        if (shadow.peekNextStartedService() == intent[0]) shadow.getNextStartedService();
        app.onStartCommand(intent[0]);
        idle();
        return intent[0];
    }
}
