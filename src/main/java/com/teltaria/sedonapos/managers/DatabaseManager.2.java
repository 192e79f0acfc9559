package com.teltaria.sedonapos.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.teltaria.sedonapos.pojos.Factura;

public class DatabaseManager {

    private Exception lastSqlException;
    /**
     * Flag 0 opens read/write without creating the file, so construction fails if the database
     * file does not exist.
     */
    private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, 0);


    /**
     * Method to update the database schema from version 2 to version 7
     */
    private void UpdateDB_2_to_7() throws SQLiteException {
        try {

            // All steps run in one transaction, so a failure at any step rolls back every change,
            // including the version bump. The file is then left exactly at version 2, and the
            // whole update can be retried.
            myDb.beginTransaction();

            myDb.execSQL("ALTER TABLE produse ADD COLUMN askquantity INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN askprice INTEGER DEFAULT 0;");

            myDb.execSQL("ALTER TABLE produse ADD COLUMN image_id VARCHAR(100);");

            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE unitati_masura ADD COLUMN askprice INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askquantity INTEGER DEFAULT 0;");
            myDb.execSQL("ALTER TABLE departamente ADD COLUMN askprice INTEGER DEFAULT 0;");

            // Existing rows get NULL coordinates, since no default is given.
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE bonuri ADD COLUMN llat DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE facturi ADD COLUMN llat DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE comenzi ADD COLUMN llat DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llong DECIMAL (16,12);");
            myDb.execSQL("ALTER TABLE chitante ADD COLUMN llat DECIMAL (16,12);");
            // Default 1 keeps every existing product active after the update.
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

            // SQLite only accepts an added column with REFERENCES when its default is NULL, so no
            // DEFAULT is given. Existing rows get NULL.
            myDb.execSQL("ALTER TABLE bonuri_produse ADD COLUMN id_aviz INTEGER REFERENCES avize(id);");
            myDb.execSQL("CREATE INDEX ix_bonuri_produse_aviz ON bonuri_produse(id_aviz);");

            // Existing invoices get 0, meaning none of them came from an aviz.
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
            // The composite key allows one stock row per product per gestiune.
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

            // Must follow CREATE TABLE avize. Its indexes below must in turn follow these columns.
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

            // These indexes need the id_gestiune and id_pos columns added above, so they must stay
            // after them.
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

            // IF EXISTS lets the update run whether or not this table is present.
            myDb.execSQL("DROP TABLE IF EXISTS facturi_chitante;");

            myDb.execSQL("CREATE TABLE facturi_incasari (" +
                    "id_factura INTEGER, " +
                    "tip_doc_inc INTEGER, " +
                    "id_doc_inc INTEGER, " +
                    "suma DECIMAL(10,2), " +
                    "FOREIGN KEY(id_factura) REFERENCES facturi(id), " +
                    "PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc));");
            myDb.execSQL("CREATE INDEX ix_facturi_incasari_factura ON facturi_incasari(id_factura);");

            // Moves each receipt that is tied to an invoice into facturi_incasari, typed as
            // DOC_INCASARE_BON with the receipt's total as the amount. Receipts with a null
            // id_factura are skipped. The table was created just above, so the NOT IN subquery
            // finds nothing on this pass.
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

            // The version is set inside the transaction, so it only reaches 7 if every step above
            // commits. Moving this outside would mark a half-updated schema as current.
            myDb.execSQL("PRAGMA user_version = 7;");

            myDb.setTransactionSuccessful();
            myDb.endTransaction();

            Log.i("DATABASE UPDATE", "Databse updated from 2 to 7");

        } catch (Exception e) {
            // The transaction may already be closed if the failure came after the commit, or never
            // opened if it came before the begin. Ending it without setTransactionSuccessful
            // discards every change.
            if (myDb.inTransaction()) {
                myDb.endTransaction();
            }

            // The rethrown exception keeps only the message text. The original, with its type and
            // stack, stays reachable here.
            lastSqlException = e; // save the exception
            throw new SQLiteException(String.format("Error update database version.\n%s", e.getMessage()));
        }
    }

}
