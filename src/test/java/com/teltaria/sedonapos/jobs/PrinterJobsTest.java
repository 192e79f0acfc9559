/*
 * Runs printer jobs against a fiscal printer served by the script that startStandIn starts, which
 * writes what it prints into a temporary journal file. Every test signs in and calls addPrinter,
 * which opens a new journal, stores a DP-25 at the script's local port and returns it. Commands
 * are started from the basket's printer menu, the other settings screen or Records; their input
 * dialogs are filled through answer, and waitPrinted polls the journal until the expected heading
 * appears. The journal keeps all the paper of a test, so one regular expression can check several
 * printouts in the order they came out.
 */
package com.teltaria.sedonapos.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.PrintersActivity;
import com.teltaria.sedonapos.activities.PrintersOtherSettingsActivity;
import com.teltaria.sedonapos.activities.PrintersSettingsActivity;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.printer.PrinterType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cash in and out, the fiscal reports by dates and by Z numbers, printer settings and the reprint from
 * Records, on the fiscal printer stand-in of stubs/printers, started as PrintJobsTest starts it.
 */
public class PrinterJobsTest extends JobTest {

    /**
     * The journal of the printer added last: addPrinter sets it and printed reads it, so
     * waitPrinted works only after addPrinter.
     */
    private File journal;

    @Test
    public void cashGoesInFromTheBasketMenuAndOutFromTheOtherSettingsScreen() throws Exception {
        signedIn();
        addPrinter();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        // The cash-in entry of the basket's printer menu opens an input dialog, answered with the
        // 100 deposited.
        basket.findViewById(R.id.printer_options_list).findViewById(R.id.printer_depunere).performClick();
        answer("100");
        waitPrinted("DEPUNERE");

        PrintersOtherSettingsActivity other = Robolectric.buildActivity(PrintersOtherSettingsActivity.class,
                shadowOf(printerSettings()).getNextStartedActivity()).setup().get();
        AdapterView<?> commands = other.findViewById(R.id.configListView);
        // The item at position 31 of the commands list opens the dialog answered with 30 below.
        commands.performItemClick(null, 31, 31);
        answer("30");
        String paper = waitPrinted("RETRAGERE");
        // The drawer holds the 100 deposited less the 30 withdrawn, so the withdrawal ends with
        // 70.00 in cash.
        assertTrue(paper, paper.matches("(?s).*DEPUNERE.*SUMA +100\\.00.*RETRAGERE.*SUMA +30\\.00\nCASH IN DRAWER +70\\.00.*"));
    }

    @Test
    public void fiscalReportsListTheZReportsOfTheTypedDatesOrNumbers() throws Exception {
        signedIn();
        addPrinter();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        basket.findViewById(R.id.printer_options_list).findViewById(R.id.printer_raport_z).performClick();
        // A Z report is printed first so there is one, number 1, for the reports to list; the wait
        // also needs its dialog gone before the next command is tapped.
        waitFor("the Z report's task to end", 20000, () -> printed().contains("RAPORT Z") && !dialog().isShowing());
        basket.findViewById(R.id.printer_options_list).findViewById(R.id.printer_raport_periodic).performClick();
        String today = new SimpleDateFormat("ddMMyy", Locale.US).format(new Date());
        // Today's date in ddMMyy is both ends of the range, so the summary covers this day only
        // and lists the single Z report with a 0.00 total.
        answer(today + "," + today);
        String paper = waitPrinted("RAPOARTE Z");
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        assertTrue(paper, paper.matches("(?s).*RAPORT MF SUMAR.*\n" + day + " - " + day + "\nZ NR\\. 1  " + day
                + " +0\\.00\n.*RAPOARTE Z +1\n.*"));

        PrintersOtherSettingsActivity other = Robolectric.buildActivity(PrintersOtherSettingsActivity.class,
                shadowOf(printerSettings()).getNextStartedActivity()).setup().get();
        ((AdapterView<?>) other.findViewById(R.id.configListView)).performItemClick(null, 38, 38);
        // detailed, the dialog's checkbox
        ViewGroup input = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((CheckBox) input.getChildAt(0)).setChecked(true);
        // The range 1,1 asks for Z reports from number 1 to number 1, printed as "Z NR. 1 - 1"
        // with the A total under that report.
        answer("1,1");
        paper = waitPrinted("RAPORT MF DETALIAT");
        assertTrue(paper, paper.matches("(?s).*RAPORT MF DETALIAT.*\nZ NR\\. 1 - 1\nZ NR\\. 1  " + day
                + " +0\\.00\n  TOTAL A +0\\.00\n.*"));
    }

    @Test
    public void documentTypesAndVatGroupsSavedForThePrinterAreWhatTheReceiptUses() throws Exception {
        signedIn();
        addPrinter();
        PrintersSettingsActivity settings = printerSettings();
        ((CheckBox) settings.findViewById(R.id.printer_doc_bon)).setChecked(true);
        settings.findViewById(R.id.fiscal_printer_tva_button).performClick();
        type(dialog().findViewById(R.id.cota_tva_A_edit), "9");
        type(dialog().findViewById(R.id.cota_tva_B_edit), "19");
        click(R.id.okButton);
        // Back leaves the settings screen before the sale, whose receipt is then printed with the
        // types and rates set here.
        settings.onBackPressed();

        sell(Robolectric.buildActivity(BasketActivity.class).setup().get());
        String paper = waitPrinted("TOTAL");
        // The water's line is printed with group letter B after its 2.50 value.
        assertTrue(paper, paper.matches("(?s).*BON FISCAL.*Water\n  1\\.000 x 2\\.50 +2\\.50 B\n.*"));
    }

    @Test
    public void receiptSavedWithoutAPrinterIsPrintedFromRecords() throws Exception {
        signedIn();
        // The sale happens before any printer is added, so sell answers the no-printer warning if
        // it appears and the receipt is only saved.
        sell(Robolectric.buildActivity(BasketActivity.class).setup().get());
        // The receipt type is added to the printer object that addPrinter returns, after that
        // object has been stored.
        addPrinter().documentTypes.add(Document.DOC_BON);
        // with non-fiscal copies on, the reprint asks how many copies; "1.5" typed there still prints
        Manager.getManager().setBonPrintNonFiscalReceipt(true);
        RecordsActivity records = records("fiscal_receipt");
        detail(records, 0).findViewById(R.id.rec_bon_print_button).performClick();
        type(dialog().findViewById(R.id.copiesEditTxt), "1.5");
        // OK on the copies dialog starts the reprint; the journal then gets a fiscal receipt with
        // the water on it.
        ok();
        String paper = waitPrinted("TOTAL");
        assertTrue(paper, paper.contains("BON FISCAL") && paper.contains("Water"));
    }

    /** A DP-25 on the stand-in, stored as the printer wizard stores it, with no document type yet. */
    private PrinterType addPrinter() throws Exception {
        // Each printer gets a new temporary journal, removed when the JVM exits; its path goes to
        // the script so the paper lands there.
        journal = File.createTempFile("journal", ".txt");
        journal.deleteOnExit();
        String port = startStandIn("printers/fiscal_printer.py", journal.getPath());
        // The printer is reached at the loopback address on the port the script reported.
        PrinterType printer = printer(PrinterType.DP25, "127.0.0.1:" + port);
        addPrinter(printer);
        return printer;
    }

    /** The printer's settings, opened from its row on the printers screen. */
    private static PrintersSettingsActivity printerSettings() {
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class).setup().get();
        ((ViewGroup) printers.findViewById(R.id.printers_container)).getChildAt(0).findViewById(R.id.printer_config_button).performClick();
        // The config button starts the settings for a result; that intent is replayed into a new
        // PrintersSettingsActivity.
        Intent intent = shadowOf(printers).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PrintersSettingsActivity.class, intent).setup().get();
    }

    /** Types the text into the app's input dialog (its field follows the checkbox when it has one) and continues. */
    private static void answer(String text) {
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(input).getView();
        ((TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(1) : view)).setText(text);
        // The positive button submits the text; idle then runs what the click posted.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String waitPrinted(String text) throws Exception {
        // Polls for up to 20 seconds, then returns the whole journal, not only the text waited
        // for.
        waitFor("\"" + text + "\" on the printer's paper", 20000, () -> printed().contains(text));
        return printed();
    }

    private String printed() throws Exception {
        // Reads the full journal on each call, decoded as UTF-8.
        return new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8);
    }
}
