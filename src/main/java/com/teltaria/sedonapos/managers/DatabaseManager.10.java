package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class DatabaseManager {

    /**
     * Locale.US keeps the written digits ASCII on any device locale. SimpleDateFormat keeps state,
     * so this shared instance must be used by one thread at a time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * A flags value of 0 opens the file for reading and writing.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, 0);
    /**
     * Methods that fail return false or 0 and keep the cause here.
     */
    private Exception lastSqlException;

    volatile HashList<Integer, Comanda> cachedCommands;
    volatile HashList<Integer, Aviz> cachedNotices;

    /// Produse

    private boolean cleanFacturaProducts(Factura v) {
        // Products with id 0 are skipped, so ids 5, 0 and 7 give "5,7". The DELETE then removes
        // every row of this factura whose id is not listed. With an empty list SQLite accepts "NOT
        // IN ()" as always true, so all of the factura's products are removed.
        String ids = "";
        for (BonProdus prod : v.getProduse()) {
            if (BigInteger.valueOf(prod.getId()).compareTo(BigInteger.ZERO) != 0) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += prod.getId();
            }
        }

        try {
            myDb.execSQL("DELETE FROM bonuri_produse WHERE id_factura = " + v.getId() + " AND id NOT IN (" + ids + ")");
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    /// Comenzi
    public boolean insertComanda(Comanda v, boolean insertProducts) {
        // Holds only the products that had no id before saving, so a failure resets just those.
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        try {
            myDb.beginTransaction();

            String query = "INSERT INTO comenzi (id_client, id_operator, numar, data, data_livrare, obs1, obs2, total_fara_tva, total_tva, total_de_plata, intocmit_nume, intocmit_cnp, status, llong, llat, synced, guid, id_gestiune, id_pos) "
                    + String.format(Locale.US, "VALUES(%d, %d, %d, '%s', '%s', %s, %s, %s, %s, %s, %s, %s, %d, %s, %s, 0, '%s', %d, %d);", v.getId_client(), v.getId_operator(), v.getNumar(), dateFormat.format(v.getData()), dateFormat.format(v.getData_livrare()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), v.getTotal_fara_tva().toString(), v.getTotal_tva().toString(), v.getTotal_de_plata().toString(), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), v.getStatus(), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), UUID.randomUUID().toString(), v.getId_gestiune(), v.getId_pos());

            myDb.execSQL(query);

            int id = getLastInsertedId();
            if (id != 0) {
                v.setId(id);
            } else {
                throw new Exception("inserted_id = 0");
            }

            if (insertProducts) {
                for (BonProdus produs : v.getProduse()) {
                    produs.setId_comanda(v.getId());
                    // Membership is decided before saveBonProdus runs, while the id still shows
                    // whether the product is new.
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        insertedNewProducts.add(produs);
                    }

                    if (!saveBonProdus(produs, null)) {
                        throw new Exception("Save comanda error");
                    }
                }
            }
            // The next number is one past the one just used, so numar 41 sets the counter to 42.
            int currentCounterNo = v.getNumar();
            Manager.getManager().setComandaCurrentNumber(++currentCounterNo);

            // The volatile field is read once, so the null check and the put use the same map.
            HashList<Integer, Comanda> commands = cachedCommands;
            if (commands != null) {
                commands.put(v.getId(), v);
            }

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            // Undo the in-memory changes so a retry through saveComanda sees id 0 and inserts
            // again. Products that were new before this call get id 0 back, so they are inserted
            // again too.
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }
            v.setId(0);

            for (BonProdus produs : v.getProduse()) {
                produs.setId_comanda(null);
            }
            for (BonProdus produs : insertedNewProducts) {
                produs.setId(0);
            }

            lastSqlException = e;
            return false;
        }

        // Runs only after a commit and outside the transaction, so a sync never starts for
        // rolled-back data.
        SyncManager.getInstance().notifySync();

        return true;
    }

    public boolean updateComanda(Comanda v, boolean updateProducts) {
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        // Kept so a failed update can restore the flag that the success path clears.
        boolean oldSynced = v.getSynced();
        try {
            myDb.beginTransaction();

            String query = String.format("UPDATE comenzi SET id_client = %d, id_operator = %d, numar = %d, data = '%s', data_livrare = '%s', obs1 = %s, obs2 = %s, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, intocmit_nume = %s, intocmit_cnp = %s, status = %d, llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d WHERE id = %d;", v.getId_client(), v.getId_operator(), v.getNumar(), dateFormat.format(v.getData()), dateFormat.format(v.getData_livrare()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeQuote(v.getTotal_fara_tva().toString()), escapeQuote(v.getTotal_tva().toString()), escapeQuote(v.getTotal_de_plata().toString()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), v.getStatus(), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), v.getId_gestiune(), v.getId_pos(), v.getId());
            myDb.execSQL(query);

            // Zero rows means no comenzi row has this id, and that is treated as a failure.
            int affectedRows = getLastAffectedRows();

            if (affectedRows == 0) throw new Exception("error updateComanda");

            if (updateProducts) {
                for (BonProdus produs : v.getProduse()) {
                    // Only new products get id_comanda here; existing ones keep the value they
                    // already carry.
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        produs.setId_comanda(v.getId());
                        insertedNewProducts.add(produs);
                    }

                    if (!saveBonProdus(produs, null)) {
                        throw new Exception("saveBonProdus error");
                    }
                }
            }
            v.setSynced(false);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }

            // The row change was rolled back, so the object keeps its earlier sync state.
            v.setSynced(oldSynced);

            for (BonProdus produs : insertedNewProducts) {
                produs.setId(0);
                produs.setId_comanda(null);
            }

            lastSqlException = e;
            return false;
        }
        SyncManager.getInstance().notifySync();

        return true;
    }

    public boolean saveComanda(Comanda v, boolean saveProducts) {
        // A null or zero id means the order is not stored yet, so it is inserted; any other id is
        // updated.
        return (v.getId() == null || BigInteger.valueOf(v.getId()).compareTo(BigInteger.ZERO) == 0) ? insertComanda(v, saveProducts) : updateComanda(v, saveProducts);
    }

    /**
     * Same rule as cleanFacturaProducts, keyed on id_comanda: rows of this order whose id is not
     * in the list are deleted, and all of them when no product has a nonzero id.
     */
    private boolean cleanComandaProducts(Comanda v) {
        String ids = "";
        for (BonProdus prod : v.getProduse()) {
            if (BigInteger.valueOf(prod.getId()).compareTo(BigInteger.ZERO) != 0) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += prod.getId();
            }
        }

        try {
            myDb.execSQL("DELETE FROM bonuri_produse WHERE id_comanda = " + v.getId() + " AND id NOT IN (" + ids + ")");
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    public boolean deleteComanda(Comanda v) {
        try {
            myDb.beginTransaction();

            // Products go first, then the order row. Both run in one transaction, so a failure
            // leaves neither deleted.
            myDb.execSQL("DELETE FROM bonuri_produse WHERE id_comanda = " + v.getId() + ";");
            myDb.execSQL("DELETE FROM comenzi WHERE id = " + v.getId() + ";");

            myDb.setTransactionSuccessful();
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        } finally {
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }
        }
        return true;
    }

    /// Avize

    public boolean insertAviz(Aviz v, boolean saveProducts) {
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        try {
            myDb.beginTransaction();

            String query = "INSERT INTO avize (id_client,id_operator, serie, numar, data, id_factura, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, llong, llat, synced, guid, id_gestiune, id_pos) "
                    + String.format(Locale.US, "VALUES(%d, %d, %s,%d,'%s', %d,%s,%s,%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0, '%s', %d, %d);", v.getId_client(), v.getId_operator(), escapeQuote(v.getSerie()), v.getNumar(), dateFormat.format(v.getData()), v.getId_factura(), v.getTotal_fara_tva().toString(), v.getTotal_tva().toString(), v.getTotal_de_plata().toString(), escapeQuote(v.getDelegat_nume()), escapeQuote(v.getDelegat_ci()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), escapeQuote(v.getMijloc_transport()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), UUID.randomUUID().toString(), v.getId_gestiune(), v.getId_pos());

            myDb.execSQL(query);

            int id = getLastInsertedId();
            if (id != 0) {
                v.setId(id);
            } else {
                throw new Exception("inserted_id = 0");
            }

            if (saveProducts) {
                for (BonProdus produs : v.getProduse()) {
                    produs.setId_aviz(v.getId());
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        insertedNewProducts.add(produs);
                    }
                    // The aviz passes its id_gestiune here, where orders pass null.
                    if (!saveBonProdus(produs, v.getId_gestiune())) {
                        throw new Exception("Save aviz produse error");
                    }
                }
            }
            // Same numbering rule as orders: the counter becomes numar + 1.
            int currentCounterNo = v.getNumar();

            Manager.getManager().setAvizCurrentNumber(++currentCounterNo);

            if (cachedNotices != null) {
                cachedNotices.put(v.getId(), v);
            }

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }
            // Same undo as insertComanda, using id_aviz instead of id_comanda.
            v.setId(0);
            for (BonProdus produs : v.getProduse()) {
                produs.setId_aviz(null);
            }
            for (BonProdus produs : insertedNewProducts) {
                produs.setId(0);
            }
            lastSqlException = e;
            return false;
        }
        SyncManager.getInstance().notifySync();
        return true;
    }

    public boolean updateAviz(Aviz v, boolean updateProducts) {
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        boolean oldSynced = v.getSynced();
        try {
            myDb.beginTransaction();

            String query = String.format("UPDATE avize SET id_client = %d, id_operator = %d, serie = %s, numar = %d, data = '%s', id_factura = %d, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, delegat_nume = %s, delegat_ci = %s, intocmit_nume = %s, intocmit_cnp = %s, obs1 = %s, obs2 = %s, llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d WHERE id = %d;", v.getId_client(), v.getId_operator(), escapeQuote(v.getSerie()), v.getNumar(), dateFormat.format(v.getData()), v.getId_factura(), escapeQuote(v.getTotal_fara_tva().toString()), escapeQuote(v.getTotal_tva().toString()), escapeQuote(v.getTotal_de_plata().toString()), escapeQuote(v.getDelegat_nume()), escapeQuote(v.getDelegat_ci()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), v.getId_gestiune(), v.getId_pos(), v.getId());
            myDb.execSQL(query);

            int affectedRows = getLastAffectedRows();

            if (affectedRows == 0) throw new Exception("error updateAviz");

            if (updateProducts) {
                for (BonProdus produs : v.getProduse()) {
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        produs.setId_aviz(v.getId());
                        insertedNewProducts.add(produs);
                    }

                    if (!saveBonProdus(produs, v.getId_gestiune())) {
                        throw new Exception("update aviz produse error");
                    }
                }
            }
            v.setSynced(false);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }

            // The UPDATE was rolled back, so the earlier synced value is restored.
            v.setSynced(oldSynced);
            for (BonProdus produs : insertedNewProducts) {
                produs.setId(0);
                produs.setId_aviz(null);
            }
            lastSqlException = e;
            return false;
        }
        SyncManager.getInstance().notifySync();

        return true;
    }

    public boolean saveAviz(Aviz v, boolean saveProducts) {
        // Null or zero id inserts; any other id updates.
        return (v.getId() == null || BigInteger.valueOf(v.getId()).compareTo(BigInteger.ZERO) == 0) ? insertAviz(v, saveProducts) : updateAviz(v, saveProducts);
    }

    /**
     * Same rule as cleanFacturaProducts, keyed on id_aviz.
     */
    private boolean cleanAvizProducts(Aviz v) {
        String ids = "";
        for (BonProdus prod : v.getProduse()) {
            if (BigInteger.valueOf(prod.getId()).compareTo(BigInteger.ZERO) != 0) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += prod.getId();
            }
        }
        try {
            myDb.execSQL("DELETE FROM bonuri_produse WHERE id_aviz = " + v.getId() + " AND id NOT IN (" + ids + ")");
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    public boolean deleteAviz(Aviz v) {
        return false;
    }

    public boolean deleteClient(Client client) {
        return false;
    }

    public boolean deleteFactura(Factura factura) {
        return false;
    }

    //// Common

    private int getLastInsertedId() {
        // 0 is returned when the query fails, and insert callers treat 0 as failure.
        int resultId = 0;

        Cursor cursor = null;

        try {
            // last_insert_rowid() is per connection and gives the rowid of the latest successful
            // INSERT on myDb.
            cursor = myDb.rawQuery("SELECT last_insert_rowid();", null);
            cursor.moveToFirst();
            resultId = (int) cursor.getLong(0);
        } catch (Exception e) {
            lastSqlException = e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultId;
    }

    private int getDatabaseVesion() {

        int userVersion = 0;

        Cursor cursor = null;

        try {
            // user_version is 0 when it was never set, and 0 is also returned on error.
            cursor = myDb.rawQuery("PRAGMA user_version;", null);
            cursor.moveToFirst();
            userVersion = (int) cursor.getLong(0);
        } catch (Exception e) {
            lastSqlException = e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userVersion;
    }

    /**
     * changes() counts rows touched by the most recent INSERT, UPDATE or DELETE on this
     * connection, so it must run right after the statement it checks. It returns 0 when the query
     * fails.
     */
    private int getLastAffectedRows() {

        int resultId = 0;

        Cursor cursor = null;

        try {
            cursor = myDb.rawQuery("SELECT changes() AS affected_row_count;", null);
            cursor.moveToFirst();
            resultId = (int) cursor.getLong(0);
        } catch (Exception e) {
            lastSqlException = e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultId;
    }

    /**
     * Wraps text in single quotes and doubles any quote inside, so "it's" becomes 'it''s'. Null
     * becomes the unquoted SQL null literal.
     */
    private static String escapeQuote(String input) {
        if (input == null) return "null";
        return "'" + input.replace("'", "''") + "'";
    }

    /**
     * Null becomes the SQL null literal; any other value is written unquoted as a number.
     */
    private static String escapeDecimal(BigDecimal dec) {
        if (dec == null) return "null";
        return dec.toString();
    }
}
