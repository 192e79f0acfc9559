/*
 * Drives the till's settings screens under Robolectric and checks that each saved choice reaches
 * the code that uses it: Manager's stored values, the sync log, the catalog view, the basket rows
 * and the order document. Each test signs in, changes controls on one page of a settings screen,
 * closes it, then builds the affected activity and asserts on its views or on Manager state. The
 * tests share state through Manager.getManager() and SyncManager.getInstance(), so a setting saved
 * in one activity is read by the next.
 */
package com.teltaria.sedonapos.jobs;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.ComandaActivity;
import com.teltaria.sedonapos.activities.ProductsActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.activities.SyncActivity;
import com.teltaria.sedonapos.managers.LogMessage;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Produs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Sync settings and log; layout, basket and document settings change what the till does. */
public class SettingsJobsTest extends JobTest {

    @Test
    public void syncTypeAndBatchAreSavedAndAFailedSyncShowsInTheLog() throws Exception {
        signedIn();
        // Binding to port 0 takes a free local port and closing it leaves nothing listening there,
        // so the sync aimed at this URL cannot connect and must fail.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Manager.getManager().setBaseURL("http://127.0.0.1:" + socket.getLocalPort() + "/");
        ActivityController<SyncActivity> settings = Robolectric.buildActivity(SyncActivity.class).setup();
        View page = page(settings.get(), "settings");
        page.findViewById(R.id.sync_on_action).performClick();
        page.findViewById(R.id.sync_on_action_list_reportx).performClick();
        type(page.findViewById(R.id.sync_documents_nr_editText), "50");
        // The three asserts below read the choices back from Manager only after this back press.
        settings.get().onBackPressed();
        assertEquals(SyncManager.SYNC_ON_ACTION, (int) Manager.getManager().getSyncType());
        assertEquals(SyncManager.SYNC_ACTION_X, (int) Manager.getManager().getSyncActionType());
        assertEquals(50, (int) Manager.getManager().getSyncDocsNr());

        // The permission is granted before the second SyncActivity is built, so the sync started
        // from its general page runs with it in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        page(sync, "general").findViewById(R.id.sync_now_button).performClick();
        // Polls for up to 10000 ms until the sync has gone back to idle and reports that it did
        // not succeed.
        waitFor("the sync to fail", 10000, () -> SyncManager.getInstance().getSyncState() == SyncManager.SYNC_STATE_IDLE
                && !SyncManager.getInstance().getLastSyncSuccess());
        String error = SyncManager.getInstance().getLastSyncError();
        assertNotNull(error);
        ListView log = page(sync, "log").findViewById(R.id.sync_log_listView);
        // Both the adapter's first item and the view it renders must carry exactly the error text
        // SyncManager kept.
        assertEquals(error, ((LogMessage) log.getAdapter().getItem(0)).getMessage());
        assertEquals(error, ((TextView) log.getAdapter().getView(0, null, log).findViewById(R.id.sync_log_message)).getText().toString());
    }

    @Test
    public void layoutSettingsShowTheCatalogAsAGridAndBasketLinesInTheChosenFormat() throws Exception {
        signedIn();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View layout = page(settings.get(), "layout");
        layout.findViewById(R.id.layout_prod_style_grid_label).performClick();
        layout.findViewById(R.id.layout_basket_product_button).performClick();
        ((ListView) dialog().findViewById(R.id.format_list)).performItemClick(null, 3, 3);
        close(settings);

        ProductsActivity catalog = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.products_products_Grid).getVisibility());
        assertEquals(View.GONE, catalog.findViewById(R.id.products_products_List).getVisibility());
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        // Scanning the barcode adds its product to the basket, which gives the first row checked
        // below.
        scan(basket, "5941234567890");
        assertEquals("11 Water", ((TextView) row(basket, R.id.row_item_itemname)).getText().toString());
    }

    @Test
    public void basketSettingsAskQuantityAndPriceAndRefuseSellingBeyondStock() throws Exception {
        signedIn();
        // Five units of product 1 are put in stock, the limit that the refused sale at the end
        // runs into.
        Manager.getManager().getDb().getMyDb().execSQL("INSERT INTO stocuri (id_produs, id_gestiune, cantitate, synced) VALUES (1, 1, 5, 1)");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View basketPage = page(settings.get(), "basket");
        basketPage.findViewById(R.id.settings_layout_basket_ask_quantity_label).performClick();
        basketPage.findViewById(R.id.settings_layout_basket_ask_price_label).performClick();
        // Per the test's name, this click leaves selling past the stock refused.
        basketPage.findViewById(R.id.settings_layout_basket_allow_negative_sale_label).performClick();
        close(settings);

        ProductsActivity catalog = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        ListView products = catalog.findViewById(R.id.products_products_List);
        waitFor("the catalog", 5000, () -> products.getAdapter().getCount() == 2);
        // The catalog's order is not fixed, so the position of Water is looked up: 0 if the first
        // item is Water, else 1.
        int water = "Water".equals(((Produs) products.getAdapter().getItem(0)).getNume()) ? 0 : 1;
        products.performItemClick(null, water, 1);
        // Ask-quantity and ask-price are both on, so each item click opens two dialogs: quantity
        // first, then price.
        type(dialog().findViewById(R.id.cantitate_editText), "2");
        click(R.id.okButton);
        type(dialog().findViewById(R.id.cantitate_editText), "3");
        click(R.id.okButton);
        BonProdus line = Manager.getManager().getCurrentBasket().getCurrentBon().getProduse().get(0);
        // Quantity 2 and price 3 come back formatted with three and two decimals, "2.000 3.00".
        assertEquals("2.000 3.00", line.getCantitate() + " " + line.getPret());

        products.performItemClick(null, water, 1);
        // With 2 already in the basket, 4 more would make 6 against the 5 in stock.
        type(dialog().findViewById(R.id.cantitate_editText), "4");
        click(R.id.okButton);
        // The second OK confirms the price dialog, after which the stock refusal is shown and the
        // line keeps 2.000.
        click(R.id.okButton);
        assertEquals(catalog.getString(R.string.basket_product_not_on_stock), message());
        assertEquals("2.000", line.getCantitate().toString());
    }

    @Test
    public void documentSettingsGiveTheOrderItsNumberAndCopies() throws Exception {
        signedIn();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View documents = page(settings.get(), "documents");
        // Order number 40 and two copies become the defaults that the order document shows below.
        type(documents.findViewById(R.id.order_number_editText), "40");
        type(documents.findViewById(R.id.order_copies_editText), "2");
        close(settings);

        ComandaActivity order = chooseDocument(basketWithClient(), R.id.comandaButton, ComandaActivity.class);
        assertEquals("40", ((TextView) order.findViewById(R.id.numar_comanda)).getText().toString());
        assertEquals("2", ((TextView) order.findViewById(R.id.comanda_copii)).getText().toString());
        save(order);
        ok();
        // Saving the order numbered 40 moves the stored counter on by one, to 41.
        assertEquals(41, (int) Manager.getManager().getComandaCurrentNumber());
    }
}
