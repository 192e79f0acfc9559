/*
 * Hosts the settings screen as seven tabbed fragment pages and applies their pending changes when
 * the user leaves. onCreate builds the tabs with setNewTab, and each tab's tag is also the tag
 * used later to look up its fragment. Settings pages and OnLanguageChanged set update flags on the
 * shared current basket from Manager. onBackPressed reads those flags, rebuilds cached display
 * formats and lists, and clears each flag before closing. Permission and activity results are sent
 * back to a pending Runnable or to the scale page.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Produs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SettingsActivity extends FragmentActivity {
    private FragmentTabHost mTabHost;
    /**
     * Action to run once the storage permission request is granted, and only then.
     */
    Runnable afterPermissionRun;
    /**
     * When true, onBackPressed saves the current PDF formats before the activity closes.
     */
    boolean savePdfFormats = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Keeps the soft keyboard hidden whenever this window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the header is the same as pressing back, so the pending refresh work in
                // onBackPressed runs on this path as well.
                onBackPressed();
            }
        });

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // The order of these calls sets the tab indexes 0 to 6 that OnLanguageChanged uses to
        // relabel the tabs, so adding or moving a tab means changing both places.
        setNewTab(mTabHost, "general", R.string.settings_title_general, R.drawable.settings_general_48, SettingsPageGeneral.class, null);
        setNewTab(mTabHost, "account", R.string.settings_title_account, R.drawable.settings_account_48, SettingsPageAccount.class, null);
        setNewTab(mTabHost, "printer", R.string.settings_title_printer, R.drawable.settings_printer_48, SettingsPagePrinter.class, null);
        setNewTab(mTabHost, "scale", R.string.settings_title_scale, R.drawable.settings_scale_48, SettingsPageScale.class, null);
        setNewTab(mTabHost, "layout", R.string.settings_title_layout, R.drawable.settings_layout_48, SettingsPageLayout.class, null);
        setNewTab(mTabHost, "basket", R.string.settings_title_basket, R.drawable.settings_basket_48, SettingsPageBasket.class, null);
        setNewTab(mTabHost, "documents", R.string.settings_title_documents, R.drawable.doc_all_48, SettingsPageDocuments.class, null);
    }

    /**
     * pTabTag names the tab and is also the tag of its fragment, which findFragmentByTag relies
     * on. pParams becomes the fragment's arguments.
     */
    private void setNewTab(FragmentTabHost pTabHost, String pTabTag, int pTitle, int pImage, Class<?> pFragment, Bundle pParams) {
        TabHost.TabSpec tabSpecLive = pTabHost.newTabSpec(pTabTag);
        tabSpecLive.setIndicator(getTabIndicator(pTabHost.getContext(), pTabHost.getTabWidget(), pTitle, pImage));
        pTabHost.addTab(tabSpecLive, pFragment, pParams);
    }

    //---uses a header for each tab--
    private View getTabIndicator(Context context, TabWidget tabWidget, int pTitle, int pImage) {
        // Inflated with the tab widget as parent so its layout params apply, but not attached,
        // because addTab attaches the indicator itself.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_records_tab, tabWidget, false);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(pTitle);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(pImage);
        return view;
    }

    /**
     * Relabels the header and every tab title in the newly chosen language, then lets the account
     * page update its own texts. It sets the basket flags so the next onBackPressed rebuilds
     * formats and lists that hold localized text.
     */
    public void OnLanguageChanged() {
        View general = mTabHost.getTabWidget().getChildTabViewAt(0);
        ((TextView)findViewById(R.id.headerLabel)).setText(R.string.settings);
        ((TextView)general.findViewById(R.id.textView)).setText(R.string.settings_title_general);
        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.textView)).setText(R.string.settings_title_account);
        // The fragment exists only if its tab has been opened, hence the null check.
        Fragment accountContent = getSupportFragmentManager().findFragmentByTag("account");
        if (accountContent!=null && accountContent instanceof SettingsPageAccount){
            SettingsPageAccount accPage = (SettingsPageAccount)accountContent;
            accPage.OnLanguageChanged();
        }

        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.textView)).setText(R.string.settings_title_printer);
        Fragment printerContent = getSupportFragmentManager().findFragmentByTag("printer");
        if (printerContent!=null && printerContent instanceof SettingsPagePrinter){
            Log.i("OnLanguageChanged", "printerContent found");
        }

        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.textView)).setText(R.string.settings_title_scale);
        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(4).findViewById(R.id.textView)).setText(R.string.settings_title_layout);
        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(5).findViewById(R.id.textView)).setText(R.string.settings_title_basket);
        ((TextView)mTabHost.getTabWidget().getChildTabViewAt(6).findViewById(R.id.textView)).setText(R.string.settings_title_documents);
        Fragment layoutContent = getSupportFragmentManager().findFragmentByTag("layout");
        if (layoutContent!=null && layoutContent instanceof SettingsPageLayout){
            Log.i("OnLanguageChanged", "printerContent found");
        }

        // These flags are only read and cleared in onBackPressed, so nothing is rebuilt until the
        // user leaves settings.
        Manager.getManager().getCurrentBasket().setUpdateProductList(true);
        Manager.getManager().getCurrentBasket().setUpdateBasketProdList(true);
        Manager.getManager().getCurrentBasket().setUpdateClientBasketList(true);
        Manager.getManager().getCurrentBasket().setUpdateClientLineList(true);
        Manager.getManager().getCurrentBasket().setUpdateLanguage(true);
    }

    @Override
    public void onBackPressed() {
        CurrentBasket basket = Manager.getManager().getCurrentBasket();
        // When the language changed, reload the localized format strings using the format indexes
        // already stored. For example, if getBasketProductFormatIndex returns 2, the third entry
        // of string_format_product_basket becomes the basket product format.
        if (basket.isUpdateLanguage()){
            //get formats
            String[] defaultFormatItems = getResources().getStringArray(R.array.string_format_product_basket);
            Manager.getManager().setBasketProductFormat(defaultFormatItems[Manager.getManager().getBasketProductFormatIndex()]);
            Manager.getManager().setProductFormat(defaultFormatItems[Manager.getManager().getProductFormatIndex()]);

            Resources res = getResources();
            TypedArray formatItems = res.obtainTypedArray(R.array.string_format_client_line);
            int itemsLength = formatItems.length();
            String[][] defaultFormatManyItems = new String[itemsLength][];
            for (int i = 0; i < itemsLength; i++) {
                int id = formatItems.getResourceId(i, 0);
                // An id of 0 means the entry is not a resource, and that row stays null.
                if (id > 0) {
                    defaultFormatManyItems[i] = res.getStringArray(id);
                }
            }
            // The TypedArray must be recycled once the ids have been read.
            formatItems.recycle();
            int formatIndex = Manager.getManager().getClientLineFormatIndex();
            Manager.getManager().setClientLine1Format(defaultFormatManyItems[formatIndex][0]);
            Manager.getManager().setClientLine2Format(defaultFormatManyItems[formatIndex][1]);

            defaultFormatItems = getResources().getStringArray(R.array.string_format_client_basket);
            Manager.getManager().setClientBasketFormat(defaultFormatItems[Manager.getManager().getClientBasketFormatIndex()]);
        }

        if (basket.isUpdateClientLineList()){
            // Each flag is cleared before its work runs, so the rebuild happens once per visit to
            // settings.
            basket.setUpdateClientLineList(false);
            for (int i=0; i < Manager.getManager().getDb().getClients().size(); i++){
                Client client = Manager.getManager().getDb().getClients().getByIndex(i);
                // Makes each client rebuild its first-line display text with the new format.
                client.resetFormatLine();
            }
        }
        if (basket.isUpdateProductList()){
            basket.setUpdateProductList(false);
            Collection<Produs> prodList = Manager.getManager().getDb().getProducts().values();
            for (Produs prod: prodList){
                prod.resetDisplayFormat();
            }
        }
        if (basket.isUpdateBasketProdList()){
            basket.setUpdateBasketProdList(false);
            List<BonProdus> bonProds = basket.getCurrentBon().getProduse();
            for (BonProdus prod: bonProds){
                prod.refreshDisplayFormat();
            }
            // Tells the basket's views that the product lines changed so they redraw.
            basket.dataSetChanged();
        }
        if (basket.isUpdateAllowPriceChange()){
            basket.setUpdateAllowPriceChange(false);
            basket.dataSetChanged();
        }
        if (basket.isUpdateClientBasketList()){
            basket.setUpdateClientBasketList(false);
            for (int i=0; i < Manager.getManager().getDb().getClients().size(); i++){
                Client client = Manager.getManager().getDb().getClients().getByIndex(i);
                client.resetFormatBasket();
            }
        }
        if (basket.isUpdatePayMethods()){
            basket.setUpdatePayMethods(false);
            // The user's allowed payment method ids. A payment whose method is not in this list is
            // set to zero.
            List<Integer> meths = Arrays.asList(Manager.getManager().getUserPayMethods());
            // The loop walks an array copy of the payments, so changes setPayMethod makes to the
            // payment list do not affect the iteration.
            for (BonPlata plata: basket.getCurrentBon().getPlati().toArray(new BonPlata[basket.getCurrentBon().getPlati().size()])){
                if (!meths.contains(plata.getId_metoda_plata())){
                    // The zero amount has scale 2, written as 0.00, to match currency amounts.
                    basket.getCurrentBon().setPayMethod(plata.getId_metoda_plata(), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));

                }
            }
        }
        if (basket.isResetVisibleProductList()){
            basket.setResetVisibleProductList(false);
            basket.resetVisibleProds();
        }
        if (basket.isResetVisibleDepartmentList()){
            basket.setResetVisibleDepartmentList(false);
            basket.resetVisibleDepts();
        }

        if (savePdfFormats)
            Manager.getManager().saveCurrentPdfFormats();

        // Called last so every refresh above finishes before the activity closes.
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the storage request is handled. The pending action runs only when the first
            // permission was granted, and any other code is ignored.
            case TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the pending action is run here. The caller must set afterPermissionRun
                    // before making the request.
                    if (afterPermissionRun!=null)
                        afterPermissionRun.run();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the low 16 bits are compared. The support library puts a fragment index in the
        // upper bits for requests started from a fragment, so masking lets such requests match
        // too.
        int result = requestCode&0xFFFF;

        // Request 26 reconfigures the scales for any result code, including a cancel.
        if (result==26){
            Fragment scalePage = getSupportFragmentManager().findFragmentByTag("scale");
            if (scalePage!=null){
                ((SettingsPageScale)scalePage).configScales();
            }
        }

        result = resultCode&0xFFFF;
        requestCode = requestCode&0xFFFF;
        // Request 25 reconfigures the scales only when the result code is 1
        // (Activity.RESULT_FIRST_USER).
        if (result == 1)
            switch (requestCode){
                case 25:
                    Fragment scalePage = getSupportFragmentManager().findFragmentByTag("scale");
                    // The scale page may not exist if its tab was never opened. The cast assumes
                    // the fragment tagged "scale" is a SettingsPageScale.
                    if (scalePage!=null){
                        ((SettingsPageScale)scalePage).configScales();
                    }
                    break;
            }
    }

}
