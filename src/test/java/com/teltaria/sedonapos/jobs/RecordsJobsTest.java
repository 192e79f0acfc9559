/*
 * Fills the till with sales and invoices through the JobTest helpers, then works the Records and
 * Reports screens as a user would. The Records tests read the listed documents back through listed
 * and narrow them with the number, client and date filters. They also follow a receipt or invoice
 * up from its detail view with an invoice, a cash receipt or an email. Each filter change is
 * checked with waitFor, up to five seconds, until the list reaches the expected size, rather than
 * read at once. The report tests read child views of the local reports, whose amounts come from
 * waters sold at 2.50.
 */
package com.teltaria.sedonapos.jobs;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.FacturareActivity;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.ReportsActivity;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records lists, filters and follows up the documents the till saved; the local reports. */
public class RecordsJobsTest extends JobTest {

    @Test
    public void receiptsAreFilteredByNumberClientAndDate() throws Exception {
        signedIn();
        sell(Robolectric.buildActivity(BasketActivity.class).setup().get());
        sell(basketWithClient());
        RecordsActivity records = records("fiscal_receipt");
        // Two sales, the first without a client and the second with one, give two receipts.
        assertEquals(2, listed(records).size());

        // The second receipt got number 2, so filtering by 2 leaves only it.
        type(records.findViewById(R.id.number_search), "2");
        waitFor("the number filter", 5000, () -> listed(records).size() == 1);
        assertEquals(2, (int) ((Bon) listed(records).get(0)).getNumar());
        // Clearing the field brings both receipts back.
        type(records.findViewById(R.id.number_search), "");
        waitFor("the number filter cleared", 5000, () -> listed(records).size() == 2);

        records.findViewById(R.id.rap_op_period_client_text).performClick();
        // The client is taken from the row at position 3 of the client list Records opens, and
        // only the receipt sold to that client remains.
        pickClient(records, 3);
        waitFor("the client filter", 5000, () -> listed(records).size() == 1);
        assertEquals("Client One SRL", listed(records).get(0).getClient().getName());

        records.findViewById(R.id.rap_op_day_data_inceput_text).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialog().findViewById(R.id.datepicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ok();
        waitFor("the date filter", 5000, () -> listed(records).isEmpty());
    }

    @Test
    public void receiptGetsAnInvoiceAndAnInvoiceGetsItsCashReceipt() throws Exception {
        signedIn();
        sell(Robolectric.buildActivity(BasketActivity.class).setup().get());
        // Chosen without its cash receipt, this invoice is the one later collected from Records.
        FacturareActivity invoice = chooseDocument(basketWithClient(), R.id.facturaButton, FacturareActivity.class);
        save(invoice);
        ok();

        RecordsActivity receipts = records("fiscal_receipt");
        Bon bon = (Bon) listed(receipts).get(0);
        // The invoice button of the receipt's detail is followed by a dialog, the client pick and
        // another dialog, each answered in turn.
        detail(receipts, 0).findViewById(R.id.rec_bon_fact_button).performClick();
        ok();
        pickClient(receipts, 0);
        ok();
        // The listed Bon object itself now points at an invoice and holds the picked client.
        assertNotNull(bon.getId_factura());
        assertEquals("Client One SRL", bon.getClient().getName());

        RecordsActivity invoices = records("invoice");
        List<Document> listed = listed(invoices);
        assertEquals(2, listed.size());
        // Two invoices are listed, one made from the receipt and one from the basket; the order is
        // not relied on, so getFrom_bon picks the other: index 1 if the first came from the
        // receipt, else 0.
        int unpaid = ((Factura) listed.get(0)).getFrom_bon() ? 1 : 0;
        Factura factura = (Factura) listed.get(unpaid);
        detail(invoices, unpaid).findViewById(R.id.rec_fact_chit_button).performClick();
        // The cash receipt button starts a FacturareActivity for a result, which is built from
        // that intent and saved.
        ShadowActivity.IntentForResult request = shadowOf(invoices).getNextStartedActivityForResult();
        FacturareActivity cashReceipt = Robolectric.buildActivity(FacturareActivity.class, request.intent).setup().get();
        save(cashReceipt);
        ok();
        assertTrue(cashReceipt.isFinishing());
        // Handing the screen's result back to Records is what the collected check on the invoice
        // follows.
        shadowOf(invoices).receiveResult(request.intent, shadowOf(cashReceipt).getResultCode(), shadowOf(cashReceipt).getResultIntent());
        assertTrue(factura.incasata());
        Chitanta chitanta = (Chitanta) listed(records("cash_receipt")).get(0);
        // The cash receipt collects exactly the invoice's total.
        assertEquals(factura.getTotal_de_plata(), chitanta.getSuma());
    }

    @Test
    public void operatorsDayReportShowsTheDaysSalesAndCollections() throws Exception {
        signedIn();
        sell(Robolectric.buildActivity(BasketActivity.class).setup().get());
        FacturareActivity invoice = chooseDocument(basketWithClient(), R.id.facturaChitantaButton, FacturareActivity.class);
        save(invoice);
        ok();
        ok();

        // One cash sale and one invoice with its cash receipt, each one water at 2.50, give 5.00
        // sold and 5.00 collected.
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ExpandableListView list = page(reports, "local").findViewById(R.id.reports_list_view);
        // Child 0 of group 0 is the operator's day report.
        View day = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Ana", text(day, R.id.rap_op_day_opetator_text));
        assertEquals("5.00", text(day, R.id.rap_op_day_total_vanzari_text));
        assertEquals("5.00", text(day, R.id.rap_op_day_total_incasari_text));
        View water = ((ViewGroup) day.findViewById(R.id.productsListView)).getChildAt(0);
        // Both waters are summed into one row: quantity 2 worth 5.00.
        assertEquals("Water 2 5.00", text(water, R.id.rap_op_day_row_name) + " " + text(water, R.id.rap_op_day_row_cant)
                + " " + text(water, R.id.rap_op_day_row_valoare));
    }

    @Test
    public void operatorsPeriodReportShowsAQuantityWithThreeDecimals() throws Exception {
        signedIn();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        scan(basket, "5941234567890");
        row(basket, R.id.row_item_quantity).performClick();
        // The line is set to 1.255, then sell scans one more water, so the period report shows
        // 1.255 + 1 = 2.255 with three decimals.
        type(dialog().findViewById(R.id.cantitate_editText), "1.255");
        click(R.id.okButton);
        sell(basket);

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ExpandableListView list = page(reports, "local").findViewById(R.id.reports_list_view);
        // Child 0 of group 1 is the operator's period report.
        View period = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        View water = ((ViewGroup) period.findViewById(R.id.productsListView)).getChildAt(0);
        assertEquals("Water 2.255", text(water, R.id.rap_op_day_row_name) + " " + text(water, R.id.rap_op_day_row_cant));
    }

    @Test
    public void invoiceIsEmailedWithItsJsonAndPdf() throws Exception {
        signedIn();
        // Mounted storage and the write permission let the export files be written to external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FacturareActivity invoice = chooseDocument(basketWithClient(), R.id.facturaButton, FacturareActivity.class);
        save(invoice);
        ok();

        RecordsActivity invoices = records("invoice");
        detail(invoices, 0).findViewById(R.id.rec_fact_email_button).performClick();
        // The email intent is carried in EXTRA_INTENT of the started intent, as a chooser carries
        // it.
        Intent email = shadowOf(invoices).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // The recipient is the client's address inserted by signedIn.
        assertEquals("client@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments: the JSON first, the PDF second.
        assertEquals(2, attached.size());
        File export = new File(Environment.getExternalStorageDirectory(), "TeltariaPOS/export");
        String json = new String(Files.readAllBytes(new File(export, attached.get(0).getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The invoice used the default series FF and number 10000, which end both file names.
        assertTrue(json, attached.get(0).getLastPathSegment().endsWith("_FF_10000.json") && json.contains("\"serie\":\"FF\""));
        byte[] pdf = Files.readAllBytes(new File(export, attached.get(1).getLastPathSegment()).toPath());
        // A PDF file begins with the five bytes %PDF-.
        assertTrue(attached.get(1).getLastPathSegment().endsWith("_FF_10000.pdf") && new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"));
    }

    private static String text(View parent, int id) {
        // Reads the text of a TextView found under the parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
