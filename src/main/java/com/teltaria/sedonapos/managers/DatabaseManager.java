package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Comerciant;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Factura;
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

    public static int APP_DB_VER = 7;

    public static final BigDecimal MAX_DECIMAL = new BigDecimal("99999999.99");
    public static final BigDecimal MIN_DECIMAL = new BigDecimal("-99999999.99");

    volatile HashList<Integer, Bon> cachedReceipts;
    volatile HashList<Integer, Comanda> cachedCommands;
    volatile HashList<Integer, Chitanta> cachedCashReceipts;
    volatile HashList<Integer, Factura> cachedInvoices;
    volatile HashList<Integer, Aviz> cachedNotices;

    private HashList<Integer, Gestiune> cachedAdministrations;
    private HashList<Integer, Pos> cachedTerminals;
    private HashList<Integer, Department> cachedDepartments;
    private HashList<Integer, Department> cachedActiveDepartments;
    private HashMap<Integer, Produs> cachedProducts;
    private HashList<Integer, UnitateMasura> cachedMeasureUnits;
    private HashList<Integer, Client> cachedClients;
    private HashList<Integer, Operator> cachedOperators;


    private SQLiteDatabase myDb = null;
    private Exception lastSqlException;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private Comerciant comerciant;


    /*
     * Compares (saveopt < 0) or stores (saveopt >= 0) the connection options kept in the
     * optiuni table. Returns an error message when they don't match, otherwise null.
     */
    public static String CheckDbOptions(SQLiteDatabase myDb, int saveopt, String userName, String password, String serverURL)
            throws SQLiteException {
        String hashedPassword = password != null ? UserFunctions.md5(password) : null;
        Cursor options = null;
        boolean uFound = false, pFound = false, sFound = false;
        try {

            options = myDb.rawQuery("SELECT id, nume, valoare FROM optiuni", null);

            if (options.moveToFirst()) {
                do {
                    if (options.getInt(0) == 1 && options.getString(1).equals("User")) {
                        if (saveopt < 0 && (options.isNull(2) || !options.getString(2).equals(userName))) {
                            return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_wrong_connection);
                        }
                        uFound = true;
                    }
                    if (options.getInt(0) == 2 && options.getString(1).equals("Password")) {
                        if (saveopt < 0 && (options.isNull(2) || !options.getString(2).equals(hashedPassword))) {
                            return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_wrong_connection);
                        }
                        pFound = true;
                    }
                    if (options.getInt(0) == 3 && options.getString(1).equals("Server")) {
                        if (saveopt < 0 && (options.isNull(2) || !options.getString(2).equals(serverURL))) {
                            return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_wrong_connection);
                        }
                        sFound = true;
                    }
                } while (options.moveToNext());
            }
            options.close();

        } catch (Exception ex) {
            return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_old_version);
        } finally {
            if (options != null && !options.isClosed())
                options.close();
        }

        if (saveopt > 0 || !uFound || !pFound || !sFound) {
            if (saveopt <= -1)
                return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_old_version);
            myDb.beginTransaction();
            if (userName != null && (saveopt > 0 || !uFound))
                myDb.execSQL("INSERT OR REPLACE INTO optiuni (id, nume, valoare) VALUES (?, ?, ?)", new Object[]{1, "User", userName});
            if (hashedPassword != null && (saveopt > 0 || !pFound))
                myDb.execSQL("INSERT OR REPLACE INTO optiuni (id, nume, valoare) VALUES (?, ?, ?)", new Object[]{2, "Password", hashedPassword});
            if (serverURL != null && (saveopt > 0 || !sFound))
                myDb.execSQL("INSERT OR REPLACE INTO optiuni (id, nume, valoare) VALUES (?, ?, ?)", new Object[]{3, "Server", serverURL});
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        }

        return null;
    }

    public DatabaseManager() throws SQLiteException {

        myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        myDb.execSQL("PRAGMA foreign_keys = ON;");

        myDb.execSQL("CREATE INDEX IF NOT EXISTS ix_produse_cod_bare ON produse(cod_bare);"); // add barcode index for faster search

        CheckDatabaseVersion();

        //after update save db options
        CheckDbOptions(myDb, 0, Manager.getManager().getUserName(), Manager.getManager().getPassword(), Manager.getManager().getBaseURL());


    }

    private void CheckDatabaseVersion() throws SQLiteException {

        int databaseVesion = getDatabaseVesion();

        if (databaseVesion == 0) {
            myDb = null;
            throw new SQLiteException("Invalid databse user version");
        }

        if (APP_DB_VER != databaseVesion) {
            switch (databaseVesion) {

                case 1:
                    UpdateDB_1_to_7();
                    break;

                case 2:
                    UpdateDB_2_to_7();
                    break;

                case 3:
                    UpdateDB_3_to_7();
                    break;

                case 4:
                    UpdateDB_4_to_7();
                    break;

                case 5:
                    UpdateDB_5_to_7();
                    break;
                case 6:
                    UpdateDB_6_to_7();
                    break;

                default:
                    throw new SQLiteException("Invalid databse user version.Downgrade database is not possible.");
            }
        }

    }

    private void UpdateDB_1_to_7() throws SQLiteException {
        try {

            myDb.beginTransaction();

            // adaugare coloane noi in tabele
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN ci VARCHAR(50);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN auto VARCHAR(50);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs1 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs2 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs3 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN permissions INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN askprice INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN image_id VARCHAR(100);");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askprice INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askprice INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN onsale INTEGER DEFAULT 1;");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf1 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf2 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf3 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf4 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf5 VARCHAR(250);");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN active INTEGER DEFAULT 1;");

            myDb.execSQL("ALTER TABLE clienti ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE clienti ADD COLUMN disabled INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN active INTEGER DEFAULT 1;");

            // adaugare tabele noi
            myDb.execSQL("CREATE TABLE alte_coduri (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "cod_bare VARCHAR(250)," +
                    "id_produs INTEGER," +
                    "FOREIGN KEY(id_produs) REFERENCES produse(id));"
            );

            myDb.execSQL("CREATE INDEX ix_alte_coduri_produs ON alte_coduri(id_produs);");

            myDb.execSQL("CREATE TABLE avize (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "id_client INTEGER, " +
                    "id_operator INTEGER, " +
                    "id_factura INTEGER, " +
                    "serie VARCHAR(50), " +
                    "numar INTEGER, " +
                    "data DATETIME," +
                    "total_fara_tva DECIMAL(10,2), " +
                    "total_tva DECIMAL(10,2), " +
                    "total_de_plata DECIMAL(10,2), " +
                    "delegat_nume VARCHAR(100), " +
                    "delegat_ci VARCHAR(100), " +
                    "intocmit_nume VARCHAR(100), " +
                    "intocmit_cnp VARCHAR(100)," +
                    "mijloc_transport VARCHAR(100), " +
                    "obs1 VARCHAR(250), " +
                    "obs2 VARCHAR(250)," +
                    "llong DECIMAL(16,12)," +
                    "llat DECIMAL(16,12)," +
                    "synced BOOLEAN," +
                    "sync_time DATETIME, " +
                    "guid VARCHAR(50)," +

                    "FOREIGN KEY(id_operator) REFERENCES operatori(id)," +
                    "FOREIGN KEY(id_client) REFERENCES clienti(id)," +
                    "FOREIGN KEY(id_factura) REFERENCES facturi(id));"
            );

            myDb.execSQL("CREATE INDEX ix_avize_operator ON avize(id_operator);");
            myDb.execSQL("CREATE INDEX ix_avize_client ON avize(id_client);");

            // adaugare chei externe noi in tabele
            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");

            myDb.execSQL("CREATE INDEX ix_bonuri_produse_aviz ON bonuri_produse(id_aviz);");

            //modificari

            myDb.execSQL("ALTER TABLE facturi ADD COLUMN from_aviz BOOLEAN DEFAULT 0;");

            myDb.execSQL("ALTER TABLE comercianti ADD COLUMN telefon VARCHAR(250);");

            //gestiuni module tables
            // ===============================
            myDb.execSQL(
                    "CREATE TABLE gestiuni (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "nume VARCHAR(250), " +
                            "descriere VARCHAR(500), " +
                            "cf1 VARCHAR(250), " +
                            "cf2 VARCHAR(250), " +
                            "cf3 VARCHAR(250), " +
                            "cf4 VARCHAR(250), " +
                            "cf5 VARCHAR(250), " +
                            "active INTEGER DEFAULT 1, " +
                            "negative_sale INTEGER DEFAULT 1, " +
                            "synced BOOLEAN" +
                            ");"
            );

            myDb.execSQL(
                    "CREATE TABLE posuri (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "nume VARCHAR(250), " +
                            "descriere VARCHAR(500), " +
                            "cod VARCHAR(100), " +
                            "adresa_ip VARCHAR(100), " +
                            "active INTEGER DEFAULT 1, " +
                            "negative_sale INTEGER DEFAULT 1, " +
                            "synced BOOLEAN" +
                            ");"
            );

            myDb.execSQL(
                    "CREATE TABLE stocuri (" +
                            "id_produs INTEGER, " +
                            "id_gestiune INTEGER, " +
                            "cantitate DECIMAL(10,3), " +
                            "synced BOOLEAN, " +

                            "FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), " +
                            "FOREIGN KEY(id_produs) REFERENCES produse(id), " +

                            "PRIMARY KEY (id_gestiune, id_produs)" +

                            ");"
            );

            myDb.execSQL(
                    "CREATE TABLE gestiuni_operator (" +
                            "id_operator INTEGER, " +
                            "id_gestiune INTEGER, " +

                            "FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), " +
                            "FOREIGN KEY(id_operator) REFERENCES operatori(id), " +

                            "PRIMARY KEY (id_operator, id_gestiune)" +

                            ");"
            );

            myDb.execSQL("CREATE INDEX ix_stocuri_produs ON stocuri(id_produs);");
            myDb.execSQL("CREATE INDEX ix_stocuri_gestiune ON stocuri(id_gestiune);");

            myDb.execSQL("CREATE INDEX ix_gestiune_operator ON gestiuni_operator(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_operator_gestiune ON gestiuni_operator(id_operator);");

            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN id_gestiune INTEGER REFERENCES gestiuni(id);");
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN id_pos INTEGER REFERENCES posuri(id);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN id_gestiune INTEGER REFERENCES gestiuni(id);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN id_pos INTEGER REFERENCES posuri(id);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN id_gestiune INTEGER REFERENCES gestiuni(id);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN id_pos INTEGER REFERENCES posuri(id);");
            myDb.execSQL("ALTER TABLE avize ADD COLUMN id_gestiune INTEGER REFERENCES gestiuni(id);");
            myDb.execSQL("ALTER TABLE avize ADD COLUMN id_pos INTEGER REFERENCES posuri(id);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN id_gestiune INTEGER REFERENCES gestiuni(id);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN id_pos INTEGER REFERENCES posuri(id);");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN service INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs4 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs5 VARCHAR(250);");

            myDb.execSQL("ALTER TABLE clienti ADD COLUMN alte4 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE clienti ADD COLUMN alte5 VARCHAR(250);");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN cf1 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN cf2 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN cf3 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN cf4 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN cf5 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN descriere VARCHAR(500);");

            myDb.execSQL("CREATE INDEX ix_bonuri_gestiune ON bonuri(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_bonuri_pos ON bonuri(id_pos);");
            myDb.execSQL("CREATE INDEX ix_facturi_gestiune ON facturi(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_facturi_pos ON facturi(id_pos);");
            myDb.execSQL("CREATE INDEX ix_chitante_gestiune ON chitante(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_chitante_pos ON chitante(id_pos);");
            myDb.execSQL("CREATE INDEX ix_avize_gestiune ON avize(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_avize_pos ON avize(id_pos);");
            myDb.execSQL("CREATE INDEX ix_comenzi_gestiune ON comenzi(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_comenzi_pos ON comenzi(id_pos);");


            myDb.execSQL("DROP TABLE IF EXISTS facturi_chitante;");

            myDb.execSQL(
                    "CREATE TABLE facturi_incasari (" +
                            "id_factura INTEGER, " +
                            "tip_doc_inc INTEGER, " +
                            "id_doc_inc INTEGER, " +
                            "suma DECIMAL(10,2), " +

                            "FOREIGN KEY(id_factura) REFERENCES facturi(id), " +

                            "PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc)" +

                            ");"
            );

            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");

            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma)" +
                    " SELECT id_factura, " + Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc," +
                    "total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "nume TEXT NOT NULL, " +
                    "valoare TEXT);");

            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();

            Log.i("DATABASE UPDATE", "Databse updated from 1 to 7");

        } catch (Exception e) {
            if (myDb.inTransaction()) myDb.endTransaction();
            lastSqlException = e;
            throw new SQLiteException(String.format("Error update database version.\n%s", e.getMessage()));
        }

    }
}
