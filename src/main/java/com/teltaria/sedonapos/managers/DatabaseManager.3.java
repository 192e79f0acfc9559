package com.teltaria.sedonapos.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.teltaria.sedonapos.pojos.Factura;

/**
 * Holds one read-write connection and the schema upgrades to version 7. Each upgrade method is a
 * complete path to 7 on its own, so any change to the version 7 schema has to be made in every
 * method that reaches it.
 */
public class DatabaseManager {
    /**
     * The rethrown SQLiteException carries only the message text, so the original exception, with
     * its type and stack trace, is kept here.
     */
    private Exception lastSqlException;

    /**
     * The database is opened when the manager is created. CREATE_IF_NECESSARY is not passed, so
     * the file at getDbPath() must already exist or construction fails.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);

    // Schema upgrades from older versions straight to version 7, each run in a single transaction.
    private void UpdateDB_3_to_7() throws SQLiteException {
        // Only valid on a version 3 database. None of the ALTER TABLE ADD COLUMN or CREATE TABLE
        // statements use IF NOT EXISTS, so on any other version one of them hits an existing
        // column or table and the whole upgrade rolls back.
        try {
            myDb.beginTransaction();

            // Existing rows take the column default. Every product, department, unit, client and
            // operator already present becomes active (1), and clients are left enabled (disabled
            // 0).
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

            myDb.execSQL("CREATE TABLE alte_coduri (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "cod_bare VARCHAR(250)," +
                    "id_produs INTEGER," +
                    "FOREIGN KEY(id_produs) REFERENCES produse(id));"
            );
            myDb.execSQL("CREATE INDEX ix_alte_coduri_produs ON alte_coduri(id_produs);");

            // This table must be created before the bonuri_produse.id_aviz column and before the
            // id_gestiune and id_pos columns that are added to avize further down.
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

            // Added REFERENCES columns have no default, so existing rows get NULL. When foreign
            // keys are enforced, SQLite accepts only NULL as the default of an added REFERENCES
            // column.
            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");

            myDb.execSQL("CREATE INDEX ix_bonuri_produse_aviz ON bonuri_produse(id_aviz);");

            // DEFAULT 0 fills existing invoices with 0. This path needs no backfill, unlike the
            // version 4 path.
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN from_aviz BOOLEAN DEFAULT 0;");

            myDb.execSQL("ALTER TABLE comercianti ADD COLUMN telefon VARCHAR(250);");

            myDb.execSQL("CREATE TABLE gestiuni (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cf1 VARCHAR(250), cf2 VARCHAR(250), cf3 VARCHAR(250), cf4 VARCHAR(250), cf5 VARCHAR(250), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            myDb.execSQL("CREATE TABLE posuri (id INTEGER PRIMARY KEY AUTOINCREMENT, nume VARCHAR(250), descriere VARCHAR(500), cod VARCHAR(100), adresa_ip VARCHAR(100), active INTEGER DEFAULT 1, negative_sale INTEGER DEFAULT 1, synced BOOLEAN);");

            // The key allows one stock row per warehouse and product. The key leads with
            // id_gestiune, so lookups by product alone rely on ix_stocuri_produs.
            myDb.execSQL("CREATE TABLE stocuri (id_produs INTEGER, id_gestiune INTEGER, cantitate DECIMAL(10,3), synced BOOLEAN, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_produs) REFERENCES produse(id), PRIMARY KEY (id_gestiune, id_produs));");
            myDb.execSQL("CREATE TABLE gestiuni_operator (id_operator INTEGER, id_gestiune INTEGER, FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id), FOREIGN KEY(id_operator) REFERENCES operatori(id), PRIMARY KEY (id_operator, id_gestiune));");
            myDb.execSQL("CREATE INDEX ix_stocuri_produs ON stocuri(id_produs);");
            myDb.execSQL("CREATE INDEX ix_stocuri_gestiune ON stocuri(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_gestiune_operator ON gestiuni_operator(id_gestiune);");
            myDb.execSQL("CREATE INDEX ix_operator_gestiune ON gestiuni_operator(id_operator);");

            // Receipts, invoices, cash receipts, avize and comenzi that already exist keep NULL
            // for warehouse and POS.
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

            // These indexes must follow the ALTER TABLE statements that add id_gestiune and
            // id_pos, because indexing a column that does not exist yet fails.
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

            // IF EXISTS lets this succeed on databases that never had facturi_chitante. None of
            // its rows are carried into facturi_incasari.
            myDb.execSQL("DROP TABLE IF EXISTS facturi_chitante;");
            // Keying on invoice, document type and document id lets one invoice be paid by several
            // documents, with one row for each.
            myDb.execSQL("CREATE TABLE facturi_incasari (id_factura INTEGER, tip_doc_inc INTEGER, id_doc_inc INTEGER, suma DECIMAL(10,2), FOREIGN KEY(id_factura) REFERENCES facturi(id), PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc));");
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");
            // Backfills one payment row for each receipt linked to an invoice, tagged
            // DOC_INCASARE_BON, with the receipt total as the amount. Receipts with a NULL
            // id_factura are skipped. For example, receipts 12 and 15 on invoice 4 give (4,
            // DOC_INCASARE_BON, 12) and (4, DOC_INCASARE_BON, 15), which do not collide on the
            // key.
            myDb.execSQL("INSERT INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma) SELECT id_factura, "+ Factura.DOC_INCASARE_BON + " as tip_doc_inc, id as id_doc_inc,total FROM bonuri WHERE id_factura IS NOT NULL AND id_factura NOT IN (SELECT id_factura FROM facturi_incasari);");
            
            myDb.execSQL("ALTER TABLE produse ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE departamente ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN use_scale INTEGER DEFAULT 0;");

            myDb.execSQL("CREATE TABLE optiuni (id INTEGER PRIMARY KEY NOT NULL, nume TEXT NOT NULL, valoare TEXT);");

            // The version is set inside the transaction, so a rollback also leaves user_version at
            // its old value and the same upgrade can be run again.
            myDb.execSQL("PRAGMA user_version = 7;");

            // Without this call, endTransaction rolls back every statement above.
            myDb.setTransactionSuccessful();
            myDb.endTransaction();
            Log.i("DATABASE UPDATE","Databse updated from 3 to 7");
        } catch (Exception ex) {
            // Ending only an open transaction covers a failure in beginTransaction itself;
            // endTransaction with no open transaction would throw and hide the original error.
            // Ending without setTransactionSuccessful rolls back all partial changes.
            if(myDb.inTransaction())
                myDb.endTransaction();
            lastSqlException = ex;
            throw new SQLiteException(String.format("Error update database version.\n%s", ex.getMessage()));
        }
    }

    /**
     * Only valid on a version 4 database, which already has avize, facturi.from_aviz and the
     * active columns. This path adds the warehouse and POS tables and columns, facturi_incasari,
     * the use_scale columns and optiuni.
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

            // from_aviz already exists at version 4. Rows holding NULL are set to 0, matching what
            // the version 3 path gets from its column default.
            myDb.execSQL("UPDATE facturi SET from_aviz = 0 WHERE from_aviz IS NULL;");

            // Same backfill as the version 3 path: one DOC_INCASARE_BON row per receipt that has
            // an invoice, with the receipt total as the amount.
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
     * Only valid on a version 5 database. Adds the use_scale columns, where existing rows get 0,
     * and the optiuni table.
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
     * Only valid on a version 6 database. The one schema change is the optiuni table, which fails
     * if it already exists.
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

}
