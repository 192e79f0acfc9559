/*
 * Checks how a receipt is saved through the app's database layer. Stock rows are inserted straight
 * into a fresh database, and saveReceipt fills and saves a receipt the way the selling screens do.
 * The test then saves the same receipt a second time and reads everything back to compare the
 * number, totals, lines, payments and remaining stock. saveReceipt is static and package-visible,
 * so RecordsListTest reuses it to get a saved receipt.
 */
package com.teltaria.sedonapos;

import android.database.sqlite.SQLiteDatabase;

import com.teltaria.sedonapos.activities.CurrentBasket;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A receipt built in the basket is stored with its lines and payments and takes its goods off the stock. */
public class ReceiptStoreTest extends AppTest {

    @Test
    public void savedReceiptReadsBackAndTakesStockOnce() throws Exception {
        File file = createDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Stock of 10 for product 1 and 5 for product 2, both in administration 1.
        db.insert("stocuri", null, values("id_produs", 1, "id_gestiune", 1, "cantitate", 10.0, "synced", 1));
        db.insert("stocuri", null, values("id_produs", 2, "id_gestiune", 1, "cantitate", 5.0, "synced", 1));
        db.close();

        Manager manager = Manager.getManager();
        // The counter is read before the save: the receipt should take this number and leave the
        // counter one higher.
        int number = manager.getBonCurrentNumber();
        Bon bon = saveReceipt(false);
        // Saved again after printing (the printers' callback): the update path must not take stock again.
        bon.setFiscalNumber(77);
        assertTrue(manager.getDb().saveBon(bon, true, true, false));
        // The counter rose by one across two saveBon calls, so the second save used no new number.
        assertEquals(number + 1, (int) manager.getBonCurrentNumber());

        // The manager's database is reset before the values are read back by the receipt's id.
        manager.resetDb();
        Bon read = manager.getDb().getReceipts().get(bon.getId());
        assertEquals(number, (int) read.getNumar());
        // 22.50 is 3 Water at 2.50 (7.50) plus the cheese's 15.00, and the change is 25 − 22.50 =
        // 2.50.
        assertEquals(new BigDecimal("22.50"), read.getTotal());
        assertEquals(new BigDecimal("2.50"), read.getChangeValue());
        assertEquals(77, (int) read.getFiscalNumber());
        assertEquals("Main store", read.getGestiune().getNume());
        assertEquals(2, read.getProduse().size());
        BonProdus cheese = read.getProduse().get(1);
        assertEquals(2, (int) cheese.getId_produs());
        assertEquals(new BigDecimal("0.500"), cheese.getCantitate());
        assertEquals(new BigDecimal("15.00"), cheese.getValoare_net());
        assertEquals(1, read.getPlati().size());
        assertEquals(1, (int) read.getPlati().get(0).getId_metoda_plata());
        assertEquals(new BigDecimal("25.00"), read.getPlati().get(0).getSuma());
        // Stock 10 − 3 = 7.000 and 5 − 0.5 = 4.500, taken once despite the two saves.
        assertEquals(new BigDecimal("7.000"), manager.getDb().getProducts().get(1).getStocDinGestiuneId(1));
        assertEquals(new BigDecimal("4.500"), manager.getDb().getProducts().get(2).getStocDinGestiuneId(1));
    }

    /**
     * Sells 3 Water and 0.5 kg Cheese for 25 in cash, the receipt filled as BasketActivity and
     * PayActivity fill it, and saves it.
     */
    static Bon saveReceipt(boolean notifySync) {
        Manager manager = Manager.getManager();
        CurrentBasket basket = manager.getCurrentBasket();
        basket.addQuantity(RuntimeEnvironment.getApplication(), 1, new BigDecimal("3"));
        basket.addQuantity(RuntimeEnvironment.getApplication(), 2, new BigDecimal("0.5"));
        Bon bon = basket.getCurrentBon();
        bon.setPayMethod(1, new BigDecimal("25"));
        bon.setGestiune(manager.getDb().getAdministrations().get(1));
        bon.setPos(manager.getDb().getPosTerminals().get(1));
        bon.setData_ora(new Date());
        bon.setId_operator(1);
        bon.setNumar(manager.getBonCurrentNumber());
        assertTrue(manager.getDb().saveBon(bon, true, true, notifySync));
        basket.createNewBon();
        return bon;
    }
}
