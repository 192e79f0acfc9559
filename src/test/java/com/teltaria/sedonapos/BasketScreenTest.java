/*
 * Drives BasketActivity through Robolectric. openBasket builds the database, picks operator 1,
 * sets the basket's show-products choice and starts the activity; each test then clicks views and
 * checks the basket's lines, its total and the menu's state.
 */
package com.teltaria.sedonapos;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Produs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The basket screen: its embedded catalog fills the basket, and its sliding menu opens and closes. */
public class BasketScreenTest extends AppTest {

    /**
     * The catalog test passes 1 and the menu test 0; the value must be set before
     * buildActivity(...).setup(), which runs onCreate.
     */
    private BasketActivity openBasket(int showProducts) throws Exception {
        createDatabase();
        Manager.getManager().setCurrentOperatorId(1);
        Manager.getManager().setBasketShowProducts(showProducts);
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        idle();
        return basket;
    }

    @Test
    public void catalogProductClickAddsALineToTheBasket() throws Exception {
        BasketActivity basket = openBasket(1);
        final RecyclerView departments = basket.findViewById(R.id.products_departments);
        final ListView products = basket.findViewById(R.id.products_products_List);
        // waitFor rather than one idle gives work done off the main thread time to fill the list;
        // createDatabase inserts a single department, Drinks.
        waitFor("the departments", 5000, () -> departments.getChildCount() == 1);
        ((EditText) basket.findViewById(R.id.products_searcht)).setText("chee");
        // The test expects "chee" to match Cheese alone among the two products.
        waitFor("the search", 5000, () -> products.getCount() == 1);
        // Choosing the department leaves the search for the department's products.
        departments.getChildAt(0).performClick();
        waitFor("the department's products", 5000, () -> products.getCount() == 2);

        // The two products' order is not assumed: water becomes the list position, 0 or 1, of the
        // product with id 1.
        int water = ((Produs) products.getItemAtPosition(0)).getId() == 1 ? 0 : 1;
        // The same row is clicked twice, and the assertions expect one line with quantity 2 rather
        // than two lines.
        products.performItemClick(products.getChildAt(water), water, products.getItemIdAtPosition(water));
        products.performItemClick(products.getChildAt(water), water, products.getItemIdAtPosition(water));
        idle();

        List<BonProdus> lines = Manager.getManager().getCurrentBasket().getCurrentBon().getProduse();
        assertEquals(1, lines.size());
        assertEquals(1, (int) lines.get(0).getId_produs());
        // compareTo rather than equals, because BigDecimal equals also compares scale: 2.00 and 2
        // are unequal but compare as 0.
        assertEquals(0, new BigDecimal("2").compareTo(lines.get(0).getCantitate()));
        assertEquals(1, ((ListView) basket.findViewById(R.id.cos_list)).getCount());
        // Two Water at 2.5 each gives 5.00, shown with two decimals.
        assertEquals("5.00", ((TextView) basket.findViewById(R.id.cos_row_footer_totalValue_textView)).getText().toString());
    }

    @Test
    public void slidingMenuOpensFromTheHeaderAndClosesOnBackOrAfterAChoice() throws Exception {
        BasketActivity basket = openBasket(0);
        // The SlidingMenu is taken to be the first child of the content view.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) basket.findViewById(android.R.id.content)).getChildAt(0);
        View settings = basket.findViewById(R.id.menu_settings_button);
        // The settings button is part of the menu, so it is not shown while the menu is closed.
        assertFalse(settings.isShown());

        basket.findViewById(R.id.headerArea).performClick();
        assertTrue(menu.isMenuShowing());
        assertTrue(settings.isShown());
        // Back closes the open menu instead of leaving the screen, so isFinishing stays false.
        basket.onBackPressed();
        assertFalse(menu.isMenuShowing());
        assertFalse(basket.isFinishing());

        basket.findViewById(R.id.headerArea).performClick();
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
        // Advances the main looper 500 ms so delayed work posted by the choice runs before the
        // menu's state is checked.
        shadowOf(basket.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(menu.isMenuShowing());
        assertFalse(settings.isShown());
    }
}
