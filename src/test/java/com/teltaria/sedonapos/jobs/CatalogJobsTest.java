/*
 * Creates records through the edit screens and then finds them through the list screens' search. A
 * client saved with no name shows the name validation and the screen stays open. With a name,
 * fiscal code and delegate, the save finishes the screen, its result is passed back to
 * ClientsActivity, and the delegate row is read by the returned ClientId. A product gets a new
 * department and unit from the detail screen's add dialogs, is read back from the product map, and
 * must appear in the catalog search as that same object.
 */
package com.teltaria.sedonapos.jobs;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.ClientEditActivity;
import com.teltaria.sedonapos.activities.ClientsActivity;
import com.teltaria.sedonapos.activities.ProductsActivity;
import com.teltaria.sedonapos.activities.ProductsDetails;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Produs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients and products: new records saved from their edit screens and found again. */
public class CatalogJobsTest extends JobTest {

    @Test
    public void newClientWithADelegateIsSavedAndFoundBySearchButNotWithoutAName() throws Exception {
        signedIn();
        ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        clients.findViewById(R.id.headerRightArea).performClick();
        ShadowActivity.IntentForResult request = shadowOf(clients).getNextStartedActivityForResult();
        ClientEditActivity edit = Robolectric.buildActivity(ClientEditActivity.class, request.intent).setup().get();
        // Saving with every field empty is expected to stop at the name check.
        save(edit);
        assertEquals(edit.getString(R.string.clienti_validare_nume), message());
        assertFalse(edit.isFinishing());
        ok();

        type(edit.findViewById(R.id.nameEditText), "Delta Trade SRL");
        type(edit.findViewById(R.id.fiscalNoEditText), "RO999");
        edit.findViewById(R.id.add_delegate_button).performClick();
        type(edit.findViewById(R.id.delegateNameEditText), "Ion Pop");
        type(edit.findViewById(R.id.ciEditText), "AB123");
        save(edit);
        assertTrue(edit.isFinishing());
        // The edit screen's result is handed back by hand; ClientsActivity then sets its own
        // result carrying the new ClientId.
        shadowOf(clients).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Falls back to 0 when the extra is missing, an id that would match no delegate.
        int id = shadowOf(clients).getResultIntent().getIntExtra("ClientId", 0);
        assertEquals("Ion Pop", DatabaseUtils.stringForQuery(Manager.getManager().getDb().getMyDb(),
                "SELECT nume FROM delegati WHERE id_client = ?", new String[]{String.valueOf(id)}));

        ClientsActivity search = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        final ListView list = search.findViewById(R.id.listView1);
        type(search.findViewById(R.id.client_search), "delta");
        // The search list fills after typing, so its count is polled for up to 5 s.
        waitFor("the search", 5000, () -> list.getAdapter().getCount() == 1);
        assertEquals("Delta Trade SRL", ((Client) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void newProductInANewDepartmentAndUnitIsSavedAndShownInTheCatalog() throws Exception {
        signedIn();
        ProductsActivity catalog = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        catalog.findViewById(R.id.produseHeaderRightArea).performClick();
        ShadowActivity.IntentForResult request = shadowOf(catalog).getNextStartedActivityForResult();
        ProductsDetails details = Robolectric.buildActivity(ProductsDetails.class, request.intent).setup().get();
        details.findViewById(R.id.department_add).performClick();
        type(dialog().findViewById(R.id.department_name), "Snacks");
        click(R.id.okButton);
        details.findViewById(R.id.um_add).performClick();
        type(dialog().findViewById(R.id.um_name), "box");
        click(R.id.okButton);
        type(details.findViewById(R.id.name_text), "Chips");
        type(details.findViewById(R.id.pret_text), "4.50");
        type(details.findViewById(R.id.vat_text), "19");
        save(details);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Only RESULT_OK is passed on, with no data intent.
        shadowOf(catalog).receiveResult(request.intent, Activity.RESULT_OK, null);

        Produs chips = Manager.getManager().getDb().getProducts().values().stream()
                .filter(p -> "Chips".equals(p.getNume())).findFirst().get();
        assertEquals("Snacks", chips.getDepartament().getNume());
        assertEquals("box", chips.getNumeUnitateMasura());
        final AdapterView<?> products = catalog.findViewById(R.id.products_products_List);
        type(catalog.findViewById(R.id.products_searcht), "chip");
        // == requires the very object held in getProducts(), not an equal copy.
        waitFor("the search", 5000, () -> products.getAdapter().getCount() == 1
                && products.getAdapter().getItem(0) == chips);
    }
}
