/*
 * Holds the receipt being built at the point of sale, the index of the selected line, and a list
 * of Handlers that receive integer-coded messages when the basket or related settings change.
 * addQuantity either merges a quantity into an existing line or creates a new line, checks stock
 * through noNegativeSale, recalculates the line and receipt totals, and broadcasts message 1. The
 * boolean flags are plain state that other code sets and later reads; setting one sends no
 * message.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Produs;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CurrentBasket {
    private Bon currentBon;
    /**
     * -1 means no line selected. createNewBon resets it to -1, and adding the first new line sets
     * it to 0.
     */
    private int selectedProductIndex = -1;

    /**
     * These flags are only stored and returned here; nothing in this class acts on them.
     */
    private boolean updateLanguage = false;
    private boolean updateProductList = false;
    private boolean updateBasketProdList = false;
    private boolean updateClientLineList = false;
    private boolean updateClientBasketList = false;
    private boolean updatePayMethods = false;
    private boolean restartApp = false;
    private boolean updateAllowPriceChange = false;
    private boolean resetVisibleProductList = false;
    private boolean resetVisibleDepartmentList = false;
    private boolean configureProductsAdapter = false;

    /**
     * Guarded by its own monitor in addHandler, removeHandler and sendMessage, so registration
     * changes wait for a broadcast in progress to finish.
     */
    final private ArrayList<Handler> handlers = new ArrayList<>();
    private int documentAction;

    public CurrentBasket() {
        currentBon = new Bon();
    }

    /**
     * Lazily recreates the receipt if it is null, so callers of this getter always get a receipt.
     */
    public Bon getCurrentBon() {
        if (currentBon == null) {
            currentBon = new Bon();
        }
        return currentBon;
    }

    public void createNewBon() {
        currentBon = new Bon();
        selectedProductIndex = -1;
        sendMessage(0, null);
    }

    /**
     * Sends the same code to every registered handler, each on its own thread's queue.
     */
    private void sendMessage(int what, Object obj) {
        synchronized (handlers) {
            for (Handler h : handlers) {
                // A separate Message per handler, because an Android Message that has been sent
                // cannot be sent again while it is queued.
                Message m = new Message();
                m.obj = obj;
                m.what = what;
                h.sendMessage(m);
            }
        }
    }

    /**
     * Returns true when the sale must be blocked because stock would fall below zero. The check
     * only applies when the Manager forbids negative-stock sales, and service products are never
     * blocked. The alert is shown only when actionProdIsInBasket is true.
     */
    public boolean noNegativeSale(Context context, BonProdus prod, Produs produs, BigDecimal quantity, boolean actionProdIsInBasket) {
        if (Manager.getManager().cannotSellNegativeStock()) {
            if (Manager.getManager().getAllowMultipleProduct()) {
                // With several lines allowed for one product, the other lines' quantities are
                // added. Example: stock 5, another line holding 3, request 4 gives 7, and 5 - 7 =
                // -2 < 0, so the sale is blocked.
                for (BonProdus basketProd : currentBon.getProduse()) {
                    if (basketProd != prod && basketProd.getId_produs().equals(prod.getId_produs())) {
                        quantity = quantity.add(basketProd.getCantitate());
                    }
                }
            }

            if (produs == null) {
                produs = prod.getProdus();
            }
            // Stock is read for the current administration's id and compared with the total
            // quantity requested.
            if (!produs.getService() && produs.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).subtract(quantity).compareTo(new BigDecimal("0")) == -1) {
                if (actionProdIsInBasket) {
                    TeltariaPosApp.showAlert(context, context.getString(R.string.basket_product_not_on_stock));
                }
                return true;
            }
        }
        return false;
    }

    public synchronized void addQuantity(Context context, int productId, BigDecimal quantity) {
        addQuantity(context, productId, quantity, null);
    }
    /**
     * Quantities may be negative to reduce a line. customPrice, when given, replaces the product's
     * list price only on a newly created line.
     */
    public synchronized void addQuantity(Context context, int productId, BigDecimal quantity, BigDecimal customPrice) {
        // A null or zero quantity changes nothing and sends no message.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // When one line per product is enforced, an existing line for the id absorbs the quantity
        // instead of a new line being added.
        if (!Manager.getManager().getAllowMultipleProduct()) {
            for (BonProdus prod : currentBon.getProduse()) {
                if (prod.getId_produs().intValue() == productId) {
                    BigDecimal qty;
                    qty = prod.getCantitate().add(quantity);
                    // A sum of exactly zero becomes one, e.g. a line of 2 with -2 added ends at 1,
                    // so the line is not left at zero.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        qty = BigDecimal.ONE;
                    }
                    // The stock check uses the line's new total quantity, not just the amount
                    // being added.
                    if (noNegativeSale(context, prod, null, qty, true)) {
                        return;
                    }

                    prod.setCantitate(qty);
                    prod.calculateTotals();

                    currentBon.calculateTotalReceipt();
                    sendMessage(1, null);
                    return;
                }
            }
        }
        // New line path: the product is looked up by id in the database's product map, and its
        // unit, price (unless overridden) and VAT rate are copied onto the line.
        Produs produs = Manager.getManager().getDb().getProducts().get(productId);
        BonProdus prod = new BonProdus();
        prod.setProdus(produs);
        prod.setNumeUnitateMasura(produs.getNumeUnitateMasura());
        if (noNegativeSale(context, prod, produs, quantity, true)) {
            return;
        }

        prod.setCantitate(quantity);
        if (customPrice == null) {
            prod.setPret(produs.getPret());
        } else {
            prod.setPret(customPrice);
        }
        prod.setCota_tva(produs.getCota_tva());
        prod.calculateTotals();
        currentBon.getProduse().add(prod);
        getCurrentBon().calculateTotalReceipt();
        // The first line added to an empty selection becomes the selected one; an existing
        // selection is kept.
        if (selectedProductIndex == -1) {
            selectedProductIndex = 0;
        }
        sendMessage(1, null);
    }

    public void refreshClient() {
        sendMessage(2, null);
    }

    public void dataSetChanged() {
        sendMessage(4, null);
    }

    public void resetVisibleProds() {
        sendMessage(8, null);
    }

    public void resetVisibleDepts() {
        sendMessage(9, null);
    }

    public void configBasketMenuPrinters() {
        sendMessage(3, null);
    }

    public int getDocumentAction() {
        return documentAction;
    }

    public void setDocumentAction(int documentAction) {
        this.documentAction = documentAction;
    }

    public void addHandler(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public int getSelectedProductIndex() {
        return selectedProductIndex;
    }

    public void setSelectedProductIndex(int selectedProductIndex) {
        this.selectedProductIndex = selectedProductIndex;
    }

    /**
     * Expects selectedProductIndex to point at an existing line of the current receipt.
     */
    public BonProdus getCurrentProduct() {
        return currentBon.getProduse().get(selectedProductIndex);
    }

    public boolean isUpdateLanguage() {
        return updateLanguage;
    }

    public void setUpdateLanguage(boolean updateLanguage) {
        this.updateLanguage = updateLanguage;
    }

    public boolean isUpdateProductList() {
        return updateProductList;
    }

    public void setUpdateProductList(boolean updateProductList) {
        this.updateProductList = updateProductList;
    }

    public boolean isUpdateBasketProdList() {
        return updateBasketProdList;
    }

    public void setUpdateBasketProdList(boolean updateBasketProdList) {
        this.updateBasketProdList = updateBasketProdList;
    }

    public boolean isUpdateClientLineList() {
        return updateClientLineList;
    }

    public void setUpdateClientLineList(boolean updateClientLineList) {
        this.updateClientLineList = updateClientLineList;
    }

    public boolean isUpdateClientBasketList() {
        return updateClientBasketList;
    }

    public void setUpdateClientBasketList(boolean updateClientBasketList) {
        this.updateClientBasketList = updateClientBasketList;
    }

    public boolean isUpdatePayMethods() {
        return updatePayMethods;
    }

    public void setUpdatePayMethods(boolean updatePayMethods) {
        this.updatePayMethods = updatePayMethods;
    }

    public boolean isUpdateAllowPriceChange() {
        return updateAllowPriceChange;
    }

    public void setUpdateAllowPriceChange(boolean updateAllowPriceChange) {
        this.updateAllowPriceChange = updateAllowPriceChange;
    }

    public boolean isConfigureProductsAdapter() {
        return configureProductsAdapter;
    }

    public void setConfigureProductsAdapter(boolean configureProductsAdapter) {
        this.configureProductsAdapter = configureProductsAdapter;
    }

    public boolean isRestartApp() {
        return restartApp;
    }

    public void setRestartApp(boolean restartApp) {
        this.restartApp = restartApp;
    }

    public boolean isResetVisibleProductList() {
        return resetVisibleProductList;
    }

    public void setResetVisibleProductList(boolean resetVisibleProductList) {
        this.resetVisibleProductList = resetVisibleProductList;
    }

    public boolean isResetVisibleDepartmentList() {
        return resetVisibleDepartmentList;
    }

    public void setResetVisibleDepartmentList(boolean resetVisibleDepartmentList) {
        this.resetVisibleDepartmentList = resetVisibleDepartmentList;
    }

    /**
     * Product ids in line order, with an id repeated when one product has several lines. Returns
     * an empty list if there is no receipt.
     */
    public ArrayList<Integer> getProductsIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (currentBon != null){
            for (int i = 0; i < currentBon.getProduse().size(); i ++) {
                ids.add(currentBon.getProduse().get(i).getId_produs());
            }
        }
        return ids;
    }

    public void notifyDepartmentChange() {
        sendMessage(5, null);
    }

    public void notifySyncChange() {
        sendMessage(6, null);
    }

    public void notifyBackupChange() {
        sendMessage(10, null);
    }

    public void notifyPrintChange() {
        sendMessage(7, null);
    }

    public void notifyProductPermissionChange() {
        sendMessage(20, null);
    }
}
