/*
 * Exercises a fiscal printer that prints through the Fiscal Print app, once for a receipt and once
 * for an X report. The receipt case pays cash, prints, and lets FiscalPrintStandIn answer. It then
 * polls the app's database until the receipt is stored as printed and checks the fiscal numbers
 * taken from that answer. The X report case never answers and waits for the controller's timeout
 * message.
 */
package com.teltaria.sedonapos.devices;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.teltaria.fiscalprint.standin.FiscalPrintStandIn;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** A fiscal printer reached through the Fiscal Print app (connection type 16). */
public class FiscalPrintAppJobsTest extends DeviceTest {

    @Test
    public void receiptPrintedThroughFiscalPrintAppKeepsTheFiscalNumbersItAnswered() throws Exception {
        createDatabase();
        FiscalPrintStandIn printer = addFiscalPrintAppPrinter();
        PayActivity pay = pay(scan(openBasket(), "5941234567890"));
        // Row 0 pays cash, and the print is then requested with the button.
        payWith(pay, 0);
        pay.findViewById(R.id.pay_print_button).performClick();
        answerFiscalPrint(printer);

        // A separate read-only connection to the app's database file, closed at the end.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseManager.getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        String query = "SELECT fiscalNumber, fiscalNumberOnDailyReport, dailyReportNumber, printerSerialNumber FROM bonuri WHERE printStatus = 2";
        // The printed row is written only after the answer is handled, so its count is polled
        // rather than read once.
        waitFor("the printed receipt", 5000, () -> {
            try (Cursor c = db.rawQuery(query, null)) {
                return c.getCount() == 1;
            }
        });
        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            // 42 and 7 are one past the last document 41 and last Z report 6 that
            // addFiscalPrintAppPrinter gives the printer.
            assertEquals("42 1 7 FP00001234", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        db.close();
    }

    @Test
    public void xReportTheFiscalPrintAppLeavesUnansweredShowsTheTimeout() throws Exception {
        createDatabase();
        addFiscalPrintAppPrinter();
        BasketActivity basket = openBasket();
        basket.findViewById(R.id.printer_options_list).findViewById(R.id.printer_raport_x).performClick();
        // the app never answers; the controller gives up after 30 s
        waitFor("the X report task to end", 45000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertMsg);
        assertEquals(basket.getString(R.string.fmp10_read_timeout), message.getText().toString());
    }
}
