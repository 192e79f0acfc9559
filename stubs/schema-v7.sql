-- Schema of the app's main database (teltaria.db), version 7 (PRAGMA user_version = 7).
-- The app never creates this file itself: it downloads it from the sync server (getDB) or imports
-- a backup, then opens it with OPEN_READWRITE and PRAGMA foreign_keys = ON (DatabaseManager).
-- The sync server stand-in runs this script to build each account's database, and the tests use
-- it to build a fresh database. It holds no rows: the server stand-in or the test adds the
-- account's operators, merchant and catalogs.
--
-- Derived from the SQL in managers/DatabaseManager.java (the UpdateDB_N_to_7 migrations and the
-- loaders and writers), managers/SyncManager.java and pojos/ReportLocal*Operator.java.
-- Tables and columns added by the migrations are written as the migrations write them (their
-- CREATE TABLE text, or the column definition of their ALTER TABLE ... ADD COLUMN), in the same
-- order, so a database built here matches one upgraded from an older version. The columns of
-- the version-1 tables come from the code's SELECT/INSERT/UPDATE statements; their types,
-- primary keys and foreign keys are not in the code and are inferred (marked "inferred").
--
-- Foreign keys are plain REFERENCES with no ON DELETE/ON UPDATE action, like every one the
-- migrations declare. The code deletes children before their parent (deleteBon, deleteComanda)
-- and remaps ids by copy, repoint, delete (SyncManager.syncCatalogs, syncClients). Its
-- INSERT OR REPLACE upserts of catalog rows would fire a CASCADE or SET NULL action on the rows
-- that reference them.
--
-- No indexes: the migrations create theirs, and the app creates ix_produse_cod_bare itself on
-- every open (CREATE INDEX IF NOT EXISTS); no code depends on any index existing.
-- log.db is a separate database made by LogManager and is not described here.

-- Merchant (one row, read with LIMIT 1).
CREATE TABLE comercianti (
    id INTEGER PRIMARY KEY,
    nume VARCHAR(250),
    cod_fiscal VARCHAR(50),
    reg_com VARCHAR(50),
    adresa VARCHAR(250),
    judet VARCHAR(100),
    cont VARCHAR(100),
    banca VARCHAR(100),
    cap_soc VARCHAR(50),
    alte1 VARCHAR(250),
    alte2 VARCHAR(250),
    alte3 VARCHAR(250),
    synced BOOLEAN,
    editable BOOLEAN,
    telefon VARCHAR(250)
);

-- Operators; parola is the md5 hex of the PIN.
CREATE TABLE operatori (
    id INTEGER PRIMARY KEY,
    nume VARCHAR(100),
    parola VARCHAR(50),
    cnp VARCHAR(20),
    synced BOOLEAN,
    editable BOOLEAN,
    ci VARCHAR(50),
    auto VARCHAR(50),
    obs1 VARCHAR(250),
    obs2 VARCHAR(250),
    obs3 VARCHAR(250),
    permissions INTEGER DEFAULT 0,
    active INTEGER DEFAULT 1,
    obs4 VARCHAR(250),
    obs5 VARCHAR(250)
);

-- Administrations (warehouses) and POS terminals (version 5, as UpdateDB_N_to_7 creates them).
CREATE TABLE gestiuni (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nume VARCHAR(250),
    descriere VARCHAR(500),
    cf1 VARCHAR(250),
    cf2 VARCHAR(250),
    cf3 VARCHAR(250),
    cf4 VARCHAR(250),
    cf5 VARCHAR(250),
    active INTEGER DEFAULT 1,
    negative_sale INTEGER DEFAULT 1,
    synced BOOLEAN
);

CREATE TABLE posuri (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nume VARCHAR(250),
    descriere VARCHAR(500),
    cod VARCHAR(100),
    adresa_ip VARCHAR(100),
    active INTEGER DEFAULT 1,
    negative_sale INTEGER DEFAULT 1,
    synced BOOLEAN
);

CREATE TABLE gestiuni_operator (
    id_operator INTEGER,
    id_gestiune INTEGER,
    FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id),
    FOREIGN KEY(id_operator) REFERENCES operatori(id),
    PRIMARY KEY (id_operator, id_gestiune)
);

-- Departments; the device inserts its own rows with negative ids. id_imagine indexes the
-- department images (Manager.getDepartmentImgs).
CREATE TABLE departamente (
    id INTEGER PRIMARY KEY,
    id_imagine INTEGER,
    nume VARCHAR(250),
    order_flag INTEGER,
    synced BOOLEAN,
    editable BOOLEAN,
    askquantity INTEGER DEFAULT 0,
    askprice INTEGER DEFAULT 0,
    active INTEGER DEFAULT 1,
    cf1 VARCHAR(250),
    cf2 VARCHAR(250),
    cf3 VARCHAR(250),
    cf4 VARCHAR(250),
    cf5 VARCHAR(250),
    descriere VARCHAR(500),
    use_scale INTEGER DEFAULT 0
);

-- Measure units; negative ids are the device's own.
CREATE TABLE unitati_masura (
    id INTEGER PRIMARY KEY,
    nume VARCHAR(100),
    synced BOOLEAN,
    editable BOOLEAN,
    askquantity INTEGER DEFAULT 0,
    askprice INTEGER DEFAULT 0,
    active INTEGER DEFAULT 1,
    use_scale INTEGER DEFAULT 0
);

-- Products; negative ids are the device's own. The product codes (cod_bare, cod_plu,
-- cod_intern) are text, compared with bound strings. Lookups by code INNER JOIN departamente
-- and unitati_masura (foreign keys inferred).
CREATE TABLE produse (
    id INTEGER PRIMARY KEY,
    id_departament INTEGER REFERENCES departamente(id),
    id_unitate_masura INTEGER REFERENCES unitati_masura(id),
    nume VARCHAR(250),
    pret DECIMAL(10,2),
    cota_tva DECIMAL(5,2),
    cod_bare VARCHAR(250),
    cod_plu VARCHAR(50),
    cod_intern VARCHAR(50),
    marime VARCHAR(100),
    culoare VARCHAR(100),
    compozitie VARCHAR(250),
    descriere VARCHAR(500),
    synced BOOLEAN,
    editable BOOLEAN,
    askquantity INTEGER DEFAULT 0,
    askprice INTEGER DEFAULT 0,
    image_id VARCHAR(100),
    active INTEGER DEFAULT 1,
    onsale INTEGER DEFAULT 1,
    cf1 VARCHAR(250),
    cf2 VARCHAR(250),
    cf3 VARCHAR(250),
    cf4 VARCHAR(250),
    cf5 VARCHAR(250),
    service INTEGER DEFAULT 0,
    use_scale INTEGER DEFAULT 0
);

-- Stock per product and administration (version 5).
CREATE TABLE stocuri (
    id_produs INTEGER,
    id_gestiune INTEGER,
    cantitate DECIMAL(10,3),
    synced BOOLEAN,
    FOREIGN KEY(id_gestiune) REFERENCES gestiuni(id),
    FOREIGN KEY(id_produs) REFERENCES produse(id),
    PRIMARY KEY (id_gestiune, id_produs)
);

-- Extra barcodes (version 4); no other statement uses it.
CREATE TABLE alte_coduri (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    cod_bare VARCHAR(250),
    id_produs INTEGER,
    FOREIGN KEY(id_produs) REFERENCES produse(id)
);

-- Clients; negative ids are the device's own. Documents without a client hold NULL.
CREATE TABLE clienti (
    id INTEGER PRIMARY KEY,
    nume VARCHAR(250),
    af VARCHAR(250),
    cod_fiscal VARCHAR(50),
    reg_com VARCHAR(50),
    adresa VARCHAR(250),
    judet VARCHAR(100),
    email VARCHAR(100),
    telefon VARCHAR(100),
    cont VARCHAR(100),
    banca VARCHAR(100),
    alte1 VARCHAR(250),
    alte2 VARCHAR(250),
    alte3 VARCHAR(250),
    discount DECIMAL(5,2),
    synced BOOLEAN,
    editable BOOLEAN,
    active INTEGER DEFAULT 1,
    disabled INTEGER DEFAULT 0,
    alte4 VARCHAR(250),
    alte5 VARCHAR(250)
);

-- Client delegates; negative ids are the device's own (foreign key inferred).
CREATE TABLE delegati (
    id INTEGER PRIMARY KEY,
    id_client INTEGER REFERENCES clienti(id),
    nume VARCHAR(100),
    ci VARCHAR(100),
    mijloc_transport VARCHAR(100),
    synced BOOLEAN,
    editable BOOLEAN
);

-- Documents. Ids come from last_insert_rowid(); dates are text "yyyy-MM-dd HH:mm:ss";
-- sync_time is set from current_timestamp when the server accepts the document.
-- Foreign keys on the version-1 columns are inferred.
CREATE TABLE facturi (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_client INTEGER REFERENCES clienti(id),
    id_operator INTEGER REFERENCES operatori(id),
    serie VARCHAR(50),
    numar INTEGER,
    data DATETIME,
    metoda_plata VARCHAR(50),
    total_fara_tva DECIMAL(10,2),
    total_tva DECIMAL(10,2),
    total_de_plata DECIMAL(10,2),
    delegat_nume VARCHAR(100),
    delegat_ci VARCHAR(100),
    intocmit_nume VARCHAR(100),
    intocmit_cnp VARCHAR(100),
    mijloc_transport VARCHAR(100),
    obs1 VARCHAR(250),
    obs2 VARCHAR(250),
    from_bon BOOLEAN,
    synced BOOLEAN,
    sync_time DATETIME,
    guid VARCHAR(50),
    llong DECIMAL (16,12),
    llat DECIMAL (16,12),
    from_aviz BOOLEAN DEFAULT 0,
    id_gestiune INTEGER REFERENCES gestiuni(id),
    id_pos INTEGER REFERENCES posuri(id)
);

-- Delivery notes (version 4).
CREATE TABLE avize (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_client INTEGER,
    id_operator INTEGER,
    id_factura INTEGER,
    serie VARCHAR(50),
    numar INTEGER,
    data DATETIME,
    total_fara_tva DECIMAL(10,2),
    total_tva DECIMAL(10,2),
    total_de_plata DECIMAL(10,2),
    delegat_nume VARCHAR(100),
    delegat_ci VARCHAR(100),
    intocmit_nume VARCHAR(100),
    intocmit_cnp VARCHAR(100),
    mijloc_transport VARCHAR(100),
    obs1 VARCHAR(250),
    obs2 VARCHAR(250),
    llong DECIMAL(16,12),
    llat DECIMAL(16,12),
    synced BOOLEAN,
    sync_time DATETIME,
    guid VARCHAR(50),
    id_gestiune INTEGER REFERENCES gestiuni(id),
    id_pos INTEGER REFERENCES posuri(id),
    FOREIGN KEY(id_operator) REFERENCES operatori(id),
    FOREIGN KEY(id_client) REFERENCES clienti(id),
    FOREIGN KEY(id_factura) REFERENCES facturi(id)
);

-- Fiscal receipts; id_factura is set when an invoice is made from the receipt (the invoice is
-- saved first).
CREATE TABLE bonuri (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_operator INTEGER REFERENCES operatori(id),
    id_client INTEGER REFERENCES clienti(id),
    id_factura INTEGER REFERENCES facturi(id),
    numar INTEGER,
    data_ora DATETIME,
    cui_beneficiar VARCHAR(50),
    email VARCHAR(100),
    total DECIMAL(10,2),
    totalDiscount DECIMAL(10,2),
    remainingValue DECIMAL(10,2),
    changeValue DECIMAL(10,2),
    totalPaid DECIMAL(10,2),
    dailyReportNumber INTEGER,
    printStatus INTEGER,
    fiscalNumber INTEGER,
    fiscalNumberOnDailyReport INTEGER,
    afterHeaderText VARCHAR(500),
    beforeFooterText VARCHAR(500),
    printerSerialNumber VARCHAR(50),
    synced BOOLEAN,
    sync_time DATETIME,
    guid VARCHAR(50),
    llong DECIMAL (16,12),
    llat DECIMAL (16,12),
    id_gestiune INTEGER REFERENCES gestiuni(id),
    id_pos INTEGER REFERENCES posuri(id)
);

-- Receipt payments. id_metoda_plata is 1..6, named in code (Manager.getPayMethodName); there
-- is no payment method table.
CREATE TABLE bonuri_plati (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_bon INTEGER REFERENCES bonuri(id),
    id_metoda_plata INTEGER,
    suma DECIMAL(10,2)
);

-- Cash receipts.
CREATE TABLE chitante (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_operator INTEGER REFERENCES operatori(id),
    id_client INTEGER REFERENCES clienti(id),
    serie VARCHAR(50),
    numar INTEGER,
    data DATETIME,
    suma DECIMAL(10,2),
    descriere VARCHAR(250),
    obs1 VARCHAR(250),
    obs2 VARCHAR(250),
    intocmit_nume VARCHAR(100),
    intocmit_cnp VARCHAR(100),
    synced BOOLEAN,
    sync_time DATETIME,
    guid VARCHAR(50),
    llong DECIMAL (16,12),
    llat DECIMAL (16,12),
    id_gestiune INTEGER REFERENCES gestiuni(id),
    id_pos INTEGER REFERENCES posuri(id)
);

-- Orders.
CREATE TABLE comenzi (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_client INTEGER REFERENCES clienti(id),
    id_operator INTEGER REFERENCES operatori(id),
    numar INTEGER,
    data DATETIME,
    data_livrare DATETIME,
    obs1 VARCHAR(250),
    obs2 VARCHAR(250),
    total_fara_tva DECIMAL(10,2),
    total_tva DECIMAL(10,2),
    total_de_plata DECIMAL(10,2),
    intocmit_nume VARCHAR(100),
    intocmit_cnp VARCHAR(100),
    status INTEGER,
    synced BOOLEAN,
    sync_time DATETIME,
    guid VARCHAR(50),
    llong DECIMAL (16,12),
    llat DECIMAL (16,12),
    id_gestiune INTEGER REFERENCES gestiuni(id),
    id_pos INTEGER REFERENCES posuri(id)
);

-- Document lines of receipts, invoices, orders and delivery notes.
CREATE TABLE bonuri_produse (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_bon INTEGER REFERENCES bonuri(id),
    id_factura INTEGER REFERENCES facturi(id),
    id_comanda INTEGER REFERENCES comenzi(id),
    id_produs INTEGER REFERENCES produse(id),
    cantitate DECIMAL(10,3),
    tip_discount INTEGER,
    valoare_discount DECIMAL(10,2),
    pret_fara_tva DECIMAL(10,2),
    cota_tva DECIMAL(5,2),
    pret DECIMAL(10,2),
    after_product_text VARCHAR(500),
    display_name VARCHAR(250),
    valoare_discount_fara_tva DECIMAL(10,2),
    valoare_discount_real DECIMAL(10,2),
    valoare_net_fara_tva DECIMAL(10,2),
    valoare_brut_fara_tva DECIMAL(10,2),
    valoare_net DECIMAL(10,2),
    valoare_brut DECIMAL(10,2),
    total_tva DECIMAL(10,2),
    total_tva_net DECIMAL(10,2),
    id_aviz INTEGER REFERENCES avize(id)
);

-- Payments of invoices (version 5): tip_doc_inc 1 = chitante.id, 2 = bonuri.id in id_doc_inc
-- (Factura.DOC_INCASARE_CHITANTA / DOC_INCASARE_BON), so id_doc_inc has no foreign key.
CREATE TABLE facturi_incasari (
    id_factura INTEGER,
    tip_doc_inc INTEGER,
    id_doc_inc INTEGER,
    suma DECIMAL(10,2),
    FOREIGN KEY(id_factura) REFERENCES facturi(id),
    PRIMARY KEY (id_factura, tip_doc_inc, id_doc_inc)
);

-- Connection options (version 7), filled by DatabaseManager.CheckDbOptions on first open:
-- (1, 'User', email), (2, 'Password', md5 hex of the password), (3, 'Server', base URL).
CREATE TABLE optiuni (
    id INTEGER PRIMARY KEY NOT NULL,
    nume TEXT NOT NULL,
    valoare TEXT
);

PRAGMA user_version = 7;
