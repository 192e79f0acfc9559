package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.Operator;
import com.teltaria.sedonapos.pojos.Pos;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class DatabaseManager {

    /**
     * Flags 0 opens the existing file read-write without creating it. A missing file makes
     * constructing this manager throw.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, 0);

    private HashList<Integer, Department> cachedDepartments;
    private HashList<Integer, UnitateMasura> cachedMeasureUnits;
    private HashMap<Integer, Produs> cachedProducts;
    private HashList<Integer, Operator> cachedOperators;
    private HashList<Integer, Gestiune> cachedAdministrations;
    private HashList<Integer, Pos> cachedTerminals;
    volatile HashList<Integer, Comanda> cachedCommands;
    /**
     * Holds the most recent failure from any loader. The getters themselves only return null.
     */
    private Exception lastSqlException;
    /**
     * Parses the text timestamps stored in SQLite. Locale.US keeps the digits and parsing
     * independent of the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    public HashList<Integer, Comanda> getComenzi() {
        // Loaded into a local map so the shared cache is only published once filled
        HashList<Integer, Comanda> commands = cachedCommands;
        if (commands == null) {
            commands = new HashList<>();

            Cursor cr = null;
            try {
                cr = myDb.rawQuery("SELECT id, id_client, id_operator, numar, data, data_livrare," +
                        "obs1, obs2, total_fara_tva, total_tva, total_de_plata, intocmit_nume, intocmit_cnp, status, llong, llat, synced, sync_time, id_gestiune, id_pos FROM comenzi", null);

                if (cr.moveToFirst()) {
                    do {
                        Comanda comanda = new Comanda();

                        comanda.setId(cr.getInt(0));
                        comanda.setId_client(cr.getInt(1));
                        comanda.setId_operator(cr.getInt(2));
                        comanda.setNumar(cr.getInt(3));
                        // The date columns must hold text in dateFormat's pattern. Any other value
                        // throws and fails the whole load.
                        comanda.setData(dateFormat.parse(cr.getString(4)));
                        comanda.setData_livrare(dateFormat.parse(cr.getString(5)));
                        comanda.setObs1(cr.getString(6));
                        comanda.setObs2(cr.getString(7));
                        // new BigDecimal(double) keeps the exact binary value before rounding
                        // half-up to cents. For example, 1.005 is stored as 1.00499999... and
                        // becomes 1.00, not 1.01.
                        comanda.setTotal_fara_tva(new BigDecimal(cr.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setTotal_tva(new BigDecimal(cr.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setTotal_de_plata(new BigDecimal(cr.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setIntocmit_nume(cr.getString(11));
                        comanda.setIntocmit_cnp(cr.getString(12));
                        comanda.setStatus(cr.getInt(13));
                        // Coordinates stay unscaled and map NULL to null rather than zero.
                        comanda.setLlong(cr.isNull(14) ? null : new BigDecimal(cr.getDouble(14)));
                        comanda.setLlat(cr.isNull(15) ? null : new BigDecimal(cr.getDouble(15)));
                        // Booleans are stored as integers, and any non-zero value counts as true.
                        comanda.setSynced(cr.getInt(16) != 0);
                        // sync_time is optional, so a NULL column leaves the order's own default
                        // in place.
                        if (!cr.isNull(17))
                            comanda.setSync_time(dateFormat.parse(cr.getString(17)));
                        comanda.setId_gestiune(cr.isNull(18) ? null : cr.getInt(18));
                        comanda.setId_pos(cr.isNull(19) ? null : cr.getInt(19));

                        commands.put(comanda.getId(), comanda);
                    } while (cr.moveToNext());
                }
                // Closed before the variable is reused for the second query. The finally block
                // only sees the last cursor.
                cr.close();

                cr = myDb.rawQuery("SELECT id, id_bon, id_factura, id_comanda , id_produs, cantitate, " +
                        "tip_discount, valoare_discount, pret_fara_tva, cota_tva, pret, after_product_text, display_name, " +
                        "valoare_discount_fara_tva, valoare_discount_real, valoare_net_fara_tva, valoare_brut_fara_tva, valoare_net, valoare_brut, " +
                        "total_tva, total_tva_net, id_aviz FROM bonuri_produse WHERE id_comanda IS NOT NULL;", null);
                if (cr.moveToFirst()) {
                    do {
                        BonProdus bp = new BonProdus();
                        bp.setId(cr.getInt(0));
                        bp.setId_bon(cr.isNull(1) ? null : cr.getInt(1));
                        bp.setId_factura(cr.isNull(2) ? null : cr.getInt(2));
                        bp.setId_comanda(cr.isNull(3) ? null : cr.getInt(3));
                        bp.setId_produs(cr.getInt(4));
                        // Quantities keep three decimals, while money fields keep two.
                        bp.setCantitate(new BigDecimal(cr.getDouble(5)).setScale(3, BigDecimal.ROUND_HALF_UP));
                        bp.setTip_discount(cr.getInt(6));
                        bp.setValoare_discount(new BigDecimal(cr.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setPret_fara_tva(new BigDecimal(cr.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setCota_tva(new BigDecimal(cr.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setPret(new BigDecimal(cr.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setAfter_product_text(cr.getString(11));
                        bp.setDisplay_name(cr.getString(12));

                        bp.setValoare_discount_fara_tva(new BigDecimal(cr.getDouble(13)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setValoare_discount_real(new BigDecimal(cr.getDouble(14)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setValoare_net_fara_tva(new BigDecimal(cr.getDouble(15)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setValoare_brut_fara_tva(new BigDecimal(cr.getDouble(16)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setValoare_net(new BigDecimal(cr.getDouble(17)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setValoare_brut(new BigDecimal(cr.getDouble(18)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setTotal_tva(new BigDecimal(cr.getDouble(19)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setTotal_tva_net(new BigDecimal(cr.getDouble(20)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        bp.setId_aviz(cr.isNull(21) ? null : cr.getInt(21));

                        // Each line must reference an order loaded above. If it doesn't, the
                        // lookup gives null, the add throws, and the whole load fails and returns
                        // null.
                        commands.get(bp.getId_comanda()).getProduse().add(bp);
                    } while (cr.moveToNext());
                }
                cr.close();

            } catch (Exception e) {
                // Null marks the failure for the caller. The cause is kept in lastSqlException.
                commands = null;
                lastSqlException = e;
            } finally {
                if (cr != null && !cr.isClosed())
                    cr.close();
                // Publishes either the fully built map or null, never a partly filled one. After a
                // failure the next call reloads from the database.
                cachedCommands = commands;
            }
        }

        return commands;
    }

    public HashMap<Integer, Produs> getProducts() {
        if (cachedProducts == null) {

            // The field is set before filling and reset to null on error, so the next call
            // retries. Rows added before the error stay attached to departments and units.
            cachedProducts = new HashMap<>();

            Cursor cr = null;
            Cursor cr2 = null;
            try {
                cr = myDb.rawQuery("SELECT id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare," +
                        "cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,synced,editable," +
                        "active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale FROM produse", null);

                if (cr.moveToFirst()) {
                    // Products are attached only to departments and units whose caches are already
                    // loaded. This method never loads them, so load them first or the product
                    // lists stay empty.
                    HashList<Integer, Department> depts = cachedDepartments;
                    HashList<Integer, UnitateMasura> um = cachedMeasureUnits;
                    do {
                        Produs temp = new Produs();
                        temp.setId(cr.getInt(0));
                        temp.setId_departament(cr.getInt(1));
                        temp.setId_unitate_masura(cr.getInt(2));
                        temp.setNume(cr.getString(3));
                        temp.setPret(new BigDecimal(cr.getDouble(4)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        temp.setCota_tva(new BigDecimal(cr.getDouble(5)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        temp.setCod_bare(cr.getString(6));
                        temp.setCod_plu(cr.getString(7));
                        temp.setCod_intern(cr.getString(8));
                        temp.setMarime(cr.getString(9));
                        temp.setCuloare(cr.getString(10));
                        temp.setCompozitie(cr.getString(11));
                        temp.setDescriere(cr.getString(12));
                        temp.setAskQuantity(cr.getInt(13));
                        temp.setAskPrice(cr.getInt(14));
                        temp.setImage_id(cr.getString(15));
                        temp.setSynced(cr.getInt(16) != 0);
                        temp.setEditable(cr.getInt(17) != 0);
                        temp.setActive(cr.getInt(18) != 0);
                        temp.setForSale(cr.getInt(19) != 0);
                        temp.setCf1(cr.getString(20));
                        temp.setCf2(cr.getString(21));
                        temp.setCf3(cr.getString(22));
                        temp.setCf4(cr.getString(23));
                        temp.setCf5(cr.getString(24));
                        temp.setService(cr.getInt(25) != 0);
                        temp.setUseScale(cr.getInt(26));

                        // Keeps the department and unit as they were loaded from the database.
                        temp.setPreviousDepartment(temp.getId_departament());
                        temp.setPreviousUm(temp.getId_unitate_masura());

                        // One stock query runs per product, giving a quantity for each
                        // administration id.
                        cr2 = myDb.rawQuery("SELECT id_gestiune, cantitate FROM stocuri WHERE id_produs = ?", new String[]{temp.getId().toString()});
                        if (cr2.moveToFirst()) {
                            do {
                                temp.setStocInGestiuneId(cr2.getInt(0), new BigDecimal(cr2.getDouble(1)).setScale(3, BigDecimal.ROUND_HALF_UP));
                            } while (cr2.moveToNext());
                        }

                        cachedProducts.put(temp.getId(), temp);
                        // A product whose department is not cached is still kept in
                        // cachedProducts.
                        if (depts != null && depts.containsKey(temp.getId_departament())) {
                            depts.get(temp.getId_departament()).getProduse().add(temp);

                            // One inactive or not-for-sale product is enough to flag the
                            // department.
                            if (!temp.getActive() || !temp.getForSale())
                                depts.get(temp.getId_departament()).setHasInactiveProducts(true);
                        }
                        if (um != null && um.containsKey(temp.getId_unitate_masura()))
                            um.get(temp.getId_unitate_masura()).getProduse().add(temp);

                        // Closed on every iteration. The finally block only closes a cursor left
                        // open by an exception.
                        cr2.close();
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                cachedProducts = null;
                lastSqlException = e;
            } finally {
                if (cr != null) cr.close();
                if (cr2 != null && !cr2.isClosed()) cr2.close();
            }
        }

        return cachedProducts;
    }

    public HashList<Integer, Operator> getOperators() {
        if (cachedOperators == null) {
            cachedOperators = new HashList<>();
            Cursor cr = null;
            Cursor cr2 = null;
            try {
                cr = myDb.rawQuery("SELECT id, nume, parola, cnp, ci, auto, obs1, obs2, obs3," +
                        "permissions, synced, editable, active, obs4, obs5 FROM operatori", null);
                if (cr.moveToFirst()) {
                    do {
                        Operator temp = new Operator();
                        temp.setId(cr.getInt(0));
                        temp.setNume(cr.getString(1));
                        temp.setParola(cr.getString(2));
                        temp.setCnp(cr.getString(3));
                        temp.setCi(cr.getString(4));
                        temp.setAuto(cr.getString(5));
                        temp.setObs1(cr.getString(6));
                        temp.setObs2(cr.getString(7));
                        temp.setObs3(cr.getString(8));
                        temp.setPermmision(cr.getInt(9));
                        temp.setSynced(cr.getInt(10) != 0);
                        temp.setEditable(cr.getInt(11) != 0);
                        temp.setActive(cr.getInt(12) != 0);
                        temp.setObs4(cr.getString(13));
                        temp.setObs5(cr.getString(14));

                        // Reuses cr2 for each operator, and it is closed after its rows are read.
                        cr2 = myDb.rawQuery("SELECT id_gestiune FROM gestiuni_operator WHERE id_operator = ?", new String[]{temp.getId().toString()});
                        if (cr2.moveToFirst()) {
                            do {
                                // getAdministrations() loads lazily, so operators can be read
                                // before administrations. If that load failed it returns null and
                                // this line throws, failing the operator load.
                                temp.getGestiuniPermise().add(getAdministrations().get(cr2.getInt(0)));
                            } while (cr2.moveToNext());
                        }
                        cr2.close();

                        cachedOperators.put(temp.getId(), temp);
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                // Failure leaves the cache null, so the next call queries again.
                cachedOperators = null;
                lastSqlException = e;
                // Only the message is logged; the full exception stays in lastSqlException.
                Log.i("getOperators", String.format("Error: %s", lastSqlException.getMessage()));
            } finally {
                if (cr != null)
                    cr.close();
                if (cr2 != null && !cr2.isClosed()) cr2.close();
            }
        }

        return cachedOperators;
    }

    public HashList<Integer, Pos> getPosTerminals() {
        // Loaded once; later calls return the same map while the field stays set.
        if (cachedTerminals == null) {
            cachedTerminals = new HashList<>();

            Cursor cr = null;
            try {
                cr = myDb.rawQuery("SELECT id, nume, descriere, cod, adresa_ip, active, negative_sale, synced FROM posuri", null);
                if (cr.moveToFirst()) {
                    do {
                        Pos pos = new Pos();
                        pos.setId(cr.getInt(0));
                        pos.setNume(cr.getString(1));
                        pos.setDescriere(cr.getString(2));
                        pos.setCod(cr.getString(3));
                        pos.setAdresaIp(cr.getString(4));
                        pos.setActiv(cr.getInt(5) != 0);
                        pos.setVanzareCuStocNegativ(cr.getInt(6) != 0);
                        pos.setSynced(cr.getInt(7) != 0);
                        cachedTerminals.put(pos.getId(), pos);
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                cachedTerminals = null;
                lastSqlException = e;
            } finally {
                if (cr != null)
                    cr.close();
            }
        }

        return cachedTerminals;
    }

    public HashList<Integer, Gestiune> getAdministrations() {
        // Loaded once and shared with getOperators, which fills each operator's permitted
        // administrations from it.
        if (cachedAdministrations == null) {
            cachedAdministrations = new HashList<>();

            Cursor cr = null;
            try {
                cr = myDb.rawQuery("SELECT id, nume, descriere, cf1, cf2, cf3, cf4, cf5, active, negative_sale, synced FROM gestiuni", null);
                if (cr.moveToFirst()) {
                    do {
                        Gestiune g = new Gestiune();
                        g.setId(cr.getInt(0));
                        g.setNume(cr.getString(1));
                        g.setDescriere(cr.getString(2));
                        g.setCf1(cr.getString(3));
                        g.setCf2(cr.getString(4));
                        g.setCf3(cr.getString(5));
                        g.setCf4(cr.getString(6));
                        g.setCf5(cr.getString(7));
                        g.setActiv(cr.getInt(8) != 0);
                        g.setVanzareCuStocNegativ(cr.getInt(9) != 0);
                        g.setSynced(cr.getInt(10) != 0);
                        cachedAdministrations.put(g.getId(), g);
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                cachedAdministrations = null;
                lastSqlException = e;
            } finally {
                if (cr != null)
                    cr.close();
            }
        }

        return cachedAdministrations;
    }

}
