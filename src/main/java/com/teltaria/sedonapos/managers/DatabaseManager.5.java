package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Factura;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DatabaseManager {

    /**
     * SimpleDateFormat is not thread-safe. Parses on this shared instance must not run
     * concurrently from different threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The database is opened read-write when the object is created, so a failure to open throws
     * from construction.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);

    /**
     * Each failed load overwrites this. The loaders here never clear it, so it can hold an error
     * from an earlier call.
     */
    private Exception lastSqlException;

    private HashList<Integer, Department> cachedDepartments;
    private HashList<Integer, Department> cachedActiveDepartments;
    /**
     * Volatile makes a finished load visible to other threads. The null check is not locked, so
     * two callers can both run a full load, and the last one to finish is the one cached.
     */
    volatile HashList<Integer, Aviz> cachedNotices;
    volatile HashList<Integer, Factura> cachedInvoices;

    public HashList<Integer, Department> getDepartments(boolean activeOnly){
        Cursor cursor = null;
        // The fields are read into locals once, so the later checks and return work on one
        // consistent pair.
        HashList<Integer, Department> result = cachedDepartments;
        HashList<Integer, Department> tmpActiveDepts = cachedActiveDepartments;

        // The cache is reused only when both maps are present. A failed load nulls both, so the
        // next call retries.
        if(result == null || tmpActiveDepts == null){
            result = new HashList<>();
            tmpActiveDepts = new HashList<>();
            try {
                // Rows arrive sorted by order_flag, and both maps are filled in that order.
                cursor = myDb.rawQuery(
                        "SELECT id, id_imagine, nume, order_flag, askquantity, askprice, synced, editable, active, " +
                                "cf1, cf2, cf3, cf4, cf5, descriere, use_scale " +
                                "FROM departamente ORDER BY order_flag;",
                        null);

                // Move to first row
                if (cursor.moveToFirst()) {
                    do {
                        Department department = new Department();
                        department.setId(cursor.getInt(0));
                        department.setId_imageine(cursor.getInt(1));
                        department.setNume(cursor.getString(2));
                        department.setOrder_flag(cursor.getInt(3));
                        department.setAskQuantity(cursor.getInt(4));
                        department.setAskPrice(cursor.getInt(5));
                        // Flags are stored as integers, and any nonzero value counts as true.
                        department.setSynced(cursor.getInt(6) != 0);
                        department.setEditable(cursor.getInt(7) != 0);
                        department.setActive(cursor.getInt(8) != 0);
                        department.setCf1(cursor.getString(9));
                        department.setCf2(cursor.getString(10));
                        department.setCf3(cursor.getString(11));
                        department.setCf4(cursor.getString(12));
                        department.setCf5(cursor.getString(13));
                        department.setDescriere(cursor.getString(14));
                        department.setUseScale(cursor.getInt(15));
                        result.put(department.getId(), department);
                        if(department.getActive()){
                            tmpActiveDepts.put(department.getId(), department);
                        }
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                result = null;
                tmpActiveDepts = null;
                lastSqlException = e;
            }
            finally {
                if ((cursor != null)) {
                    cursor.close();
                }
                // Both caches are written together, as lists on success or as nulls on failure, so
                // the check at the top never sees one without the other.
                cachedDepartments = result;
                cachedActiveDepartments = tmpActiveDepts;
            }
            if(result == null){
                // On failure, null is returned for both activeOnly values, and the cause is in
                // lastSqlException.
                return activeOnly ? null : null;
            }
        }
        // Callers get the cached map itself, not a copy. The active map holds the same Department
        // objects as the full map.
        return activeOnly ? tmpActiveDepts : result;
    }

    public HashList<Integer, Factura> getFacturi(){
        Cursor cursor = null;
        HashList<Integer, Factura> result = cachedInvoices;

        if(result == null){
            result = new HashList<>();
            try {
                cursor = myDb.rawQuery(
                        "SELECT id, id_client, id_operator, serie, numar, data, metoda_plata, total_fara_tva, total_tva, total_de_plata, " +
                                "delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, from_bon, " +
                                "llong, llat, synced, sync_time, id_gestiune, id_pos, from_aviz FROM facturi;",
                        null);

                // Move to first row
                if (cursor.moveToFirst()) {
                    do {
                        Factura factura = new Factura();
                        factura.setId(cursor.getInt(0));
                        factura.setId_client(cursor.getInt(1));
                        factura.setId_operator(cursor.getInt(2));
                        factura.setSerie(cursor.getString(3));
                        factura.setNumar(cursor.getInt(4));
                        // A NULL or unparsable data value throws, and the whole invoice load
                        // fails.
                        factura.setData(dateFormat.parse(cursor.getString(5)));
                        factura.setMetoda_plata(cursor.getString(6));
                        // new BigDecimal(double) keeps the double's exact binary value, so
                        // rounding to cents can land below the written value. For example, a
                        // stored 1.005 is really 1.00499999…, and HALF_UP turns it into 1.00, not
                        // 1.01.
                        factura.setTotal_fara_tva(new BigDecimal(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        factura.setTotal_tva(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        factura.setTotal_de_plata(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        factura.setDelegat_nume(cursor.getString(10));
                        factura.setDelegat_ci(cursor.getString(11));
                        factura.setIntocmit_nume(cursor.getString(12));
                        factura.setIntocmit_cnp(cursor.getString(13));
                        factura.setMijloc_transport(cursor.getString(14));
                        factura.setObs1(cursor.getString(15));
                        factura.setObs2(cursor.getString(16));
                        factura.setFrom_bon(cursor.getInt(17) != 0);
                        // NULL coordinates stay null. Without the isNull check, getDouble would
                        // return 0, a real position. Coordinates are not rounded.
                        factura.setLlong(cursor.isNull(18) ? null :new BigDecimal(cursor.getDouble(18)));
                        factura.setLlat(cursor.isNull(19) ? null :new BigDecimal(cursor.getDouble(19)));
                        factura.setSynced(cursor.getInt(20) != 0);
                        // sync_time is parsed only when present. Otherwise it stays at the Factura
                        // default, because parsing a null string would throw.
                        if(!cursor.isNull(21)){
                            factura.setSync_time(dateFormat.parse(cursor.getString(21)));
                        }
                        // The nullable ids are checked first because getInt on NULL returns 0,
                        // which would look like a real id.
                        factura.setId_gestiune(cursor.isNull(22) ? null : cursor.getInt(22));
                        factura.setId_pos(cursor.isNull(23) ? null : cursor.getInt(23));
                        factura.setFrom_aviz(cursor.getInt(24) != 0);
                        result.put(factura.getId(), factura);

                    } while (cursor.moveToNext());
                }
                // Close each cursor before the variable is reused; finally only sees the last one,
                // so an earlier open cursor would leak.
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }

                cursor = myDb.rawQuery(
                        "SELECT id_factura, tip_doc_inc, id_doc_inc, suma FROM facturi_incasari;",
                        null);

                //fetch incasarile
                if (cursor.moveToFirst()) {
                    do {
                        // If a payment row's id_factura matches no loaded invoice, factura is null
                        // and the next line throws. The whole load then fails and the cache stays
                        // null.
                        Factura factura = result.get(cursor.getInt(0));
                        // tip_doc_inc decides what id_doc_inc points to. DOC_INCASARE_BON means a
                        // receipt, and that receipt is also added to the invoice's getBonuri().
                        // Any other value is looked up through getChitante().
                        if(cursor.getInt(1) == Factura.DOC_INCASARE_BON){
                            Bon bon = getReceipts().get(cursor.getInt(2));
                            factura.new Incasare(bon, new BigDecimal(cursor.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            factura.getBonuri().add(bon);
                        } else{
                            factura.new Incasare(getChitante().get(cursor.getInt(2)), new BigDecimal(cursor.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        }
                    } while (cursor.moveToNext());
                }

                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }

                //fetch artiolelor pt fiecare factura
                cursor = myDb.rawQuery(
                        "SELECT id, id_bon, id_factura, id_comanda , id_produs, cantitate, tip_discount, valoare_discount, pret_fara_tva, cota_tva, pret, " +
                                "after_product_text, display_name, valoare_discount_fara_tva, valoare_discount_real, valoare_net_fara_tva, " +
                                "valoare_brut_fara_tva, valoare_net, valoare_brut, total_tva, total_tva_net, id_aviz " +
                                "FROM bonuri_produse WHERE id_factura IS NOT NULL AND id_bon IS NULL;",
                        null);

                if (cursor.moveToFirst()) {
                    do {
                        BonProdus produs = new BonProdus();
                        produs.setId(cursor.getInt(0));
                        produs.setId_bon(cursor.isNull(1) ? null : cursor.getInt(1));
                        produs.setId_factura(cursor.isNull(2) ? null : cursor.getInt(2));
                        produs.setId_comanda(cursor.isNull(3) ? null : cursor.getInt(3));
                        produs.setId_produs(cursor.getInt(4));
                        // Quantities keep three decimals, while money keeps two. For example, 0.5
                        // becomes 0.500.
                        produs.setCantitate(new BigDecimal(cursor.getDouble(5)).setScale(3, BigDecimal.ROUND_HALF_UP));
                        produs.setTip_discount(cursor.getInt(6));
                        produs.setValoare_discount(new BigDecimal(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setPret_fara_tva(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setCota_tva(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setPret(new BigDecimal(cursor.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setAfter_product_text(cursor.getString(11));
                        produs.setDisplay_name(cursor.getString(12));
                        produs.setValoare_discount_fara_tva(new BigDecimal(cursor.getDouble(13)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_discount_real(new BigDecimal(cursor.getDouble(14)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_net_fara_tva(new BigDecimal(cursor.getDouble(15)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_brut_fara_tva(new BigDecimal(cursor.getDouble(16)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_net(new BigDecimal(cursor.getDouble(17)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_brut(new BigDecimal(cursor.getDouble(18)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setTotal_tva(new BigDecimal(cursor.getDouble(19)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setTotal_tva_net(new BigDecimal(cursor.getDouble(20)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setId_aviz(cursor.isNull(21) ? null : cursor.getInt(21));
                        // If an item's id_factura matches no loaded invoice, the call throws and
                        // the whole invoice load fails, not just that item.
                        result.get(produs.getId_factura()).getProduse().add(produs);
                    } while (cursor.moveToNext());
                }

                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            } catch (Exception e) {
                // Any failure, SQL or parse, drops the whole partial map, so callers never see
                // half-loaded invoices.
                result = null;
                lastSqlException = e;
                Log.i("getFacturi", e.getMessage());
            }
            finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                // This runs on failure as well. A null result clears the cache, so the next call
                // queries again instead of reusing a partial list.
                cachedInvoices = result;
            }
        }


        return result;
    }

    public HashList<Integer, Aviz> getAvize(){
        Cursor cursor = null;
        HashList<Integer, Aviz> result = cachedNotices;

        if(result == null){
            result = new HashList<>();
            try {
                cursor = myDb.rawQuery(
                        "SELECT id, id_client, id_operator, serie, numar, data, id_factura, total_fara_tva, total_tva, total_de_plata, " +
                                "delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, " +
                                "llong, llat, synced, sync_time, id_gestiune, id_pos FROM avize;",
                        null);

                // Move to first row
                if (cursor.moveToFirst()) {
                    do {
                        Aviz aviz = new Aviz();
                        aviz.setId(cursor.getInt(0));
                        aviz.setId_client(cursor.getInt(1));
                        aviz.setId_operator(cursor.getInt(2));
                        aviz.setSerie(cursor.getString(3));
                        aviz.setNumar(cursor.getInt(4));
                        // A NULL or unparsable data value throws, and the whole notice load fails.
                        aviz.setData(dateFormat.parse(cursor.getString(5)));
                        // Unlike the other ids, this is not null-checked, so a notice with no
                        // invoice gets id_factura 0.
                        aviz.setId_factura(cursor.getInt(6));
                        aviz.setTotal_fara_tva(new BigDecimal(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        aviz.setTotal_tva(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        aviz.setTotal_de_plata(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        aviz.setDelegat_nume(cursor.getString(10));
                        aviz.setDelegat_ci(cursor.getString(11));
                        aviz.setIntocmit_nume(cursor.getString(12));
                        aviz.setIntocmit_cnp(cursor.getString(13));
                        aviz.setMijloc_transport(cursor.getString(14));
                        aviz.setObs1(cursor.getString(15));
                        aviz.setObs2(cursor.getString(16));
                        aviz.setLlong(cursor.isNull(17) ? null :new BigDecimal(cursor.getDouble(17)));
                        aviz.setLlat(cursor.isNull(18) ? null :new BigDecimal(cursor.getDouble(18)));
                        aviz.setSynced(cursor.getInt(19) != 0);
                        // sync_time is parsed only when present, because parsing a null string
                        // would throw.
                        if(!cursor.isNull(20)){
                            aviz.setSync_time(dateFormat.parse(cursor.getString(20)));
                        }
                        aviz.setId_gestiune(cursor.isNull(21) ? null : cursor.getInt(21));
                        aviz.setId_pos(cursor.isNull(22) ? null : cursor.getInt(22));
                        result.put(aviz.getId(), aviz);

                    } while (cursor.moveToNext());
                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }

                //fetch artiolelor pt fiecare aviz
                cursor = myDb.rawQuery(
                        "SELECT id, id_bon, id_factura, id_comanda, id_produs, cantitate, tip_discount, valoare_discount, pret_fara_tva, cota_tva, pret, " +
                                "after_product_text, display_name, valoare_discount_fara_tva, valoare_discount_real, valoare_net_fara_tva, " +
                                "valoare_brut_fara_tva, valoare_net, valoare_brut, total_tva, total_tva_net, id_aviz " +
                                "FROM bonuri_produse WHERE id_aviz IS NOT NULL;",
                        null);

                if (cursor.moveToFirst()) {
                    do {
                        BonProdus produs = new BonProdus();
                        produs.setId(cursor.getInt(0));
                        produs.setId_bon(cursor.isNull(1) ? null : cursor.getInt(1));
                        produs.setId_factura(cursor.isNull(2) ? null : cursor.getInt(2));
                        produs.setId_comanda(cursor.isNull(3) ? null : cursor.getInt(3));
                        produs.setId_produs(cursor.getInt(4));
                        produs.setCantitate(new BigDecimal(cursor.getDouble(5)).setScale(3, BigDecimal.ROUND_HALF_UP));
                        produs.setTip_discount(cursor.getInt(6));
                        produs.setValoare_discount(new BigDecimal(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setPret_fara_tva(new BigDecimal(cursor.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setCota_tva(new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setPret(new BigDecimal(cursor.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setAfter_product_text(cursor.getString(11));
                        produs.setDisplay_name(cursor.getString(12));
                        produs.setValoare_discount_fara_tva(new BigDecimal(cursor.getDouble(13)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_discount_real(new BigDecimal(cursor.getDouble(14)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_net_fara_tva(new BigDecimal(cursor.getDouble(15)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_brut_fara_tva(new BigDecimal(cursor.getDouble(16)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_net(new BigDecimal(cursor.getDouble(17)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setValoare_brut(new BigDecimal(cursor.getDouble(18)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setTotal_tva(new BigDecimal(cursor.getDouble(19)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setTotal_tva_net(new BigDecimal(cursor.getDouble(20)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        produs.setId_aviz(cursor.isNull(21) ? null : cursor.getInt(21));
                        // If an item's id_aviz matches no loaded notice, the call throws and the
                        // whole notice load fails.
                        result.get(produs.getId_aviz()).getProduse().add(produs);
                    } while (cursor.moveToNext());
                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            } catch (Exception e) {
                // Any failure drops the whole partial map, so callers never see half-loaded
                // notices.
                result = null;
                lastSqlException = e;
                Log.i("getAvize", e.getMessage());
            }
            finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                cachedNotices = result;
            }
        }
        return result;
    }
}
