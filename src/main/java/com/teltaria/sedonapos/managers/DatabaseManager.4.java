package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Comerciant;
import com.teltaria.sedonapos.pojos.Delegat;
import com.teltaria.sedonapos.pojos.Factura;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DatabaseManager {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must not parse from two calls
     * at once. Locale.US keeps the pattern independent of the device locale. Stored timestamps
     * must match this pattern exactly, e.g. "2020-01-31 14:05:09".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private HashList<Integer, Client> cachedClients;
    private Comerciant comerciant;
    volatile HashList<Integer, Bon>cachedReceipts;
    volatile HashList<Integer, Factura> cachedInvoices;
    volatile HashList<Integer, Chitanta> cachedCashReceipts;
    volatile HashList<Integer, Comanda> cachedCommands;
    volatile HashList<Integer, Aviz> cachedNotices;
    /**
     * Flags 0 means OPEN_READWRITE without CREATE_IF_NECESSARY, so the file at getDbPath() must
     * already exist. Otherwise constructing this manager throws.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, 0);

    private Exception lastSqlException = null;

    public Exception getLastSqlException() {
        return lastSqlException;
    }

    /**
     * Loads all receipts once, then serves them from cachedReceipts until resetClientDocuments
     * clears it. On any failure it returns null, stores the cause in lastSqlException and leaves
     * the cache null, so the next call retries.
     */
    public HashList<Integer, Bon> getReceipts() {
        try {
            // The volatile field is read once into a local. A concurrent resetClientDocuments
            // therefore cannot turn the value null between the check and the return. Two threads
            // may still both load; the last one to finish sets the cache.
            HashList<Integer, Bon> receipts = cachedReceipts;
            if(receipts == null){
                receipts = new HashList<>();
                Cursor cursor = null;
                try {
                    cursor = myDb.rawQuery("SELECT id, id_operator, id_client, id_factura, numar, " +
                            "data_ora, cui_beneficiar, email, total, totalDiscount, " +
                            "remainingValue, changeValue, totalPaid, dailyReportNumber, " +
                            "printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, " +
                            "beforeFooterText, printerSerialNumber, llong, llat, synced, sync_time, id_gestiune, id_pos FROM bonuri", null);
                    // Column indexes follow the SELECT list above; reordering either side needs
                    // the other changed too.
                    if (cursor.moveToFirst())
                        do {
                            Bon b = new Bon();
                            b.setId(cursor.getInt(0));
                            b.setId_operator(cursor.getInt(1));
                            b.setId_client(cursor.isNull(2) ? null : cursor.getInt(2));
                            if(cursor.isNull(3))
                                b.setId_factura(null);
                            else
                                b.setId_factura(cursor.getInt(3));
                            b.setNumar(cursor.isNull(4) ? null : cursor.getInt(4));
                            // data_ora must be non-null and well formed. A bad value throws and
                            // discards the whole load, not just this row.
                            b.setData_ora(dateFormat.parse(cursor.getString(5)));
                            b.setCui_beneficar(cursor.getString(6));
                            b.setEmail(cursor.getString(7));
                            // new BigDecimal(double) keeps the exact binary expansion, e.g. 0.1
                            // becomes 0.1000000000000000055511151231257827…. setScale(2, HALF_UP)
                            // brings it back to 0.10.
                            b.setTotal(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            b.setTotalDiscount(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            b.setRemainingValue(new BigDecimal(cursor.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            b.setChangeValue(new BigDecimal(cursor.getDouble(11)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            b.setTotalPaid(new BigDecimal(cursor.getDouble(12)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            b.setDailyReportNumber(cursor.getInt(13));
                            b.setPrintStatus(cursor.getInt(14));
                            b.setFiscalNumber(cursor.getInt(15));
                            b.setFiscalNumberOnDailyReport(cursor.getInt(16));
                            b.setAfterHeaderText(cursor.getString(17));
                            b.setBeforeFooterText(cursor.getString(18));
                            b.setPrinterSerialNumber(cursor.getString(19));
                            // Coordinates are not rescaled, so they keep the full double
                            // expansion.
                            b.setLlong(cursor.isNull(20)?null:new BigDecimal(cursor.getDouble(20)));
                            b.setLlat(cursor.isNull(21)?null:new BigDecimal(cursor.getDouble(21)));
                            b.setSynced(cursor.getInt(22) != 0);
                            // sync_time is optional; when it is NULL the field is simply left
                            // unset.
                            if(!cursor.isNull(23))
                                b.setSync_time(dateFormat.parse(cursor.getString(23)));
                            b.setId_gestiune(cursor.isNull(24) ? null : cursor.getInt(24));
                            b.setId_pos(cursor.isNull(25) ? null : cursor.getInt(25));
                            receipts.put(b.getId(),b);
                        } while (cursor.moveToNext());
                    cursor.close();
                    // Receipts must be loaded before their lines and payments, which are attached
                    // to them by id_bon. The filter skips lines that belong only to an invoice,
                    // order or notice.
                    cursor = myDb.rawQuery("SELECT id, id_bon, id_factura, id_comanda , id_produs, cantitate, tip_discount, " +
                            "valoare_discount, pret_fara_tva, cota_tva, pret, after_product_text, display_name" +
                            ", valoare_discount_fara_tva, valoare_discount_real, valoare_net_fara_tva, valoare_brut_fara_tva" +
                            ", valoare_net, valoare_brut, total_tva, total_tva_net, id_aviz FROM bonuri_produse WHERE id_bon IS NOT NULL;", null);
                    if (cursor.moveToFirst())
                        do {
                            BonProdus p = new BonProdus();
                            p.setId(cursor.getInt(0));
                            p.setId_bon(cursor.isNull(1) ? null : cursor.getInt(1));
                            p.setId_factura(cursor.isNull(2) ? null : cursor.getInt(2));
                            p.setId_comanda(cursor.isNull(3) ? null : cursor.getInt(3));
                            p.setId_produs(cursor.getInt(4));
                            // Quantity keeps three decimals, money keeps two.
                            p.setCantitate(new BigDecimal(cursor.getDouble(5)).setScale(3, BigDecimal.ROUND_HALF_UP));
                            p.setTip_discount(cursor.getInt(6));
                            p.setValoare_discount(new BigDecimal(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setPret_fara_tva(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setCota_tva(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setPret(new BigDecimal(cursor.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setAfter_product_text(cursor.getString(11));
                            p.setDisplay_name(cursor.getString(12));
                            p.setValoare_discount_fara_tva(new BigDecimal(cursor.getDouble(13)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setValoare_discount_real(new BigDecimal(cursor.getDouble(14)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setValoare_net_fara_tva(new BigDecimal(cursor.getDouble(15)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setValoare_brut_fara_tva(new BigDecimal(cursor.getDouble(16)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setValoare_net(new BigDecimal(cursor.getDouble(17)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setValoare_brut(new BigDecimal(cursor.getDouble(18)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setTotal_tva(new BigDecimal(cursor.getDouble(19)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setTotal_tva_net(new BigDecimal(cursor.getDouble(20)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            p.setId_aviz(cursor.isNull(21) ? null : cursor.getInt(21));
                            // Every selected line must point to a receipt loaded above. If
                            // attaching it throws, the catch drops the entire map.
                            receipts.get(p.getId_bon()).getProduse().add(p);
                        } while (cursor.moveToNext());
                    cursor.close();
                    // Payments are not filtered, so every row here must reference an existing
                    // receipt for the load to succeed.
                    cursor = myDb.rawQuery("SELECT id, id_bon, id_metoda_plata, suma FROM bonuri_plati;", null);
                    if (cursor.moveToFirst())
                        do {
                            BonPlata p = new BonPlata();
                            p.setId(cursor.getInt(0));
                            p.setId_bon(cursor.getInt(1));
                            p.setId_metoda_plata(cursor.getInt(2));
                            p.setSuma(new BigDecimal(cursor.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            receipts.get(p.getId_bon()).getPlati().add(p);
                        } while (cursor.moveToNext());
                    cursor.close();
                } catch (Exception e) {
                    receipts = null;
                    lastSqlException = e;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    cachedReceipts = receipts;
                }
            }
            return receipts;
        } catch (Throwable thrown) {
            // passes any unexpected throwable on unchanged
            throw rethrow$(thrown);
        }
    }

    /**
     * Same load-once pattern as getReceipts: returns null on failure and records the cause in
     * lastSqlException.
     */
    public HashList<Integer, Chitanta> getChitante() {
        try {
            HashList<Integer, Chitanta> cashReceipts = cachedCashReceipts;
            if(cashReceipts == null){
                cashReceipts = new HashList<>();
                Cursor cursor = null;
                try {
                    cursor = myDb.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, suma, descriere, obs1, obs2, llong, llat, synced, sync_time, id_gestiune, id_pos FROM chitante", null);
                    if (cursor.moveToFirst())
                        do {
                            Chitanta c = new Chitanta();
                            c.setId(cursor.getInt(0));
                            c.setId_operator(cursor.getInt(1));
                            c.setId_client(cursor.getInt(2));
                            c.setSerie(cursor.getString(3));
                            c.setNumar(cursor.getInt(4));
                            c.setData(dateFormat.parse(cursor.getString(5)));
                            c.setSuma(new BigDecimal(cursor.getDouble(6))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP));
                            c.setDescriere(cursor.getString(7));
                            c.setObs1(cursor.getString(8));
                            c.setObs2(cursor.getString(9));
                            c.setLlong(cursor.isNull(10)?null:new BigDecimal(cursor.getDouble(10)));
                            c.setLlat(cursor.isNull(11)?null:new BigDecimal(cursor.getDouble(11)));
                            c.setSynced(cursor.getInt(12) != 0);
                            if(!cursor.isNull(13))
                                c.setSync_time(dateFormat.parse(cursor.getString(13)));
                            c.setId_gestiune(cursor.isNull(14) ? null : cursor.getInt(14));
                            c.setId_pos(cursor.isNull(15) ? null : cursor.getInt(15));
                            cashReceipts.put(c.getId(),c);
                        } while (cursor.moveToNext());
                } catch (Exception e) {
                    cashReceipts = null;
                    lastSqlException = e;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cachedCashReceipts = cashReceipts;
                }
            }
            return cashReceipts;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Clients are cached like receipts, but resetClientDocuments does not clear this cache. Once
     * loaded, clients are read from the database only again after a failed load.
     */
    public HashList<Integer, Client> getClients() {
        try {
            HashList<Integer, Client> clients = cachedClients;
            if(clients==null){
                Cursor cursor = null;
                clients = new HashList<>();
                try {
                    cursor = myDb.rawQuery("SELECT id, nume,af, cod_fiscal, reg_com, adresa, judet,email,telefon, cont, banca, alte1, alte2, alte3, discount," +
                            "synced, editable, active, disabled, alte4, alte5 FROM clienti", null);
                    if (cursor.moveToFirst()) do {
                        Client c = new Client();
                        c.setId(cursor.getInt(0));
                        c.setName(cursor.getString(1));
                        c.setAf(cursor.getString(2));
                        c.setCodFiscal(cursor.getString(3));
                        c.setRegCom(cursor.getString(4));
                        c.setAdresa(cursor.getString(5));
                        c.setJudet(cursor.getString(6));
                        c.setEmail(cursor.getString(7));
                        c.setTelefon(cursor.getString(8));
                        c.setCont(cursor.getString(9));
                        c.setBanca(cursor.getString(10));
                        c.setAlte1(cursor.getString(11));
                        c.setAlte2(cursor.getString(12));
                        c.setAlte3(cursor.getString(13));
                        c.setDiscount(new BigDecimal(cursor.getDouble(14)).setScale(2,BigDecimal.ROUND_HALF_UP));
                        c.setSynced(cursor.getInt(15) != 0);
                        c.setEditable(cursor.getInt(16) != 0);
                        c.setActive(cursor.getInt(17)!=0);
                        c.setDisabled(cursor.getInt(18)!=0);
                        c.setAlte4(cursor.getString(19));
                        c.setAlte5(cursor.getString(20));
                        clients.put(c.getId(), c);
                    } while (cursor.moveToNext());
                    cursor.close();
                    // Delegates are attached to clients loaded by the previous query, so each
                    // id_client must match a row in clienti.
                    cursor = myDb.rawQuery("SELECT id, id_client, nume, ci, mijloc_transport, synced, editable FROM delegati", null);
                    if (cursor.moveToFirst())
                        do {
                            Delegat d = new Delegat();
                            d.setId(cursor.getInt(0));
                            d.setId_client(cursor.getInt(1));
                            d.setNume(cursor.getString(2));
                            d.setCi(cursor.getString(3));
                            d.setMijloc_transport(cursor.getString(4));
                            d.setSynced(cursor.getInt(5) != 0);
                            d.setEditable(cursor.getInt(6) != 0);
                            clients.get(d.getId_client()).getDelegati().add(d);
                        } while (cursor.moveToNext());
                }catch (Exception e) {
                    clients = null;
                    lastSqlException = e;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cachedClients = clients;
                }
            }
            return clients;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Only the first row of comercianti is used. An empty table gives null, and since null is what
     * gets cached, the table is queried again on the next call.
     */
    public Comerciant getComerciant() {
        try {
            Comerciant result = comerciant;
            if(result==null){
                Cursor cursor = null;
                try {
                    cursor = myDb.rawQuery("SELECT " +
                            "id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,synced,editable,telefon FROM comercianti LIMIT 1;", null);
                    if (cursor.moveToFirst()) {
                        result = new Comerciant();
                        result.setId(cursor.getInt(0));
                        result.setNume(cursor.getString(1));
                        result.setCod_fiscal(cursor.getString(2));
                        result.setReg_com(cursor.getString(3));
                        result.setAdresa(cursor.getString(4));
                        result.setJudet(cursor.getString(5));
                        result.setCont(cursor.getString(6));
                        result.setBanca(cursor.getString(7));
                        result.setCap_soc(cursor.getString(8));
                        result.setAlte1(cursor.getString(9));
                        result.setAlte2(cursor.getString(10));
                        result.setAlte3(cursor.getString(11));
                        result.setSynced(cursor.getInt(12) != 0);
                        result.setEditable(cursor.getInt(13) != 0);
                        result.setTelefon(cursor.getString(14));
                    }
                } catch (Exception e) {
                    result = null;
                    lastSqlException = e;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    comerciant = result;
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Clears only the document caches; each getter reloads from the database on its next call.
     * Clients and the merchant stay cached. Writes made through getMyDb() are not reflected until
     * this is called.
     */
    public void resetClientDocuments() {
        cachedReceipts = null;
        cachedInvoices = null;
        cachedCashReceipts = null;
        cachedCommands = null;
        cachedNotices = null;
    }

    /**
     * Fills id_gestiune only where it is NULL, so existing assignments are kept and a second run
     * changes nothing. All five tables change together or not at all.
     */
    public boolean updateDocsNullAdminId(int adminId) {
        try {
            myDb.beginTransaction();
            myDb.execSQL(String.format("UPDATE bonuri SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE facturi SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE chitante SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE avize SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE comenzi SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            // Without this mark, endTransaction rolls back every UPDATE above.
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE", "Updated null id_gestiune");
            return true;
        }catch (Exception e){
            // Ending the transaction without setTransactionSuccessful rolls back whatever already
            // ran. Returning false tells the caller to look at getLastSqlException().
            if(myDb.inTransaction()){
                myDb.endTransaction();
            }
            lastSqlException = e;
        }
        return false;
    }

    /**
     * Same all-or-nothing rule as updateDocsNullAdminId, applied to id_pos.
     */
    public boolean updateDocsNullPosId(int posId) {
        try {
            myDb.beginTransaction();
            myDb.execSQL(String.format("UPDATE bonuri SET id_pos = %d WHERE id_pos IS NULL;", posId));
            myDb.execSQL(String.format("UPDATE facturi SET id_pos = %d WHERE id_pos IS NULL;", posId));
            myDb.execSQL(String.format("UPDATE chitante SET id_pos = %d WHERE id_pos IS NULL;", posId));
            myDb.execSQL(String.format("UPDATE avize SET id_pos = %d WHERE id_pos IS NULL;", posId));
            myDb.execSQL(String.format("UPDATE comenzi SET id_pos = %d WHERE id_pos IS NULL;", posId));
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE", "Updated null id_pos");
            return true;
        }catch (Exception e){
            if(myDb.inTransaction()){
                myDb.endTransaction();
            }
            lastSqlException = e;
        }
        return false;
    }

    public SQLiteDatabase getMyDb() {
        return myDb;
    }

    /**
     * A failure to close is only logged, never rethrown.
     */
    public void closeDb(){
        try{
            if(myDb!=null)myDb.close();
        }catch (Exception e){
            Log.d("test", "error closing db " + e);
        }
    }

    /**
     * Static because the field initializer of myDb calls it before any instance state exists. The
     * result has the form /data/data/<package>/databases/teltaria.db.
     */
    public static String getDbPath(){
        return Environment.getDataDirectory()
                + "/data/"
                + TeltariaPosApp.getContext().getPackageName()
                + "/databases/teltaria.db";
    }
}
