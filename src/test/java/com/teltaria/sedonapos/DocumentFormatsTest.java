/*
 * Checks printed and saved output built from the rows createDatabase writes: receipt text for a
 * DP25 printer, a PDF saved from the records screen and one from the reports screen, a report sent
 * to a Python helper printer whose journal file is read back, and the help pages in two locales.
 * Receipts come from ReceiptStoreTest.saveReceipt, and the invoice is built by hand and saved
 * through the database. Saved PDFs are read back from external storage and searched as text.
 */
package com.teltaria.sedonapos;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.teltaria.sedonapos.activities.CurrentBasket;
import com.teltaria.sedonapos.activities.HelpActivity;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.ReportsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.printer.FileFormat;
import com.teltaria.sedonapos.printer.FiscalPrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bundled formats and pages: a receipt's copy, an invoice's PDF, the operator's day report, the help screen. */
public class DocumentFormatsTest extends AppTest {

    @Test
    public void receiptCopyForDp25HoldsItsLinesAndTotalWithinTheLineWidth() throws Exception {
        createDatabase();
        Manager.getManager().setCurrentOperatorId(1);
        Bon bon = ReceiptStoreTest.saveReceipt(false);
        PrinterType dp25 = new PrinterType();
        dp25.type = PrinterType.DP25;
        dp25.fiscal = true;
        dp25.connectionType = 4;
        dp25.deviceAddress = "127.0.0.1:1";

        // Only the receipt text is asked for, built for the DP25 that the FiscalPrinterController
        // wraps.
        String text = Manager.getManager().getBonPrintFormat(bon, new FiscalPrinterController(dp25, PrinterService.getPrinterConnection(dp25)));

        assertTrue(text, text.contains("Water") && text.contains("Cheese") && text.contains("Test Shop SRL"));
        // (?s) lets .* span lines; the text must hold a line that is TOTAL, spaces and 22.50, and
        // later lines ending in 25.00 and then in 2.50.
        assertTrue(text, text.matches("(?s).*\nTOTAL +22\\.50\n.* +25\\.00\n.* +2\\.50\n.*"));
        // Checked per line after splitting on "\n", so the 42-character limit holds for every
        // printed row.
        for (String line : text.split("\n")) assertTrue(line, line.length() <= 42);
    }

    @Test
    public void emptyCustomReceiptFormatGivesAnEmptyTextWithoutHanging() throws Exception {
        createDatabase();
        Manager.getManager().setCurrentOperatorId(1);
        Bon bon = ReceiptStoreTest.saveReceipt(false);
        File formats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "formats");
        formats.mkdirs();
        // createNewFile makes a zero-byte file under filesDir/formats, and the printer's DOC_BON
        // format names it by its file name alone.
        new File(formats, "u_bon_empty").createNewFile();
        FileFormat empty = new FileFormat();
        empty.path = "u_bon_empty";
        PrinterType dp25 = printer(PrinterType.DP25, "127.0.0.1:1", Document.DOC_BON);
        dp25.currentFormats = new HashMap<>();
        dp25.currentFormats.put(Document.DOC_BON, empty);

        // on a thread of its own, as the printer's queue runs it, so that a hang fails the test
        FutureTask<String> text = new FutureTask<>(() -> Manager.getManager().getBonPrintFormat(bon,
                new FiscalPrinterController(dp25, PrinterService.getPrinterConnection(dp25))));
        Thread printing = new Thread(text);
        // A daemon thread does not keep the JVM alive if it never returns; get with a 10 s limit
        // throws TimeoutException and fails the test rather than blocking forever.
        printing.setDaemon(true);
        printing.start();
        assertEquals("", text.get(10, TimeUnit.SECONDS));
    }

    @Test
    @Config(qualifiers = "w800dp-h1600dp")
    public void invoiceSavedAsPdfFromRecordsHoldsItsNumberAndTotal() throws Exception {
        // createDatabase closes its own handle, so the file is reopened read-write to add client 1
        // and closed again before the app reads it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(createDatabase().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("clienti", null, values("id", 1, "nume", "Client One SRL", "cod_fiscal", "RO111", "active", 1, "synced", 1, "editable", 1));
        db.close();
        signIn();
        Manager manager = Manager.getManager();
        CurrentBasket basket = manager.getCurrentBasket();
        // Four of product 1, Water at 2.5, so the PDF must show a total of 10.00.
        basket.addQuantity(RuntimeEnvironment.getApplication(), 1, new BigDecimal("4"));
        // The invoice as FacturareActivity makes it from the basket.
        Factura factura = new Factura();
        factura.setNumar(4321);
        factura.setFrom_aviz(false);
        factura.setClient(manager.getDb().getClients().get(1));
        factura.getProduse().addAll(basket.getCurrentBon().getProduse());
        factura.calculateTotalFactura();
        factura.setGestiune(manager.getCurrentAdministration());
        factura.setPos(manager.getCurrentPos());
        assertTrue(manager.getDb().saveFactura(factura, true, false));
        // Granted before the activity is built, since the PDF is written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        FragmentTabHost tabs = records.findViewById(android.R.id.tabhost);
        // Six tabs are expected; the one at index 2 is clicked, and the list is then looked up
        // inside the fragment tagged "invoice".
        waitFor("the tabs", 5000, () -> tabs.getTabWidget().getTabCount() == 6);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        idle();
        ExpandableListView list = records.getSupportFragmentManager().findFragmentByTag("invoice").getView().findViewById(R.id.document_list_view);
        waitFor("the invoice", 5000, () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Advances the looper 300 ms after expanding the item, so that the expanded row with its
        // PDF button is present before findViewById.
        shadowOf(records.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.findViewById(R.id.rec_fact_pdf_button).performClick();
        idle();

        Intent view = shadowOf(records).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The expected name joins the localized invoice label, the series the save gave the
        // invoice and its number, e.g. label_series_4321.pdf under TeltariaPOS/export.
        File pdf = new File(Environment.getExternalStorageDirectory(), "TeltariaPOS/export/"
                + records.getString(R.string.settings_page_documents_factura) + "_" + factura.getSerie() + "_4321.pdf");
        // ISO-8859-1 maps each byte to one char, so binary PDF bytes read without decoding errors
        // and ASCII markers such as %PDF- stay searchable.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-") && text.trim().endsWith("%%EOF"));
        assertTrue(text, text.contains("4321") && text.contains("10.00") && text.contains("Water"));
    }

    @Test
    public void operatorDayReportPrintsOnAMobilePrinterAndSavesAsPdf() throws Exception {
        File journal = File.createTempFile("journal", ".txt");
        journal.deleteOnExit();
        // The journal's path goes to the helper script as its argument; the last step reads that
        // file back for the printed total.
        String port = startStandIn("printers/dpp250_printer.py", journal.getPath());
        createDatabase();
        Manager manager = Manager.getManager();
        manager.setCurrentOperatorId(1);
        ReceiptStoreTest.saveReceipt(false);
        addPrinter(printer(PrinterType.DPP250, "127.0.0.1:" + port));

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ExpandableListView list = reports.findViewById(R.id.reports_list_view);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(reports.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.findViewById(R.id.report_btn_print).performClick();
        // Both buttons are pressed; the PDF is checked first, and waitFor then polls the journal
        // for up to 10 s, since the printing runs on another thread.
        list.findViewById(R.id.report_btn_pdf).performClick();
        idle();

        Intent view = shadowOf(reports).getNextStartedActivity();
        assertNotNull(view);
        // Takes the first file in the export folder, so the test expects that folder to hold only
        // this report's PDF.
        File pdf = new File(Environment.getExternalStorageDirectory(), "TeltariaPOS/export").listFiles()[0];
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-") && text.contains("22.50") && text.contains("Cheese"));
        waitFor("the printed report", 10000, () -> new String(Files.readAllBytes(journal.toPath())).contains("22.50"));
    }

    @Test
    public void helpPagesExistInBothLanguages() throws Exception {
        for (String language : new String[] {"ro", "en"}) {
            // The locale is set before each round's activity is built, and that activity is
            // paused, stopped and destroyed before the next language starts.
            Manager.getManager().setCurrentLocale(new Locale(language));
            ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
            FragmentTabHost tabs = help.get().findViewById(android.R.id.tabhost);
            for (int tab = 0; tab < 2; tab++) {
                tabs.setCurrentTab(tab);
                idle();
                help.get().getSupportFragmentManager().executePendingTransactions();
                // executePendingTransactions makes the tab's fragment present before it is looked
                // up by the tab's tag; the fragment's view is cast to WebView.
                WebView page = (WebView) help.get().getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()).getView();
                String url = shadowOf(page).getLastLoadedUrl();
                assertTrue(url, url.endsWith("-" + language + ".html"));
                help.get().getAssets().open(url.substring("file:///android_asset/".length())).close();
            }
            help.pause().stop().destroy();
        }
    }
}
