package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Delegat;
import com.teltaria.sedonapos.pojos.Factura;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class DatabaseManager {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
    private Exception lastSqlException;

    volatile HashList<Integer, Factura> cachedInvoices;
    volatile HashList<Integer, Chitanta> cachedCashReceipts;
    private HashList<Integer, Client> cachedClients;

    public boolean insertChitanta(Chitanta chitanta, boolean needSync) {
        try {
            myDb.beginTransaction();
            String sql = "INSERT INTO chitante " +
                            "(id_operator, id_client, serie, numar, data, suma, descriere, obs1, obs2, intocmit_nume, intocmit_cnp," +
                            " llong ,llat, synced, guid, id_gestiune, id_pos) " +
                    String.format(Locale.US,
                            "VALUES(%d, %d, %s, %d,'%s', %s, %s, %s, %s, %s, %s, %s, %s, 0, '%s', %d, %d);",
                    chitanta.getId_operator(),
                    chitanta.getId_client(),
                    escapeQuote(chitanta.getSerie()),
                    chitanta.getNumar(),
                    dateFormat.format(chitanta.getData()),
                    chitanta.getSuma().toString(),
                    escapeQuote(chitanta.getDescriere()),
                    escapeQuote(chitanta.getObs1()),
                    escapeQuote(chitanta.getObs2()),
                    escapeQuote(chitanta.getIntocmit_nume()),
                    escapeQuote(chitanta.getIntocmit_cnp()),
                    escapeDecimal(chitanta.getLlong()),
                    escapeDecimal(chitanta.getLlat()),
                    UUID.randomUUID().toString(),
                    chitanta.getId_gestiune(),
                    chitanta.getId_pos()
            );
            myDb.execSQL(sql);
            int insr_id = getLastInsertedId();
            if (insr_id == 0) {
                throw new Exception("inseted_id = 0");
            }
            chitanta.setId(insr_id);
            Manager.getManager().setChitantaCurrentNumber(chitanta.getNumar() + 1);
            HashList<Integer, Chitanta> cashReceipts = cachedCashReceipts;
            if (cashReceipts != null)
                cashReceipts.put(chitanta.getId(), chitanta);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            return true;
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            chitanta.setId(0);
            lastSqlException = e;
            return false;
        } finally {
            if (needSync) {
                SyncManager.getInstance().notifySync();
            }
        }
    }

    public boolean updateChitanta(Chitanta chitanta, boolean needSync) {
        boolean oldSync = chitanta.getSynced();
        try {
            myDb.beginTransaction();
            String sql = String.format(
                    "UPDATE chitante SET " +
                            "id_operator = %d, id_client = %d, serie = %s, numar = %d, data = '%s', suma = %s, " +
                            "descriere = %s, obs1 = %s, obs2 = %s, intocmit_nume = %s, intocmit_cnp = %s, " +
                            "llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d " +
                            "WHERE id=%d;",
                    chitanta.getId_operator(),
                    chitanta.getId_client(),
                    escapeQuote(chitanta.getSerie()),
                    chitanta.getNumar(),
                    dateFormat.format(chitanta.getData()),
                    chitanta.getSuma().toString(),
                    escapeQuote(chitanta.getDescriere()),
                    escapeQuote(chitanta.getObs1()),
                    escapeQuote(chitanta.getObs2()),
                    escapeQuote(chitanta.getIntocmit_nume()),
                    escapeQuote(chitanta.getIntocmit_cnp()),
                    escapeDecimal(chitanta.getLlong()),
                    escapeDecimal(chitanta.getLlat()),
                    chitanta.getId_gestiune(),
                    chitanta.getId_pos(),
                    chitanta.getId()
            );
            myDb.execSQL(sql);
            chitanta.setSynced(false);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            return true;
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            chitanta.setSynced(oldSync);
            lastSqlException = e;
            return false;
        } finally {
            if (needSync) {
                SyncManager.getInstance().notifySync();
            }
        }
    }

    public boolean saveChitanta(Chitanta chitanta, boolean needSync) {
        if (chitanta.getId() != null && chitanta.getId() != 0)
            return updateChitanta(chitanta, needSync);
        else
            return insertChitanta(chitanta, needSync);
    }

    public boolean deleteChitanta(Chitanta chitanta) {
        try {
            String sql = "DELETE FROM chitante WHERE id = " + chitanta.getId() + ";";
            myDb.execSQL(sql);
            return true;
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
    }

    private boolean insertClient(Client client, boolean bSaveDelegati) {
        ArrayList<Delegat> insertDelegati = new ArrayList<>();
        Cursor newDoc = null;

        try {
            myDb.beginTransaction();
            // Locally created clients get negative ids, below the lowest one in use
            newDoc = myDb.rawQuery("SELECT MIN(id) as nextId FROM clienti WHERE id < 0;", null);
            int insr_id = -1;
            if (newDoc.moveToFirst()) {
                insr_id = newDoc.getInt(0);
                insr_id = insr_id - 1;
            }
            newDoc.close();
            String sql =
                    "INSERT INTO clienti " +
                            "(id, nume,af, cod_fiscal, reg_com, adresa, judet,email,telefon, cont, banca, alte1, alte2, alte3, discount, synced, editable, active, disabled, alte4, alte5) " +
                            String.format(Locale.US, "VALUES(%d, %s,%s, %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,0,1,%d,%d,%s,%s)",
                                    insr_id,
                                    escapeQuote(client.getName()),
                                    escapeQuote(client.getAf()),
                                    escapeQuote(client.getCodFiscal()),
                                    escapeQuote(client.getRegCom()),
                                    escapeQuote(client.getAdresa()),
                                    escapeQuote(client.getJudet()),
                                    escapeQuote(client.getEmail()),
                                    escapeQuote(client.getTelefon()),
                                    escapeQuote(client.getCont()),
                                    escapeQuote(client.getBanca()),
                                    escapeQuote(client.getAlte1()),
                                    escapeQuote(client.getAlte2()),
                                    escapeQuote(client.getAlte3()),
                                    client.getDiscount().toString(),
                                    client.getActive() ? 1 : 0,
                                    client.getDisabled() ? 1 : 0,
                                    escapeQuote(client.getAlte4()),
                                    escapeQuote(client.getAlte5())
                            );
            myDb.execSQL(sql);
            client.setId(insr_id);
            if (bSaveDelegati) {
                for (Delegat delegat : client.getDelegati()) {
                    delegat.setId_client(client.getId());
                    if (delegat.getId() == null || delegat.getId() == 0)
                        insertDelegati.add(delegat);
                    if (!saveDelegat(delegat))
                        throw new Exception("saveDelegati error");
                }
            }

            if (cachedClients != null)
                cachedClients.put(insr_id, client);

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            client.setId(0);
            for (Delegat item : client.getDelegati()) {
                item.setId_client(null);
            }
            for (Delegat item : insertDelegati) {
                item.setId(0);
            }
            lastSqlException = e;
            return false;
        } finally {
            if ((newDoc != null) && (!newDoc.isClosed()))
                newDoc.close();
        }
        SyncManager.getInstance().notifySync();
        return true;
    }

    private boolean updateClient(Client client, boolean bSaveDelegati) {
        ArrayList<Delegat> insertDelegati = new ArrayList<>();
        boolean oldSync = client.getSynced();

        try {
            myDb.beginTransaction();
            String sql = String.format(
                    "UPDATE clienti SET " +
                            "nume = %s, af = %s, cod_fiscal = %s, reg_com = %s, adresa = %s, judet = %s, email = %s, telefon = %s, " +
                            "cont = %s, banca = %s, alte1 = %s, alte2 = %s, alte3 = %s, discount = %s, synced = 0, " +
                            "active = %d, disabled = %d, alte4 = %s, alte5 = %s " +
                            "WHERE id = %d;",
                    escapeQuote(client.getName()),
                    escapeQuote(client.getAf()),
                    escapeQuote(client.getCodFiscal()),
                    escapeQuote(client.getRegCom()),
                    escapeQuote(client.getAdresa()),
                    escapeQuote(client.getJudet()),
                    escapeQuote(client.getEmail()),
                    escapeQuote(client.getTelefon()),
                    escapeQuote(client.getCont()),
                    escapeQuote(client.getBanca()),
                    escapeQuote(client.getAlte1()),
                    escapeQuote(client.getAlte2()),
                    escapeQuote(client.getAlte3()),
                    client.getDiscount().toString(),
                    client.getActive() ? 1 : 0,
                    client.getDisabled() ? 1 : 0,
                    escapeQuote(client.getAlte4()),
                    escapeQuote(client.getAlte5()),
                    client.getId()
            );
            myDb.execSQL(sql);
            if (getLastAffectedRows() == 0)
                throw new Exception("error updateClient - afected rows 0");
            if (bSaveDelegati) {
                if (!cleanClientDelegati(client))
                    throw new Exception("error clean client delegates");
                for (Delegat delegat : client.getDelegati()) {
                    if (delegat.getId() == null || delegat.getId() == 0) {
                        delegat.setId_client(client.getId());
                        insertDelegati.add(delegat);
                    }
                    if (!saveDelegat(delegat))
                        throw new Exception("saveProduse error");
                }
            }

            client.setSynced(false);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            client.setSynced(oldSync);
            for (Delegat delegat : insertDelegati)
                delegat.setId_client(null);
            lastSqlException = e;
            return false;
        }
        SyncManager.getInstance().notifySync();
        return true;
    }

    public boolean saveClient(Client client, boolean saveProduse) {
        if (client.getId() != null && client.getId() != 0)
            return updateClient(client, saveProduse);
        else
            return insertClient(client, saveProduse);
    }

    private boolean cleanClientDelegati(Client client) {
        String in = "";
        for (Delegat delegat : client.getDelegati()) {
            if (delegat.getId() != null && delegat.getId() != 0) {
                if (in.length() > 0)
                    in += ",";
                in += delegat.getId().toString();
            }
        }
        try {
            myDb.execSQL("DELETE FROM delegati WHERE id_client = "+client.getId()+" AND id NOT IN ("+in+")");

        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    public boolean insertDelegat(Delegat delegat) {
        Cursor newDoc = null;

        try {
            // Locally created delegates get negative ids, below the lowest one in use
            newDoc = myDb.rawQuery("SELECT MIN(id) as nextId FROM delegati WHERE id < 0;", null);
            int insr_id = -1;
            if (newDoc.moveToFirst()) {
                insr_id = newDoc.getInt(0);
                insr_id = insr_id - 1;
            }
            newDoc.close();
            String sql =
                    "INSERT INTO delegati " +
                            "(id,id_client, nume, ci, mijloc_transport, synced, editable) " +
                            String.format(Locale.US, "VALUES(%d, %d,%s,%s,%s,0,1)",
                                    insr_id,
                                    delegat.getId_client(),
                                    escapeQuote(delegat.getNume()),
                                    escapeQuote(delegat.getCi()),
                                    escapeQuote(delegat.getMijloc_transport())
                            );
            myDb.execSQL(sql);
            delegat.setId(insr_id);
            delegat.setSynced(false);
            return true;
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        } finally {
            if ((newDoc != null) && (!newDoc.isClosed()))
                newDoc.close();
        }
    }

    public boolean updateDelegat(Delegat delegat) {
        try {
            String sql = String.format(
                    "UPDATE delegati SET " +
                            "id_client = %d, nume = %s, ci = %s, mijloc_transport = %s, " +
                            "synced = 0 " +
                            "WHERE id = %d;",
                    delegat.getId_client(),
                    escapeQuote(delegat.getNume()),
                    escapeQuote(delegat.getCi()),
                    escapeQuote(delegat.getMijloc_transport()),
                    delegat.getId()
            );
            myDb.execSQL(sql);
            if (getLastAffectedRows() == 0)
                throw new Exception("error updateDelegat - afected rows 0");
            delegat.setSynced(false);
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    public boolean saveDelegat(Delegat delegat) {
        if (delegat.getId() != null && delegat.getId() != 0)
            return updateDelegat(delegat);
        else
            return insertDelegat(delegat);
    }

    /**
     * Save factura in facturi table and, when requested, its products
     */
    public boolean insertFactura(Factura factura, boolean bSaveProduse, boolean bSave) {
        ArrayList<BonProdus> insertProduse = new ArrayList<>();
        try {
            myDb.beginTransaction();
            String sql =
                    "INSERT INTO facturi " +
                            "(id_client,id_operator, serie, numar, data, metoda_plata, total_fara_tva, total_tva, " +
                            "total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, " +
                            "obs1, obs2, from_bon, llong, llat, synced, guid, id_gestiune, id_pos, from_aviz) " +
                            String.format(
                                    Locale.US,
                                    "VALUES(%d, %d, %s,%d,'%s', %s,%s,%s,%s, %s, %s, %s, %s, %s, %s, %s, %d, %s, %s, 0, '%s', %d, %d, %d);",
                                    factura.getId_client(),
                                    factura.getId_operator(), escapeQuote(factura.getSerie()), factura.getNumar(),
                                    dateFormat.format(factura.getData()), escapeQuote(factura.getMetoda_plata()), factura.getTotal_fara_tva().toString(),
                                    factura.getTotal_tva().toString(), factura.getTotal_de_plata().toString(),
                                    escapeQuote(factura.getDelegat_nume()), escapeQuote(factura.getDelegat_ci()),
                                    escapeQuote(factura.getIntocmit_nume()), escapeQuote(factura.getIntocmit_cnp()),
                                    escapeQuote(factura.getMijloc_transport()),
                                    escapeQuote(factura.getObs1()), escapeQuote(factura.getObs2()),
                                    factura.getFrom_bon() ? 1 : 0, escapeDecimal(factura.getLlong()), escapeDecimal(factura.getLlat()),
                                    UUID.randomUUID().toString(), factura.getId_gestiune(), factura.getId_pos(), factura.getFrom_aviz() ? 1: 0);
            myDb.execSQL(sql);
            int inserted_id = getLastInsertedId();
            if (inserted_id == 0)
                throw new Exception("inserted_id = 0");
            factura.setId(inserted_id);
            if (bSaveProduse) {
                for (BonProdus produs : factura.getProduse()) {
                    produs.setId_factura(factura.getId());
                    if (produs.getId() == null || produs.getId() == 0)
                        insertProduse.add(produs);
                    if (!saveBonProdus(produs, factura.getId_gestiune()))
                        throw new Exception("Save factura produse error");
                }
            }
            saveIncasari(factura);
            Manager.getManager().setFacturaCurrentNumber(factura.getNumar() + 1);
            HashList<Integer, Factura> invoices = cachedInvoices;
            if (invoices != null)
                invoices.put(factura.getId(), factura);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            return true;
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            factura.setId(0);
            for (BonProdus item : factura.getProduse())
                item.setId_factura(null);
            for (BonProdus item : insertProduse)
                item.setId(0);
            lastSqlException = e;
            return false;
        } finally {
            if (bSave) {
                SyncManager.getInstance().notifySync();
            }
        }
    }

    public boolean updateFactura(Factura factura, boolean bSaveProduse, boolean bSave) {
        ArrayList<BonProdus> insertProduse = new ArrayList<>();
        boolean oldSync = factura.getSynced();

        try {
            myDb.beginTransaction();
            String sql = String.format(
                    "UPDATE facturi SET " +
                            "id_client = %d, id_operator = %d, serie = %s, numar = %d, data = '%s', " +
                            "metoda_plata = %s, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, delegat_nume = %s, " +
                            "delegat_ci = %s, intocmit_nume = %s, intocmit_cnp = %s, obs1 = %s, obs2 = %s, from_bon = %d, " +
                            "llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d, from_aviz = %d " +
                            "WHERE id = %d;",
                    factura.getId_client(), factura.getId_operator(), escapeQuote(factura.getSerie()),
                    factura.getNumar(), dateFormat.format(factura.getData()), escapeQuote(factura.getMetoda_plata()),
                    escapeQuote(factura.getTotal_fara_tva().toString()), escapeQuote(factura.getTotal_tva().toString()),
                    escapeQuote(factura.getTotal_de_plata().toString()), escapeQuote(factura.getDelegat_nume()),
                    escapeQuote(factura.getDelegat_ci()),
                    escapeQuote(factura.getIntocmit_nume()), escapeQuote(factura.getIntocmit_cnp()),
                    escapeQuote(factura.getObs1()), escapeQuote(factura.getObs2()),
                    factura.getFrom_bon() ? 1 : 0, escapeDecimal(factura.getLlong()), escapeDecimal(factura.getLlat()),
                    factura.getId_gestiune(), factura.getId_pos(), factura.getFrom_aviz() ? 1: 0, factura.getId()
            );
            myDb.execSQL(sql);
            if (getLastAffectedRows() == 0)
                throw new Exception("error updateFactura");
            if (bSaveProduse) {
                if (!factura.getFrom_bon())
                    if (!cleanFacturaProducts(factura))
                        throw new Exception("cleanFacturaProducts error");
                for (BonProdus produs : factura.getProduse()) {
                    if (produs.getId() == null || produs.getId() == 0) {
                        produs.setId_factura(factura.getId());
                        insertProduse.add(produs);
                    }
                    if (!saveBonProdus(produs, factura.getId_gestiune()))
                        throw new Exception("update factura produse error");
                }
            }
            saveIncasari(factura);
            factura.setSynced(false);
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            return true;
        } catch (Exception e) {
            if (myDb.inTransaction())
                myDb.endTransaction();
            factura.setSynced(oldSync);
            for (BonProdus item : insertProduse) {
                item.setId(0);
                item.setId_factura(null);
            }
            lastSqlException = e;
        } finally {
            if (bSave) {
                SyncManager.getInstance().notifySync();
            }
        }
        return false;
    }

    private boolean saveIncasari(Factura factura) {
        try {
            for (int i = 0; i < factura.getIncasariSize(); i++) {
                Factura.Incasare incasare = factura.getIncasareByIndex(i);
                String sql =
                        "INSERT OR REPLACE INTO facturi_incasari " +
                                "(id_factura, tip_doc_inc, id_doc_inc, suma) " +
                                String.format(
                                        "VALUES(%d,%d,%d,%s)",
                                        factura.getId(),
                                        incasare.getTipDocument(),
                                        incasare.getDocument().getId(),
                                        incasare.getSuma().toString()
                                );
                myDb.execSQL(sql);
            }
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    public boolean saveFactura(Factura factura, boolean bSaveProduse, boolean bSave) {
        if (factura.getId() != null && factura.getId() != 0)
            return updateFactura(factura, bSaveProduse, bSave);
        else
            return insertFactura(factura, bSaveProduse, bSave);
    }


}
