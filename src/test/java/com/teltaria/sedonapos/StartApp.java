package com.teltaria.sedonapos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnolix.pclservice.standin.PclServiceStandIn;
import com.teltaria.sedonapos.activities.MainActivity;
import com.teltaria.sedonapos.activities.PrintersActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PrinterConfigDialog;
import com.teltaria.sedonapos.scale.ScaleConfigDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here (start.sh): the manifest's launcher, MainActivity, with the baseURL setting
 * at -DbaseURL, and prints what each screen it reaches shows. Not a test: the
 * suite runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Manager.getManager().setBaseURL(System.getProperty("baseURL"));
        // the printer wizard looks for other apps' printers on this machine only
        Manager.getManager().setDiscoveryAddress("127.0.0.1");
        // the printer stand-ins at -DfiscalPrinter and -DmobilePrinter, added through the wizard
        addPrinter(0, R.id.printer_button_dp25, System.getProperty("fiscalPrinter"));
        addPrinter(1, R.id.printer_button_dpp250, System.getProperty("mobilePrinter"));
        // the scale stand-in at -Dscale, added through the scale wizard
        addScale(System.getProperty("scale"));
        // the payment-terminal service stand-in (stubs/pclservice), bound once "use POS terminal" is on
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(PclServiceStandIn.INTENT,
                PclServiceStandIn.COMPONENT, new PclServiceStandIn(RuntimeEnvironment.getApplication()));
        print(Robolectric.buildActivity(PrintersActivity.class).setup().get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's start-up task turns the settings button back on when it ends
        waitFor("start-up", 60000, () -> main.findViewById(R.id.settings_account_btn).isEnabled());
        print(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
        }
    }

    /** The printer wizard: the model on its tab, TCP, then host:port, connect and finish. */
    private static void addPrinter(int tab, int model, String address) throws Exception {
        PrinterConfigDialog wizard = Robolectric.buildActivity(PrinterConfigDialog.class).setup().get();
        ((TabHost) wizard.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle();
        wizard.findViewById(model).performClick();
        idle();
        wizard.findViewById(R.id.websocket_conn_btn).performClick();
        idle();
        ((TextView) wizard.findViewById(R.id.hostEditText)).setText(address.substring(0, address.lastIndexOf(':')));
        ((TextView) wizard.findViewById(R.id.portEditText)).setText(address.substring(address.lastIndexOf(':') + 1));
        wizard.findViewById(R.id.fiscal_printer_scan_button).performClick();
        TextView label = wizard.findViewById(R.id.fiscal_printer_connect_label);
        waitFor("the printer at " + address, 10000, () -> label.getText().toString().equals(wizard.getString(R.string.setup_printer_connected)));
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    /** The scale wizard: SWS, TCP, then host:port, connect and finish. */
    private static void addScale(String address) throws Exception {
        ScaleConfigDialog wizard = Robolectric.buildActivity(ScaleConfigDialog.class).setup().get();
        wizard.findViewById(R.id.printer_button_sws).performClick();
        idle();
        wizard.findViewById(R.id.websocket_conn_btn).performClick();
        idle();
        ((TextView) wizard.findViewById(R.id.hostEditText)).setText(address.substring(0, address.lastIndexOf(':')));
        ((TextView) wizard.findViewById(R.id.portEditText)).setText(address.substring(address.lastIndexOf(':') + 1));
        wizard.findViewById(R.id.fiscal_printer_scan_button).performClick();
        waitFor("the scale at " + address, 10000, () -> wizard.findViewById(R.id.next_button).isEnabled());
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    private static void print(Activity screen) {
        idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /** The texts of the view and its children that are shown. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
