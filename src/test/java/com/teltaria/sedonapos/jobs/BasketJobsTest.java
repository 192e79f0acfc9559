/*
 * Drives BasketActivity after signedIn: barcode, internal-code and weight-pattern scans, the
 * quantity, value and discount dialogs, and the client choice. It also covers the document-type
 * dialog as Settings limits it, and leaving through the menu's operator and account buttons.
 * Settings are changed through their own screen first, and a new basket is built afterwards.
 * Amounts are compared as strings, so their scale is part of each expectation.
 */
package com.teltaria.sedonapos.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.AvizActivity;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.MainActivity;
import com.teltaria.sedonapos.activities.OperatorsActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Building a basket, choosing the document, and changing the operator (or the account from Settings) on BasketActivity. */
public class BasketJobsTest extends JobTest {

    @Test
    public void basketGrowsByBarcodeInternalCodeAndWeightPatternAndItsDialogsChangeTheTotals() throws Exception {
        signedIn();
        // Product 1 gets internal code 1001 and every other product gets 00021, the codes that the
        // IIII and 22IIIIIQQQQQX patterns below read.
        Manager.getManager().getDb().getMyDb().execSQL("UPDATE produse SET cod_intern = CASE id WHEN 1 THEN '1001' ELSE '00021' END");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View basketPage = page(settings, "basket");
        basketPage.findViewById(R.id.settings_layout_basket_price_label).performClick();
        addPattern(basketPage, "IIII");
        // For 2200021012505, the leading 22 matches, IIIII reads 00021, QQQQQ reads 01250 as
        // 1.250, and X takes the last digit.
        addPattern(basketPage, "22IIIIIQQQQQX");
        settings.onBackPressed();

        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        scan(basket, "5941234567890");
        scan(basket, "1001");
        scan(basket, "2200021012505");
        Bon bon = basket.getCurrentBon();
        assertEquals(2, bon.getProduse().size());
        assertEquals(new BigDecimal("2.000"), bon.getProduse().get(0).getCantitate());
        assertEquals("Cheese", bon.getProduse().get(1).getProdus().getNume());
        assertEquals(new BigDecimal("1.250"), bon.getProduse().get(1).getCantitate());

        // Three at a value of 2 makes 6.00, and the 10% discount leaves 5.40 net.
        row(basket, R.id.row_item_quantity).performClick();
        type(dialog().findViewById(R.id.cantitate_editText), "3");
        click(R.id.okButton);
        row(basket, R.id.row_item_value).performClick();
        type(dialog().findViewById(R.id.cantitate_editText), "2");
        click(R.id.okButton);
        basket.findViewById(R.id.cos_discount_button).performClick();
        ((RadioGroup) dialog().findViewById(R.id.discount_radio_type)).check(R.id.discount_radio_procentual);
        type(dialog().findViewById(R.id.discount_editText), "10");
        click(R.id.okButton);
        assertEquals("5.40", bon.getProduse().get(0).getValoare_net().toString());
        assertEquals("42.90", ((TextView) basket.findViewById(R.id.cos_row_footer_totalValue_textView)).getText().toString());

        // Opens the client choice; picking the first row sets client id 1 and shows that client's
        // name in the header.
        basket.findViewById(R.id.headerRightArea).performClick();
        pickClient(basket, 0);
        assertEquals(1, (int) bon.getId_client());
        assertEquals("Client One SRL", ((TextView) basket.findViewById(R.id.client)).getText().toString());
    }

    @Test
    public void receiptWideValueDiscountIsSplitInProportionToTheLinesGrossValues() throws Exception {
        signedIn();
        // Three items at 10.00 each, with barcodes 1003 to 1005, so their gross values are equal.
        for (int id = 3; id <= 5; id++) {
            Manager.getManager().getDb().getMyDb().insert("produse", null, values("id", id, "id_departament", 1,
                    "id_unitate_masura", 1, "nume", "Item " + id, "pret", 10.0, "cota_tva", 19, "cod_bare", "100" + id));
        }
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        for (int id = 3; id <= 5; id++) scan(basket, "100" + id);
        basket.findViewById(R.id.cos_discount_button).performClick();
        ((RadioGroup) dialog().findViewById(R.id.discount_radio_type)).check(R.id.discount_radio_valoric);
        ((RadioGroup) dialog().findViewById(R.id.discount_radio_product)).check(R.id.discount_radio_pe_bon);
        type(dialog().findViewById(R.id.discount_editText), "10");
        click(R.id.okButton);
        Bon bon = basket.getCurrentBon();
        // Splitting 10 three equal ways gives 3.333...; two lines get 3.33 and the last gets 3.34,
        // so the parts add up to exactly 10.00.
        assertEquals("3.33 3.33 3.34", bon.getProduse().get(0).getValoare_discount() + " "
                + bon.getProduse().get(1).getValoare_discount() + " " + bon.getProduse().get(2).getValoare_discount());
    }

    @Test
    public void documentChoiceOffersOnlyTheTypesEnabledInSettingsAndAsksForAClient() throws Exception {
        signedIn();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        View documents = page(settings.get(), "documents");
        // Both labels are clicked before the settings screen is closed, and the basket built
        // afterwards offers the changed set of documents.
        documents.findViewById(R.id.factura_active_label).performClick();
        documents.findViewById(R.id.aviz_active_label).performClick();
        close(settings);

        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        scan(basket, "5941234567890");
        basket.findViewById(R.id.cos_pay_method).performClick();
        int[] shown = {R.id.bonButton, R.id.chitantaButton, R.id.avizButton, R.id.comandaButton};
        int[] hidden = {R.id.facturaButton, R.id.bonFacturaButton, R.id.facturaChitantaButton};
        for (int id : shown) assertEquals(View.VISIBLE, dialog().findViewById(id).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, dialog().findViewById(id).getVisibility());
        click(R.id.avizButton);
        // Choosing aviz asks for a client first; AvizActivity is started after the pick.
        pickClient(basket, 0);
        assertEquals(AvizActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
        assertEquals(16, Manager.getManager().getCurrentBasket().getDocumentAction());
    }

    @Test
    public void operatorButtonOfTheMenuGoesBackToOperatorsWithAnEmptyBonAndChangeAccountRestartsTheApp() throws Exception {
        signedIn();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        scan(basket, "5941234567890");
        basket.findViewById(R.id.headerArea).performClick();
        basket.findViewById(R.id.menu_operator_button).performClick();
        // Confirms leaving; the current bon is emptied and the basket finishes.
        ok();
        assertEquals(OperatorsActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
        assertTrue(basket.isFinishing());
        assertTrue(Manager.getManager().getCurrentBasket().getCurrentBon().getProduse().isEmpty());

        BasketActivity next = Robolectric.buildActivity(BasketActivity.class).setup().get();
        next.findViewById(R.id.headerArea).performClick();
        next.findViewById(R.id.menu_settings_button).performClick();
        // Settings is started for a result, so its outcome is handed back by hand once it closes.
        Intent toSettings = shadowOf(next).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        page(settings.get(), "account").findViewById(R.id.settings_account_change_button).performClick();
        ok();
        close(settings);
        // Even a canceled result makes the basket act on the account change: it starts
        // MainActivity and the user name is cleared.
        shadowOf(next).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertNull(Manager.getManager().getUserName());
    }

    /**
     * Adds one barcode pattern through the basket page's add button and confirms it.
     */
    private static void addPattern(View basketPage, String pattern) {
        basketPage.findViewById(R.id.settings_basket_barcode_add).performClick();
        type(dialog().findViewById(R.id.settings_basket_barcode_pattern), pattern);
        ok();
    }
}
