/*
 * Drives the app from MainActivity under Robolectric, the way a user reaches the selling screens.
 * Without createDatabase, start-up leads to the account screen. With a database, the operator list
 * leads through the PIN keypad and the administration and POS choices to the basket. From the
 * basket the test opens products, clients, the line keypads, the discount keypad and payment in
 * turn. start grants the phone-state permission, builds MainActivity and waits until it starts its
 * next screen, which open then takes.
 */
package com.teltaria.sedonapos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.teltaria.sedonapos.activities.AccountActivity;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.ClientEditActivity;
import com.teltaria.sedonapos.activities.ClientsActivity;
import com.teltaria.sedonapos.activities.MainActivity;
import com.teltaria.sedonapos.activities.OperatorsActivity;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.activities.ProductsActivity;
import com.teltaria.sedonapos.activities.ProductsDetails;
import com.teltaria.sedonapos.managers.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selling screens open the way the app reaches them, from start-up to payment. */
public class ScreensSellTest extends ScreensTestBase {

    @Test
    public void startWithoutAccountOpensAccountScreen() throws Exception {
        // No database is created, and start-up opens the account screen.
        Activity account = open(start(), AccountActivity.class);
        assertShown(account, R.id.btnLogin);
    }

    @Test
    public void operatorSignsInAndBasketOpensItsScreensAndDialogs() throws Exception {
        createDatabase();
        OperatorsActivity operators = open(start(), OperatorsActivity.class);

        // PIN on the keypad, then the administration and the POS pages
        clickItem(operators.findViewById(R.id.operator_list), 0);
        Dialog pin = ShadowDialog.getLatestDialog();
        for (char key : PIN.toCharArray()) {
            // Each PIN character is turned into a key view id by name, e.g. '4' into key_4, and
            // that key is clicked in the dialog.
            click(pin, operators.getResources().getIdentifier("key_" + key, "id", operators.getPackageName()));
        }
        // okButton is pressed once per page: PIN, then administration and POS, each list's first
        // item checked before its press.
        click(pin, R.id.okButton);
        ((ListView) pin.findViewById(R.id.admin_listView)).setItemChecked(0, true);
        click(pin, R.id.okButton);
        ((ListView) pin.findViewById(R.id.pos_listView)).setItemChecked(0, true);
        click(pin, R.id.okButton);
        BasketActivity basket = open(operators, BasketActivity.class);
        assertShown(basket, R.id.cos_list);

        // products (a tap adds one), and a product's details from its long press
        click(basket, R.id.cos_add_button);
        ProductsActivity products = open(basket, ProductsActivity.class);
        ListView productList = products.findViewById(R.id.products_products_List);
        clickItem(productList, 0);
        // The long-press listener is called directly with the first row's position, since that
        // opens the menu with the details button.
        productList.getOnItemLongClickListener().onItemLongClick(productList, null, 0, 0);
        click(ShadowDialog.getLatestDialog(), R.id.detailsButton);
        assertShown(open(products, ProductsDetails.class), R.id.name_text);

        // clients from the basket header, and a new client from there
        click(basket, R.id.headerRightArea);
        ClientsActivity clients = open(basket, ClientsActivity.class);
        assertShown(clients, R.id.listView1);
        click(clients, R.id.headerRightArea);
        assertShown(open(clients, ClientEditActivity.class), R.id.nameEditText);

        // the line's quantity and price keypads, the discount keypad, then payment
        Manager.getManager().setAllowProductPriceChange(true);
        ListView lines = basket.findViewById(R.id.cos_list);
        // The single line comes from the one tap on the first product above.
        assertEquals(1, lines.getAdapter().getCount());
        // The row is built from the adapter, and its quantity and value fields are clicked on that
        // built row.
        View line = lines.getAdapter().getView(0, null, lines);
        line.findViewById(R.id.row_item_quantity).performClick();
        idle();
        // Each keypad is dismissed before the next click, so the next check reads the newly opened
        // dialog.
        assertDialogShown(R.id.key_5).dismiss();
        line.findViewById(R.id.row_item_value).performClick();
        idle();
        assertDialogShown(R.id.key_5).dismiss();
        click(basket, R.id.cos_discount_button);
        assertDialogShown(R.id.discount_editText).dismiss();
        click(basket, R.id.cos_pay_button);
        assertShown(open(basket, PayActivity.class), R.id.payment_total_value);
    }

    @Test
    public void basketWithTheCatalogShownOpensItsProducts() throws Exception {
        createDatabase();
        // The basket is set to show the product catalogue before it starts.
        Manager.getManager().setBasketShowProducts(1);
        BasketActivity basket = startBasket();
        assertShown(basket, R.id.cos_list);
        ListView products = basket.findViewById(R.id.products_products_List);
        assertTrue(products.isShown());
        // Two product rows are expected in the basket's own product list.
        assertEquals(2, products.getAdapter().getCount());
    }

    /** Launches the start-up screen and waits for it to start the next one. */
    private static Activity start() throws Exception {
        // The permission is granted before MainActivity is built, so start-up runs with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start returns only once MainActivity has started another activity, for up to 10000 ms.
        waitFor("next screen", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }
}
