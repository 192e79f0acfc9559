/*
 * Drives the basket's document choices through to saving with no printer attached, then reads the
 * saved documents back from the Records tabs and, for some, straight from the database. Each test
 * starts from signedIn and basketWithClient, so a document holds one water at 2.50 for the client
 * signedIn inserts unless the line's quantity is changed. Series and numbers come from the
 * documents settings page or the app's defaults. The assertions check the number each document
 * used and, for invoices, that the current number moved on. Saving a listed document again through
 * the database manager checks that the change reaches its table.
 */
package com.teltaria.sedonapos.jobs;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.AvizActivity;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.ComandaActivity;
import com.teltaria.sedonapos.activities.FacturareActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Invoice and cash receipt, notice and order: saved with no printer, then found in Records. */
public class DocumentJobsTest extends JobTest {

    @Test
    public void invoiceAndItsCashReceiptTakeSeriesAndNumbersFromSettings() throws Exception {
        signedIn();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View documents = page(settings.get(), "documents");
        type(documents.findViewById(R.id.invoice_series_editText), "TF");
        type(documents.findViewById(R.id.invoice_number_editText), "7");
        type(documents.findViewById(R.id.cash_receipt_series_editText), "TC");
        type(documents.findViewById(R.id.cash_receipt_number_editText), "3");
        // Closing runs back and the full destroy sequence before the basket is built, so the typed
        // series and numbers are in place when the invoice reads them.
        close(settings);

        BasketActivity basket = basketWithClient();
        FacturareActivity invoice = chooseDocument(basket, R.id.facturaChitantaButton, FacturareActivity.class);
        save(invoice);
        // The save is followed by two dialogs, each answered with OK, before the invoice screen
        // finishes.
        ok();
        ok();
        assertTrue(invoice.isFinishing());
        // The invoice took number 7 from the settings, so the current invoice number has moved on
        // to 8.
        assertEquals(8, (int) Manager.getManager().getFacturaCurrentNumber());

        List<Document> invoices = listed(records("invoice"));
        assertEquals(1, invoices.size());
        Factura factura = (Factura) invoices.get(0);
        assertEquals("TF 7", factura.getSerie() + " " + factura.getNumar());
        assertEquals("Client One SRL", factura.getClient().getName());
        // The collected sum is the whole basket, one water at 2.50, because the invoice was chosen
        // together with its cash receipt.
        assertEquals("2.50", factura.getSumaIncasata().toString());
        factura.setMijloc_transport("B 12 ABC");
        // With a single invoice in the database, the query's first row is this invoice, so the
        // transport value read back shows the update reached the facturi table.
        assertTrue(Manager.getManager().getDb().saveFactura(factura, false, true));
        assertEquals("B 12 ABC", DatabaseUtils.stringForQuery(Manager.getManager().getDb().getMyDb(),
                "SELECT mijloc_transport FROM facturi", null));
        Chitanta chitanta = (Chitanta) listed(records("cash_receipt")).get(0);
        // The cash receipt takes its own series and number, TC and 3, and carries the same 2.50
        // the invoice collected.
        assertEquals("TC 3 2.50", chitanta.getSerie() + " " + chitanta.getNumar() + " " + chitanta.getSuma());
    }

    @Test
    public void cashReceiptAddedAgainShowsItsSumOfAThousandAndAnUnreadableDateSavesNothing() throws Exception {
        signedIn();
        BasketActivity basket = basketWithClient();
        row(basket, R.id.row_item_quantity).performClick();
        // A quantity of 400 at 2.50 makes the line worth 1,000.00, which the receipt sum must show
        // with its thousands separator.
        type(dialog().findViewById(R.id.cantitate_editText), "400");
        click(R.id.okButton);
        FacturareActivity invoice = chooseDocument(basket, R.id.facturaChitantaButton, FacturareActivity.class);
        // removed and added again: the receipt takes the invoice's 1,000.00 once more
        invoice.findViewById(R.id.chitanta_button).performClick();
        invoice.findViewById(R.id.chitanta_button).performClick();
        assertEquals("1,000.00", ((TextView) invoice.findViewById(R.id.chitanta_suma)).getText().toString());
        // a receipt date without its time closes the screen, and neither document is saved
        type(invoice.findViewById(R.id.chitanta_data), "01.02.2024");
        save(invoice);
        assertTrue(invoice.isFinishing());
        // Nothing is listed under invoices, so the invoice was not stored either.
        assertTrue(listed(records("invoice")).isEmpty());
    }

    @Test
    public void noticeIsSavedForTheClientAndListed() throws Exception {
        signedIn();
        // Notices are switched on in the Manager before the basket's payment-methods dialog is
        // opened.
        Manager.getManager().setNoticeActive(true);
        AvizActivity notice = chooseDocument(basketWithClient(), R.id.avizButton, AvizActivity.class);
        // a date typed without its time is refused, and the notice stays open until it is corrected
        type(notice.findViewById(R.id.aviz_data), "01.02.2024");
        type(notice.findViewById(R.id.aviz_delegat_nume), "Ion Pop");
        save(notice);
        ok();
        // After the refused date one OK answered the dialog the save showed, and the screen is
        // still open.
        assertFalse(notice.isFinishing());
        type(notice.findViewById(R.id.aviz_data), "01.02.2024 10:00:00");
        save(notice);
        ok();
        assertTrue(notice.isFinishing());
        Aviz aviz = (Aviz) listed(records("notice")).get(0);
        // With no notice series or number set in the settings, the notice gets AA and 10000, and
        // its total is the one water at 2.50.
        assertEquals("AA 10000 Client One SRL 2.50", aviz.getSerie() + " " + aviz.getNumar() + " "
                + aviz.getClient().getName() + " " + aviz.getTotal_de_plata());
        assertEquals("Ion Pop", aviz.getDelegat_nume());
        // saved again as Records saves a reprinted notice: it has no invoice to point at
        aviz.setMijloc_transport("B 12 ABC");
        assertTrue(Manager.getManager().getDb().saveAviz(aviz, false));
        // Only one notice exists, so the first row of avize is this one.
        assertEquals("B 12 ABC", DatabaseUtils.stringForQuery(Manager.getManager().getDb().getMyDb(),
                "SELECT mijloc_transport FROM avize", null));
    }

    @Test
    public void orderIsSavedWithItsNumberAndListed() throws Exception {
        signedIn();
        ComandaActivity order = chooseDocument(basketWithClient(), R.id.comandaButton, ComandaActivity.class);
        save(order);
        ok();
        assertTrue(order.isFinishing());
        // Saving the order also empties the basket's current receipt.
        assertTrue(Manager.getManager().getCurrentBasket().getCurrentBon().getProduse().isEmpty());
        Comanda comanda = (Comanda) listed(records("order")).get(0);
        // The order is checked by its number alone, the first being 1, with the client and the
        // 2.50 total.
        assertEquals("1 Client One SRL 2.50", comanda.getNumar() + " " + comanda.getClient().getName() + " " + comanda.getTotal_de_plata());
        // saved again with its products after its line is removed
        comanda.getProduse().clear();
        assertTrue(Manager.getManager().getDb().saveComanda(comanda, true));
        // Once the order is saved with an empty product list, no product row stays tied to any
        // order.
        assertEquals(0, DatabaseUtils.longForQuery(Manager.getManager().getDb().getMyDb(),
                "SELECT COUNT(*) FROM bonuri_produse WHERE id_comanda IS NOT NULL", null));
    }
}
