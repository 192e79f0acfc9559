/*
 * Runs a card sale end to end against PclServiceStandIn and a Fiscal Print app printer, and checks
 * a refusal when no terminal service is bound. In the approved case the service is registered for
 * binding before Settings switches the POS terminal on. The sale is then paid on the card row, and
 * answerFiscalPrint lets the printer answer before the receipt extra, the bon's sale result and
 * the card slip text are checked. The refused case sets the terminal flag directly and binds
 * nothing, so the payment dialog reports the missing connection and no card sum is recorded.
 */
package com.teltaria.sedonapos.devices;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnolix.pclservice.standin.PclServiceStandIn;
import com.teltaria.fiscalprint.standin.FiscalPrintStandIn;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;
import com.teltaria.sedonapos.pojos.Bon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card terminal: the payment-terminal service stand-in and its terminal on port 5070. */
public class CardTerminalJobsTest extends DeviceTest {

    /**
     * Only the approved-payment case creates it; in the other case it stays null, hence the null
     * check before closing.
     */
    private PclServiceStandIn pcl;

    @After
    public void closeTerminal() throws Exception {
        if (pcl != null) pcl.close();
    }

    @Test
    public void cardPaymentIsApprovedOnTheTerminalAndPrintedWithItsSlip() throws Exception {
        createDatabase();
        FiscalPrintStandIn printer = addFiscalPrintAppPrinter();
        pcl = new PclServiceStandIn(RuntimeEnvironment.getApplication());
        // From here on, Robolectric answers any bindService for PclServiceStandIn.INTENT with pcl,
        // and this is registered before Settings switches the terminal on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PclServiceStandIn.INTENT, PclServiceStandIn.COMPONENT, pcl);

        // Settings → Printer: "use POS terminal"
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((TabHost) settings.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("printer");
        idle();
        settings.get().findViewById(R.id.use_pos_terminal_check).performClick();
        idle();
        settings.pause().stop().destroy();

        // water (2.50) paid by card, the second pay method
        PayActivity pay = pay(scan(openBasket(), "5941234567890"));
        // Taken before paying, since this bon is what later holds the terminal's sale result.
        Bon bon = Manager.getManager().getCurrentBasket().getCurrentBon();
        // Row 1 is the card method; row 0 would be cash.
        payWith(pay, 1);
        Intent receipt = answerFiscalPrint(printer);
        // printed at once, so the print button no longer offers a second print
        assertFalse(pay.findViewById(R.id.pay_print_button).isEnabled());

        assertEquals(2.5, new JSONObject(receipt.getStringExtra("bon")).getDouble("debit"), 0);
        // The approved amount is twelve digits in hundredths, so 2.50 becomes 000000000250.
        assertEquals("000000000250", bon.getEcrCmdSaleRes().getApprovedAmount());
        String slip = PosManager.getInstance().getFiscalCardReceiptText(bon.getEcrCmdSaleRes(), null);
        // The slip itself is the failure message, so a mismatch shows the whole text.
        assertTrue(slip, slip.contains("CARD:************0119\n") && slip.contains("SUMA:2.50\n"));
    }

    @Test
    public void cardPaymentIsRefusedWhileTheTerminalServiceIsNotConnected() throws Exception {
        createDatabase();
        // Only the flag is set; no service is registered for binding, so the terminal never
        // connects.
        Manager.getManager().setUsePosTerminal(true);
        PayActivity pay = pay(scan(openBasket(), "5941234567890"));
        payWith(pay, 1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.ingenico_comment);
        // The refusal text arrives after the click, so it is polled for up to 5 s.
        waitFor("the refusal", 5000, () -> message.getText().toString().equals("Terminal not connected."));
        // Checked by sign, so a zero of any scale passes.
        assertEquals(0, Manager.getManager().getCurrentBasket().getCurrentBon().getPayMethodSum(2).signum());
    }
}
