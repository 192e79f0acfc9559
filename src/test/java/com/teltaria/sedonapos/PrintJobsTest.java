/*
 * Runs print jobs end to end under Robolectric against printer scripts from stubs/printers. Each
 * script is handed a journal file, and the test reads the paper text back from that file. Most
 * tests build the database, sign in and register a printer with addPrinter. They then drive the
 * app's screens and wait until the expected heading appears in the journal. startPrinter creates
 * the journal and stores it in the journal field that printed reads, so waitPrinted and waitReport
 * only work after startPrinter in the same test. savedReceipt reads the stored receipt straight
 * from SQLite to check the numbers kept after printing.
 */
package com.teltaria.sedonapos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.CurrentBasket;
import com.teltaria.sedonapos.activities.FacturareActivity;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.activities.PrintersActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterConfigDialog;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Documents print on the printer stand-ins in stubs/printers, started here on a free
 * port, and through the print-sharing server the app runs on port 2661.
 */
public class PrintJobsTest extends AppTest {

    /**
     * Journal of the printer script last started by startPrinter. printed reads it, so it is null
     * until startPrinter has run in the test.
     */
    private File journal;

    @Test
    public void cashReceiptPrintsOnFiscalPrinterAndGetsItsFiscalNumber() throws Exception {
        createDatabase();
        signIn();
        // Only this printer is given Document.DOC_BON, so the cash receipt is sent to it.
        addPrinter(printer(PrinterType.DP25, startPrinter("fiscal_printer.py"), Document.DOC_BON));
        payInCash();
        String paper = waitPrinted("BON FISCAL NR. 1");
        assertTrue(paper, paper.contains("Water\n  2.000 x 2.50"));
        // 5.00 is the two Water at 2.50 from payInCash. The CASH line equals the total because
        // payInCash pays the whole total.
        assertTrue(paper, paper.matches("(?s).*TOTAL +5\\.00\nCASH +5\\.00\n.*"));
        // 1,1,2 is fiscalNumber 1, fiscalNumberOnDailyReport 1 and printStatus 2, in the comma
        // order savedReceipt builds. It gets its own wait rather than a single read after the
        // paper appears.
        waitFor("the receipt's fiscal number", 10000, () -> "1,1,2".equals(savedReceipt()));
    }

    @Test
    public void cashReceiptPrintsAfterAFailedReconnectWhileIdle() throws Exception {
        createDatabase();
        signIn();
        String address = startPrinter("fiscal_printer.py");
        PrinterType dp25 = printer(PrinterType.DP25, "127.0.0.1:1", Document.DOC_BON);
        addPrinter(dp25);
        // the printer is off when the app reconnects it (as after a USB permission grant)
        PrinterController fiscal = PrinterService.getPrinters().get(0);
        fiscal.resetConnection();
        assertEquals(PrinterController.PRINT_TASK_ERROR, fiscal.getPrintingState());
        // then it is on, and a receipt is paid
        dp25.deviceAddress = address;
        payInCash();
        waitPrinted("BON FISCAL NR. 1");
    }

    @Test
    public void xAndZReportsRunFromBasketPrinterMenu() throws Exception {
        createDatabase();
        signIn();
        // No document is attached: the reports are started from the basket's printer menu, not by
        // a sale.
        addPrinter(printer(PrinterType.DP25, startPrinter("fiscal_printer.py")));
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        View printerMenu = basket.findViewById(R.id.printer_options_list);
        printerMenu.findViewById(R.id.printer_raport_x).performClick();
        // waitReport also waits for the task to end, so the Z click below does not start while the
        // X task is still running.
        waitReport("RAPORT X");
        printerMenu.findViewById(R.id.printer_raport_z).performClick();
        String paper = waitReport("RAPORT Z");
        // Both reports go to the one journal, so their order in it is the order they were printed.
        assertTrue(paper, paper.indexOf("RAPORT X") < paper.indexOf("RAPORT Z"));
        // Only the text from the Z heading on is searched, so a match inside the X report cannot
        // pass the check.
        assertTrue(paper, paper.substring(paper.indexOf("RAPORT Z")).contains("Z NR. 1  DOC 2"));
    }

    @Test
    public void printerAddedThroughWizardOverTcpIsListedWithItsStatus() throws Exception {
        // No database or sign-in is needed: the wizard is reached from PrintersActivity alone.
        String address = startPrinter("fiscal_printer.py");
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class).setup().get();
        printers.findViewById(R.id.headerRightArea).performClick();
        // The add button starts the wizard for a result. Its intent is kept so the wizard can be
        // built from it and the result returned against it below.
        Intent wizardIntent = shadowOf(printers).getNextStartedActivityForResult().intent;
        PrinterConfigDialog wizard = Robolectric.buildActivity(PrinterConfigDialog.class, wizardIntent).setup().get();
        click(wizard, R.id.printer_button_dp25);
        click(wizard, R.id.websocket_conn_btn);
        ((EditText) wizard.findViewById(R.id.hostEditText)).setText("127.0.0.1");
        ((EditText) wizard.findViewById(R.id.portEditText)).setText(address.substring(address.indexOf(':') + 1));
        click(wizard, R.id.fiscal_printer_scan_button);
        final TextView connected = wizard.findViewById(R.id.fiscal_printer_connect_label);
        // The scan has reached the printer once the connect label shows the
        // setup_printer_connected text.
        waitFor("the wizard to reach the printer", 10000,
                () -> wizard.getString(R.string.setup_printer_connected).equals(connected.getText().toString()));
        click(wizard, R.id.next_button);
        assertTrue(wizard.isFinishing());
        // Robolectric never runs the started activity for real, so the RESULT_OK the finished
        // wizard would return is handed to PrintersActivity here.
        shadowOf(printers).receiveResult(wizardIntent, Activity.RESULT_OK, null);

        ViewGroup rows = printers.findViewById(R.id.printers_container);
        assertEquals(1, rows.getChildCount());
        // The row name is the DP25 prefix followed by the host typed in the wizard.
        assertEquals(PrinterType.getPrinterPrefix(PrinterType.DP25) + " 127.0.0.1", text(rows, R.id.printer_name_line1));
        assertEquals(printers.getString(R.string.controller_imprimanta_pregatita), text(rows, R.id.printer_progress_label));
        // The stored address joins the typed host and port back into the script's host:port.
        assertEquals(address, Manager.getManager().getPrinters().get(0).deviceAddress);
    }

    @Test
    public void receiptSentToAnotherAppsPrinterPrintsThroughItsSharingServer() throws Exception {
        createDatabase();
        signIn();
        String address = startPrinter("fiscal_printer.py");
        // This DP25 gets no document; only the shared entry below is given Document.DOC_BON, so
        // the receipt goes through that entry.
        addPrinter(printer(PrinterType.DP25, address));
        // the other app's printer as the wizard stores it after discovery: that app's address
        // and the printer's own address there
        PrinterType shared = printer(PrinterType.TELTARIA_POS, address, Document.DOC_BON);
        shared.printerDescription = "127.0.0.1";
        shared.baseType = PrinterType.DP25;
        shared.fiscal = true;
        shared.connectionType = 2;
        addPrinter(shared);
        payInCash();
        String paper = waitPrinted("BON FISCAL NR. 1");
        assertTrue(paper, paper.contains("Water\n  2.000 x 2.50"));
        // The receipt row ends with the same 1,1,2 as in the direct fiscal test.
        waitFor("the fiscal number sent back by the sharing server", 10000, () -> "1,1,2".equals(savedReceipt()));
    }

    @Test
    public void invoicePrintsOnMobilePrinterThroughItsFormat() throws Exception {
        createDatabase();
        signIn();
        // The client is written with id 1, the key later used with getClients to attach it to the
        // receipt.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseManager.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("clienti", null, values("id", 1, "nume", "Client SRL", "cod_fiscal", "RO999", "adresa", "Str. 2",
                "active", 1, "synced", 1, "editable", 1));
        db.close();
        // This printer takes Document.DOC_FACTURA, so the invoice is the document sent to it.
        addPrinter(printer(PrinterType.DPP250, startPrinter("dpp250_printer.py"), Document.DOC_FACTURA));
        Application app = RuntimeEnvironment.getApplication();
        // two Water for a client, and the basket's invoice choice
        CurrentBasket basket = Manager.getManager().getCurrentBasket();
        basket.addQuantity(app, 1, new BigDecimal(2));
        basket.getCurrentBon().setClient(Manager.getManager().getDb().getClients().get(1));
        basket.setDocumentAction(2);
        Intent intent = new Intent(app, FacturareActivity.class).putExtra("Action", FacturareActivity.ACTION_FROM_BASKET);
        FacturareActivity invoice = Robolectric.buildActivity(FacturareActivity.class, intent).setup().get();
        // The invoice screen is opened with ACTION_FROM_BASKET over the basket prepared above, and
        // its header's right area is clicked to print.
        click(invoice, R.id.headerRightArea);
        String paper = waitPrinted("TOTAL DUE");
        assertTrue(paper, paper.contains("INVOICE\n"));
        assertTrue(paper, paper.contains("Customer: Client SRL\n"));
        // TOTAL DUE 5.00 is the two Water at 2.50.
        assertTrue(paper, paper.matches("(?s).*\nWater\n.*\nTOTAL DUE +5\\.00\n.*"));
    }


    /** Starts a stand-in from stubs/printers on a free port; returns its "127.0.0.1:port". */
    private String startPrinter(String script) throws Exception {
        // Each call makes a new journal and replaces the field, so only the paper of the last
        // started printer can be read.
        journal = File.createTempFile("journal", ".txt");
        journal.deleteOnExit();
        // The script gets the journal path, and the port it is started on is joined to 127.0.0.1.
        return "127.0.0.1:" + startStandIn("printers/" + script, journal.getPath());
    }

    /** Two Water at 2.50 in the basket, paid in cash with the whole total on PayActivity. */
    private static void payInCash() {
        Application app = RuntimeEnvironment.getApplication();
        // Product id 1 with quantity 2 gives the two Water.
        Manager.getManager().getCurrentBasket().addQuantity(app, 1, new BigDecimal(2));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(app, PayActivity.class)).setup().get();
        ViewGroup methods = pay.findViewById(R.id.payment_type_list);
        // Child 0 is the first payment method in the list; the receipt tests expect the CASH line
        // on paper from it.
        methods.getChildAt(0).findViewById(R.id.payment_button).performClick();
        click(pay, R.id.pay_print_button);
        // A finishing PayActivity is the sign that the pay-and-print click was accepted.
        assertTrue(pay.isFinishing());
    }

    private String waitPrinted(String text) throws Exception {
        // The journal is read again on each check, with a limit of 20000 ms.
        waitFor("\"" + text + "\" on the printer's paper", 20000, () -> printed().contains(text));
        // The journal is read once more so the caller gets the whole paper, not only the match.
        return printed();
    }

    /** Waits for a report on the paper and for its task to end (its progress dialog closed). */
    private String waitReport(String title) throws Exception {
        waitFor(title + " printed and its task ended", 20000,
                () -> printed().contains(title) && !ShadowDialog.getLatestDialog().isShowing());
        return printed();
    }

    private String printed() throws Exception {
        // The whole file is read on each call, so the result holds everything printed since
        // startPrinter.
        return new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8);
    }

    /** fiscalNumber,fiscalNumberOnDailyReport,printStatus of the one saved receipt. */
    private static String savedReceipt() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseManager.getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Only the first row is read, and null is returned while bonuri is empty, so a wait on
        // this value keeps waiting until the receipt is saved.
        try (Cursor c = db.rawQuery("SELECT fiscalNumber, fiscalNumberOnDailyReport, printStatus FROM bonuri", null)) {
            return c.moveToFirst() ? c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) : null;
        } finally {
            // A read-only connection is opened for each call and closed after the cursor closed by
            // the try block.
            db.close();
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle is called after the click, before the caller's next step.
        idle();
    }

    private static String text(View parent, int id) {
        // findViewById returns the first match under parent, so on a list of rows it reads the
        // first row.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
