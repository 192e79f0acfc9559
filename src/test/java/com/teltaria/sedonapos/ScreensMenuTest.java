/*
 * Walks the basket's sliding menu and its document choice dialog under Robolectric. Each test
 * opens the basket with openBasket, clicks an entry, takes the started activity with open, and
 * checks that its tabs, pages or key view are shown. The wizards are driven page by page.
 * assertPageShown finds each page fragment by the "android:switcher:" tag that
 * FragmentPagerAdapter gives its pages.
 */
package com.teltaria.sedonapos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.teltaria.sedonapos.activities.AvizActivity;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.ComandaActivity;
import com.teltaria.sedonapos.activities.FacturareActivity;
import com.teltaria.sedonapos.activities.HelpActivity;
import com.teltaria.sedonapos.activities.PrintersActivity;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.ReportsActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.activities.SyncActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.printer.PrinterConfigDialog;
import com.teltaria.sedonapos.scale.ScaleConfigDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the basket's sliding menu and document choice open, each tab and page shown. */
public class ScreensMenuTest extends ScreensTestBase {

    @Test
    public void menuOpensRecordsReportsSyncAndHelpWithEveryTab() throws Exception {
        BasketActivity basket = openBasket();
        // The header opens the sliding menu whose buttons the rest of the test clicks.
        click(basket, R.id.headerArea);
        assertShown(basket, R.id.menu_monetar_button);

        click(basket, R.id.menu_monetar_button);
        final RecordsActivity records = open(basket, RecordsActivity.class);
        // The records tabs are checked only once the sync layout is hidden.
        waitFor("records tabs", 10000, () -> records.findViewById(R.id.sync_layout).getVisibility() == View.GONE);
        assertTabsShown(records, "all", "fiscal_receipt", "invoice", "cash_receipt", "notice", "order");
        click(basket, R.id.menu_rapoarte_button);
        ReportsActivity reports = open(basket, ReportsActivity.class);
        assertTabsShown(reports, "online", "local");
        ExpandableListView list = reports.findViewById(R.id.reports_list_view);
        // Groups are opened from the last one down, because performItemClick takes a flat list
        // position. Opening a lower group first would push the higher ones down, e.g. group 1
        // would sit at position 2 once group 0 shows one child. Going backwards keeps each group's
        // position equal to its index.
        for (int group = list.getExpandableListAdapter().getGroupCount() - 1; group >= 0; group--) {
            list.performItemClick(null, group, group);
            idle();
            // The child row is built straight from the adapter, so it can be checked without
            // finding it among the list's views.
            View report = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
            assertTrue(report.findViewById(R.id.report_btn_print).isShown());
            assertNoBlankButtons(report);
        }
        click(basket, R.id.menu_sync_button);
        assertTabsShown(open(basket, SyncActivity.class), "general", "log", "settings");
        click(basket, R.id.menu_help);
        HelpActivity help = open(basket, HelpActivity.class);
        assertTabsShown(help, "questions", "licenses");
        for (Fragment page : help.getSupportFragmentManager().getFragments()) {
            String url = shadowOf((WebView) page.getView()).getLastLoadedUrl();
            // Each help page's URL is turned back into an asset path and opened; AssetManager.open
            // throws if the page's asset does not exist.
            help.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
    }

    @Test
    public void menuOpensSettingsWithEveryTabAndTheScaleWizard() throws Exception {
        BasketActivity basket = openBasket();
        click(basket, R.id.menu_settings_button);
        SettingsActivity settings = open(basket, SettingsActivity.class);
        assertTabsShown(settings, "general", "account", "printer", "layout", "basket", "documents", "scale");
        click(settings, R.id.btnAddScale);
        ScaleConfigDialog wizard = open(settings, ScaleConfigDialog.class);
        // Bluetooth is enabled before the connection page is reached, so the wizard can move past
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertPageShown(wizard, 0);
        click(wizard, R.id.printer_button_sws);
        assertPageShown(wizard, 1);
        click(wizard, R.id.bluetooth_conn_btn);
        assertPageShown(wizard, 2);
        click(wizard, R.id.next_button);
        assertPageShown(wizard, 3);
    }

    @Test
    public void menuOpensPrintersAndTheAddPrinterWizard() throws Exception {
        BasketActivity basket = openBasket();
        click(basket, R.id.menu_printers_button);
        PrintersActivity printers = open(basket, PrintersActivity.class);
        assertShown(printers, R.id.printers_container);
        click(printers, R.id.headerRightArea);
        // The intent is only peeked, so it stays queued for open and can also build the rebuilt
        // wizard below.
        Intent toWizard = shadowOf(printers).peekNextStartedActivity();
        open(printers, PrinterConfigDialog.class);
        // the device is turned before a model is picked: the wizard is rebuilt from its saved pages
        PrinterConfigDialog wizard = Robolectric.buildActivity(PrinterConfigDialog.class, toWizard).setup().recreate().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Fragment models = wizard.getSupportFragmentManager().getFragments().get(0);
        // The model tabs sit inside the first page's fragment, so they are checked through its
        // view and child fragment manager.
        assertTabsShown(models.getView(), models.getChildFragmentManager(), "operational", "fiscal");
        click(wizard, R.id.printer_button_dp25);
        assertPageShown(wizard, 1);
        click(wizard, R.id.bluetooth_conn_btn);
        assertPageShown(wizard, 2);
        click(wizard, R.id.next_button);
        assertPageShown(wizard, 3);
    }

    @Test
    public void documentChoiceOpensInvoiceNoticeAndOrderScreens() throws Exception {
        BasketActivity basket = openBasket();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseManager.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Client 1 is written straight to the database so the basket's receipt can point at it.
        db.insert("clienti", null, values("id", 1, "nume", "Client SA", "active", 1, "synced", 1, "editable", 1));
        db.close();
        // Notices are turned on before the document choice dialog is opened.
        Manager.getManager().setNoticeActive(true);
        basket.getCurrentBon().setId_client(1);
        Manager.getManager().getCurrentBasket().addQuantity(basket, 1, BigDecimal.ONE, null);

        int[] buttons = {R.id.facturaButton, R.id.avizButton, R.id.comandaButton};
        List<Class<? extends Activity>> screens = Arrays.asList(FacturareActivity.class, AvizActivity.class, ComandaActivity.class);
        int[] keyViews = {R.id.factura_numar, R.id.aviz_numar, R.id.numar_comanda};
        // Each pass opens the choice dialog again and clicks one button. The three arrays are
        // matched by index: button, screen and a view that screen must show.
        for (int i = 0; i < buttons.length; i++) {
            click(basket, R.id.cos_pay_method);
            click(ShadowDialog.getLatestDialog(), buttons[i]);
            assertShown(open(basket, screens.get(i)), keyViews[i]);
        }
    }

    /** The wizard's pager is on the page and the page's view is shown. */
    private static void assertPageShown(FragmentActivity wizard, int page) {
        ViewPager pager = wizard.findViewById(R.id.viewPager);
        assertEquals(page, pager.getCurrentItem());
        // The tag is built from the pager's id and the page index, the name FragmentPagerAdapter
        // gives the fragment it creates for that page.
        Fragment shown = wizard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
        assertTrue(shown.getView().isShown());
    }
}
