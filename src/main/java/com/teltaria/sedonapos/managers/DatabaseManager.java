/*
 * Opens the app's SQLite file, brings its schema to version 7 and records the login options, then
 * acts as the gateway for reading and writing its tables. Loaders turn whole tables into maps
 * keyed by id, attach lines, payments and delegates to their parents, and keep those maps in cache
 * fields. Writers change rows through raw SQL, mostly in one transaction that also saves child
 * rows, adjusts stocuri and patches the caches. All methods share myDb, the cache fields and
 * lastSqlException. getDepartments and getMeasureUnits must run before getProducts, or products
 * are not linked into their lists.
 */
package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Comerciant;
import com.teltaria.sedonapos.pojos.Delegat;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.Operator;
import com.teltaria.sedonapos.pojos.Pos;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds one read-write connection and the schema upgrades to version 7. Each upgrade method is a
 * complete path to 7 on its own, so any change to the version 7 schema has to be made in every
 * method that reaches it.
 * <p>
 * Writes products, receipts and their payments and lines through raw SQL and keeps the cached
 * lists in step. Failures are stored in lastSqlException and reported as false instead of being
 * thrown.
 */
public class DatabaseManager {

    /**
     * CheckDatabaseVersion compares the file's user_version with this value and skips every
     * upgrade when they match. The upgrade methods write the literal 7 into user_version instead
     * of reading this field. Raising this number without new upgrade code would therefore send
     * every existing version 7 file into the default branch of the switch, which throws the
     * downgrade error.
     */
    public static int APP_DB_VER = 7;

    /**
     * These are the largest and smallest values with ten digits, two of them after the point,
     * which is the shape of the DECIMAL(10,2) columns declared in the schema: eight integer digits
     * of nines and two decimal nines.
     */
    public static final BigDecimal MAX_DECIMAL = new BigDecimal("99999999.99");
    public static final BigDecimal MIN_DECIMAL = new BigDecimal("-99999999.99");

    /**
     * Package-visible and volatile. Each getter copies its field into a local, builds a fresh map
     * when the copy is null and assigns it back in a finally block, so a reader sees the old
     * value, a complete map or null. Null means not loaded yet or the last load failed, and the
     * next getter call retries; resetClientDocuments nulls all five. Two threads that both see
     * null each build their own map, and the one that finishes last stays cached.
     */
    volatile HashList<Integer, Bon> cachedReceipts;
    volatile HashList<Integer, Comanda> cachedCommands;
    volatile HashList<Integer, Chitanta> cachedCashReceipts;
    volatile HashList<Integer, Factura> cachedInvoices;
    volatile HashList<Integer, Aviz> cachedNotices;

    /**
     * Not volatile. getAdministrations, getPosTerminals and getOperators fill their field in
     * place, and getProducts does the same with cachedProducts, so during a load the field already
     * holds a partly filled map; a failure sets it back to null. getDepartments and
     * getMeasureUnits instead build on a local and assign the result at the end.
     */
    private HashList<Integer, Gestiune> cachedAdministrations;
    private HashList<Integer, Pos> cachedTerminals;
    private HashList<Integer, Department> cachedDepartments;
    /**
     * Holds the same Department objects as cachedDepartments, limited to those whose active flag
     * was set when read. getDepartments rebuilds both maps in one pass, insertDepartment adds to
     * both, and updateDepartment moves an entry in or out of this one when the active flag
     * changes.
     */
    private HashList<Integer, Department> cachedActiveDepartments;
    /**
     * A HashMap, unlike the other caches. Products loaded into it are also added to the product
     * lists of the matching cached Department and UnitateMasura, so one Produs object can be
     * reachable from three collections, and the writers keep all three in step.
     */
    private HashMap<Integer, Produs> cachedProducts;
    private HashList<Integer, UnitateMasura> cachedMeasureUnits;
    private HashList<Integer, Client> cachedClients;
    private HashList<Integer, Operator> cachedOperators;


    /**
     * Assigned once by the constructor. CheckDatabaseVersion sets it back to null before throwing
     * for version 0, and closeDb closes the connection but keeps the reference.
     */
    private SQLiteDatabase myDb = null;
    /**
     * The rethrown SQLiteException carries only the message text, so the original exception, with
     * its type and stack trace, is kept here. Each failed load overwrites this. The loaders here
     * never clear it, so it can hold an error from an earlier call.
     */
    private Exception lastSqlException;
    /**
     * Every DATETIME column is written and parsed with this one pattern, so the text the writers
     * store parses back in the loaders. Locale.US keeps the digits ASCII whatever the device
     * locale. A stored value in any other shape, or NULL in a column the loaders parse without a
     * null check, makes parse throw, and that loader then discards its whole result.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The first comercianti row once read. It is null both before the first load and when the
     * table is empty, so getComerciant queries again in either case.
     */
    private Comerciant comerciant;


    /*
     * Compares (saveopt < 0) or stores (saveopt >= 0) the connection options kept in the
     * optiuni table. Returns an error message when they don't match, otherwise null.
     */
    public static String CheckDbOptions(SQLiteDatabase myDb, int saveopt, String userName, String password, String serverURL)
            throws SQLiteException {
        // UserFunctions.md5 turns the plain password into the form kept in the Password row, so
        // comparing and saving both use that form. A null password stays null: in compare mode it
        // can never equal a stored value and so reports a wrong connection, and in save mode the
        // Password row is left as it is.
        String hashedPassword = password != null ? UserFunctions.md5(password) : null;
        // A flag is set only when a row's id and name both match, for example id 2 together with
        // nume Password. A row with id 2 and any other name leaves pFound false, so that option
        // counts as missing.
        Cursor options = null;
        boolean uFound = false, pFound = false, sFound = false;
        try {

            options = myDb.rawQuery("SELECT id, nume, valoare FROM optiuni", null);

            // An empty optiuni table skips the loop and leaves all three flags false, which
            // compare mode reports as the old-version message and save mode answers by writing
            // every non-null argument.
            if (options.moveToFirst()) {
                do {
                    if (options.getInt(0) == 1 && options.getString(1).equals("User")) {
                        // Compare mode stops at the first mismatch, and a NULL valoare counts as a
                        // mismatch. The finally block closes the cursor on this early return, so
                        // the close inside the try only runs when the loop completes.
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
            // Any failure while reading, for example when the file has no optiuni table, is
            // reported as the old-version message instead of being thrown. The method is static,
            // so it cannot record the exception in lastSqlException.
            return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_old_version);
        } finally {
            if (options != null && !options.isClosed())
                options.close();
        }

        // Compare mode with all three rows present and matching skips this block and returns null.
        // Otherwise compare mode with a row missing returns the old-version message; saveopt 0
        // writes only the missing rows, for example just Server when only that row is absent;
        // saveopt 1 or more rewrites every non-null argument whether its row exists or not.
        if (saveopt > 0 || !uFound || !pFound || !sFound) {
            if (saveopt <= -1)
                return TeltariaPosApp.getContext().getResources().getString(R.string.login_backup_old_version);
            // The up to three writes commit together. INSERT OR REPLACE works on the primary key
            // id, so a row with id 1 but some other nume is overwritten by the User row, which
            // matches how the read loop treats such a row as missing.
            myDb.beginTransaction();
            // A null argument is never written, so saving cannot clear an option that is already
            // stored; with saveopt 0 a row that was found is also left untouched.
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

    /**
     * Any SQLiteException from opening, indexing or upgrading propagates, so no instance exists
     * for a file that cannot reach version 7. The order is fixed: foreign keys on, the barcode
     * index, the version check and upgrade, then the options, because optiuni only exists once the
     * upgrade has run. Options are saved with saveopt 0, so only missing rows are filled in from
     * Manager's user, password and base URL.
     */
    public DatabaseManager() throws SQLiteException {

        // OPEN_READWRITE without CREATE_IF_NECESSARY opens only a file that already exists at
        // getDbPath; a missing file makes openDatabase throw, and the constructor passes that on.
        myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // SQLite starts each connection with foreign key enforcement off, so the REFERENCES
        // clauses in the schema are only checked on this connection from this statement on,
        // including during the upgrade that follows.
        myDb.execSQL("PRAGMA foreign_keys = ON;");

        // IF NOT EXISTS lets this statement run on every open without failing once the index
        // exists. It runs before the version check, so it relies on produse and its cod_bare
        // column being present at every schema version.
        myDb.execSQL("CREATE INDEX IF NOT EXISTS ix_produse_cod_bare ON produse(cod_bare);"); // add barcode index for faster search

        CheckDatabaseVersion();

        //after update save db options
        CheckDbOptions(myDb, 0, Manager.getManager().getUserName(), Manager.getManager().getPassword(), Manager.getManager().getBaseURL());


    }

    /**
     * Chooses one upgrade by the file's current user_version. Each case goes straight to 7 with no
     * chaining, for example a file at 3 runs only UpdateDB_3_to_7 and never the 4 to 7 or 5 to 7
     * steps, so each path carries the full set of later changes.
     */
    private void CheckDatabaseVersion() throws SQLiteException {

        int databaseVesion = getDatabaseVesion();

        // A new, empty SQLite file reports user_version 0, so such a file is rejected here rather
        // than being treated as version 1 and run through an upgrade.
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

                // Versions above 7 and any negative value land here and are refused.
                default:
                    throw new SQLiteException("Invalid databse user version.Downgrade database is not possible.");
            }
        }

    }

    /**
     * Runs on a version 1 file and performs every schema step that the later versions added, as
     * one transaction. Statement order matters: avize must exist before its ALTERs and indexes,
     * gestiuni and posuri before the id_gestiune and id_pos columns that reference them, and each
     * column before the index built on it.
     */
    private void UpdateDB_1_to_7() throws SQLiteException {
        try {

            // user_version is set inside this same transaction, so a failure at any step rolls
            // back every schema change and leaves the file at version 1; the next open then
            // retries the whole path from the start.
            myDb.beginTransaction();

            // adaugare coloane noi in tabele
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN ci VARCHAR(50);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN auto VARCHAR(50);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs1 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs2 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN obs3 VARCHAR(250);");
            // ADD COLUMN with a DEFAULT gives every existing operatori row that value, so
            // operators already in the file start with permissions 0 and, further down, active 1.
            myDb.execSQL("ALTER TABLE operatori ADD COLUMN permissions INTEGER DEFAULT 0;");

            // The askquantity and askprice flags added to produse, unitati_masura and departamente
            // are combined by getProdductByCode and its two siblings: a 1 in any of the three
            // tables turns the flag on for the product.
            myDb.execSQL("ALTER TABLE produse ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN askprice INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN image_id VARCHAR(100);");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askprice INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askprice INTEGER DEFAULT 0;");

            // The coordinate columns are nullable with no default, so existing documents keep
            // NULL, and the loaders map NULL to a null BigDecimal.
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llat DECIMAL (16,12);");

            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llat DECIMAL (16,12);");

            // DEFAULT 1 keeps every existing product active and on sale after the upgrade; the
            // code lookups report -1 or -3 only for rows that are later set to 0.
            myDb.execSQL("ALTER TABLE produse ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN onsale INTEGER DEFAULT 1;");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf1 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf2 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf3 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf4 VARCHAR(250);");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN cf5 VARCHAR(250);");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN active INTEGER DEFAULT 1;");

            // clienti gets active with DEFAULT 1 and disabled with DEFAULT 0, so existing clients
            // come out active and not disabled.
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

            // alte_coduri holds extra cod_bare values, each tied to one produse row through
            // id_produs, and this index covers lookups by that column. The code lookups in this
            // class match produse.cod_bare only.
            myDb.execSQL("CREATE INDEX ix_alte_coduri_produs ON alte_coduri(id_produs);");

            // avize is created without id_gestiune and id_pos; the ALTERs further down add them,
            // so this CREATE has to stay ahead of them in the transaction.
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

            // These two indexes, and the gestiune and pos ones added later, must stay after the
            // CREATE of avize.
            myDb.execSQL("CREATE INDEX ix_avize_operator ON avize(id_operator);");
            myDb.execSQL("CREATE INDEX ix_avize_client ON avize(id_client);");

            // adaugare chei externe noi in tabele
            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");

            // The new id_aviz column on bonuri_produse lets a line belong to an Aviz; getAvize
            // loads lines through it and this index serves that lookup.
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

            // gestiuni, created just before, and posuri are what the id_gestiune and id_pos
            // columns of the document tables point to; active and negative_sale default to 1 in
            // both, and the loaders read them as booleans.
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

            // The primary key (id_gestiune, id_produs) allows one quantity per product and
            // gestiune. changeStoc depends on it, because its INSERT OR REPLACE overwrites that
            // single row instead of adding another.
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

            // Link table read by getOperators to fill each operator's allowed gestiuni; its
            // primary key keeps the same operator and gestiune pair from appearing twice.
            myDb.execSQL(
                    "CREATE TABLE gestiuni_operator (" +
                            "id_operator INTEGER, " +
                            "id_gestiune INTEGER, " +

                            "FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), " +
                            "FOREIGN KEY(id_operator) REFERENCES operatori(id), " +

                            "PRIMARY KEY (id_operator, id_gestiune)" +

                            ");"
            );

            // Indexes on both halves of each composite key, so lookups by product, by gestiune or
            // by operator alone do not scan the table.
            myDb.execSQL("CREATE INDEX ix_stocuri_produs ON stocuri(id_produs);");
            myDb.execSQL("CREATE INDEX ix_stocuri_gestiune ON stocuri(id_gestiune);");

            myDb.execSQL("CREATE INDEX ix_gestiune_operator ON gestiuni_operator(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_operator_gestiune ON gestiuni_operator(id_operator);");

            // These ALTERs must follow the CREATE TABLE statements for gestiuni, posuri and avize,
            // since they reference the first two and change the third. With foreign keys on,
            // SQLite only lets ADD COLUMN add a REFERENCES column whose default is NULL, which
            // these are.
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

            // service defaults to 0; changeStoc skips products with service set, so every product
            // already in the file keeps taking part in stock changes.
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

            // Each index follows the ALTER that adds its column; moving one earlier makes CREATE
            // INDEX fail on an unknown column and rolls back the whole upgrade.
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


            // IF EXISTS keeps this from failing when facturi_chitante was never created.
            myDb.execSQL("DROP TABLE IF EXISTS facturi_chitante;");

            // Payments of an invoice: one row per paying document, told apart by tip_doc_inc and
            // id_doc_inc. saveIncasari writes it with INSERT OR REPLACE on this three-column key
            // and getFacturi reads it back.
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

            // getFacturi reads the whole table, but saveIncasari and the backfill below work per
            // invoice, which this index covers.
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");

            // Turns every existing bonuri row linked to an invoice into a payment row of type
            // DOC_INCASARE_BON for that row's full total. Example: bonuri row 12 with id_factura 5
            // and total 30.00 becomes (5, DOC_INCASARE_BON, 12, 30.00). The table was created a
            // few statements earlier in this transaction, so it holds no rows when this statement
            // starts.
            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma)" +
                    " SELECT id_factura, " + Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc," +
                    "total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);");

            // use_scale on product, department and unit is combined the same way as the ask flags:
            // any one set to 1 makes the code lookups report 1.
            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            // optiuni stores the User, Password and Server rows that CheckDbOptions compares and
            // writes; it is created last, so a file whose upgrade failed has none and compare mode
            // reports the old-version message.
            myDb.execSQL("CREATE TABLE optiuni (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "nume TEXT NOT NULL, " +
                    "valoare TEXT);");

            // Written as a literal, so a later schema version needs this value and the APP_DB_VER
            // field changed together.
            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();

            Log.i("DATABASE UPDATE", "Databse updated from 1 to 7");

        } catch (Exception e) {
            // endTransaction without setTransactionSuccessful rolls the work back; the
            // inTransaction check covers a failure in beginTransaction itself, when there is
            // nothing to end.
            if (myDb.inTransaction()) myDb.endTransaction();
            lastSqlException = e;
            // The constructor does not catch this, so a failed upgrade means no DatabaseManager is
            // created and the file stays at its old version.
            throw new SQLiteException(String.format("Error update database version.\n%s", e.getMessage()));
        }

    }

    /**
     * Method to update the database schema from version 2 to version 7
     */
    private void UpdateDB_2_to_7() throws SQLiteException {
        try {

            // The same statements in the same order as UpdateDB_1_to_7, minus the six operatori
            // columns (ci, auto, obs1 to obs3 and permissions) that path adds first.
            myDb.beginTransaction();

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

            // alte_coduri, avize and the later tables are created here with the same columns and
            // keys as in UpdateDB_1_to_7, so they have to stay identical across the paths that
            // create them.
            myDb.execSQL("CREATE TABLE alte_coduri (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "cod_bare VARCHAR(250)," +
                    "id_produs INTEGER," +
                    "FOREIGN KEY(id_produs) REFERENCES produse(id)" +
                    ");");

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
                    "FOREIGN KEY(id_operator) REFERENCES operatori(id),"+
                    "FOREIGN KEY(id_client) REFERENCES clienti(id)," +
                    "FOREIGN KEY(id_factura) REFERENCES facturi(id)" +
                    ");");

            myDb.execSQL("CREATE INDEX ix_avize_operator ON avize(id_operator);");
            myDb.execSQL("CREATE INDEX ix_avize_client ON avize(id_client);");

            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");
            myDb.execSQL("CREATE INDEX ix_bonuri_produse_aviz ON bonuri_produse(id_aviz);");

            myDb.execSQL("ALTER TABLE facturi ADD COLUMN from_aviz BOOLEAN DEFAULT 0;");

            myDb.execSQL("ALTER TABLE comercianti ADD COLUMN telefon VARCHAR(250);");

            myDb.execSQL("CREATE TABLE gestiuni (" +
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
                    "synced BOOLEAN);");
            myDb.execSQL("CREATE TABLE posuri (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "nume VARCHAR(250), " +
                    "descriere VARCHAR(500), " +
                    "cod VARCHAR(100), " +
                    "adresa_ip VARCHAR(100), " +
                    "active INTEGER DEFAULT 1, " +
                    "negative_sale INTEGER DEFAULT 1, " +
                    "synced BOOLEAN);");
            myDb.execSQL("CREATE TABLE stocuri (" +
                    "id_produs INTEGER, " +
                    "id_gestiune INTEGER, " +
                    "cantitate DECIMAL(10,3), " +
                    "synced BOOLEAN, " +
                    "FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), " +
                    "FOREIGN KEY(id_produs) REFERENCES produse(id), " +
                    "PRIMARY KEY (id_gestiune, id_produs));");
            myDb.execSQL("CREATE TABLE gestiuni_operator (" +
                    "id_operator INTEGER, " +
                    "id_gestiune INTEGER, " +
                    "FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), " +
                    "FOREIGN KEY(id_operator) REFERENCES operatori(id), " +
                    "PRIMARY KEY (id_operator, id_gestiune));");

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

            // avize was created earlier in this same transaction, so these ALTERs can already see
            // it.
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

            myDb.execSQL("CREATE TABLE facturi_incasari (" +
                    "id_factura INTEGER, " +
                    "tip_doc_inc INTEGER, " +
                    "id_doc_inc INTEGER, " +
                    "suma DECIMAL(10,2), " +
                    "FOREIGN KEY(id_factura) REFERENCES facturi(id), " +
                    "PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc));");
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");

            // The same backfill as in UpdateDB_1_to_7: each bonuri row with an id_factura becomes
            // a DOC_INCASARE_BON payment of its full total on that invoice.
            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma) " +
                    "SELECT id_factura, " + Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc," +
                    "total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);"
            );

            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "nume TEXT NOT NULL, " +
                    "valoare TEXT" +
                    ");");

            // Set last inside the transaction, so the file only reports 7 once every earlier
            // statement has succeeded.
            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();

            Log.i("DATABASE UPDATE", "Databse updated from 2 to 7");

        } catch (Exception e) {
            // Rolls back everything this method did, leaving the file at version 2 for the next
            // attempt.
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }

            lastSqlException = e; // save the exception
            throw new SQLiteException(String.format("Error update database version.\n%s", e.getMessage()));
        }
    }

    // Schema upgrades from older versions straight to version 7, each run in a single transaction.
    private void UpdateDB_3_to_7() throws SQLiteException {
        try {
            // Compared with UpdateDB_2_to_7 this path skips the askquantity, askprice and image_id
            // columns and the llong and llat columns of the document tables, and starts at the
            // produse active flag.
            myDb.beginTransaction();

            myDb.execSQL("ALTER TABLE produse ADD COLUMN active INTEGER DEFAULT 1;");
            myDb.execSQL("ALTER TABLE produse ADD COLUMN onsale INTEGER DEFAULT 1;");
            //cf1 - cf5 eventual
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

            // alte_coduri and avize are created here as in the two earlier paths, and their
            // indexes follow in the same order.
            myDb.execSQL("CREATE TABLE alte_coduri (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "cod_bare VARCHAR(250)," +
                    "id_produs INTEGER," +
                    "FOREIGN KEY(id_produs) REFERENCES produse(id));"
            );
            myDb.execSQL("CREATE INDEX ix_alte_coduri_produs ON alte_coduri(id_produs);");

            myDb.execSQL(
                    "CREATE TABLE avize (id INTEGER PRIMARY KEY AUTOINCREMENT," +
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

            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");

            myDb.execSQL("CREATE INDEX ix_bonuri_produse_aviz ON bonuri_produse(id_aviz);");

            myDb.execSQL("ALTER TABLE facturi ADD COLUMN from_aviz BOOLEAN DEFAULT 0;");

            myDb.execSQL("ALTER TABLE comercianti ADD COLUMN telefon VARCHAR(250);");

            // gestiuni, posuri, stocuri and gestiuni_operator are written here as single-line
            // statements but define the same columns and keys as the multi-line versions in the
            // earlier paths.
            myDb.execSQL("CREATE TABLE gestiuni (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cf1 VARCHAR(250), cf2 VARCHAR(250), cf3 VARCHAR(250), cf4 VARCHAR(250), cf5 VARCHAR(250), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            myDb.execSQL("CREATE TABLE posuri (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cod VARCHAR(100), adresa_ip VARCHAR(100), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            myDb.execSQL("CREATE TABLE stocuri (id_produs INTEGER, id_gestiune INTEGER, cantitate DECIMAL(10,3), synced BOOLEAN, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_produs) REFERENCES produse(id), PRIMARY KEY (id_gestiune, id_produs));");
            myDb.execSQL("CREATE TABLE gestiuni_operator (id_operator INTEGER, id_gestiune INTEGER, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_operator) REFERENCES operatori(id), PRIMARY KEY (id_operator, id_gestiune));");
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
            myDb.execSQL("CREATE TABLE facturi_incasari (id_factura INTEGER, tip_doc_inc INTEGER, id_doc_inc INTEGER, suma DECIMAL(10,2), FOREIGN KEY(id_factura) REFERENCES facturi(id), PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc));");
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");
            // The same backfill of DOC_INCASARE_BON payments from bonuri rows that carry an
            // id_factura.
            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma) SELECT id_factura, "+ Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc,total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);");
            
            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (id INTEGER PRIMARY KEY NOT NULL, nume TEXT NOT NULL, valoare TEXT);");

            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE","Databse updated from 3 to 7");
        } catch (Exception ex) {
            // A failure rolls back and leaves the file at version 3.
            if(myDb.inTransaction())
                myDb.endTransaction();
            lastSqlException = ex;
            throw new SQLiteException(String.format("Error update database version.\n%s", ex.getMessage()));
        }
    }

    /**
     * Starts with the gestiuni tables. alte_coduri, avize and the from_aviz column are not created
     * on this path, though avize still receives id_gestiune and id_pos. It is the only path that
     * also rewrites NULL from_aviz values.
     */
    private void UpdateDB_4_to_7() throws SQLiteException {
        try {
            myDb.beginTransaction();
            myDb.execSQL("CREATE TABLE gestiuni (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cf1 VARCHAR(250), cf2 VARCHAR(250), cf3 VARCHAR(250), cf4 VARCHAR(250), cf5 VARCHAR(250), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            myDb.execSQL("CREATE TABLE posuri (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cod VARCHAR(100), adresa_ip VARCHAR(100), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            myDb.execSQL("CREATE TABLE stocuri (id_produs INTEGER, id_gestiune INTEGER, cantitate DECIMAL(10,3), synced BOOLEAN, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_produs) REFERENCES produse(id), PRIMARY KEY (id_gestiune, id_produs));");
            myDb.execSQL("CREATE TABLE gestiuni_operator (id_operator INTEGER, id_gestiune INTEGER, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_operator) REFERENCES operatori(id), PRIMARY KEY (id_operator, id_gestiune));");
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
            myDb.execSQL("CREATE TABLE facturi_incasari (id_factura INTEGER, tip_doc_inc INTEGER, id_doc_inc INTEGER, suma DECIMAL(10,2), FOREIGN KEY(id_factura) REFERENCES facturi(id), PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc));");
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");

            // Existing invoices whose from_aviz is NULL get 0, the same value the other paths give
            // through DEFAULT 0 when they add the column.
            myDb.execSQL("UPDATE facturi SET from_aviz = 0 WHERE from_aviz IS NULL;");

            // Runs after the table was created and after the from_aviz cleanup, and turns each
            // bonuri row with an id_factura into a DOC_INCASARE_BON payment of its total.
            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma) SELECT id_factura, "+ Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc,total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (id INTEGER PRIMARY KEY NOT NULL, nume TEXT NOT NULL, valoare TEXT);");

            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE","Databse updated from 4 to 7");
        } catch (Exception ex) {
            if(myDb.inTransaction())
                myDb.endTransaction();
            lastSqlException = ex;
            throw new SQLiteException(String.format("Error update database version.\n%s", ex.getMessage()));
        }
    }

    /**
     * Adds only the three use_scale columns and optiuni before setting version 7, in one
     * transaction.
     */
    private void UpdateDB_5_to_7() throws SQLiteException {
        try {
            myDb.beginTransaction();

            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (id INTEGER PRIMARY KEY NOT NULL, nume TEXT NOT NULL, valoare TEXT);");

            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE","Databse updated from 5 to 7");
        } catch (Exception ex) {
            if(myDb.inTransaction())
                myDb.endTransaction();
            lastSqlException = ex;
            throw new SQLiteException(String.format("Error update database version.\n%s", ex.getMessage()));
        }
    }

    /**
     * optiuni is the only change between 6 and 7, so creating it and setting user_version is the
     * whole upgrade.
     */
    private void UpdateDB_6_to_7() throws SQLiteException {
        try {
            myDb.beginTransaction();

            myDb.execSQL("CREATE TABLE optiuni (id INTEGER PRIMARY KEY NOT NULL, nume TEXT NOT NULL, valoare TEXT);");

            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE","Databse updated from 6 to 7");
        } catch (Exception ex) {
            if(myDb.inTransaction())
                myDb.endTransaction();
            lastSqlException = ex;
            throw new SQLiteException(String.format("Error update database version.\n%s", ex.getMessage()));
        }
    }

    /**
     * Returns the latest recorded failure. Nothing in this class resets the field, so it only
     * describes the call just made when that call reported failure through null, false or a zero
     * id.
     */
    public Exception getLastSqlException() {
        return lastSqlException;
    }

    /**
     * Builds the Bon map from three queries in turn: bonuri rows, then the bonuri_produse lines
     * with an id_bon, then the bonuri_plati payments, each attached to the Bon with the matching
     * id. Any exception discards the whole result, and null is cached and returned.
     */
    public HashList<Integer, Bon> getReceipts() {
        try {
            // Working on a local copy means other readers see either the earlier value or the
            // finished map, never one that is half built.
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
                    if (cursor.moveToFirst())
                        do {
                            Bon b = new Bon();
                            b.setId(cursor.getInt(0));
                            b.setId_operator(cursor.getInt(1));
                            // Nullable id columns go through isNull because getInt reads NULL as
                            // 0, which would look like an id.
                            b.setId_client(cursor.isNull(2) ? null : cursor.getInt(2));
                            if(cursor.isNull(3))
                                b.setId_factura(null);
                            else
                                b.setId_factura(cursor.getInt(3));
                            b.setNumar(cursor.isNull(4) ? null : cursor.getInt(4));
                            // data_ora has to be non-null text in dateFormat's pattern; otherwise
                            // parse throws and the entire load is discarded.
                            b.setData_ora(dateFormat.parse(cursor.getString(5)));
                            b.setCui_beneficar(cursor.getString(6));
                            b.setEmail(cursor.getString(7));
                            // Amounts are read as double and rounded to two decimals, half up. new
                            // BigDecimal(double) keeps the double's exact binary value before that
                            // rounding, so a stored 19.999 becomes 20.00.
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
                            // Coordinates keep the double's full value with no rescaling, and NULL
                            // stays null.
                            b.setLlong(cursor.isNull(20)?null:new BigDecimal(cursor.getDouble(20)));
                            b.setLlat(cursor.isNull(21)?null:new BigDecimal(cursor.getDouble(21)));
                            // synced is stored as 0 or 1; any non-zero value reads as true.
                            b.setSynced(cursor.getInt(22) != 0);
                            if(!cursor.isNull(23))
                                b.setSync_time(dateFormat.parse(cursor.getString(23)));
                            b.setId_gestiune(cursor.isNull(24) ? null : cursor.getInt(24));
                            b.setId_pos(cursor.isNull(25) ? null : cursor.getInt(25));
                            receipts.put(b.getId(),b);
                        } while (cursor.moveToNext());
                    cursor.close();
                    // Only lines with an id_bon are read here. A line that also carries id_factura
                    // is attached to its Bon and is left out of getFacturi's own line query, which
                    // asks for id_bon IS NULL.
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
                            // Quantities keep three decimals, every amount on the line two.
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
                            // Every line's id_bon must name a bonuri row read by the first query;
                            // otherwise this chain throws and the whole map is dropped.
                            receipts.get(p.getId_bon()).getProduse().add(p);
                        } while (cursor.moveToNext());
                    cursor.close();
                    cursor = myDb.rawQuery("SELECT id, id_bon, id_metoda_plata, suma FROM bonuri_plati;", null);
                    if (cursor.moveToFirst())
                        do {
                            BonPlata p = new BonPlata();
                            p.setId(cursor.getInt(0));
                            // id_bon is read with getInt, so each payment must point at a Bon
                            // already in the map, just like the lines.
                            p.setId_bon(cursor.getInt(1));
                            p.setId_metoda_plata(cursor.getInt(2));
                            p.setSuma(new BigDecimal(cursor.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            receipts.get(p.getId_bon()).getPlati().add(p);
                        } while (cursor.moveToNext());
                    cursor.close();
                } catch (Exception e) {
                    // Null is cached on failure, so the next call rebuilds from scratch, and the
                    // exception is kept for getLastSqlException.
                    receipts = null;
                    lastSqlException = e;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // Assigning in finally stores either the complete map or null, whichever way
                    // the try block ended.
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
     * Loads all chitante rows into a map keyed by id, with no child rows, following the same local
     * build and assign-in-finally pattern as getReceipts.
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
                            // id_client is read with getInt, so a NULL becomes 0 instead of null.
                            c.setId_client(cursor.getInt(2));
                            c.setSerie(cursor.getString(3));
                            c.setNumar(cursor.getInt(4));
                            // data must be non-null and in dateFormat's pattern, or the whole load
                            // fails and null is cached.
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
                    // This close also serves the success path, since the try block never closes
                    // the cursor itself.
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
     * Reads clienti, then delegati, adding each Delegat to the Client named by its id_client; a
     * failure anywhere caches and returns null.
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
                        // discount is rounded to two decimals, half up, like the document amounts.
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
                    // Delegates are read after all clients, so their owner is already in the map
                    // when each one is attached.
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
                            // A delegate whose id_client names no client in the map makes this
                            // chain throw and discards the whole load.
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
     * Returns the first comercianti row, read once and then served from the comerciant field.
     */
    public Comerciant getComerciant() {
        try {
            Comerciant result = comerciant;
            if(result==null){
                Cursor cursor = null;
                try {
                    // LIMIT 1 without ORDER BY takes whichever row SQLite returns first when the
                    // table holds several.
                    cursor = myDb.rawQuery("SELECT " +
                            "id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,synced,editable,telefon FROM comercianti LIMIT 1;", null);
                    // An empty table leaves result null, which is stored as null, so the table is
                    // queried again on the next call.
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
     * Drops only the five document caches, so the next getter call reloads each from its table.
     * Products, departments, clients and the other caches are kept, and objects already handed out
     * keep their current state.
     */
    public void resetClientDocuments() {
        cachedReceipts = null;
        cachedInvoices = null;
        cachedCashReceipts = null;
        cachedCommands = null;
        cachedNotices = null;
    }

    /**
     * Gives every row in bonuri, facturi, chitante, avize and comenzi whose id_gestiune is NULL
     * the given id, in one transaction, so either all five tables change or none. Rows that
     * already have a value are left alone, and cached document objects keep their old field
     * values.
     */
    public boolean updateDocsNullAdminId(int adminId) {
        try {
            myDb.beginTransaction();
            myDb.execSQL(String.format("UPDATE bonuri SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE facturi SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE chitante SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE avize SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.execSQL(String.format("UPDATE comenzi SET id_gestiune = %d WHERE id_gestiune IS NULL;", adminId));
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE", "Updated null id_gestiune");
            return true;
        }catch (Exception e){
            if(myDb.inTransaction()){
                myDb.endTransaction();
            }
            lastSqlException = e;
        }
        return false;
    }

    /**
     * The same as updateDocsNullAdminId for id_pos: NULL values in the five document tables become
     * posId in one transaction, and a failure rolls back and returns false.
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

    /**
     * Hands out the live connection; statements run on it share the open transactions and the
     * last_insert_rowid() and changes() values that the methods here read right after their own
     * statements.
     */
    public SQLiteDatabase getMyDb() {
        return myDb;
    }

    /**
     * Close failures are only logged. The field keeps the closed connection, so later calls on
     * this instance cannot use it.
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

    /**
     * Returns either every department or only the active ones, from two caches built in one pass.
     */
    public HashList<Integer, Department> getDepartments(boolean activeOnly){
        Cursor cursor = null;
        HashList<Integer, Department> result = cachedDepartments;
        HashList<Integer, Department> tmpActiveDepts = cachedActiveDepartments;

        // If either cache is missing both are rebuilt, so the two maps hold the same Department
        // objects.
        if(result == null || tmpActiveDepts == null){
            result = new HashList<>();
            tmpActiveDepts = new HashList<>();
            try {
                // Rows are read in order_flag order.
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
                        department.setSynced(cursor.getInt(6) != 0);
                        department.setEditable(cursor.getInt(7) != 0);
                        department.setActive(cursor.getInt(8) != 0);
                        department.setCf1(cursor.getString(9));
                        department.setCf2(cursor.getString(10));
                        department.setCf3(cursor.getString(11));
                        department.setCf4(cursor.getString(12));
                        department.setCf5(cursor.getString(13));
                        department.setDescriere(cursor.getString(14));
                        // use_scale is kept as the stored integer, not turned into a boolean.
                        department.setUseScale(cursor.getInt(15));
                        result.put(department.getId(), department);
                        // The active map gets the same object as the full map, so a change made
                        // through one shows in the other.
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
                cachedDepartments = result;
                cachedActiveDepartments = tmpActiveDepts;
            }
            // On failure both caches are null and the method returns null whatever activeOnly is.
            if(result == null){
                return activeOnly ? null : null;
            }
        }
        return activeOnly ? tmpActiveDepts : result;
    }

    /**
     * Builds the Factura map in three steps: facturi rows, then their payments from
     * facturi_incasari, then the lines that belong to an invoice and no Bon. The payment step may
     * call getReceipts and getChitante, so a first call can load those caches too.
     */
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
                        // id_client and id_operator are read with getInt, so NULL becomes 0.
                        factura.setId_client(cursor.getInt(1));
                        factura.setId_operator(cursor.getInt(2));
                        factura.setSerie(cursor.getString(3));
                        factura.setNumar(cursor.getInt(4));
                        factura.setData(dateFormat.parse(cursor.getString(5)));
                        factura.setMetoda_plata(cursor.getString(6));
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
                        factura.setLlong(cursor.isNull(18) ? null :new BigDecimal(cursor.getDouble(18)));
                        factura.setLlat(cursor.isNull(19) ? null :new BigDecimal(cursor.getDouble(19)));
                        factura.setSynced(cursor.getInt(20) != 0);
                        if(!cursor.isNull(21)){
                            factura.setSync_time(dateFormat.parse(cursor.getString(21)));
                        }
                        factura.setId_gestiune(cursor.isNull(22) ? null : cursor.getInt(22));
                        factura.setId_pos(cursor.isNull(23) ? null : cursor.getInt(23));
                        // from_aviz is read with getInt, so NULL reads as false.
                        factura.setFrom_aviz(cursor.getInt(24) != 0);
                        result.put(factura.getId(), factura);

                    } while (cursor.moveToNext());
                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }

                cursor = myDb.rawQuery(
                        "SELECT id_factura, tip_doc_inc, id_doc_inc, suma FROM facturi_incasari;",
                        null);

                //fetch incasarile
                if (cursor.moveToFirst()) {
                    do {
                        // Each payment row must point at an invoice read in the first step.
                        Factura factura = result.get(cursor.getInt(0));
                        // tip_doc_inc decides which cache resolves id_doc_inc: DOC_INCASARE_BON
                        // looks in getReceipts, any other value in getChitante.
                        if(cursor.getInt(1) == Factura.DOC_INCASARE_BON){
                            // If getReceipts failed it returns null and this lookup throws, so the
                            // invoice load is discarded as well.
                            Bon bon = getReceipts().get(cursor.getInt(2));
                            // The Incasare is built through the Factura instance with the document
                            // and the amount rounded to two decimals; this method keeps no
                            // reference to it.
                            factura.new Incasare(bon, new BigDecimal(cursor.getDouble(3)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            // The Bon is also added to the invoice's own bonuri list; payments of
                            // other types are not.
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

                // Only lines with id_factura set and no id_bon are read here; lines that also
                // carry id_bon are loaded with their Bon in getReceipts instead.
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
                        // The line's id_factura must name an invoice from the first step, or the
                        // whole load is discarded.
                        result.get(produs.getId_factura()).getProduse().add(produs);
                    } while (cursor.moveToNext());
                }

                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            } catch (Exception e) {
                // Any failure in the three steps, including a null returned by getReceipts or
                // getChitante, caches null and logs the message.
                result = null;
                lastSqlException = e;
                Log.i("getFacturi", e.getMessage());
            }
            finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                cachedInvoices = result;
            }
        }


        return result;
    }

    /**
     * Builds the Aviz map from avize rows and the bonuri_produse lines that carry an id_aviz, with
     * the same assign-in-finally rule as the other loaders.
     */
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
                        aviz.setData(dateFormat.parse(cursor.getString(5)));
                        // id_factura stays null when the notice is not tied to an invoice.
                        aviz.setId_factura(cursor.isNull(6) ? null : cursor.getInt(6));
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

                // Lines are selected by id_aviz alone, so a line that also has id_bon or
                // id_factura is loaded here as a separate BonProdus object from the one
                // getReceipts or getFacturi creates.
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
                        // id_aviz must name a notice read by the first query, or the whole load is
                        // dropped.
                        result.get(produs.getId_aviz()).getProduse().add(produs);
                    } while (cursor.moveToNext());
                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            } catch (Exception e) {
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

    /**
     * Loads comenzi rows and the bonuri_produse lines that carry an id_comanda, attaching each
     * line to its Comanda.
     */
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
                        comanda.setData(dateFormat.parse(cr.getString(4)));
                        // data_livrare is parsed like data, so it has to be non-null text in
                        // dateFormat's pattern or the load fails.
                        comanda.setData_livrare(dateFormat.parse(cr.getString(5)));
                        comanda.setObs1(cr.getString(6));
                        comanda.setObs2(cr.getString(7));
                        comanda.setTotal_fara_tva(new BigDecimal(cr.getDouble(8)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setTotal_tva(new BigDecimal(cr.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setTotal_de_plata(new BigDecimal(cr.getDouble(10)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        comanda.setIntocmit_nume(cr.getString(11));
                        comanda.setIntocmit_cnp(cr.getString(12));
                        comanda.setStatus(cr.getInt(13));
                        comanda.setLlong(cr.isNull(14) ? null : new BigDecimal(cr.getDouble(14)));
                        comanda.setLlat(cr.isNull(15) ? null : new BigDecimal(cr.getDouble(15)));
                        comanda.setSynced(cr.getInt(16) != 0);
                        if (!cr.isNull(17))
                            comanda.setSync_time(dateFormat.parse(cr.getString(17)));
                        comanda.setId_gestiune(cr.isNull(18) ? null : cr.getInt(18));
                        comanda.setId_pos(cr.isNull(19) ? null : cr.getInt(19));

                        commands.put(comanda.getId(), comanda);
                    } while (cr.moveToNext());
                }
                // The first cursor is closed before the variable is reused; the finally block
                // closes whichever one is still open after a failure.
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

                        // A line whose id_comanda names no order in the map makes this chain throw
                        // and drops the whole result.
                        commands.get(bp.getId_comanda()).getProduse().add(bp);
                    } while (cr.moveToNext());
                }
                cr.close();

            } catch (Exception e) {
                commands = null;
                lastSqlException = e;
            } finally {
                if (cr != null && !cr.isClosed())
                    cr.close();
                cachedCommands = commands;
            }
        }

        return commands;
    }

    /**
     * Loads every produse row with its stock per gestiune and links each product into the cached
     * Department and UnitateMasura lists when those caches exist. It fills cachedProducts in
     * place, so another caller can see the map while it is still being filled.
     */
    public HashMap<Integer, Produs> getProducts() {
        if (cachedProducts == null) {

            cachedProducts = new HashMap<>();

            Cursor cr = null;
            Cursor cr2 = null;
            try {
                cr = myDb.rawQuery("SELECT id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare," +
                        "cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,synced,editable," +
                        "active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale FROM produse", null);

                if (cr.moveToFirst()) {
                    // Both caches are read once before the loop; if getDepartments or
                    // getMeasureUnits has not run yet, products are cached but no Department or
                    // UnitateMasura list receives them.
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

                        // The current department and unit are recorded so updateProdus can later
                        // tell whether the product moved and fix both lists.
                        temp.setPreviousDepartment(temp.getId_departament());
                        temp.setPreviousUm(temp.getId_unitate_masura());

                        // One extra query per product: every stocuri row for it, one quantity per
                        // gestiune, rounded to three decimals.
                        cr2 = myDb.rawQuery("SELECT id_gestiune, cantitate FROM stocuri WHERE id_produs = ?", new String[]{temp.getId().toString()});
                        if (cr2.moveToFirst()) {
                            do {
                                temp.setStocInGestiuneId(cr2.getInt(0), new BigDecimal(cr2.getDouble(1)).setScale(3, BigDecimal.ROUND_HALF_UP));
                            } while (cr2.moveToNext());
                        }

                        cachedProducts.put(temp.getId(), temp);
                        // A department receives the product, and if that product is inactive or
                        // not for sale its hasInactiveProducts flag is set; this loader only sets
                        // the flag.
                        if (depts != null && depts.containsKey(temp.getId_departament())) {
                            depts.get(temp.getId_departament()).getProduse().add(temp);

                            if (!temp.getActive() || !temp.getForSale())
                                depts.get(temp.getId_departament()).setHasInactiveProducts(true);
                        }
                        if (um != null && um.containsKey(temp.getId_unitate_masura()))
                            um.get(temp.getId_unitate_masura()).getProduse().add(temp);

                        // The stock cursor is closed each round; the finally block closes it only
                        // when a failure left it open.
                        cr2.close();
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                // On failure the field goes back to null, while department and unit lists keep any
                // products added before the failure.
                cachedProducts = null;
                lastSqlException = e;
            } finally {
                if (cr != null) cr.close();
                if (cr2 != null && !cr2.isClosed()) cr2.close();
            }
        }

        return cachedProducts;
    }

    /**
     * Loads operatori into the cached map in place and gives each Operator its allowed gestiuni
     * from gestiuni_operator, one query per operator.
     */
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

                        cr2 = myDb.rawQuery("SELECT id_gestiune FROM gestiuni_operator WHERE id_operator = ?", new String[]{temp.getId().toString()});
                        if (cr2.moveToFirst()) {
                            do {
                                // getAdministrations loads gestiuni on first use; if that load
                                // failed it returns null, this call throws, and cachedOperators
                                // goes back to null.
                                temp.getGestiuniPermise().add(getAdministrations().get(cr2.getInt(0)));
                            } while (cr2.moveToNext());
                        }
                        cr2.close();

                        cachedOperators.put(temp.getId(), temp);
                    } while (cr.moveToNext());
                }
            } catch (Exception e) {
                cachedOperators = null;
                lastSqlException = e;
                Log.i("getOperators", String.format("Error: %s", lastSqlException.getMessage()));
            } finally {
                if (cr != null)
                    cr.close();
                if (cr2 != null && !cr2.isClosed()) cr2.close();
            }
        }

        return cachedOperators;
    }

    /**
     * Loads posuri into cachedTerminals in place; a failure sets the field back to null, so the
     * next call reads the table again.
     */
    public HashList<Integer, Pos> getPosTerminals() {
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

    /**
     * Loads gestiuni into cachedAdministrations in place, with active and negative_sale turned
     * into booleans; a failure resets the field to null.
     */
    public HashList<Integer, Gestiune> getAdministrations() {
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

	/**
	 * Builds the UnitateMasura map on a local and assigns it in finally, null after a failure.
	 * Units start with empty product lists, which getProducts fills only when it runs after this.
	 */
	public HashList<Integer, UnitateMasura> getMeasureUnits() {
		if (cachedMeasureUnits == null) {
			HashList<Integer, UnitateMasura> um = new HashList<>();
			Cursor c = null;
			try {
				String selectQuery = "SELECT id,nume, askquantity, askprice, synced, editable, active, use_scale FROM unitati_masura";
				c = myDb.rawQuery(selectQuery, null);
				if (c.moveToFirst()) {
					do {
						UnitateMasura element = new UnitateMasura();
						element.setId(c.getInt(0));
						element.setNume(c.getString(1));
						element.setAskQuantity(c.getInt(2));
						element.setAskPrice(c.getInt(3));
						element.setSynced(c.getInt(4) != 0);
						element.setEditable(c.getInt(5) != 0);
						element.setActive(c.getInt(6) != 0);
						element.setUseScale(c.getInt(7));
						um.put(element.getId(), element);
					} while (c.moveToNext());
				}

			} catch (Exception e) {
				um = null;
				lastSqlException = e;
			} finally {
				if (c != null)
					c.close();
				cachedMeasureUnits = um;
			}
		}

		return cachedMeasureUnits;
	}

	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given bar code.
	 */
	public int[] getProdductByCode(String code) {
		// An empty or null code returns all zeros without a query, so a caller tells no product
		// apart by the 0 in the first slot.
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			// The CASE checks run in order, so a product that is both off sale and inactive
			// reports -1: off sale gives -1, an inactive department -2, an inactive product -3,
			// otherwise 1. Each of the three flags after it is 1 when the product, its department
			// or its unit has it set, e.g. askprice 0 on the product but 1 on the unit gives 1.
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_bare = ?;";
			// INNER JOIN drops a product whose department or unit row is missing; only
			// produse.cod_bare is matched, and with several matches the first row returned is
			// used.
			c = myDb.rawQuery(selectQuery, new String[] { code });
			// The result of moveToFirst is not checked: with no row, getInt throws, the catch
			// records it, and the array stays all zeros.
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}

	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given internal code.
	 */
	public int[] getProdductByInternalCode(String code) {
		// The same lookup and result layout as getProdductByCode, matched on produse.cod_intern.
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_intern = ?;";
			c = myDb.rawQuery(selectQuery, new String[] { code });
			// With no matching row getInt throws and the array stays all zeros, as in
			// getProdductByCode.
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}


	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given PLU code.
	 */
	public int[] getProdductByPluCode(String code) {
		// The same lookup and result layout as getProdductByCode, matched on produse.cod_plu.
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_plu = ?;";
			c = myDb.rawQuery(selectQuery, new String[] { code });
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}

	/**
	 *
	 * @param d
	 */
	private boolean insertDepartment(Department d) {
		Cursor c = null;
		try {

			// The MIN query and the insert share one transaction, so the chosen id and the new row
			// are committed together.
			myDb.beginTransaction();
			// locally created rows get the next free negative id
			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM departamente WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				// MIN over no rows yields NULL, which getInt reads as 0, so the first local
				// department gets -1; with -1 and -4 present MIN is -4 and the new id is -5.
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertDepartamentQuery = String
					.format("INSERT INTO departamente (id,id_imagine, nume, order_flag, askquantity, askprice, synced, editable, active, cf1, cf2, cf3, cf4, cf5, descriere, use_scale) "
									+ "VALUES (%d, %d, ?, %d, %d, %d, 0, %d, %d, ?, ?, ?, ?, ?, ?, %d)", minFakeIndex, d.getId_imageine(),
							d.getOrder_flag(), d.getAskQuantity(), d.getAskPrice(), d.getEditable() ? 1 : 0, d.getActive() ? 1 : 0,
							d.getUseScale());

			// Numbers go in through %d and text through the ? bindings, which store NULL for null
			// values; synced is always written as 0 so the row counts as unsynced.
			myDb.execSQL(insertDepartamentQuery, new Object[] { d.getNume(), d.getCf1(), d.getCf2(), d.getCf3(), d.getCf4(), d.getCf5(),
					d.getDescriere() });

			// The id is set only after the insert succeeded, and the caches are updated before the
			// commit.
			d.setId(minFakeIndex);
			if (cachedDepartments != null)
				cachedDepartments.put(d.getId(), d);
			if (cachedActiveDepartments != null && d.getActive() == true)
				cachedActiveDepartments.put(d.getId(), d);

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// Resetting the id to 0 makes the next saveDepartment call insert again instead of
			// updating a row that was rolled back.
			d.setId(0);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		// SyncManager is notified only after a successful commit.
		SyncManager.getInstance().notifySync();

		return true;
	}

	/**
	 *
	 * @param d
	 */
	private boolean updateDepartment(Department d) {
		// Kept so a failed update can put the object's synced flag back.
		boolean oldSynced = d.getSynced();
		try {
			myDb.beginTransaction();
			// Creez string-ul din sql pentru update
			String updateDepartamentQuery = String
					.format("UPDATE departamente SET id_imagine = %d, nume = ?, askquantity = %d, askprice = %d, synced = 0, editable = %d, active = %d, cf1 = ?, cf2 = ?, cf3 = ?, cf4 = ?, cf5 = ?, descriere = ?, use_scale = %d WHERE id = %d;",
							d.getId_imageine(), d.getAskQuantity(), d.getAskPrice(), d.getEditable() ? 1 : 0, d.getActive() ? 1 : 0,
							d.getUseScale(), d.getId());
			myDb.execSQL(updateDepartamentQuery, new Object[] { d.getNume(), d.getCf1(), d.getCf2(), d.getCf3(), d.getCf4(), d.getCf5(),
					d.getDescriere() });

			// changes() is 0 when no row has this id; throwing here rolls back and reports false.
			if (getLastAffectedRows() == 0)
				throw new Exception("update department afected rows 0");
			d.setSynced(false);
			// Only the active map is adjusted: an active department not yet in it is added, an
			// inactive one is removed.
			if (cachedActiveDepartments != null) {
				if (d.getActive() && !cachedActiveDepartments.containsKey(d.getId()))
					cachedActiveDepartments.put(d.getId(), d);
				if (!d.getActive() && cachedActiveDepartments.containsKey(d.getId()))
					cachedActiveDepartments.remove(d.getId());
			}

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			d.setSynced(oldSynced);
			lastSqlException = e;
			return false;
		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	/**
	 * Null or 0 means never saved and inserts; any other id, including the negative ids of local
	 * rows, updates.
	 */
	public boolean saveDepartment(Department d) {
		if (d.getId() == null || d.getId() == 0) {
			return insertDepartment(d);
		} else
			return updateDepartment(d);
	}

	/**
	 *
	 * @param d
	 */
	public boolean deleteDepartment(Department d) {
		// A single DELETE outside any transaction, with the id concatenated into the statement.
		try {
			String deleteDepartamentQuery = "DELETE FROM departamente WHERE id = " + d.getId() + ";";
			myDb.execSQL(deleteDepartamentQuery);
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}
		// The caches change only after the DELETE succeeds, and the active map only when the
		// object itself says active.
		if (cachedDepartments != null)
			cachedDepartments.remove(d.getId());
		if (cachedActiveDepartments != null && d.getActive() == true)
			cachedActiveDepartments.remove(d.getId());
		return true;
	}

	/**
	 *
	 * @param u
	 */
	private boolean insertUnitateMasura(UnitateMasura u) {
		Cursor c = null;
		try {
			// The same negative-id scheme as insertDepartment over unitati_masura: with no
			// negative rows the new id is -1, otherwise one below the smallest.
			myDb.beginTransaction();

			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM unitati_masura WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertUnitateMasuraQuery = String
					.format("INSERT INTO unitati_masura (id, nume, askquantity, askprice, synced, editable, active, use_scale) "
									+ "VALUES (%d, ?, %d, %d, 0, %d, %d, %d)", minFakeIndex, u.getAskQuantity(), u.getAskPrice(),
							u.getEditable() ? 1 : 0, u.getActive() ? 1 : 0, u.getUseScale());

			// Only nume is bound; the numeric flags are formatted in, and synced is written as 0.
			myDb.execSQL(insertUnitateMasuraQuery, new Object[] { u.getNume() });

			u.setId(minFakeIndex);
			// Added to the cache before the commit, and only when the cache is loaded.
			if (cachedMeasureUnits != null)
				cachedMeasureUnits.put(u.getId(), u);

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// Id 0 makes saveUnitateMasura insert again on the next call.
			u.setId(0);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	/**
	 *
	 * @param u
	 */
	private boolean updateUnitateMasura(UnitateMasura u) {
		boolean oldSync = u.getSynced();
		try {
			myDb.beginTransaction();

			String updateUnitateMasuraQuery = String.format(
							"UPDATE unitati_masura SET nume = ?, synced = 0, askquantity = %d, askprice = %d, editable = %d, active = %d, use_scale = %d WHERE id = %d;",
							u.getAskQuantity(), u.getAskPrice(), u.getEditable() ? 1 : 0, u.getActive() ? 1 : 0, u.getUseScale(), u.getId());
			myDb.execSQL(updateUnitateMasuraQuery, new Object[] { u.getNume() });

			// No row with this id gives changes() 0, which rolls the update back and reports
			// false.
			if (getLastAffectedRows() == 0)
				throw new Exception("update department unitateMasura rows 0");
			u.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			u.setSynced(oldSync);
			lastSqlException = e;
			return false;
		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	public boolean saveUnitateMasura(UnitateMasura u) {
		// Null or 0 inserts; any other id, negative local ids included, updates.
		if (u.getId() == null || u.getId() == 0) {
			return insertUnitateMasura(u);
		} else
			return updateUnitateMasura(u);

	}

	/**
	 *
	 * @param u
	 */
	public boolean deleteUnitateMasura(UnitateMasura u) {
		// A single DELETE by id outside a transaction; the cache entry is removed only when it
		// succeeds.
		try {
			String deleteUnitateMasuraQuery = "DELETE FROM unitati_masura WHERE id = " + u.getId() + ";";
			myDb.execSQL(deleteUnitateMasuraQuery);
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}
		if (cachedMeasureUnits != null)
			cachedMeasureUnits.remove(u.getId());
		return true;
	}

	/**
	 *
	 * @param p
	 */
	private boolean insertProdus(Produs p) {
		Cursor c = null;
		try {
			// The new id comes from MIN(id) as in insertDepartment, inside a transaction that also
			// covers the insert.
			myDb.beginTransaction();

			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM produse WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertProdusQuery = String
					.format(Locale.US, "INSERT INTO produse (id,id_departament, id_unitate_masura, nume, pret, cota_tva, cod_bare, cod_plu, cod_intern, marime, culoare, compozitie, descriere, askquantity, askprice, image_id, synced, editable, active, onsale, cf1, cf2, cf3, cf4, cf5, service, use_scale) "
									+ "VALUES (%d, %d, %d, ?, %s, %s, ?, ?, ?, ?, ?, ?, ?, %d, %d, ?, 0, %d, %d, %d, ?, ?, ?, ?, ?, %d, %d)",
							minFakeIndex, p.getId_departament(), p.getId_unitate_masura(), p.getPret().toString(),
							p.getCota_tva().toString(),
							p.getAskQuantity(), p.getAskPrice(), p.getEditable() ? 1 : 0, p.getActive() ? 1 : 0,
							p.getForSale() ? 1 : 0, p.getService() ? 1 : 0, p.getUseScale());

			// Formatted with Locale.US; pret and cota_tva go in as unquoted BigDecimal text such
			// as 12.50, and the fourteen text fields are bound through ?.
			myDb.execSQL(insertProdusQuery, new Object[] { p.getNume(), p.getCod_bare(), p.getCod_plu(), p.getCod_intern(),
					p.getMarime(), p.getCuloare(), p.getCompozitie(), p.getDescriere(), p.getImage_id(),
					p.getCf1(), p.getCf2(), p.getCf3(), p.getCf4(), p.getCf5() });
			p.setId(minFakeIndex);

			// Recorded so updateProdus can detect a later change of department or unit.
			p.setPreviousDepartment(p.getId_departament());
			p.setPreviousUm(p.getId_unitate_masura());

			if (cachedProducts != null)
				cachedProducts.put(p.getId(), p);
            // Linked into the cached department and unit lists as getProducts would do, including
            // the hasInactiveProducts flag.
            if (cachedDepartments != null && cachedDepartments.containsKey(p.getId_departament()))
                    {
				cachedDepartments.get(p.getId_departament()).getProduse().add(p);
				if (!p.getActive() || !p.getForSale())
					cachedDepartments.get(p.getId_departament()).setHasInactiveProducts(true);
                    }
            if (cachedMeasureUnits != null && cachedMeasureUnits.containsKey(p.getId_unitate_masura()))
				cachedMeasureUnits.get(p.getId_unitate_masura()).getProduse().add(p);

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// A failed insert resets the id and the recorded department and unit, so the object
			// looks unsaved again.
			p.setId(0);
			p.setPreviousDepartment(null);
			p.setPreviousUm(null);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	private boolean updateProdus(Produs produs) {
		// Kept to restore synced when the update fails before the commit.
		boolean initialSyncStatus = produs.getSynced();

		try {
			myDb.beginTransaction();

			// Every value is written inline: text through escapeQuote, so null becomes SQL NULL
			// and quotes are doubled, numbers through %d and BigDecimal.toString.
			myDb.execSQL(String.format("UPDATE produse SET " +
							"id_departament = %d, id_unitate_masura = %d, nume = %s, pret = %s, " +
							"cota_tva = %s, cod_bare = %s, cod_plu = %s, cod_intern = %s, marime = %s, culoare = %s, " +
							"compozitie = %s, descriere = %s, askquantity = %d, askprice = %d, image_id = %s, " +
							"synced = 0, editable = %d, active = %d, onsale = %d, cf1 = %s, cf2 = %s, cf3 = %s, " +
							"cf4 = %s, cf5 = %s, service = %d, use_scale = %d WHERE id = %d;",

					produs.getId_departament(), produs.getId_unitate_masura(), escapeQuote(produs.getNume()),
					produs.getPret().toString(), produs.getCota_tva().toString(),
					escapeQuote(produs.getCod_bare()), escapeQuote(produs.getCod_plu()), escapeQuote(produs.getCod_intern()), escapeQuote(produs.getMarime()), escapeQuote(produs.getCuloare()), escapeQuote(produs.getCompozitie()), escapeQuote(produs.getDescriere()),
					produs.getAskQuantity(), produs.getAskPrice(), escapeQuote(produs.getImage_id()),
					produs.getEditable() ? 1 : 0, produs.getActive() ? 1 : 0, produs.getForSale() ? 1 : 0, escapeQuote(produs.getCf1()), escapeQuote(produs.getCf2()), escapeQuote(produs.getCf3()),
					escapeQuote(produs.getCf4()), escapeQuote(produs.getCf5()), produs.getService() ? 1 : 0, produs.getUseScale(), produs.getId()));

			produs.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();

			// The cache moves run after endTransaction, so the row is already committed by then;
			// the catch restores synced only while a transaction is still open.
			if (cachedDepartments != null) {
				//check if changed his category
				if (!produs.getId_departament().equals(produs.getPreviousDepartment())) {
					// Example: a product moved from department 3 to 5 is removed from 3's list and
					// added to 5's, and 5 becomes its recorded department.
					cachedDepartments.get(produs.getPreviousDepartment()).getProduse().remove(produs);
					cachedDepartments.get(produs.getId_departament()).getProduse().add(produs);
					produs.setPreviousDepartment(produs.getId_departament());
				}

				//mark the department as having inactive products
				if (!produs.getActive() || !produs.getForSale()) {
					// The flag is only raised here, never lowered, even when the product becomes
					// active again.
					cachedDepartments.get(produs.getId_departament()).setHasInactiveProducts(true);
				}
			}

			//check if changed his Unitate Masura
			if (cachedMeasureUnits != null && !produs.getId_unitate_masura().equals(produs.getPreviousUm())) {
				// The same move for unit lists: a product changed from unit 1 to unit 2 leaves 1's
				// list, joins 2's, and 2 is recorded.
				cachedMeasureUnits.get(produs.getPreviousUm()).getProduse().remove(produs);
				cachedMeasureUnits.get(produs.getId_unitate_masura()).getProduse().add(produs);
				produs.setPreviousUm(produs.getId_unitate_masura());
			}
		} catch (Exception e) {
			if (myDb.inTransaction()) {
				myDb.endTransaction();
				produs.setSynced(initialSyncStatus);
			}

			lastSqlException = e;
			return false;
		}

		SyncManager.getInstance().notifySync();
		return true;
	}

	public boolean saveProdus(Produs produs) {
		// Null or 0 inserts with a new negative id; any other id updates.
		if (produs.getId() == null || produs.getId() == 0) {
			return insertProdus(produs);
		} else {
			return updateProdus(produs);
		}
	}

	public boolean deleteProdus(Produs produs) {
		try {
			// One DELETE by id outside a transaction; the product, department and unit caches are
			// updated only after it succeeds.
			myDb.execSQL("DELETE FROM produse WHERE id = " + produs.getId() + ";");

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		if (cachedProducts != null) {
			cachedProducts.remove(produs.getId());
		}

		if (cachedDepartments != null && cachedDepartments.containsKey(produs.getId_departament())) {
			cachedDepartments.get(produs.getId_departament()).getProduse().remove(produs);
		}

		if (cachedMeasureUnits != null && cachedMeasureUnits.containsKey(produs.getId_unitate_masura())) {
			cachedMeasureUnits.get(produs.getId_unitate_masura()).getProduse().remove(produs);
		}

		return true;
	}

	/**
	 * Inserts the bonuri row and, when asked, its payments and lines, all in one transaction, then
	 * moves the Bon counter on and caches the Bon. On failure the Bon and its children get unsaved
	 * ids again.
	 */
	private boolean insertBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {
		// These collect the payments and lines that had no id before this call, so only those go
		// back to id 0 on failure; children that already existed keep their ids.
		ArrayList<BonPlata> newPlati = new ArrayList<>();
		ArrayList<BonProdus> newProduse = new ArrayList<>();

		try {
			// In the insert after this, Locale.US keeps decimal text in dot form, a null Integer
			// field formats as the word null and lands as SQL NULL, data_ora and guid are quoted,
			// text goes through escapeQuote, and synced starts at 0 with a fresh random guid.
			myDb.beginTransaction();

			//insert bon
			myDb.execSQL("INSERT INTO bonuri (" +
					"id_operator,id_client, id_factura, numar, data_ora, cui_beneficiar, email, total, totalDiscount, " +
					"remainingValue, changeValue, totalPaid, " +
					"dailyReportNumber, printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, beforeFooterText, " +
					"printerSerialNumber,llong,llat,synced,guid,id_gestiune,id_pos) " +
					String.format(Locale.US, "VALUES(%d,%d,%d,%d,'%s',%s,%s,%s,%s,%s,%s,%s,%d,%d,%d,%d,%s,%s,%s,%s,%s,0,'%s',%d,%d)",
							bon.getId_operator(), bon.getId_client(), bon.getId_factura(), bon.getNumar(), this.dateFormat.format(bon.getData_ora()), escapeQuote(bon.getCui_beneficar()), escapeQuote(bon.getEmail()), bon.getTotal().toString(), bon.getTotalDiscount().toString(),
							bon.getRemainingValue().toString(), bon.getChangeValue().toString(), bon.getTotalPaid().toString(),
							bon.getDailyReportNumber(), bon.getPrintStatus(), bon.getFiscalNumber(), bon.getFiscalNumberOnDailyReport(), escapeQuote(bon.getAfterHeaderText()), escapeQuote(bon.getBeforeFooterText()),
							escapeQuote(bon.getPrinterSerialNumber()), escapeDecimal(bon.getLlong()), escapeDecimal(bon.getLlat()), UUID.randomUUID().toString(), bon.getId_gestiune(), bon.getId_pos()));

			//get inserted bon id
			int inserted_bon_id = this.getLastInsertedId();

			// getLastInsertedId returns 0 when reading last_insert_rowid() fails, so 0 is treated
			// as a failed insert.
			if (inserted_bon_id == 0) {
				throw new Exception("inserted_id = 0");
			}

			bon.setId(inserted_bon_id);

			//insert bon Plata
			if (savePlati) {
				// Each payment is pointed at the new id and saved inside this transaction;
				// saveBonPlata inserts those with id 0 and updates the rest.
				for (BonPlata bonPlata : bon.getPlati()) {
					bonPlata.setId_bon(bon.getId());

					if (bonPlata.getId() == null || bonPlata.getId() == 0) {
						newPlati.add(bonPlata);
					}

					if (!this.saveBonPlata(bonPlata)) {
						throw new Exception("savePlati error");
					}
				}
			}

			//insert bon Produs
			if (saveProduse) {
				// Lines are saved with the Bon's id_gestiune, so each newly inserted line also
				// lowers stocuri for that gestiune through changeStoc.
				for (BonProdus bonProdus : bon.getProduse()) {
					bonProdus.setId_bon(bon.getId());

					if (bonProdus.getId() == null || bonProdus.getId() == 0) {
						newProduse.add(bonProdus);
					}

					if (!this.saveBonProdus(bonProdus, bon.getId_gestiune())) {
						throw new Exception("saveProduse error");
					}
				}
			}

			//increase bon numar
			Integer bonNumber = bon.getNumar();
			// Example: numar 41 sets the counter to 42. A null numar throws on unboxing, which
			// rolls the whole insert back.
			Manager.getManager().setBonCurrentNumber(bonNumber + 1);

			//add to Cache
			HashList<Integer, Bon> cachedReceipts = this.cachedReceipts;
			// Added only when the Bon cache is loaded; a null cache is filled from the table on
			// the next getReceipts.
			if (cachedReceipts != null) {
				cachedReceipts.put(bon.getId(), bon);
			}

			myDb.setTransactionSuccessful();
			myDb.endTransaction();

		} catch (Exception e) {
			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}
			// Id 0 marks the Bon as unsaved again, and its children lose their id_bon.
			bon.setId(0); //rollback
			for (BonPlata bonPlata : bon.getPlati()) {
				bonPlata.setId_bon(null);
			}

			for (BonProdus bonProdus : bon.getProduse()) {
				bonProdus.setId_bon(null);
			}

			for (BonPlata bonPlata : newPlati) {
				bonPlata.setId(0);
			}

			for (BonProdus bonProdus : newProduse) {
				bonProdus.setId(0);
			}

			lastSqlException = e;
			return false;
		} finally {
			//notify Sync
			if (notifySync) {
				// Runs in finally, so when notifySync is true SyncManager is told even after a
				// failed insert.
				SyncManager.getInstance().notifySync();
			}
		}

		return true;
	}

	/**
	 * Rewrites the bonuri row and, when asked, replaces the stored payments and lines with those
	 * on the object: rows no longer listed are deleted, listed ones updated, new ones inserted,
	 * all in one transaction.
	 */
	private boolean updateBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {

		ArrayList<BonPlata> newPlati = new ArrayList<>();
		ArrayList<BonProdus> newProduse = new ArrayList<>();
		boolean bon_initial_synced = bon.getSynced();

		try {
			// The UPDATE after this is formatted with the default locale; numar uses %s so a null
			// prints as NULL, and every column is rewritten, with synced set to 0.
			myDb.beginTransaction();

			//update bon
			myDb.execSQL(String.format("UPDATE bonuri SET " +
							"id_operator = %d, " +
							"id_client = %d, " +
							"id_factura = %d, " +
							"numar=%s, " +
							"data_ora = '%s', " +
							"cui_beneficiar = %s, " +
							"email = %s, " +
							"total = %s, " +
							"totalDiscount = %s, " +
							"remainingValue = %s, " +
							"changeValue = %s, " +
							"totalPaid = %s, " +
							"dailyReportNumber = %d, " +
							"printStatus = %d, " +
							"fiscalNumber = %d, " +
							"fiscalNumberOnDailyReport = %d, " +
							"afterHeaderText = %s, " +
							"beforeFooterText = %s, " +
							"printerSerialNumber = %s, " +
							"llong = %s, " +
							"llat = %s, " +
							"synced = 0, " +
							"id_gestiune = %d, " +
							"id_pos = %d " +
							"WHERE id=%d;",
					bon.getId_operator(),
					bon.getId_client(),
					bon.getId_factura(),
					bon.getNumar(),
					this.dateFormat.format(bon.getData_ora()),
					escapeQuote(bon.getCui_beneficar()),
					escapeQuote(bon.getEmail()),
					bon.getTotal().toString(),
					bon.getTotalDiscount().toString(),
					bon.getRemainingValue().toString(),
					bon.getChangeValue().toString(),
					bon.getTotalPaid().toString(),
					bon.getDailyReportNumber(),
					bon.getPrintStatus(),
					bon.getFiscalNumber(),
					bon.getFiscalNumberOnDailyReport(),
					escapeQuote(bon.getAfterHeaderText()),
					escapeQuote(bon.getBeforeFooterText()),
					escapeQuote(bon.getPrinterSerialNumber()),
					escapeDecimal(bon.getLlong()),
					escapeDecimal(bon.getLlat()),
					bon.getId_gestiune(),
					bon.getId_pos(),
					bon.getId()));


			// changes() of 0 means no bonuri row has this id, which aborts the update.
			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error update bon - afacted rows 0");
			}

			//update bonPlati
			if (savePlati) {
				// Delete first, then save: cleanBonPays removes stored payments whose ids are not
				// on the object, so a payment dropped from the list disappears from the table.
				if (!this.cleanBonPays(bon)) {
					throw new Exception("cleanBonPays error");
				}

				for (BonPlata bonPlata : bon.getPlati()) {
					// Only new payments get id_bon set here; existing ones keep the id_bon they
					// carry.
					if (bonPlata.getId() == null || bonPlata.getId() == 0) {
						bonPlata.setId_bon(bon.getId());
						newPlati.add(bonPlata);
					}

					if (!this.saveBonPlata(bonPlata)) {
						throw new Exception("savePlati error");
					}
				}
			}


			//update bonProduse
			if (saveProduse) {

				// The same for lines. Lines that already have an id go through updateBonProdus,
				// which leaves stocuri alone, so only new lines change stock.
				if (!this.cleanBonProducts(bon)) {
					throw new Exception("cleanBonProducts error");
				}

				for (BonProdus bonProdus : bon.getProduse()) {
					if (bonProdus.getId() == null || bonProdus.getId() == 0) {
						bonProdus.setId_bon(bon.getId());
						newProduse.add(bonProdus);
					}

					if (!this.saveBonProdus(bonProdus, bon.getId_gestiune())) {
						throw new Exception("saveProduse error");
					}
				}
			}

			// synced is cleared on the object only once every step has succeeded, matching the
			// synced = 0 written to the row.
			bon.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();


		} catch (Exception e) {

			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}

			// The original synced flag comes back, and new children are reset to id 0 with no
			// id_bon.
			bon.setSynced(bon_initial_synced);

			//rollback for new bonPlati
			for (BonPlata bonPlata : newPlati) {
				bonPlata.setId(0);
				bonPlata.setId_bon(null);
			}

			//rollback for new bonProduse
			for (BonProdus bonProdus : newProduse) {
				bonProdus.setId(0);
				bonProdus.setId_bon(null);
			}

			lastSqlException = e;
			return false;

		} finally {
			if (notifySync) {
				// As in insertBon, SyncManager is notified even after a failure when notifySync is
				// true.
				SyncManager.getInstance().notifySync();
			}
		}

		return true;
	}

	/**
	 * Null or 0 inserts; any other id updates the existing row.
	 */
	public boolean saveBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {
		if (bon.getId() == null || bon.getId() == 0) {
			return insertBon(bon, savePlati, saveProduse, notifySync);
		} else {
			return updateBon(bon, savePlati, saveProduse, notifySync);
		}
	}

	/**
	 * Deletes the payment rows, then the line rows, then the bonuri row, in one transaction;
	 * stocuri is not adjusted for the removed lines.
	 */
	public boolean deleteBon(Bon bon) {
		try {
			myDb.beginTransaction();

			//delete BonPlati from DB
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id_bon = " + bon.getId() + ";");

			//delete bonProdus
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id_bon = " + bon.getId() + ";");

			//delete bon
			myDb.execSQL("DELETE FROM bonuri WHERE id = " + bon.getId() + ";");

			myDb.setTransactionSuccessful();
			myDb.endTransaction();

			//remove from cache
			HashList<Integer, Bon> cachedReceipts = this.cachedReceipts;
			// The cache is updated after the commit, and only when it is loaded.
			if (cachedReceipts != null) {
				cachedReceipts.remove(bon.getId());
			}

			return true;
		} catch (Exception e) {
			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}

			lastSqlException = e;
			return false;
		}
	}

	/**
	 * Deletes the stored lines of this Bon whose ids are not on the object. Example: lines with
	 * ids 5, 0 and 7 give the list 5,7 and a DELETE of every other line of the Bon.
	 */
	private boolean cleanBonProducts(Bon bon) {
		String list = "";

		for (BonProdus bonProdus : bon.getProduse()) {
			if (bonProdus.getId() != null && bonProdus.getId() != 0) {
				if (list.length() > 0) {
					list += ",";
				}

				list += bonProdus.getId();
			}
		}

		try {
			// With no saved line on the object the list is empty; SQLite accepts NOT IN () as true
			// for every row, so all lines of the Bon are deleted.
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id_bon = " + bon.getId() + " AND id NOT IN (" + list + ")");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	/**
	 * The same pattern for bonuri_plati: stored payments of this Bon whose ids are not on the
	 * object are deleted, and an empty list deletes them all.
	 */
	private boolean cleanBonPays(Bon bon) {
		String list = "";

		for (BonPlata bonPlata : bon.getPlati()) {
			if (bonPlata.getId() != null && bonPlata.getId() != 0) {
				if (list.length() > 0) {
					list += ",";
				}

				list += bonPlata.getId();
			}
		}

		try {
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id_bon = " + bon.getId() + " AND id NOT IN (" + list + ")");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	/**
	 * Runs in the caller's transaction, so it must follow the parent insert that set id_bon; a
	 * null id_bon formats as NULL.
	 */
	private boolean insertBonPlata(final BonPlata bonPlata) {
		try {
			myDb.execSQL("INSERT INTO bonuri_plati (" +
							"id_bon," +
							"id_metoda_plata," +
							"suma) " +
							String.format("VALUES(%d,%d,%s);",
									bonPlata.getId_bon(),
									bonPlata.getId_metoda_plata(),
									bonPlata.getSuma().toString()));


			//get inserted plata id
			int inserted_bonPlata_id = this.getLastInsertedId();

			// 0 from getLastInsertedId marks a failed read of the new id.
			if (inserted_bonPlata_id == 0) {
				throw new Exception("inseted_id = 0");
			}

			bonPlata.setId(inserted_bonPlata_id);

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	/**
	 * Rewrites id_bon, id_metoda_plata and suma for the row with this id; changes() of 0 means no
	 * such row and returns false.
	 */
	private boolean updateBonPlata(BonPlata bonPlata) {
		try {
			myDb.execSQL(String.format("UPDATE bonuri_plati SET " +
							"id_bon = %d, " +
							"id_metoda_plata = %d, " +
							"suma = %s " +
							"WHERE id = %d;",
					bonPlata.getId_bon(),
					bonPlata.getId_metoda_plata(),
					bonPlata.getSuma().toString(),
					bonPlata.getId()));

			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error updateBonPlata - afacted rows 0");
			}

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	/**
	 * Public and without its own transaction, so outside insertBon or updateBon each call commits
	 * on its own.
	 */
	public boolean saveBonPlata(BonPlata bonPlata) {
		if (bonPlata.getId() == null || bonPlata.getId() == 0) {
			return insertBonPlata(bonPlata);
		} else {
			return updateBonPlata(bonPlata);
		}
	}

	/**
	 * Removes the row by id only; the BonPlata stays in its Bon's list and in any cached Bon.
	 */
	public boolean deleteBonPlata(BonPlata bonPlata) {
		try {
			//delete from DB
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id = " + bonPlata.getId() + ";");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}


	/**
	 * Inserts one line and then takes its quantity off stock; both run in the caller's
	 * transaction, so a stock failure rolls the line back through the caller.
	 */
	private boolean insertBonProdus(final BonProdus bonProdus, Integer id_gestiune) {
		try {
			// Default-locale format; ids use %d so a null id_bon, id_factura, id_comanda or
			// id_aviz becomes NULL, amounts go in as BigDecimal text, and texts through
			// escapeQuote.
			myDb.execSQL("INSERT INTO bonuri_produse (" +
							"id_bon," +
							"id_factura," +
							"id_comanda," +
							"id_produs," +
							"cantitate," +
							"tip_discount," +
							"valoare_discount," +
							"pret_fara_tva," +
							"cota_tva," +
							"pret," +
							"after_product_text," +
							"display_name," +
							"valoare_discount_fara_tva," +
							"valoare_discount_real," +
							"valoare_net_fara_tva," +
							"valoare_brut_fara_tva," +
							" valoare_net," +
							"valoare_brut," +
							"total_tva," +
							"total_tva_net," +
							"id_aviz) " +
							String.format("VALUES(%d,%d,%d, %d,%s,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%d)",
									bonProdus.getId_bon(),
									bonProdus.getId_factura(),
									bonProdus.getId_comanda(),
									bonProdus.getId_produs(),
									bonProdus.getCantitate().toString(),
									bonProdus.getTip_discount(),
									bonProdus.getValoare_discount().toString(),
									bonProdus.getPret_fara_tva().toString(),
									bonProdus.getCota_tva().toString(),
									bonProdus.getPret().toString(),
									escapeQuote(bonProdus.getAfter_product_text()),
									escapeQuote(bonProdus.getDisplayName()),
									bonProdus.getValoare_discount_fara_tva().toString(),
									bonProdus.getValoare_discount_real().toString(),
									bonProdus.getValoare_net_fara_tva().toString(),
									bonProdus.getValoare_brut_fara_tva().toString(),
									bonProdus.getValoare_net().toString(),
									bonProdus.getValoare_brut().toString(),
									bonProdus.getTotal_tva().toString(),
									bonProdus.getTotal_tva_net().toString(),
									bonProdus.getId_aviz()));


			//get inserted produse id
			int inserted_bonProdus_id = this.getLastInsertedId();

			if (inserted_bonProdus_id == 0) {
				throw new Exception("inseted_id = 0");
			}

			// The id is set before the stock step, so a stock failure leaves it set; the callers
			// reset new lines to id 0 in their catch blocks.
			bonProdus.setId(inserted_bonProdus_id);

			//update Stoc
			if (!this.changeStoc(bonProdus, id_gestiune)) {
				throw new Exception("stock update failed");
			}

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	/**
	 * Rewrites every column of the line; the BigDecimal values go straight into %s, which prints
	 * their toString. stocuri is not touched here.
	 */
	private boolean updateBonProdus(BonProdus bonProdus) {
		try {
			myDb.execSQL(String.format("UPDATE bonuri_produse SET " +
							"id_bon = %d, " +
							"id_factura = %d, " +
							"id_comanda = %d, " +
							"id_produs = %d, " +
							"cantitate = %s, " +
							"tip_discount = %d, " +
							"valoare_discount = %s, " +
							"pret_fara_tva = %s, " +
							"cota_tva = %s, " +
							"pret = %s, " +
							"after_product_text = %s, " +
							"display_name = %s, " +
							"valoare_discount_fara_tva = %s, " +
							"valoare_discount_real = %s, " +
							"valoare_net_fara_tva = %s, " +
							"valoare_brut_fara_tva = %s, " +
							"valoare_net = %s, " +
							"valoare_brut= %s, " +
							"total_tva = %s, " +
							"total_tva_net = %s, " +
							"id_aviz = %d " +
							"WHERE id = %d;",
					bonProdus.getId_bon(),
					bonProdus.getId_factura(),
					bonProdus.getId_comanda(),
					bonProdus.getId_produs(),
					bonProdus.getCantitate(),
					bonProdus.getTip_discount(),
					bonProdus.getValoare_discount(),
					bonProdus.getPret_fara_tva(),
					bonProdus.getCota_tva(),
					bonProdus.getPret(),
					escapeQuote(bonProdus.getAfter_product_text()),
					escapeQuote(bonProdus.getDisplayName()),
					bonProdus.getValoare_discount_fara_tva(),
					bonProdus.getValoare_discount_real(),
					bonProdus.getValoare_net_fara_tva(),
					bonProdus.getValoare_brut_fara_tva(),
					bonProdus.getValoare_net(),
					bonProdus.getValoare_brut(),
					bonProdus.getTotal_tva(),
					bonProdus.getTotal_tva_net(),
					bonProdus.getId_aviz(),
					bonProdus.getId()));

			// No row with this id gives changes() 0 and returns false.
			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error updateBonProdus - afected rows 0");
			}
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}


	/**
	 * id_gestiune matters only for inserts, where it picks the stocuri row to reduce; null skips
	 * the stock change.
	 */
	public boolean saveBonProdus(BonProdus bonProdus, Integer id_gestiune) {
		if (bonProdus.getId() == null || bonProdus.getId() == 0) {
			return insertBonProdus(bonProdus, id_gestiune);
		} else {
			return updateBonProdus(bonProdus);
		}
	}

	/**
	 * Lowers a product's stock in one gestiune by the line's quantity, in memory and in stocuri.
	 * Example: 10.000 held and a line of 2.500 leave 7.500; a negative result is written as it is.
	 */
	private boolean changeStoc(BonProdus bonProdus, Integer outGestiuneId) {
		// A null gestiune, as Comanda saves pass, changes nothing and reports success.
		if (outGestiuneId != null) {
			try {
				// Products with service set keep no stock, so the block below is skipped for them.
				Produs produs = bonProdus.getProdus();

				//check produs is not service
				if (!produs.getService()) {

					// The base value is the quantity held on the Produs object, not reread from
					// stocuri.
					BigDecimal cantitate = produs.getStocDinGestiuneId(outGestiuneId);
					cantitate = cantitate.subtract(bonProdus.getCantitate());

					// INSERT OR REPLACE on the (id_gestiune, id_produs) key writes the single row
					// for that pair, creating it if needed, and marks it unsynced.
					myDb.execSQL("INSERT OR REPLACE INTO stocuri (id_produs, id_gestiune, cantitate, synced) " + String.format("VALUES(%d,%d,%s,%d)", produs.getId(), outGestiuneId, cantitate, 0));
					// The in-memory stock is updated right after the write, so the next line of
					// the same product starts from the new value.
					produs.setStocInGestiuneId(outGestiuneId, cantitate);
				}

			} catch (Exception e) {
				lastSqlException = e;
				return false;
			}
		}

		return true;
	}

	/**
	 * Deletes the line row by id only; stocuri and the in-memory lists are not changed.
	 */
	public boolean deleteBonProdus(BonProdus bonProdus) {
		try {
			//delete from DB
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id = " + bonProdus.getId() + ";");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}


		return true;
	}

    /**
     * Inserts the chitante row in one transaction, sets the Chitanta counter to numar + 1 and
     * caches it when the map is loaded; on failure the id goes back to 0.
     */
    public boolean insertChitanta(Chitanta chitanta, boolean needSync) {
        try {
            myDb.beginTransaction();
            // Formatted with Locale.US; serie and the other texts go through escapeQuote, data is
            // quoted, synced starts at 0 with a random guid, and null ids become NULL.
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
            // 0 from getLastInsertedId is treated as a failed insert.
            if (insr_id == 0) {
                throw new Exception("inseted_id = 0");
            }
            chitanta.setId(insr_id);
            // Example: numar 7 sets the counter to 8.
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
            // needSync is honoured in finally, so SyncManager is told even after a failure.
            if (needSync) {
                SyncManager.getInstance().notifySync();
            }
        }
    }

    /**
     * Rewrites the chitante row by id in a transaction and clears synced on success; on failure
     * the old synced value comes back.
     */
    public boolean updateChitanta(Chitanta chitanta, boolean needSync) {
        boolean oldSync = chitanta.getSynced();
        try {
            myDb.beginTransaction();
            // Formatted with the default locale; suma is unquoted BigDecimal text and the texts go
            // through escapeQuote.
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

    /**
     * A non-null, non-zero id updates; null or 0 inserts.
     */
    public boolean saveChitanta(Chitanta chitanta, boolean needSync) {
        if (chitanta.getId() != null && chitanta.getId() != 0)
            return updateChitanta(chitanta, needSync);
        else
            return insertChitanta(chitanta, needSync);
    }

    /**
     * One DELETE by id with no transaction.
     */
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

    /**
     * Inserts a clienti row with a local negative id and, when asked, its delegates, in one
     * transaction; the cache receives the client after the writes succeed.
     */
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
                // MIN over no negative rows reads as 0, so the first local client gets -1; with -2
                // present the next is -3.
                insr_id = insr_id - 1;
            }
            newDoc.close();
            // synced is written 0 and editable 1 for every local client; discount goes in as
            // BigDecimal text.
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
            // Delegates are saved inside this transaction, so a delegate failure rolls back the
            // client too.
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
            // The client's id goes back to 0, delegates lose their id_client, and new delegates
            // return to id 0.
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

    /**
     * Updates the clienti row, then optionally deletes delegates no longer listed and saves the
     * rest, all in one transaction.
     */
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
            // No row with this id aborts the update.
            if (getLastAffectedRows() == 0)
                throw new Exception("error updateClient - afected rows 0");
            if (bSaveDelegati) {
                // Delegates dropped from the list are deleted before the remaining ones are saved.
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
            for (Delegat delegat : insertDelegati) {
                delegat.setId_client(null);
                delegat.setId(0);
            }
            lastSqlException = e;
            return false;
        }
        SyncManager.getInstance().notifySync();
        return true;
    }

    /**
     * The second flag is passed on as bSaveDelegati; a non-null, non-zero id updates, otherwise
     * the client is inserted.
     */
    public boolean saveClient(Client client, boolean saveProduse) {
        if (client.getId() != null && client.getId() != 0)
            return updateClient(client, saveProduse);
        else
            return insertClient(client, saveProduse);
    }

    /**
     * Builds a comma list of saved delegate ids, e.g. -1,-2,14, and deletes the client's other
     * delegati rows; an empty list deletes every delegate of the client, since SQLite treats NOT
     * IN () as true.
     */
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

    /**
     * Public and without its own transaction: inside insertClient or updateClient it joins their
     * transaction, otherwise the MIN query and the insert run as separate statements.
     */
    public boolean insertDelegat(Delegat delegat) {
        Cursor newDoc = null;

        try {
            // Locally created delegates get negative ids, below the lowest one in use
            newDoc = myDb.rawQuery("SELECT MIN(id) as nextId FROM delegati WHERE id < 0;", null);
            int insr_id = -1;
            if (newDoc.moveToFirst()) {
                insr_id = newDoc.getInt(0);
                // Example: delegates -1 and -2 exist, so the new one gets -3.
                insr_id = insr_id - 1;
            }
            newDoc.close();
            // synced 0 and editable 1 are fixed for every local delegate.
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

    /**
     * Rewrites id_client and the three texts for this id; changes() of 0 reports false.
     */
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

    /**
     * A non-null, non-zero id updates; null or 0 inserts with a negative id.
     */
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
        // New lines are tracked so only they return to id 0 on failure.
        ArrayList<BonProdus> insertProduse = new ArrayList<>();
        try {
            myDb.beginTransaction();
            // Formatted with Locale.US; from_bon and from_aviz go in as 1 or 0, totals as
            // BigDecimal text, texts through escapeQuote, and synced starts at 0 with a random
            // guid.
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
            // 0 from getLastInsertedId is treated as a failed insert.
            if (inserted_id == 0)
                throw new Exception("inserted_id = 0");
            factura.setId(inserted_id);
            // Lines are saved with the invoice's id_gestiune, so new lines lower stock just as Bon
            // lines do.
            if (bSaveProduse) {
                for (BonProdus produs : factura.getProduse()) {
                    produs.setId_factura(factura.getId());
                    if (produs.getId() == null || produs.getId() == 0)
                        insertProduse.add(produs);
                    if (!saveBonProdus(produs, factura.getId_gestiune()))
                        throw new Exception("Save factura produse error");
                }
            }
            // Payments are written whether or not lines are saved.
            if (!saveIncasari(factura))
                throw new Exception("saveIncasari error");
            // Example: numar 100 moves the Factura counter to 101.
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
            // The invoice returns to id 0, its lines lose id_factura, and new lines go back to id
            // 0.
            factura.setId(0);
            for (BonProdus item : factura.getProduse())
                item.setId_factura(null);
            for (BonProdus item : insertProduse)
                item.setId(0);
            lastSqlException = e;
            return false;
        } finally {
            // bSave decides the SyncManager notification, which also happens after a failure.
            if (bSave) {
                SyncManager.getInstance().notifySync();
            }
        }
    }

    /**
     * Rewrites the facturi row, optionally trims and saves lines, then rewrites payments, in one
     * transaction. It returns true only from inside the try; any failure falls through to false.
     */
    public boolean updateFactura(Factura factura, boolean bSaveProduse, boolean bSave) {
        ArrayList<BonProdus> insertProduse = new ArrayList<>();
        boolean oldSync = factura.getSynced();

        try {
            myDb.beginTransaction();
            // Default-locale format; the three totals pass through escapeQuote and so go in as
            // quoted text, while from_bon and from_aviz go in as 1 or 0.
            String sql = String.format(
                    "UPDATE facturi SET " +
                            "id_client = %d, id_operator = %d, serie = %s, numar = %d, data = '%s', " +
                            "metoda_plata = %s, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, delegat_nume = %s, " +
                            "delegat_ci = %s, intocmit_nume = %s, intocmit_cnp = %s, mijloc_transport = %s, obs1 = %s, obs2 = %s, from_bon = %d, " +
                            "llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d, from_aviz = %d " +
                            "WHERE id = %d;",
                    factura.getId_client(), factura.getId_operator(), escapeQuote(factura.getSerie()),
                    factura.getNumar(), dateFormat.format(factura.getData()), escapeQuote(factura.getMetoda_plata()),
                    escapeQuote(factura.getTotal_fara_tva().toString()), escapeQuote(factura.getTotal_tva().toString()),
                    escapeQuote(factura.getTotal_de_plata().toString()), escapeQuote(factura.getDelegat_nume()),
                    escapeQuote(factura.getDelegat_ci()),
                    escapeQuote(factura.getIntocmit_nume()), escapeQuote(factura.getIntocmit_cnp()),
                    escapeQuote(factura.getMijloc_transport()),
                    escapeQuote(factura.getObs1()), escapeQuote(factura.getObs2()),
                    factura.getFrom_bon() ? 1 : 0, escapeDecimal(factura.getLlong()), escapeDecimal(factura.getLlat()),
                    factura.getId_gestiune(), factura.getId_pos(), factura.getFrom_aviz() ? 1: 0, factura.getId()
            );
            myDb.execSQL(sql);
            // No row with this id aborts the update.
            if (getLastAffectedRows() == 0)
                throw new Exception("error updateFactura");
            if (bSaveProduse) {
                // Lines are trimmed only when from_bon is false; for an invoice made from a Bon,
                // stored lines not on the object are kept.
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
            if (!saveIncasari(factura))
                throw new Exception("saveIncasari error");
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

    /**
     * Writes one facturi_incasari row per payment on the invoice. Example: a document with id 12
     * paying 30.00 on invoice 5 writes (5, its tip_doc_inc, 12, 30.00); saving again replaces that
     * row through the three-column key instead of adding a second one.
     */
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

    /**
     * A non-null, non-zero id updates; null or 0 inserts.
     */
    public boolean saveFactura(Factura factura, boolean bSaveProduse, boolean bSave) {
        if (factura.getId() != null && factura.getId() != 0)
            return updateFactura(factura, bSaveProduse, bSave);
        else
            return insertFactura(factura, bSaveProduse, bSave);
    }

    /// Produse

    private boolean cleanFacturaProducts(Factura v) {
        // Collects the ids of saved lines as a comma list, skipping id 0; BigInteger.valueOf is
        // only used to compare the id with zero.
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
            // Stored lines of the invoice missing from the list are deleted, all of them when the
            // list is empty.
            myDb.execSQL("DELETE FROM bonuri_produse WHERE id_factura = " + v.getId() + " AND id NOT IN (" + ids + ")");
        } catch (Exception e) {
            lastSqlException = e;
            return false;
        }
        return true;
    }

    /// Comenzi
    public boolean insertComanda(Comanda v, boolean insertProducts) {
        // New lines, reset to id 0 if the insert fails.
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        try {
            myDb.beginTransaction();

            // Formatted with Locale.US; data and data_livrare are both quoted through dateFormat,
            // and synced starts at 0 with a random guid.
            String query = "INSERT INTO comenzi (id_client, id_operator, numar, data, data_livrare, obs1, obs2, total_fara_tva, total_tva, total_de_plata, intocmit_nume, intocmit_cnp, status, llong, llat, synced, guid, id_gestiune, id_pos) "
                    + String.format(Locale.US, "VALUES(%d, %d, %d, '%s', '%s', %s, %s, %s, %s, %s, %s, %s, %d, %s, %s, 0, '%s', %d, %d);", v.getId_client(), v.getId_operator(), v.getNumar(), dateFormat.format(v.getData()), dateFormat.format(v.getData_livrare()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), v.getTotal_fara_tva().toString(), v.getTotal_tva().toString(), v.getTotal_de_plata().toString(), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), v.getStatus(), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), UUID.randomUUID().toString(), v.getId_gestiune(), v.getId_pos());

            myDb.execSQL(query);

            int id = getLastInsertedId();
            if (id != 0) {
                v.setId(id);
            } else {
                throw new Exception("inserted_id = 0");
            }

            // Lines go through saveBonProdus with a null gestiune, so saving an order never
            // touches stocuri.
            if (insertProducts) {
                for (BonProdus produs : v.getProduse()) {
                    produs.setId_comanda(v.getId());
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        insertedNewProducts.add(produs);
                    }

                    if (!saveBonProdus(produs, null)) {
                        throw new Exception("Save comanda error");
                    }
                }
            }
            int currentCounterNo = v.getNumar();
            // Pre-increment: numar 15 sets the Comanda counter to 16.
            Manager.getManager().setComandaCurrentNumber(++currentCounterNo);

            // Cached only when the map is loaded.
            HashList<Integer, Comanda> commands = cachedCommands;
            if (commands != null) {
                commands.put(v.getId(), v);
            }

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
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

        // Unlike the Bon and Factura writers, SyncManager is notified only after success.
        SyncManager.getInstance().notifySync();

        return true;
    }

    /**
     * Rewrites comenzi by id, optionally trims and saves lines, all in one transaction.
     */
    public boolean updateComanda(Comanda v, boolean updateProducts) {
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        boolean oldSynced = v.getSynced();
        try {
            myDb.beginTransaction();

            // Default-locale format; the totals go in quoted through escapeQuote, and both dates
            // through dateFormat.
            String query = String.format("UPDATE comenzi SET id_client = %d, id_operator = %d, numar = %d, data = '%s', data_livrare = '%s', obs1 = %s, obs2 = %s, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, intocmit_nume = %s, intocmit_cnp = %s, status = %d, llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d WHERE id = %d;", v.getId_client(), v.getId_operator(), v.getNumar(), dateFormat.format(v.getData()), dateFormat.format(v.getData_livrare()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeQuote(v.getTotal_fara_tva().toString()), escapeQuote(v.getTotal_tva().toString()), escapeQuote(v.getTotal_de_plata().toString()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), v.getStatus(), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), v.getId_gestiune(), v.getId_pos(), v.getId());
            myDb.execSQL(query);

            int affectedRows = getLastAffectedRows();

            // No row with this id aborts the update.
            if (affectedRows == 0) throw new Exception("error updateComanda");

            if (updateProducts) {
                if (!cleanComandaProducts(v))
                    throw new Exception("cleanComandaProducts error");
                for (BonProdus produs : v.getProduse()) {
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        produs.setId_comanda(v.getId());
                        insertedNewProducts.add(produs);
                    }

                    // A null gestiune again, so no stock change for order lines.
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

    /**
     * Null or 0 inserts; any other id updates.
     */
    public boolean saveComanda(Comanda v, boolean saveProducts) {
        return (v.getId() == null || BigInteger.valueOf(v.getId()).compareTo(BigInteger.ZERO) == 0) ? insertComanda(v, saveProducts) : updateComanda(v, saveProducts);
    }

    private boolean cleanComandaProducts(Comanda v) {
        // Collects saved line ids as a comma list, then deletes the order's other lines, all of
        // them when the list is empty.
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

    /**
     * Removes the order's lines, then the comenzi row, in one transaction; the finally block ends
     * it, which rolls back when setTransactionSuccessful was not reached.
     */
    public boolean deleteComanda(Comanda v) {
        try {
            myDb.beginTransaction();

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
        // New lines, reset to id 0 if the insert fails.
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        try {
            myDb.beginTransaction();

            // Formatted with Locale.US; id_factura uses %d so a notice with no invoice stores
            // NULL, and synced starts at 0 with a random guid.
            String query = "INSERT INTO avize (id_client,id_operator, serie, numar, data, id_factura, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, llong, llat, synced, guid, id_gestiune, id_pos) "
                    + String.format(Locale.US, "VALUES(%d, %d, %s,%d,'%s', %d,%s,%s,%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0, '%s', %d, %d);", v.getId_client(), v.getId_operator(), escapeQuote(v.getSerie()), v.getNumar(), dateFormat.format(v.getData()), v.getId_factura(), v.getTotal_fara_tva().toString(), v.getTotal_tva().toString(), v.getTotal_de_plata().toString(), escapeQuote(v.getDelegat_nume()), escapeQuote(v.getDelegat_ci()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), escapeQuote(v.getMijloc_transport()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), UUID.randomUUID().toString(), v.getId_gestiune(), v.getId_pos());

            myDb.execSQL(query);

            int id = getLastInsertedId();
            if (id != 0) {
                v.setId(id);
            } else {
                throw new Exception("inserted_id = 0");
            }

            // Lines are saved with the notice's id_gestiune, so new lines lower stock.
            if (saveProducts) {
                for (BonProdus produs : v.getProduse()) {
                    produs.setId_aviz(v.getId());
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        insertedNewProducts.add(produs);
                    }
                    if (!saveBonProdus(produs, v.getId_gestiune())) {
                        throw new Exception("Save aviz produse error");
                    }
                }
            }
            int currentCounterNo = v.getNumar();

            // Example: numar 3 sets the Aviz counter to 4.
            Manager.getManager().setAvizCurrentNumber(++currentCounterNo);

            // Reads the volatile field directly; the notice is cached only when the map is loaded.
            if (cachedNotices != null) {
                cachedNotices.put(v.getId(), v);
            }

            myDb.setTransactionSuccessful();
            myDb.endTransaction();
        } catch (Exception e) {
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }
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
        // Notified only after success.
        SyncManager.getInstance().notifySync();
        return true;
    }

    /**
     * Rewrites avize by id, optionally trims and saves lines, in one transaction.
     */
    public boolean updateAviz(Aviz v, boolean updateProducts) {
        ArrayList<BonProdus> insertedNewProducts = new ArrayList<>();
        boolean oldSynced = v.getSynced();
        try {
            myDb.beginTransaction();

            // The three totals are quoted by escapeQuote; avize declares them DECIMAL(10,2), which
            // gives numeric affinity, so SQLite stores text like '12.50' as a number.
            String query = String.format("UPDATE avize SET id_client = %d, id_operator = %d, serie = %s, numar = %d, data = '%s', id_factura = %d, total_fara_tva = %s, total_tva = %s, total_de_plata = %s, delegat_nume = %s, delegat_ci = %s, intocmit_nume = %s, intocmit_cnp = %s, mijloc_transport = %s, obs1 = %s, obs2 = %s, llong = %s, llat = %s, synced = 0, id_gestiune = %d, id_pos = %d WHERE id = %d;", v.getId_client(), v.getId_operator(), escapeQuote(v.getSerie()), v.getNumar(), dateFormat.format(v.getData()), v.getId_factura(), escapeQuote(v.getTotal_fara_tva().toString()), escapeQuote(v.getTotal_tva().toString()), escapeQuote(v.getTotal_de_plata().toString()), escapeQuote(v.getDelegat_nume()), escapeQuote(v.getDelegat_ci()), escapeQuote(v.getIntocmit_nume()), escapeQuote(v.getIntocmit_cnp()), escapeQuote(v.getMijloc_transport()), escapeQuote(v.getObs1()), escapeQuote(v.getObs2()), escapeDecimal(v.getLlong()), escapeDecimal(v.getLlat()), v.getId_gestiune(), v.getId_pos(), v.getId());
            myDb.execSQL(query);

            int affectedRows = getLastAffectedRows();

            // No row with this id aborts the update.
            if (affectedRows == 0) throw new Exception("error updateAviz");

            if (updateProducts) {
                if (!cleanAvizProducts(v))
                    throw new Exception("cleanAvizProducts error");
                for (BonProdus produs : v.getProduse()) {
                    if (produs.getId() == null || BigInteger.valueOf(produs.getId()).compareTo(BigInteger.ZERO) == 0) {
                        produs.setId_aviz(v.getId());
                        insertedNewProducts.add(produs);
                    }

                    // New lines lower stock in the notice's gestiune; existing lines are updated
                    // without a stock change.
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

    /**
     * Null or 0 inserts; any other id updates.
     */
    public boolean saveAviz(Aviz v, boolean saveProducts) {
        return (v.getId() == null || BigInteger.valueOf(v.getId()).compareTo(BigInteger.ZERO) == 0) ? insertAviz(v, saveProducts) : updateAviz(v, saveProducts);
    }

    private boolean cleanAvizProducts(Aviz v) {
        // Collects saved line ids and deletes the notice's other lines, all of them when the list
        // is empty.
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
        // last_insert_rowid() belongs to the connection: it gives the rowid of the latest
        // successful INSERT on myDb, so it must be read right after that insert. For a table with
        // INTEGER PRIMARY KEY the rowid is the id. The long is cut to int, and 0 comes back when
        // the read fails.
        int resultId = 0;

        Cursor cursor = null;

        try {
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
     * changes() counts rows written by the latest INSERT, UPDATE or DELETE on this connection, so
     * it must follow that statement directly. An UPDATE that matches a row counts it even when no
     * value changes; one that matches nothing gives 0, which the callers treat as failure, and a
     * failed read also gives 0.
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
     * Builds a SQL text literal for the format strings: null becomes the bare word null, which is
     * SQL NULL, otherwise quotes are doubled inside single quotes, e.g. it's becomes 'it''s'.
     */
    private static String escapeQuote(String input) {
        if (input == null) return "null";
        return "'" + input.replace("'", "''") + "'";
    }

    /**
     * Unquoted numeric text for the format strings: null becomes null, otherwise
     * BigDecimal.toString, e.g. 45.123456789012 as it is.
     */
    private static String escapeDecimal(BigDecimal dec) {
        if (dec == null) return "null";
        return dec.toString();
    }

    /**
     * Throws the given throwable unchanged, checked or not, without declaring it. The return type
     * only lets callers write "throw rethrow$(thrown);".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic erasure makes this cast do nothing at runtime, so the original throwable leaves
        // as is, and the unchecked T means callers need no throws clause.
        throw (T) thrown;
    }
}
