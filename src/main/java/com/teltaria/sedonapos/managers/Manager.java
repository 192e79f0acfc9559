/*
 * Keeps a single shared Manager that loads application settings from a private SharedPreferences
 * file on demand, keeps each value in a field, and writes most changes straight back with apply().
 * Most getters work the same way: a null field, or a negative int index, means the value has not
 * been read yet, so the first call loads the stored value or a default and later calls return the
 * kept copy. The Manager also owns the database handle (opened when first needed), the current
 * basket, the server URLs built from the base URL, and the Rhino script runs that turn documents
 * into printer text or PDF output. Callers reach all of it through getManager(). ResetManager()
 * drops the instance, so every kept value is read again from storage.
 */
package com.teltaria.sedonapos.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BarcodePattern;
import com.teltaria.sedonapos.activities.CurrentBasket;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.ScaleAsyncReaderDialog;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Comerciant;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.Operator;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;
import com.teltaria.sedonapos.pojos.Pos;
import com.teltaria.sedonapos.printer.FileFormat;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterType;
import com.teltaria.sedonapos.scale.ScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/***************************************************
 * Keeps object instances alive. Example the Database handler object
 */
public class Manager {

    /**
     * The one instance handed out by getManager(). It is null until the first call and becomes
     * null again after ResetManager().
     */
    private static Manager thisInstance = null;
    /**
     * Backing store for every persisted setting in this class. It is assigned first in the
     * constructor because the analytics call there already reads a preference through
     * getBaseURL().
     */
    private final SharedPreferences prefs;

    // server communication options
    private String baseURL;
    /**
     * Null until getBaseURLParams() first reads it. The URL builders treat an empty string as "no
     * extra parameters" and a non-empty one as text appended after &.
     */
    private String baseURLParams;
    /**
     * The three sync fields hold SyncManager constants. Their setters compare against the kept
     * value, so each field must have been loaded by its getter before the matching setter is
     * called.
     */
    private Integer syncType;
    private Integer syncActionType;
    private Integer syncLogType;
    private Integer syncDocsNr;         // after how many documents this will trigger
    /**
     * The auto-backup fields are volatile, so a value written on one thread is visible to reads on
     * other threads without locking.
     */
    private volatile Boolean autoBackup;
    private volatile Integer autoBackupNr;
    private volatile Integer autoBackupDocNr;
    /**
     * Held in memory only and never persisted. setAutoBackupError also tells the current basket,
     * if one exists, that the value changed.
     */
    private volatile String autoBackupError;
    /**
     * Kept copy of the stored millisecond timestamp. It stays null while the stored value is 0,
     * which the getter treats as "no sync recorded".
     */
    private Date lastSyncDate;
    private Boolean lastSyncSuccess;
    /**
     * Persisted under the key screenOrientation, but read and written through
     * getBasketShowProducts and setBasketShowProducts.
     */
    private Integer screenOrientation;

    private Boolean useScale;
    /**
     * Scales and printers are each stored as one JSON string. Changes made to the returned lists
     * are only persisted by saveScales() or savePrinters().
     */
    private ArrayList<ScaleType> scales;
    /**
     * Created on first request and then reused for as long as this Manager instance lives.
     */
    private ScaleAsyncReaderDialog scaleAsyncReaderDialog;

    private ArrayList<PrinterType> printers;
    /**
     * Kept copy of the discovery address string. setDiscoveryAddress stores any text it is given
     * without checking it.
     */
    private String discoveryAddress;

    /**
     * Enabled payment-method codes, stored as a comma-separated string. getPayMethodName gives
     * display names for codes 1 to 6.
     */
    private Integer[] userPayMethods;

    /**
     * Format strings for client and product lines, written with positional arguments such as %1$s.
     * Each is read from prefs once and then served from its field.
     */
    private String clientBasketFormatCache;
    private String clientLine1FormatCache;
    private String clientLine2FormatCache;
    private String productFormatCache;
    private String basketProductFormatCache;

    /**
     * Null until getDb() opens a database that has at least one operator. resetDb() clears it
     * again, and so does an open that finds no operators.
     */
    private DatabaseManager dbManager;
    /**
     * Current and default POS and administration objects are looked up by ids kept in prefs. A
     * stored id of -1 means nothing is selected.
     */
    private Pos currentPos;
    private Pos defaultPos;
    private Gestiune currentAdmin;
    private Gestiune defaultAdmin;
    /**
     * Message from the most recent failed open in getDb(), for callers that got null back from it.
     */
    private String lastOpenDatabaseError;
    /**
     * Held in memory only, so the value is lost on ResetManager() or when the process ends.
     */
    private String lastSelectedDepartment;

    // Login info
    private String userName;
    private String password;
    /**
     * 0 means no operator is logged in. getCurrentOperator returns null for it without touching
     * the database.
     */
    private Integer currentOperatorId;
    /**
     * Built from the stored language code. Only ro_RO or en_US ever come out of storage; see
     * getCurrentLocale.
     */
    private Locale currentLocale;

    // Program flags
    private Boolean printNonFiscalReceipt;
    /**
     * The document-type switches below default to true, except noticeActive and
     * printNonFiscalReceipt, which default to false.
     */
    private Boolean fiscalReceiptActive;
    private Boolean orderActive;
    private Boolean invoiceActive;
    private Boolean cashReceiptActive;
    private Boolean noticeActive;

    // Factura
    private String facturaCurrentSerie;
    /**
     * Document series and numbers are persisted exactly as set. The next number is whatever the
     * caller last stored; nothing here increments it.
     */
    private Integer facturaCurrentNumber;
    /**
     * Copy counts for every document type only accept values of 1 or more; their setters ignore
     * anything smaller.
     */
    private Integer facturaCopies;
    private Boolean facturaPrinterWarning;
    private String facturaPdfLogo;
    private Boolean facturaCollateChit;    // collate chit with factura
    private Boolean facturaDelegatOperator;

    // Aviz
    private String avizCurrentSerie;
    private Integer avizCurrentNumber;
    private Integer avizCopies;
    private Boolean avizPrinterWarning;
    private String avizPdfLogo;
    private Boolean avizDelegatOperator;

    // Chitanta
    private String chitantaCurrentSerie;
    private Integer chitantaCurrentNumber;
    private Integer chitantaCopies;
    private Boolean chitantaPrinterWarning;
    private String chitantaPdfLogo;

    // Bon nefiscal
    private Integer bonCurrentNumber;
    private Integer bonNefiscalCopies;
    private Boolean bonPrinterWarning;

    // Comanda
    private Integer comandaCurrentNumber;
    private Integer comandaCopies;
    private Boolean comandaPrinterWarning;
    private String comandaPdfLogo;

    // Operator has rights
    private Boolean allowPriceChange;
    /**
     * The operator-right flags below all default to false when nothing is stored.
     */
    private Boolean allowServicePriceChange;
    private Boolean allowMultipleProduct;
    private Boolean askQuantity;
    private Boolean askPrice;

    // other flags
    private Boolean showInactiveClients;
    /**
     * Visibility and selling flags read from prefs. showOutOfStockProds and negativeStockSale
     * default to true; the others default to false.
     */
    private Boolean showInactiveProds;
    private Boolean showOutOfStockProds;
    private Boolean showInactiveDepts;
    private Boolean showInactiveUm;
    private Boolean negativeStockSale;
    private Boolean sellingInactiveProds;
    private Boolean choosingInactiveClients;

    /**
     * When these are true, the default administration or POS is meant to be used as the current
     * one. Only the flag is stored here.
     */
    private Boolean defaultAdminAsCurrent;
    private Boolean defaultPosAsCurrent;

    /**
     * Parsed from JSON on first read. Edits to the list persist only after saveBarcodePatterns()
     * is called.
     */
    private ArrayList<BarcodePattern> barcodePatterns;

    /**
     * Created lazily by getCurrentBasket(). setAutoBackupError notifies it when it exists.
     */
    private CurrentBasket currentBasket;

    // pdf formats
    private HashMap<Integer, FileFormat> currentPdfFormats;
    // produs
    private SparseBooleanArray prodSearchOptions;
    /**
     * The keep-last flag is persisted, but the search text in produsLastSearch lives only in
     * memory.
     */
    private Boolean produsSearchKeepLast;
    private Boolean produsSearchSortPosition;
    private String produsLastSearch;
    // client
    private SparseBooleanArray clientSearchOptions;
    /**
     * The client search settings mirror the product ones: the flags are persisted, and
     * clientLastSearch is kept only in memory.
     */
    private Boolean clientSearchKeepLast;
    private Boolean clientSearchSortPosition;
    private String clientLastSearch;

    // format positions, -1 until read from preferences
    private int clientBasketFormatIndex = -1;
    private int productFormatIndex = -1;
    private int clientLineFormatIndex = -1;
    private int basketProductFormatIndex = -1;

    // pos terminal
    private Boolean usePosTerminal;
    // print settings
    private Integer reportLocalOpDay_docFlags;
    /**
     * Report settings for the local operation-day report and the period report. The document flags
     * default to 19 and the printer names default to null.
     */
    private Boolean reportLocalOpDay_printZ;
    private Boolean reportLocalOpDay_printBeforeZ;
    private String reportLocalOpDay_printer;
    private Integer reportLocalPeriod_docFlags;
    private String reportLocalPeriod_printer;
    private Boolean reportLocalPeriod_printZ;
    private Boolean reportLocalPeriod_printBeforeZ;
    // grid products display in basket activity
    private Integer productDisplayStyle;
    /**
     * The grid column count defaults to the grid_default_no_columns integer resource. The other
     * display settings default to 0.
     */
    private Integer productDisplayGridColumns;
    private Integer productDisplayGridSize;
    private Integer stockLineDisplayStyle;
    private Integer stockGridDisplayStyle;
    // current records activity
    private RecordsActivity recordsActivity;

    // class constructor
    private Manager() {
        // Starts null, so getRecordsActivity() returns null until an activity registers itself
        // with setRecordsActivity.
        recordsActivity = null;
        // prefs must be assigned before analyticsSetServerType() runs, because that call reads the
        // base URL through getBaseURL(), which needs prefs.
        prefs = TeltariaPosApp.getContext().getSharedPreferences("com.conceptapps.teltaria", android.content.Context.MODE_PRIVATE);
        // upload to analytics server type
        analyticsSetServerType();
    }

    public static Manager getManager() {
        // Builds the instance on the first call. Later calls return the same object until
        // ResetManager() clears it.
        if (thisInstance == null) {
            thisInstance = new Manager();
        }
        return thisInstance;
    }

    // reset manager
    public static void ResetManager() {
        // After this, the next getManager() call builds a new instance whose fields are all empty,
        // so every setting is read again from prefs on first use.
        thisInstance = null;
    }

    //------------------------------------------------------- language functions --
    public String getLastSelectedDepartment() {
        return lastSelectedDepartment;
    }

    public void setLastSelectedDepartment(String lastDepartment) {
        lastSelectedDepartment = lastDepartment;
    }

    public Locale getCurrentLocale() {
        // A stored ro becomes ro_RO. Every other value, including the en default, becomes en_US.
        if (currentLocale == null) {
            String lang = prefs.getString("lang", "en");
            currentLocale = lang.equals("ro") ? new Locale("ro", "RO") : new Locale("en", "US");
        }
        return currentLocale;
    }

    public void setCurrentLocale(Locale newLocale) {
        // Only the language code is stored. A locale such as de_DE is saved as de and is read back
        // as en_US once a new instance loads it.
        currentLocale = newLocale;
        prefs.edit().putString("lang", newLocale.getLanguage()).apply();
    }

    //------------------------------------------------------- database calls ---
    public String getLastOpenDatabaseError() {
        return lastOpenDatabaseError;
    }

    // server communication links
    String getDbUrl() {
        // Each server URL is the base URL, then an endpoint, then ?dbver= and the database
        // version, then &params when params are not empty. For base B/, version V and params k=1
        // this gives B/getDB/?dbver=V&k=1; with empty params it ends after V.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "getDB/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "getDB/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    String getCatalogsUrl() {
        // Same layout as getDbUrl, using the getDBCatalogs/ endpoint.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "getDBCatalogs/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "getDBCatalogs/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    String getDocumentsUrl() {
        // Same layout as getDbUrl, using the putDBDocuments/ endpoint.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "putDBDocuments/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "putDBDocuments/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    String getDocumentsNoidUrl() {
        // Like getDocumentsUrl, but a trailing &noid flag is always added after any extra params.
        // For base B/ and params k=1 this gives B/putDBDocuments/?dbver=V&k=1&noid.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "putDBDocuments/?dbver=" + DatabaseManager.APP_DB_VER + "&noid";
        else
            return getBaseURL() + "putDBDocuments/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams() + "&noid";
    }

    String getClientsUrl() {
        // Same layout as getDbUrl, using the putDBClients/ endpoint.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "putDBClients/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "putDBClients/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    public String getLoginUrl() {
        // Same layout as getDbUrl, using the login/ endpoint. It is public, unlike the other URL
        // builders, which are package-private.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "login/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "login/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    String getRegisterUrl() {
        // Same layout as getDbUrl, using the register/ endpoint.
        if (getBaseURLParams().equals(""))
            return getBaseURL() + "register/?dbver=" + DatabaseManager.APP_DB_VER;
        else
            return getBaseURL() + "register/?dbver=" + DatabaseManager.APP_DB_VER + "&" + getBaseURLParams();
    }

    // Server basic url
    public String getBaseURL() {
        // Read once from prefs. When nothing is stored, the built-in default server address is
        // used.
        if (baseURL == null) {
            baseURL = prefs.getString("baseURL", "https://www.pos-vendor.example/");
        }
        return baseURL;
    }
    public void setBaseURL(String url) {
        // A trailing slash is forced because the URL builders append endpoint names directly to
        // this value; x becomes x/, and x/ is left as it is.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // The field and prefs are both updated before the analytics label is worked out again from
        // getBaseURL().
        baseURL = url;
        prefs.edit().putString("baseURL", url).apply();
        // upload to analytics server type
        analyticsSetServerType();
    }

    // Server url parameters
    public String getBaseURLParams() {
        if (baseURLParams == null) {
            baseURLParams = prefs.getString("baseURLParams", "");
        }
        return baseURLParams;
    }
    public void setBaseURLParams(String params) {
        // Null is stored as an empty string, so the equals("") test in the URL builders decides
        // whether to append parameters.
        if (params == null) params = "";
        baseURLParams = params;
        prefs.edit().putString("baseURLParams", params).apply();
    }


    public Gestiune getDefaultAdministration() {
        // A stored -1 means no default. Any other id is looked up through the database's
        // administrations.
        if (defaultAdmin == null) {
            int defaultId = prefs.getInt("defaultAdminId", -1);
            if (defaultId > -1) {
                defaultAdmin = getDb().getAdministrations().get(defaultId);
            }
        }
        return defaultAdmin;
    }

    public void setDefaultAdmininistration(Gestiune defaultAdmin) {
        this.defaultAdmin = defaultAdmin;
        // Storing -1 for null lets getDefaultAdministration() treat the setting as "no selection"
        // on the next load.
        prefs.edit().putInt("defaultAdminId", defaultAdmin == null ? -1 : defaultAdmin.getId()).apply();
    }

    public void setDefaultAdmininistrationId(Integer id) {
        // The id is looked up first. If the lookup yields nothing, the field holds null and -1 is
        // stored, so an unknown id clears the default.
        defaultAdmin = getManager().getDb().getAdministrations().get(id);
        prefs.edit().putInt("defaultAdminId", defaultAdmin == null ? -1 : id).apply();
    }

    public Gestiune getCurrentAdministration() {
        // Same lazy lookup as the default administration, using the currentAdminId key.
        if (currentAdmin == null) {
            int currentId = prefs.getInt("currentAdminId", -1);
            if (currentId > -1) {
                currentAdmin = getDb().getAdministrations().get(currentId);
            }
        }
        return currentAdmin;
    }
    public void setCurrentAdmininistration(Gestiune currentAdmin) {
        this.currentAdmin = currentAdmin;
        prefs.edit().putInt("currentAdminId", currentAdmin == null ? -1 : currentAdmin.getId()).apply();
    }

    public Pos getDefaultPos() {
        // A stored -1 means no default POS. Otherwise the id is looked up among the database's POS
        // terminals.
        if (defaultPos == null) {
            int defaultId = prefs.getInt("defaultPosId", -1);
            if (defaultId > -1) {
                defaultPos = getDb().getPosTerminals().get(defaultId);
            }
        }
        return defaultPos;
    }

    public void setDefaultPos(Pos pos) {
        defaultPos = pos;
        prefs.edit().putInt("defaultPosId", pos == null ? -1 : pos.getId()).apply();
    }

    public void setDefaultPosId(Integer posId) {
        // An id that finds no terminal stores -1, which clears the default POS.
        defaultPos = getManager().getDb().getPosTerminals().get(posId);
        prefs.edit().putInt("defaultPosId", defaultPos == null ? -1 : posId).apply();
    }

    public Pos getCurrentPos() {
        // Same lazy lookup as getDefaultPos, using the currentPosId key.
        if (currentPos == null) {
            int currentId = prefs.getInt("currentPosId", -1);
            if (currentId > -1) {
                currentPos = getDb().getPosTerminals().get(currentId);
            }
        }
        return currentPos;
    }

    public void setCurrentPos(Pos pos) {
        currentPos = pos;
        prefs.edit().putInt("currentPosId", pos == null ? -1 : pos.getId()).apply();
    }

    public DatabaseManager getDb() {
        // Opens the database once and keeps it. On failure it returns null and records the message
        // in lastOpenDatabaseError; the field stays null, so the next call tries to open it again.
        if (dbManager == null) {
            try {
                dbManager = new DatabaseManager();
                // make sure we've managed to read some records
                if (dbManager.getOperators().size() == 0) {
                    dbManager.closeDb();
                    dbManager = null;
                    throw new SQLiteException("Invalid database file. No operators.");
                }
            } catch (SQLiteException e) {
                lastOpenDatabaseError = String.format("%s", e.getMessage());
                Log.e("getDb", e.getMessage());
            }
        }
        return dbManager;
    }

    public void resetDb() {
        // Closing before clearing the field means the next getDb() opens a fresh connection
        // instead of reusing the old one.
        if (dbManager != null)
            dbManager.closeDb();
        dbManager = null;
    }

    // server synchronization variables
    Date getLastSyncDate() {
        if (lastSyncDate == null) {
            // The stored default of 0 means no sync has happened yet. In that case the field stays
            // null and the getter returns null.
            long dateMs = prefs.getLong("lastSyncDate", 0);
            if (dateMs != 0) {
                lastSyncDate = new Date(dateMs);
            }
        }
        return lastSyncDate;
    }
    void setLastSyncDate(Date date) {
        lastSyncDate = date;
        // date must not be null, because its millisecond value is what gets stored.
        prefs.edit().putLong("lastSyncDate", date.getTime()).apply();
    }

    Boolean getLastSyncSuccess() {
        if (lastSyncSuccess == null) {
            // Defaults to true when no sync result has ever been stored.
            lastSyncSuccess = prefs.getBoolean("lastSyncSuccess", true);
        }
        return lastSyncSuccess;
    }
    void setLastSyncSuccess(Boolean success) {
        lastSyncSuccess = success;
        prefs.edit().putBoolean("lastSyncSuccess", success).apply();
    }

    public Integer getSyncType() {
        if (syncType == null) {
            // Defaults to manual sync when nothing is stored.
            syncType = prefs.getInt("syncType", SyncManager.SYNC_MANUAL);
        }
        return syncType;
    }
    public void setSyncType(Integer type) {
        // Compares against the kept value, so getSyncType() must have loaded it first. Only an
        // actual change is stored and makes SyncManager rebuild its schedule.
        if (!syncType.equals(type)) {
            syncType = type;
            prefs.edit().putInt("syncType", type).apply();
            SyncManager.getInstance().setSchedule();
        }
    }

    public Integer getSyncLogType() {
        if (syncLogType == null) {
            // Defaults to logging sync errors when nothing is stored. Unlike the other sync
            // setters, its setter does not reschedule.
            syncLogType = prefs.getInt("syncLogType", SyncManager.LOG_SYNC_ERRORS);
        }
        return syncLogType;
    }
    public void setSyncLogType(Integer type) {
        syncLogType = type;
        prefs.edit().putInt("syncLogType", type).apply();
    }

    public Integer getSyncActionType() {
        if (syncActionType == null) {
            // Defaults to SyncManager.SYNC_ACTION_Z when nothing is stored.
            syncActionType = prefs.getInt("syncActionType", SyncManager.SYNC_ACTION_Z);
        }
        return syncActionType;
    }
    public void setSyncActionType(Integer type) {
        // Same change check as setSyncType: a different value is stored and the sync schedule is
        // rebuilt; an equal value does nothing.
        if (!syncActionType.equals(type)) {
            syncActionType = type;
            prefs.edit().putInt("syncActionType", type).apply();
            SyncManager.getInstance().setSchedule();
        }
    }

    public Integer getSyncDocsNr() {
        if (syncDocsNr == null) {
            // The document-count threshold defaults to 500 when nothing is stored.
            syncDocsNr = prefs.getInt("syncDocsNr", 500);
        }
        return syncDocsNr;
    }
    public void setSyncDocsNr(Integer nrDocs) {
        // Rescheduling happens only when the count changes; setting 500 over a loaded 500 does
        // nothing.
        if (!syncDocsNr.equals(nrDocs)) {
            syncDocsNr = nrDocs;
            prefs.edit().putInt("syncDocsNr", nrDocs).apply();
            SyncManager.getInstance().setSchedule();
        }
    }

    public Boolean getAutoBackup() {
        if (autoBackup == null) {
            // Auto backup is off by default.
            autoBackup = prefs.getBoolean("autoBackup", false);
        }
        return autoBackup;
    }
    public void setAutoBackup(Boolean backup) {
        autoBackup = backup;
        prefs.edit().putBoolean("autoBackup", autoBackup).apply();
    }

    public void setAutoBackupNr(Integer autoBackupNr) {
        this.autoBackupNr = autoBackupNr;
        prefs.edit().putInt("autoBackupNr", this.autoBackupNr).apply();
    }
    public Integer getAutoBackupNr() {
        if (autoBackupNr == null) {
            // Defaults to 9 when nothing is stored.
            autoBackupNr = prefs.getInt("autoBackupNr", 9);
        }
        return autoBackupNr;
    }

    public void setAutoBackupAfterDocNr(Integer docNr) {
        this.autoBackupDocNr = docNr;
        prefs.edit().putInt("autoBackupDocNr", autoBackupDocNr).apply();
    }
    public Integer getAutoBackupAfterDocNr() {
        if (autoBackupDocNr == null) {
            // Defaults to 1 when nothing is stored.
            autoBackupDocNr = prefs.getInt("autoBackupDocNr", 1);
        }
        return autoBackupDocNr;
    }

    public void setAutoBackupError(String error) {
        autoBackupError = error;
        // Only a basket that already exists is notified; this call never creates one.
        if (currentBasket != null) {
            currentBasket.notifyBackupChange();
        }
    }
    public String getAutoBackupError() {
        return autoBackupError;
    }

    // --------------------------------------- gets/sets for basket display options --
    public String getClientLine1Format() {
        if (clientLine1FormatCache == null) {
            // The default shows only the first format argument.
            clientLine1FormatCache = prefs.getString("ClientLine1FormatCache", "%1$s");
        }
        return clientLine1FormatCache;
    }
    public String getClientLine2Format() {
        if (clientLine2FormatCache == null) {
            // The default prints arguments 2 and 3 after the CUI: and RC: labels and leaves out
            // argument 1.
            clientLine2FormatCache = prefs.getString("ClientLine2FormatCache", "CUI:%2$s,RC:%3$s");
        }
        return clientLine2FormatCache;
    }
    public String getClientBasketFormat() {
        if (clientBasketFormatCache == null) {
            clientBasketFormatCache = prefs.getString("ClientBasketFormatCache", "%1$s");
        }
        return clientBasketFormatCache;
    }
    public String getProductFormat() {
        if (productFormatCache == null) {
            productFormatCache = prefs.getString("ProductFormatCache", "%1$s");
        }
        return productFormatCache;
    }
    public void setProductFormat(String format) {
        productFormatCache = format;
        prefs.edit().putString("ProductFormatCache", productFormatCache).apply();
    }
    public String getBasketProductFormat() {
        if (basketProductFormatCache == null) {
            basketProductFormatCache = prefs.getString("BasketProductFormatCache", "%1$s");
        }
        return basketProductFormatCache;
    }
    public void setBasketProductFormat(String format) {
        basketProductFormatCache = format;
        prefs.edit().putString("BasketProductFormatCache", basketProductFormatCache).apply();
    }
    public void setClientLine1Format(String format) {
        clientLine1FormatCache = format;
        prefs.edit().putString("ClientLine1FormatCache", clientLine1FormatCache).apply();
    }
    public void setClientLine2Format(String format) {
        clientLine2FormatCache = format;
        prefs.edit().putString("ClientLine2FormatCache", clientLine2FormatCache).apply();
    }
    public void setClientBasketFormat(String format) {
        clientBasketFormatCache = format;
        prefs.edit().putString("ClientBasketFormatCache", clientBasketFormatCache).apply();
    }
    public int getClientBasketFormatIndex() {
        // -1 marks an index that has not been read. The first call replaces it with the stored
        // value, or 0. Storing a negative index makes the next call read prefs again.
        if (clientBasketFormatIndex < 0) {
            clientBasketFormatIndex = prefs.getInt("ClientBasketFormatIndex", 0);
        }
        return clientBasketFormatIndex;
    }
    public void setClientBasketFormatIndex(int index) {
        clientBasketFormatIndex = index;
        prefs.edit().putInt("ClientBasketFormatIndex", clientBasketFormatIndex).apply();
    }
    public int getProductFormatIndex() {
        // Same -1 read-once rule as getClientBasketFormatIndex, using the ProductFormatIndex key.
        if (productFormatIndex < 0) {
            productFormatIndex = prefs.getInt("ProductFormatIndex", 0);
        }
        return productFormatIndex;
    }
    public void setProductFormatIndex(int index) {
        productFormatIndex = index;
        prefs.edit().putInt("ProductFormatIndex", productFormatIndex).apply();
    }
    public int getClientLineFormatIndex() {
        // Same -1 read-once rule, using the ClientLineFormatIndex key.
        if (clientLineFormatIndex < 0) {
            clientLineFormatIndex = prefs.getInt("ClientLineFormatIndex", 0);
        }
        return clientLineFormatIndex;
    }
    public void setClientLineFormatIndex(int index) {
        clientLineFormatIndex = index;
        prefs.edit().putInt("ClientLineFormatIndex", clientLineFormatIndex).apply();
    }
    public int getBasketProductFormatIndex() {
        // Same -1 read-once rule, using the BasketProductFormatIndex key.
        if (basketProductFormatIndex < 0) {
            basketProductFormatIndex = prefs.getInt("BasketProductFormatIndex", 0);
        }
        return basketProductFormatIndex;
    }
    public void setBasketProductFormatIndex(int index) {
        basketProductFormatIndex = index;
        prefs.edit().putInt("BasketProductFormatIndex", basketProductFormatIndex).apply();
    }

    // products display style, grid columns, grid size in basket activity
    public int getProductDisplayStyle() {
        if (productDisplayStyle == null) {
            // The display style defaults to 0 when nothing is stored.
            productDisplayStyle = prefs.getInt("productDisplayStyle", 0);
        }
        return productDisplayStyle;
    }
    public void setProductDisplayStyle(int style) {
        productDisplayStyle = style;
        prefs.edit().putInt("productDisplayStyle", productDisplayStyle).apply();
    }
    public int getProductDisplayGridColumns() {
        if (productDisplayGridColumns == null) {
            // The default column count comes from an integer resource, so it can differ between
            // device configurations until the user stores a value.
            productDisplayGridColumns = prefs.getInt("productDisplayGridColumns", TeltariaPosApp.getContext().getResources().getInteger(R.integer.grid_default_no_columns));
        }
        return productDisplayGridColumns;
    }
    public void setProductDisplayGridColumns(int value) {
        productDisplayGridColumns = value;
        prefs.edit().putInt("productDisplayGridColumns", productDisplayGridColumns).apply();
    }
    public int getProductDisplayGridSize() {
        if (productDisplayGridSize == null) {
            productDisplayGridSize = prefs.getInt("productDisplayGridSize", 0);
        }
        return productDisplayGridSize;
    }
    public void setProductDisplayGridSize(int value) {
        productDisplayGridSize = value;
        prefs.edit().putInt("productDisplayGridSize", productDisplayGridSize).apply();
    }

    // stock lines/grid view style
    public int getStockLineDisplayStyle() {
        if (stockLineDisplayStyle == null) {
            stockLineDisplayStyle = prefs.getInt("stockLineDisplayStyle", 0);
        }
        return stockLineDisplayStyle;
    }
    public void setStockLineDisplayStyle(int style) {
        stockLineDisplayStyle = style;
        prefs.edit().putInt("stockLineDisplayStyle", stockLineDisplayStyle).apply();
    }
    public int getStockGridDisplayStyle() {
        if (stockGridDisplayStyle == null) {
            stockGridDisplayStyle = prefs.getInt("stockGridDisplayStyle", 0);
        }
        return stockGridDisplayStyle;
    }
    public void setStockGridDisplayStyle(int style) {
        stockGridDisplayStyle = style;
        prefs.edit().putInt("stockGridDisplayStyle", stockGridDisplayStyle).apply();
    }

    // screen orientation
    public int getBasketShowProducts() {
        if (screenOrientation == null) {
            // Stored under the screenOrientation key. The default comes from the
            // screen_orientation integer resource.
            screenOrientation = prefs.getInt("screenOrientation", TeltariaPosApp.getContext().getResources().getInteger(R.integer.screen_orientation));
        }
        return screenOrientation;
    }
    public void setBasketShowProducts(int option) {
        screenOrientation = option;
        prefs.edit().putInt("screenOrientation", screenOrientation).apply();
    }

    public ArrayList<PrinterType> getPrinters() {
        if (printers == null) {
            // A missing setting gives an empty list. JSON that Gson cannot parse is also replaced
            // by an empty list instead of raising an error.
            String printersJSON = prefs.getString("printers", null);
            if (printersJSON == null)
                printers = new ArrayList<>();
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<PrinterType>>(){}.getType();
                try {
                    printers = gson.fromJson(printersJSON, type);
                } catch (Exception e) {
                    printers = new ArrayList<>();
                }
            }
        }
        return printers;
    }
    public void savePrinters() {
        // Writes the whole kept list as JSON. Nothing is written if getPrinters() has never been
        // called on this instance.
        if (printers != null) {
            Gson gson = new Gson();
            String printersJSON = gson.toJson(printers);
            prefs.edit().putString("printers", printersJSON).apply();
        }
    }

    // Address the printer wizard sends its request for shared printers to
    public String getDiscoveryAddress() {
        if (discoveryAddress == null) {
            // Read once from prefs, with a built-in default when nothing is stored.
            discoveryAddress = prefs.getString("discoveryAddress", "255.255.255.255");
        }
        return discoveryAddress;
    }
    public void setDiscoveryAddress(String address) {
        discoveryAddress = address;
        prefs.edit().putString("discoveryAddress", address).apply();
    }

    public Integer[] getUserPayMethods() {
        if (userPayMethods == null) {
            // A missing setting gives codes 1 to 4. Otherwise the comma-separated text is split
            // and entries that are not integers are dropped, so 1,x,3 becomes [1, 3] and an empty
            // string gives an empty array.
            String methodsStr = prefs.getString("userPayMethods", null);
            if (methodsStr == null)
                userPayMethods = new Integer[]{1, 2, 3, 4};
            else {
                String[] strMethods = TextUtils.split(methodsStr, ",");
                ArrayList<Integer> intMethods = new ArrayList<>();
                for (String strMethod : strMethods) {
                    try {
                        intMethods.add(Integer.parseInt(strMethod));
                    } catch (Exception e) {
                    }
                }
                userPayMethods = intMethods.toArray(new Integer[intMethods.size()]);
            }
        }
        return userPayMethods;
    }
    public void setUsetPayMethods(Integer[] methods) {
        userPayMethods = methods;
        // Stored as comma-joined codes, the same format that getUserPayMethods parses back.
        prefs.edit().putString("userPayMethods", TextUtils.join(",", userPayMethods)).apply();
    }
    public String getPayMethodName(int method) {
        // Codes 1 to 6 map to localized string resources. Any other code gives an empty string.
        switch (method) {
            case 1:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_cash);
            case 2:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_card);
            case 3:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_cec);
            case 4:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_tichet);
            case 5:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_giftcard);
            case 6:
                return TeltariaPosApp.getContext().getString(R.string.payment_method_mobilpay);
        }
        return "";
    }

    public Boolean getUseScale() {
        if (useScale == null) {
            // Scale use is off by default.
            useScale = prefs.getBoolean("useScale", false);
        }
        return useScale;
    }

    public void setUseScale(Boolean useScale) {
        this.useScale = useScale;
        prefs.edit().putBoolean("useScale", this.useScale).apply();
    }

    public ArrayList<ScaleType> getScales() {
        if (scales == null) {
            // Same JSON loading as getPrinters(): missing or unparsable data gives an empty list.
            String scalesJSON = prefs.getString("scales", null);
            if (scalesJSON == null)
                scales = new ArrayList<>();
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ScaleType>>(){}.getType();
                try {
                    scales = gson.fromJson(scalesJSON, type);
                } catch (Exception e) {
                    scales = new ArrayList<>();
                }
            }
        }
        return scales;
    }
    public void saveScales() {
        // Writes the kept scale list as JSON. Nothing is written if getScales() has never loaded
        // it.
        if (scales != null) {
            Gson gson = new Gson();
            String scalesJSON = gson.toJson(scales);
            prefs.edit().putString("scales", scalesJSON).apply();
        }
    }

    public ScaleAsyncReaderDialog getScaleAsyncReaderDialog() {
        if (scaleAsyncReaderDialog == null) {
            scaleAsyncReaderDialog = new ScaleAsyncReaderDialog();
        }
        return scaleAsyncReaderDialog;
    }

    // current Operator login
    public String getUserName() {
        if (userName == null) {
            // Both login values default to null when nothing is stored, and are stored exactly as
            // given.
            userName = prefs.getString("userName", null);
        }
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
        prefs.edit().putString("userName", this.userName).apply();
    }
    public String getPassword() {
        if (password == null) {
            password = prefs.getString("password", null);
        }
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
        prefs.edit().putString("password", this.password).apply();
    }
    public int getCurrentOperatorId() {
        if (currentOperatorId == null) {
            // Defaults to 0, which getCurrentOperator treats as "nobody logged in".
            currentOperatorId = prefs.getInt("currentOperatorId", 0);
        }
        return currentOperatorId;
    }
    public Operator getCurrentOperator() {
        int operatorId = getCurrentOperatorId();
        // Id 0 returns null right away. An id that is missing from the operators map also gives
        // null.
        if (operatorId == 0) return null;
        return getDb().getOperators().containsKey(operatorId) ? getDb().getOperators().get(operatorId) : null;
    }
    public String getCurrentOperatorName() {
        // Returns an empty string when the current id has no matching operator.
        if (getDb().getOperators().get(getCurrentOperatorId()) == null) {
            return "";
        }
        return getDb().getOperators().get(getCurrentOperatorId()).getNume();
    }
    public void setCurrentOperatorId(int operatorId) {
        currentOperatorId = operatorId;
        prefs.edit().putInt("currentOperatorId", currentOperatorId).apply();
    }

    /**
     * Test if administration + pos all have allowed negative sold in order to allow selling without stock.
     * Without a current administration selling is not restricted.
     */
    public boolean cannotSellNegativeStock() {
        // Reads the kept currentAdmin and currentPos fields directly, not through their getters.
        // With no administration, selling is not restricted. Otherwise selling below stock is
        // allowed only when the global setting, the administration, the POS (or no POS at all) and
        // the operator permission all allow it; if any one of them refuses, the result is true.
        if (currentAdmin == null) return false;
        if (getManager().getNegativeStockSale() && currentAdmin.getVanzareCuStocNegativ() && (currentPos == null || currentPos.getVanzareCuStocNegativ()) && OperatorPermission.hasPermission(PermissionFlag.PERMISSION_NEGATIVE_STOCK_SALE)) return false;
        return true;
    }

    public String getDeviceID() {
        // Asks the telephony service for the device id first.
        TelephonyManager telephonyManager = (TelephonyManager) TeltariaPosApp.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        String deviceUniqueIdentifier = telephonyManager.getDeviceId();
        // When telephony gives no id, the Android ID is used instead. If that lookup throws, the
        // text "not available" is kept.
        if (null == deviceUniqueIdentifier) {
            deviceUniqueIdentifier = "not available";
            try {
                deviceUniqueIdentifier = Settings.Secure.getString(TeltariaPosApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        // The prefix names the phone type; a GSM phone gives "GSM: IMEI=" followed by the id. The
        // label is added even when the id came from the fallback.
        int phoneType = telephonyManager.getPhoneType();

        switch (phoneType)
        {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE: " + deviceUniqueIdentifier;

            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM: IMEI=" + deviceUniqueIdentifier;

            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA: MEID/ESN=" + deviceUniqueIdentifier;

            default:
                return "UNKNOWN: ID=" + deviceUniqueIdentifier;
        }
    }

    public String getDeviceName() {
        // Avoids printing the maker twice: maker M with model "M 10" gives "M 10", while model Z
        // gives "M Z".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public Boolean getBonPrintNonFiscalReceipt() {
        if (printNonFiscalReceipt == null) {
            // Printing the non-fiscal receipt is off by default.
            printNonFiscalReceipt = prefs.getBoolean("printNonFiscalReceipt", false);
        }
        return printNonFiscalReceipt;
    }
    public void setBonPrintNonFiscalReceipt(Boolean printNonFiscalReceipt) {
        this.printNonFiscalReceipt = printNonFiscalReceipt;
        prefs.edit().putBoolean("printNonFiscalReceipt", this.printNonFiscalReceipt).apply();
    }
    public Boolean getFiscalReceiptActive() {
        if (fiscalReceiptActive == null) {
            // Fiscal receipts are on by default, and so are invoices, cash receipts and orders;
            // notices are off.
            fiscalReceiptActive = prefs.getBoolean("fiscalReceiptActive", true);
        }
        return fiscalReceiptActive;
    }
    public void setFiscalReceiptActive(Boolean fiscalReceiptActive) {
        this.fiscalReceiptActive = fiscalReceiptActive;
        prefs.edit().putBoolean("fiscalReceiptActive", this.fiscalReceiptActive).apply();
    }
    public Boolean getInvoiceActive() {
        if (invoiceActive == null) {
            invoiceActive = prefs.getBoolean("invoiceActive", true);
        }
        return invoiceActive;
    }
    public void setInvoiceActive(Boolean invoiceActive) {
        this.invoiceActive = invoiceActive;
        prefs.edit().putBoolean("invoiceActive", this.invoiceActive).apply();
    }
    public Boolean getCashReceiptActive() {
        if (cashReceiptActive == null) {
            cashReceiptActive = prefs.getBoolean("cashReceiptActive", true);
        }
        return cashReceiptActive;
    }
    public void setCashReceiptActive(Boolean cashReceiptActive) {
        this.cashReceiptActive = cashReceiptActive;
        prefs.edit().putBoolean("cashReceiptActive", this.cashReceiptActive).apply();
    }
    public Boolean getNoticeActive() {
        if (noticeActive == null) {
            noticeActive = prefs.getBoolean("noticeActive", false);
        }
        return noticeActive;
    }
    public void setNoticeActive(Boolean noticeActive) {
        this.noticeActive = noticeActive;
        prefs.edit().putBoolean("noticeActive", this.noticeActive).apply();
    }
    public Boolean getOrderActive() {
        if (orderActive == null) {
            orderActive = prefs.getBoolean("orderActive", true);
        }
        return orderActive;
    }
    public void setOrderActive(Boolean orderActive) {
        this.orderActive = orderActive;
        prefs.edit().putBoolean("orderActive", this.orderActive).apply();
    }
    public String getFacturaCurrentSerie() {
        if (facturaCurrentSerie == null) {
            // The invoice series defaults to FF and its number to 10000 when nothing is stored.
            facturaCurrentSerie = prefs.getString("facturaCurrentSerie", "FF");
        }
        return facturaCurrentSerie;
    }
    public void setFacturaCurrentSerie(String facturaCurrentSerie) {
        this.facturaCurrentSerie = facturaCurrentSerie;
        prefs.edit().putString("facturaCurrentSerie", this.facturaCurrentSerie).apply();
    }
    public Integer getFacturaCurrentNumber() {
        if (facturaCurrentNumber == null) {
            facturaCurrentNumber = prefs.getInt("facturaCurrentNumber", 10000);
        }
        return facturaCurrentNumber;
    }
    public void setFacturaCurrentNumber(Integer facturaCurrentNumber) {
        this.facturaCurrentNumber = facturaCurrentNumber;
        prefs.edit().putInt("facturaCurrentNumber", this.facturaCurrentNumber).apply();
    }
    public Integer getFacturaCopies() {
        if (facturaCopies == null) {
            facturaCopies = prefs.getInt("facturaCopies", 1);
        }
        return facturaCopies;
    }
    public void setFacturaCopies(Integer facturaCopies) {
        // Counts below 1 are ignored, leaving both the field and prefs unchanged.
        if (facturaCopies > 0)
        {
            this.facturaCopies = facturaCopies;
            prefs.edit().putInt("facturaCopies", this.facturaCopies).apply();
        }
    }
    public Boolean getFacturaPrinterWarning() {
        if (facturaPrinterWarning == null) {
            // The printer warning defaults to true for every document type.
            facturaPrinterWarning = prefs.getBoolean("facturaPrinterWarning", true);
        }
        return facturaPrinterWarning;
    }
    public void setFacturaPrinterWarning(Boolean facturaPrinterWarning) {
        this.facturaPrinterWarning = facturaPrinterWarning;
        prefs.edit().putBoolean("facturaPrinterWarning", this.facturaPrinterWarning).apply();
    }
    public void setFacturaPdfLogo(String pdfFile) {
        facturaPdfLogo = pdfFile;
        prefs.edit().putString("facturaPdfLogo", facturaPdfLogo).apply();
    }
    private String getFacturaPdfLogo() {
        if (facturaPdfLogo == null) {
            // Private because it is only read when a PDF script runs. It defaults to an empty
            // string, which is passed to the script as logo.
            facturaPdfLogo = prefs.getString("facturaPdfLogo", "");
        }
        return facturaPdfLogo;
    }
    public void setFacturaCollateChit(Boolean collateChit) {
        facturaCollateChit = collateChit;
        prefs.edit().putBoolean("facturaCollateChit", facturaCollateChit).apply();
    }
    public Boolean getFacturaCollateChit() {
        if (facturaCollateChit == null) {
            // Collating the receipt with the invoice is off by default.
            facturaCollateChit = prefs.getBoolean("facturaCollateChit", false);
        }
        return facturaCollateChit;
    }
    public void setFacturaDelegatOperator(Boolean delegatOperator) {
        facturaDelegatOperator = delegatOperator;
        prefs.edit().putBoolean("facturaDelegatOperator", facturaDelegatOperator).apply();
    }
    public Boolean getFacturaDelegatOperator() {
        if (facturaDelegatOperator == null) {
            facturaDelegatOperator = prefs.getBoolean("facturaDelegatOperator", false);
        }
        return facturaDelegatOperator;
    }

    public String getAvizCurrentSerie() {
        if (avizCurrentSerie == null) {
            // The notice series defaults to AA and its number to 10000 when nothing is stored.
            avizCurrentSerie = prefs.getString("avizCurrentSerie", "AA");
        }
        return avizCurrentSerie;
    }
    public void setAvizCurrentSerie(String avizCurrentSerie) {
        this.avizCurrentSerie = avizCurrentSerie;
        prefs.edit().putString("avizCurrentSerie", this.avizCurrentSerie).apply();
    }
    public Integer getAvizCurrentNumber() {
        if (avizCurrentNumber == null) {
            avizCurrentNumber = prefs.getInt("avizCurrentNumber", 10000);
        }
        return avizCurrentNumber;
    }
    public void setAvizCurrentNumber(Integer avizCurrentNumber) {
        this.avizCurrentNumber = avizCurrentNumber;
        prefs.edit().putInt("avizCurrentNumber", this.avizCurrentNumber).apply();
    }
    public Integer getAvizCopies() {
        if (avizCopies == null) {
            avizCopies = prefs.getInt("avizCopies", 1);
        }
        return avizCopies;
    }
    public void setAvizCopies(Integer avizCopies) {
        // Counts below 1 are ignored, as for invoices.
        if (avizCopies > 0)
        {
            this.avizCopies = avizCopies;
            prefs.edit().putInt("avizCopies", this.avizCopies).apply();
        }
    }
    public Boolean getAvizPrinterWarning() {
        if (avizPrinterWarning == null) {
            avizPrinterWarning = prefs.getBoolean("avizPrinterWarning", true);
        }
        return avizPrinterWarning;
    }
    public void setAvizPrinterWarning(Boolean printerWarning) {
        this.avizPrinterWarning = printerWarning;
        prefs.edit().putBoolean("avizPrinterWarning", this.avizPrinterWarning).apply();
    }
    public void setAvizPdfLogo(String pdfFile) {
        avizPdfLogo = pdfFile;
        prefs.edit().putString("avizPdfLogo", avizPdfLogo).apply();
    }
    private String getAvizPdfLogo() {
        if (avizPdfLogo == null) {
            // Defaults to an empty string; it is handed to the notice PDF script as logo.
            avizPdfLogo = prefs.getString("avizPdfLogo", "");
        }
        return avizPdfLogo;
    }
    public void setAvizDelegatOperator(Boolean delegatOperator) {
        avizDelegatOperator = delegatOperator;
        prefs.edit().putBoolean("avizDelegatOperator", avizDelegatOperator).apply();
    }
    public Boolean getAvizDelegatOperator() {
        if (avizDelegatOperator == null) {
            avizDelegatOperator = prefs.getBoolean("avizDelegatOperator", false);
        }
        return avizDelegatOperator;
    }

    public String getChitantaCurrentSerie() {
        if (chitantaCurrentSerie == null) {
            // The receipt series defaults to CH and its number to 10000 when nothing is stored.
            chitantaCurrentSerie = prefs.getString("chitantaCurrentSerie", "CH");
        }
        return chitantaCurrentSerie;
    }
    public void setChitantaCurrentSerie(String chitantaCurrentSerie) {
        this.chitantaCurrentSerie = chitantaCurrentSerie;
        prefs.edit().putString("chitantaCurrentSerie", this.chitantaCurrentSerie).apply();
    }
    public Integer getChitantaCurrentNumber() {
        if (chitantaCurrentNumber == null) {
            chitantaCurrentNumber = prefs.getInt("chitantaCurrentNumber", 10000);
        }
        return chitantaCurrentNumber;
    }
    public void setChitantaCurrentNumber(Integer chitantaCurrentNumber) {
        this.chitantaCurrentNumber = chitantaCurrentNumber;
        prefs.edit().putInt("chitantaCurrentNumber", this.chitantaCurrentNumber).apply();
    }
    public Integer getChitantaCopies() {
        if (chitantaCopies == null) {
            chitantaCopies = prefs.getInt("chitantaCopies", 1);
        }
        return chitantaCopies;
    }
    public void setChitantaCopies(Integer chitantaCopies) {
        // Counts below 1 are ignored.
        if (chitantaCopies > 0)
        {
            this.chitantaCopies = chitantaCopies;
            prefs.edit().putInt("chitantaCopies", this.chitantaCopies).apply();
        }
    }
    public Boolean getChitantaPrinterWarning() {
        if (chitantaPrinterWarning == null) {
            chitantaPrinterWarning = prefs.getBoolean("chitantaPrinterWarning", true);
        }
        return chitantaPrinterWarning;
    }
    public void setChitantaPrinterWarning(Boolean chitantaPrinterWarning) {
        this.chitantaPrinterWarning = chitantaPrinterWarning;
        prefs.edit().putBoolean("chitantaPrinterWarning", this.chitantaPrinterWarning).apply();
    }
    public void setChitantaPdfLogo(String pdfFile) {
        chitantaPdfLogo = pdfFile;
        prefs.edit().putString("chitantaPdfLogo", chitantaPdfLogo).apply();
    }
    private String getChitantaPdfLogo() {
        if (chitantaPdfLogo == null) {
            chitantaPdfLogo = prefs.getString("chitantaPdfLogo", "");
        }
        return chitantaPdfLogo;
    }

    public Integer getBonCurrentNumber() {
        if (bonCurrentNumber == null) {
            // Non-fiscal receipt numbering starts at 1 when nothing is stored.
            bonCurrentNumber = prefs.getInt("bonCurrentNumber", 1);
        }
        return bonCurrentNumber;
    }
    public void setBonCurrentNumber(Integer bonCurrentNumber) {
        this.bonCurrentNumber = bonCurrentNumber;
        prefs.edit().putInt("bonCurrentNumber", this.bonCurrentNumber).apply();
    }
    public int getBonCopies() {
        if (bonNefiscalCopies == null) {
            bonNefiscalCopies = prefs.getInt("bonNefiscalCopies", 1);
        }
        return bonNefiscalCopies;
    }
    public void setBonCopies(int bonNefiscalCopies) {
        // Counts below 1 are ignored.
        if (bonNefiscalCopies > 0)
        {
            this.bonNefiscalCopies = bonNefiscalCopies;
            prefs.edit().putInt("bonNefiscalCopies", this.bonNefiscalCopies).apply();
        }
    }
    public Boolean getBonPrinterWarning() {
        if (bonPrinterWarning == null) {
            bonPrinterWarning = prefs.getBoolean("bonPrinterWarning", true);
        }
        return bonPrinterWarning;
    }
    public void setBonPrinterWarning(Boolean bonPrinterWarning) {
        this.bonPrinterWarning = bonPrinterWarning;
        prefs.edit().putBoolean("bonPrinterWarning", this.bonPrinterWarning).apply();
    }
    public Boolean getAllowProductPriceChange() {
        if (allowPriceChange == null) {
            allowPriceChange = prefs.getBoolean("allowPriceChange", false);
        }
        return allowPriceChange;
    }
    public void setAllowProductPriceChange(Boolean allowPriceChange) {
        this.allowPriceChange = allowPriceChange;
        prefs.edit().putBoolean("allowPriceChange", this.allowPriceChange).apply();
    }
    public Boolean getAllowServicePriceChange() {
        if (allowServicePriceChange == null) {
            allowServicePriceChange = prefs.getBoolean("allowServicePriceChange", false);
        }
        return allowServicePriceChange;
    }
    public void setAllowServicePriceChange(Boolean allowServicePriceChange) {
        this.allowServicePriceChange = allowServicePriceChange;
        prefs.edit().putBoolean("allowServicePriceChange", this.allowServicePriceChange).apply();
    }
    public Boolean getAllowMultipleProduct() {
        if (allowMultipleProduct == null) {
            allowMultipleProduct = prefs.getBoolean("allowMultipleProduct", false);
        }
        return allowMultipleProduct;
    }
    public void setAllowMultipleProduct(Boolean allowMultipleProduct) {
        this.allowMultipleProduct = allowMultipleProduct;
        prefs.edit().putBoolean("allowMultipleProduct", this.allowMultipleProduct).apply();
    }
    public Boolean getAskQuantity() {
        if (askQuantity == null) {
            askQuantity = prefs.getBoolean("askQuantity", false);
        }
        return askQuantity;
    }
    public void setAskQuantity(Boolean askQuantity) {
        this.askQuantity = askQuantity;
        prefs.edit().putBoolean("askQuantity", this.askQuantity).apply();
    }
    public Boolean getAskPrice() {
        if (askPrice == null) {
            askPrice = prefs.getBoolean("askPrice", false);
        }
        return askPrice;
    }
    public void setAskPrice(Boolean askPrice) {
        this.askPrice = askPrice;
        prefs.edit().putBoolean("askPrice", this.askPrice).apply();
    }
    public Boolean getShowInactiveClients() {
        if (showInactiveClients == null) {
            showInactiveClients = prefs.getBoolean("showInactiveClients", false);
        }
        return showInactiveClients;
    }
    public void setShowInactiveClients(Boolean showInactiveClients) {
        this.showInactiveClients = showInactiveClients;
        prefs.edit().putBoolean("showInactiveClients", this.showInactiveClients).apply();
    }
    public Boolean getShowInactiveProds() {
        if (showInactiveProds == null) {
            showInactiveProds = prefs.getBoolean("showInactiveProds", false);
        }
        return showInactiveProds;
    }
    public void setShowInactiveProds(Boolean showInactiveProds) {
        this.showInactiveProds = showInactiveProds;
        prefs.edit().putBoolean("showInactiveProds", this.showInactiveProds).apply();
    }

    public Boolean getShowOutOfStockProds() {
        if (showOutOfStockProds == null) {
            // Out-of-stock products are shown by default (true), unlike the inactive-item flags,
            // which default to false.
            showOutOfStockProds = prefs.getBoolean("showOutOfStockProds", true);
        }
        return showOutOfStockProds;
    }

    public void setShowOutOfStockProds(Boolean showOutOfStockProds) {
        this.showOutOfStockProds = showOutOfStockProds;
        prefs.edit().putBoolean("showOutOfStockProds", this.showOutOfStockProds).apply();
    }

    public Boolean getShowInactiveDepts() {
        if (showInactiveDepts == null) {
            showInactiveDepts = prefs.getBoolean("showInactiveDepts", false);
        }
        return showInactiveDepts;
    }

    public void setShowInactiveDepts(Boolean showInactiveDepts) {
        this.showInactiveDepts = showInactiveDepts;
        prefs.edit().putBoolean("showInactiveDepts", this.showInactiveDepts).apply();
    }

    public Boolean getShowInactiveUm() {
        if (showInactiveUm == null) {
            showInactiveUm = prefs.getBoolean("showInactiveUm", false);
        }
        return showInactiveUm;
    }

    public void setShowInactiveUm(Boolean showInactiveUm) {
        this.showInactiveUm = showInactiveUm;
        prefs.edit().putBoolean("showInactiveUm", this.showInactiveUm).apply();
    }

    public Boolean getNegativeStockSale() {
        if (negativeStockSale == null) {
            // Defaults to true. cannotSellNegativeStock() combines it with the administration, POS
            // and operator-permission checks.
            negativeStockSale = prefs.getBoolean("negativeStockSale", true);
        }
        return negativeStockSale;
    }
    public void setNegativeStockSale(Boolean negativeStockSale) {
        this.negativeStockSale = negativeStockSale;
        prefs.edit().putBoolean("negativeStockSale", this.negativeStockSale).apply();
    }
    public Boolean getSellingInactiveProds() {
        if (sellingInactiveProds == null) {
            sellingInactiveProds = prefs.getBoolean("sellingInactiveProds", false);
        }
        return sellingInactiveProds;
    }
    public void setSellingInactiveProds(Boolean sellingInactiveProds) {
        this.sellingInactiveProds = sellingInactiveProds;
        prefs.edit().putBoolean("sellingInactiveProds", this.sellingInactiveProds).apply();
    }

    public Boolean getChoosingInactiveClients() {
        if (choosingInactiveClients == null) {
            choosingInactiveClients = prefs.getBoolean("choosingInactiveClients", false);
        }
        return choosingInactiveClients;
    }
    public void setChoosingInactiveClients(Boolean choosingInactiveClients) {
        this.choosingInactiveClients = choosingInactiveClients;
        prefs.edit().putBoolean("choosingInactiveClients", this.choosingInactiveClients).apply();
    }

    public Boolean getDefaultAdminAsCurrent() {
        if (defaultAdminAsCurrent == null) {
            // Both "use default as current" flags default to false.
            defaultAdminAsCurrent = prefs.getBoolean("defaultAdminAsCurrent", false);
        }
        return defaultAdminAsCurrent;
    }
    public void setDefaultAdminAsCurrent(Boolean defaultAdminAsCurrent) {
        this.defaultAdminAsCurrent = defaultAdminAsCurrent;
        prefs.edit().putBoolean("defaultAdminAsCurrent", this.defaultAdminAsCurrent).apply();
    }

    public Boolean getDefaultPosAsCurrent() {
        if (defaultPosAsCurrent == null) {
            defaultPosAsCurrent = prefs.getBoolean("defaultPosAsCurrent", false);
        }
        return defaultPosAsCurrent;
    }
    public void setDefaultPosAsCurrent(Boolean defaultPosAsCurrent) {
        this.defaultPosAsCurrent = defaultPosAsCurrent;
        prefs.edit().putBoolean("defaultPosAsCurrent", this.defaultPosAsCurrent).apply();
    }

    public ArrayList<BarcodePattern> getBarcodePatterns() {
        if (barcodePatterns == null) {
            // Missing or unparsable JSON gives an empty list.
            String barcodes = prefs.getString("barcodePatterns", null);
            if (barcodes == null)
                barcodePatterns = new ArrayList<>();
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<BarcodePattern>>() {
                }.getType();
                try {
                    barcodePatterns = gson.fromJson(barcodes, type);
                    // regexPattern is cleared on every loaded pattern, so no value for it is
                    // carried over from the stored JSON.
                    for (BarcodePattern pattern : barcodePatterns) {
                        pattern.regexPattern = null;
                    }
                } catch (Exception e) {
                    barcodePatterns = new ArrayList<>();
                }
            }
        }
        return barcodePatterns;
    }
    public void saveBarcodePatterns() {
        // Writes the whole list as JSON. Nothing is written if getBarcodePatterns() has never
        // loaded it.
        if (barcodePatterns != null) {
            Gson gson = new Gson();
            String barcodes = gson.toJson(barcodePatterns);
            prefs.edit().putString("barcodePatterns", barcodes).apply();
        }
    }

    public Integer getComandaCurrentNumber() {
        if (comandaCurrentNumber == null) {
            // Order numbering starts at 1 when nothing is stored.
            comandaCurrentNumber = prefs.getInt("comandaCurrentNumber", 1);
        }
        return comandaCurrentNumber;
    }
    public void setComandaCurrentNumber(Integer comandaCurrentNumber) {
        this.comandaCurrentNumber = comandaCurrentNumber;
        prefs.edit().putInt("comandaCurrentNumber", this.comandaCurrentNumber).apply();
    }
    public int getComandaCopies() {
        if (comandaCopies == null) {
            comandaCopies = prefs.getInt("comandaCopies", 1);
        }
        return comandaCopies;
    }
    public void setComandaCopies(int comandaCopies) {
        // Counts below 1 are ignored.
        if (comandaCopies > 0)
        {
            this.comandaCopies = comandaCopies;
            prefs.edit().putInt("comandaCopies", this.comandaCopies).apply();
        }
    }
    public Boolean getComandaPrinterWarning() {
        if (comandaPrinterWarning == null) {
            comandaPrinterWarning = prefs.getBoolean("comandaPrinterWarning", true);
        }
        return comandaPrinterWarning;
    }
    public void setComandaPrinterWarning(Boolean comandaPrinterWarning) {
        this.comandaPrinterWarning = comandaPrinterWarning;
        prefs.edit().putBoolean("comandaPrinterWarning", this.comandaPrinterWarning).apply();
    }
    public void setComandaPdfLogo(String pdfFile) {
        comandaPdfLogo = pdfFile;
        prefs.edit().putString("comandaPdfLogo", comandaPdfLogo).apply();
    }
    private String getComanadaPdfLogo() {
        if (comandaPdfLogo == null) {
            // Defaults to an empty string; it is passed to the order PDF script as logo.
            comandaPdfLogo = prefs.getString("comandaPdfLogo", "");
        }
        return comandaPdfLogo;
    }



    public CurrentBasket getCurrentBasket() {
        // Created on first request and kept until the Manager is reset.
        if (currentBasket == null) {
            currentBasket = new CurrentBasket();
        }
        return currentBasket;
    }

    //------------------------------------------------------- formats ----------
    public String getFacturaPrintFormat(Factura factura, PrinterController printer) {
        // Builds printer text for an invoice by running a format script. The printer type picks
        // the script for the current language; it runs after the shared helper library with sb,
        // factura, comerciant, langLocale and logoHeight in scope. The script appends its output
        // to sb, which is returned. Any read or script error gives null.
        PrinterType printerType = printer.getPrinterType();
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        // Rhino ties a Context to the current thread on enter, so every path must call
        // Context.exit() exactly once. That is why the read-failure branch exits before returning
        // and the script block exits in finally.
        Context context = Context.enter();
        // Optimization level -1 makes Rhino interpret scripts instead of compiling them to Java
        // bytecode, which the Android runtime cannot load.
        context.setOptimizationLevel(-1);
        try {
            FileFormat botp = printerType.getFormatFileName(Document.DOC_FACTURA, currentLanguage);
            InputStream stream;
            // Names starting with t_ are built-in formats read from the app assets. Any other name
            // is a user format read from the formats folder in the app's private file storage.
            if (botp.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            Log.i("getFacturaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            // sb is a StringBuffer that the script writes into; the Java side reads it after
            // evaluation.
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "factura", Context.javaToJS(factura, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logoHeight", Context.javaToJS(printer.getLogoHeight(), globalScope));

            // The helper library is prepended as text, so its functions are defined in the same
            // scope before the format code runs. Line numbers in script errors count from the
            // start of this combined text.
            context.evaluateString(globalScope, getJSFunctions() + fq, "formatFactura:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    public String getComandaPrintFormat(Comanda comanda, PrinterController printer) {
        // Same flow as getFacturaPrintFormat, for an order: it uses the DOC_COMANDA format and
        // binds the object as comanda.
        PrinterType printerType = printer.getPrinterType();
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat botp = printerType.getFormatFileName(Document.DOC_COMANDA, currentLanguage);
            InputStream stream;
            if (botp.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            Log.i("getComandaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "comanda", Context.javaToJS(comanda, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logoHeight", Context.javaToJS(printer.getLogoHeight(), globalScope));

            context.evaluateString(globalScope, getJSFunctions() + fq, "formatComanda:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    public String getChitantaPrintFormat(Chitanta chitanta, PrinterController printer) {
        // Same flow as getFacturaPrintFormat, for a receipt: it uses the DOC_CHITANTA format and
        // binds the object as chitanta.
        PrinterType printerType = printer.getPrinterType();
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat botp = printerType.getFormatFileName(Document.DOC_CHITANTA, currentLanguage);
            InputStream stream;
            if (botp.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            Log.i("getChitantaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "chitanta", Context.javaToJS(chitanta, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logoHeight", Context.javaToJS(printer.getLogoHeight(), globalScope));

            context.evaluateString(globalScope, getJSFunctions() + fq, "formatChitanta:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    public String getAvizPrintFormat(Aviz aviz, PrinterController printer) {
        // Same flow as getFacturaPrintFormat, for a notice: it uses the DOC_AVIZ format and binds
        // the object as aviz.
        PrinterType printerType = printer.getPrinterType();
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat botp = printerType.getFormatFileName(Document.DOC_AVIZ, currentLanguage);
            InputStream stream;
            if (botp.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            Log.i("getAvizPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "aviz", Context.javaToJS(aviz, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logoHeight", Context.javaToJS(printer.getLogoHeight(), globalScope));

            context.evaluateString(globalScope, getJSFunctions() + fq, "formatAviz:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    public String getBonPrintFormat(Bon bon, PrinterController printer) {
        // Same flow as getFacturaPrintFormat, for a non-fiscal receipt: it uses the DOC_BON format
        // and binds the object as bon.
        PrinterType printerType = printer.getPrinterType();
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat botp = printerType.getFormatFileName(Document.DOC_BON, currentLanguage);
            InputStream stream;
            if (botp.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            Log.i("getBonPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "bon", Context.javaToJS(bon, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logoHeight", Context.javaToJS(printer.getLogoHeight(), globalScope));

            context.evaluateString(globalScope, getJSFunctions() + fq, "formatBon:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    public HashMap<Integer, FileFormat> getCurrentPdfFormats() {
        // The stored string is read on every call, but it is parsed only while the kept map is
        // null. Missing or unparsable JSON gives an empty map keyed by document type.
        String formats = prefs.getString("pdfFormats", null);
        if (currentPdfFormats == null) {
            if (formats == null)
                currentPdfFormats = new HashMap<>();
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<Integer, FileFormat>>() {
                }.getType();
                try {
                    currentPdfFormats = gson.fromJson(formats, type);
                } catch (Exception e) {
                    currentPdfFormats = new HashMap<>();
                }
            }
        }
        return currentPdfFormats;
    }

    public void saveCurrentPdfFormats() {
        // Writes the map as JSON. Nothing is written if getCurrentPdfFormats() has never been
        // called.
        if (currentPdfFormats != null) {
            Gson gson = new Gson();
            String formats = gson.toJson(currentPdfFormats);
            prefs.edit().putString("pdfFormats", formats).apply();
        }
    }

    public FileFormat getPdfFormatFileName(int docType, String currentLanguage) {
        // A format saved for this document type wins. Otherwise the built-in asset for the type
        // and language is used, which is null when no such asset exists.
        if (getCurrentPdfFormats() != null && currentPdfFormats.get(docType) != null) {
            return currentPdfFormats.get(docType);
        } else {
            return getDefaultPdfFormat(docType, currentLanguage);
        }
    }

    public ArrayList<FileFormat> getPdfFormatFiles(Activity activity, int docType) {
        // build match string for standard files (from assets)
        ArrayList<FileFormat> result = new ArrayList<>();
        String match = String.format("t_%s_%s", PrinterType.getDocumentName(docType), "pdf");
        try {
            // A failure while listing or reading assets ends the asset scan, but the user folder
            // is still searched afterwards.
            String[] files = activity.getAssets().list("formats");
            for (String fName : files) {
                if (fName.startsWith(match)) {
                    InputStream is = activity.getAssets().open("formats/" + fName);
                    try {
                        result.add(PrinterType.getFileFormat(fName, is));
                    } finally {
                        is.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.i("getFormatFiles", String.format("Error read asets files:%s", e.getMessage()));
        }
        // check if we have personalized formats
        File formatsDir = new File(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats");
        // Without a user formats folder, only the built-in formats are returned.
        if (!formatsDir.isDirectory()) {
            return result;
        }
        // build match string for custom formats
        match = String.format("u_%s_%s", PrinterType.getDocumentName(docType), "pdf");
        File[] files = formatsDir.listFiles();
        // A file that cannot be read is skipped, and the scan goes on with the next one.
        for (File file : files) {
            String fName = file.getName();
            if (fName.startsWith(match)) {
                try {
                    InputStream is = new FileInputStream(file);
                    try {
                        result.add(PrinterType.getFileFormat(fName, is));
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.i("getFormatFiles", String.format("Error read asets files:%s", e.getMessage()));
                }
            }
        }
        return result;
    }

    public static FileFormat getDefaultPdfFormat(int docType, String currentLanguage) {
        String fileName;
        InputStream stream;

        // The name is t_, the document name, _pdf_ and the language; for language ro it ends in
        // _pdf_ro. It returns null when that asset does not exist, and the stream is closed in
        // finally either way.
        fileName = String.format("t_%s_%s_%s", PrinterType.getDocumentName(docType), "pdf", currentLanguage);
        stream = null;
        try {
            stream = TeltariaPosApp.getContext().getAssets().open("formats/" + fileName);
            return PrinterType.getFileFormat(fileName, stream);
        } catch (IOException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public String getBonPdfFormat(Bon bon) {
        StringBuffer sb = new StringBuffer();
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            // Uses only the built-in bon PDF format for the current language and ignores any saved
            // PDF format choice.
            String fileName = String.format("t_bon_pdf_%s", getCurrentLocale().getLanguage());
            InputStream stream;
            try {
                // The asset is opened only to check that it exists and is then closed. A missing
                // asset leaves the Rhino context and returns null.
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + fileName);
            } catch (IOException e) {
                Context.exit();
                return null; // there is no pdf format for the current language
            }
            if (stream != null) {
                try { stream.close(); } catch (IOException e) { }
            }
            // getFileFormat creates a FileFormat that holds only this name, so its t_ prefix sends
            // the read below to the assets.
            FileFormat botp = getFileFormat(fileName);
            InputStream streamFq;
            if (botp.path.startsWith("t_")) {
                streamFq = TeltariaPosApp.getContext().getAssets().open("formats/" + botp.path);
            } else {
                streamFq = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + botp.path);
            }
            fq = readStream(streamFq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getBonPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return null;
        }

        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "sb", Context.javaToJS(sb, globalScope));
            ScriptableObject.putProperty(globalScope, "bon", Context.javaToJS(bon, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));

            // The PDF library is loaded between the helper functions and the format code, so the
            // format can call it. No logoHeight is bound here, unlike the printer formats.
            context.evaluateString(globalScope, getJSFunctions() + getJSpdfFunctions() + fq, "formatBon:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
        return sb.toString();
    }

    /**
     * Renders an invoice PDF by running the saved or default PDF format script, together with the
     * PDF library, and the script writes to os, which is bound as baos. If no format is found,
     * reading its path throws inside the first try, which leaves the context and returns without
     * writing. Script errors are logged and nothing is returned.
     */
    public void writeFacturaPdfFormat(Factura factura, OutputStream os) {
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat erpf = getPdfFormatFileName(Document.DOC_FACTURA, currentLanguage);
            InputStream stream;
            if (erpf.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + erpf.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + erpf.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getFacturaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "factura", Context.javaToJS(factura, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            // logo is the stored invoice PDF logo string, which is empty by default.
            ScriptableObject.putProperty(globalScope, "logo", Context.javaToJS(getFacturaPdfLogo(), globalScope));
            ScriptableObject.putProperty(globalScope, "baos", Context.javaToJS(os, globalScope));
            context.evaluateString(globalScope, getJSFunctions() + getJSpdfFunctions() + fq, "formatFactura:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
        } finally {
            Context.exit();
        }
        return;
    }

    /**
     * Same flow as writeFacturaPdfFormat, for a receipt, using the receipt PDF format and the
     * receipt logo.
     */
    public void writeChitantaPdfFormat(Chitanta chitanta, OutputStream os) {
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat erpf = getPdfFormatFileName(Document.DOC_CHITANTA, currentLanguage);
            InputStream stream;
            if (erpf.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + erpf.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + erpf.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getChitantaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "baos", Context.javaToJS(os, globalScope));
            ScriptableObject.putProperty(globalScope, "chitanta", Context.javaToJS(chitanta, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logo", Context.javaToJS(getChitantaPdfLogo(), globalScope));
            context.evaluateString(globalScope, getJSFunctions() + getJSpdfFunctions() + fq, "formatChitanta:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
        } finally {
            Context.exit();
        }
        return;
    }

    /**
     * Same flow as writeFacturaPdfFormat, for an order, using the order PDF format and the order
     * logo.
     */
    public void writeComandaPdfFormat(Comanda comanda, OutputStream os) {
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat erpf = getPdfFormatFileName(Document.DOC_COMANDA, currentLanguage);
            InputStream stream;
            if (erpf.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + erpf.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + erpf.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getComandaPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "baos", Context.javaToJS(os, globalScope));
            ScriptableObject.putProperty(globalScope, "comanda", Context.javaToJS(comanda, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logo", Context.javaToJS(getComanadaPdfLogo(), globalScope));
            context.evaluateString(globalScope, getJSFunctions() + getJSpdfFunctions() + fq, "formatComanda:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
        } finally {
            Context.exit();
        }
        return;
    }

    /**
     * Same flow as writeFacturaPdfFormat, for a notice, using the notice PDF format and the notice
     * logo.
     */
    public void writeAvizPdfFormat(Aviz aviz, OutputStream os) {
        String currentLanguage = getCurrentLocale().getLanguage();
        Comerciant comerciant = getManager().getDb().getComerciant();
        String fq;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            FileFormat erpf = getPdfFormatFileName(Document.DOC_AVIZ, currentLanguage);
            InputStream stream;
            if (erpf.path.startsWith("t_")) {
                stream = TeltariaPosApp.getContext().getAssets().open("formats/" + erpf.path);
            } else {
                stream = new FileInputStream(TeltariaPosApp.getContext().getFilesDir().toString() + "/formats/" + erpf.path);
            }
            fq = readStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getAvizPrintFormat", String.format("Error:%s", e.getMessage()));
            Context.exit();
            return;
        }
        try {
            ScriptableObject globalScope = context.initStandardObjects();
            ScriptableObject.putProperty(globalScope, "aviz", Context.javaToJS(aviz, globalScope));
            ScriptableObject.putProperty(globalScope, "comerciant", Context.javaToJS(comerciant, globalScope));
            ScriptableObject.putProperty(globalScope, "langLocale", Context.javaToJS(currentLanguage, globalScope));
            ScriptableObject.putProperty(globalScope, "logo", Context.javaToJS(getAvizPdfLogo(), globalScope));
            ScriptableObject.putProperty(globalScope, "baos", Context.javaToJS(os, globalScope));
            context.evaluateString(globalScope, getJSFunctions() + getJSpdfFunctions() + fq, "formatAviz:", 1, null);
        } catch (Exception e) {
            Log.i("JS", e.getMessage());
        } finally {
            Context.exit();
        }
        return;
    }

    //------------------------------------------------------- produs display options --
    public void setProductSearchOptions(SparseBooleanArray options) {
        prodSearchOptions = options;
        // Gson serializes the SparseBooleanArray by reflection, and getProductSearchOptions reads
        // the same form back.
        String newValue = new Gson().toJson(prodSearchOptions);
        prefs.edit().putString("ProductSearchOptions", newValue).apply();
    }

    public SparseBooleanArray getProductSearchOptions() {
        // Missing or unparsable JSON gives the defaults: keys 1 and 3 false, keys 2 and 4 true.
        if (prodSearchOptions == null) {
            String options = prefs.getString("ProductSearchOptions", null);
            if (options != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<SparseBooleanArray>() {
                }.getType();
                try {
                    prodSearchOptions = gson.fromJson(options, type);
                } catch (Exception e) {
                    prodSearchOptions = new SparseBooleanArray();
                    prodSearchOptions.put(1, false);
                    prodSearchOptions.put(2, true);
                    prodSearchOptions.put(3, false);
                    prodSearchOptions.put(4, true);
                }
            } else {
                prodSearchOptions = new SparseBooleanArray();
                prodSearchOptions.put(1, false);
                prodSearchOptions.put(2, true);
                prodSearchOptions.put(3, false);
                prodSearchOptions.put(4, true);
            }
        }
        return prodSearchOptions;
    }

    public void setProdusSearchKeepLast(Boolean keepLast) {
        produsSearchKeepLast = keepLast;
        prefs.edit().putBoolean("produsSearchKeepLast", produsSearchKeepLast).apply();
    }

    public Boolean getProdusSearchKeepLast() {
        if (produsSearchKeepLast == null) {
            // Keeping the last search is off by default.
            produsSearchKeepLast = prefs.getBoolean("produsSearchKeepLast", false);
        }
        return produsSearchKeepLast;
    }

    public void setProdusSearchSortPosition(Boolean sortByPosition) {
        produsSearchSortPosition = sortByPosition;
        prefs.edit().putBoolean("produsSearchSortPosition", produsSearchSortPosition).apply();
    }

    public Boolean getProdusSearchSortPosition() {
        if (produsSearchSortPosition == null) {
            // Sorting search results by position is off by default.
            produsSearchSortPosition = prefs.getBoolean("produsSearchSortPosition", false);
        }
        return produsSearchSortPosition;
    }

    public String getProdusLastSearch() {
        // Memory only; never written to prefs.
        return produsLastSearch;
    }

    public void setProdusLastSearch(String lastSearch) {
        this.produsLastSearch = lastSearch;
    }

    //------------------------------------------------------- client display options --
    public void setClientSearchOptions(SparseBooleanArray options) {
        clientSearchOptions = options;
        String newValue = new Gson().toJson(clientSearchOptions);
        prefs.edit().putString("ClientSearchOptions", newValue).apply();
    }

    public void setClientSearchKeepLast(Boolean keepLast) {
        clientSearchKeepLast = keepLast;
        prefs.edit().putBoolean("clientSearchKeepLast", clientSearchKeepLast).apply();
    }

    public Boolean getClientSearchKeepLast() {
        if (clientSearchKeepLast == null) {
            clientSearchKeepLast = prefs.getBoolean("clientSearchKeepLast", false);
        }
        return clientSearchKeepLast;
    }

    public void setClientSearchSortPosition(Boolean sortByPosition) {
        clientSearchSortPosition = sortByPosition;
        prefs.edit().putBoolean("clientSearchSortPosition", clientSearchSortPosition).apply();
    }

    public Boolean getClientSearchSortPosition() {
        if (clientSearchSortPosition == null) {
            clientSearchSortPosition = prefs.getBoolean("clientSearchSortPosition", false);
        }
        return clientSearchSortPosition;
    }

    public SparseBooleanArray getClientSearchOptions() {
        // Missing or unparsable JSON gives a single default entry, key 1 set to false.
        if (clientSearchOptions == null) {
            String options = prefs.getString("ClientSearchOptions", null);
            if (options != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<SparseBooleanArray>() {
                }.getType();
                try {
                    clientSearchOptions = gson.fromJson(options, type);
                } catch (Exception e) {
                    clientSearchOptions = new SparseBooleanArray();
                    clientSearchOptions.put(1, false);
                }
            } else {
                clientSearchOptions = new SparseBooleanArray();
                clientSearchOptions.put(1, false);
            }
        }
        return clientSearchOptions;
    }

    public String getClientLastSearch() {
        // Memory only; never written to prefs.
        return clientLastSearch;
    }

    public void setClientLastSearch(String lastSearch) {
        this.clientLastSearch = lastSearch;
    }

    //------------------------------------------------------- utility ----------
    public static String getJSFunctions() {
        // Reads the js_functions asset on every call. A read failure is logged and an empty string
        // is returned, so the format scripts then run without the helpers.
        InputStream stream;
        try {
            stream = TeltariaPosApp.getContext().getAssets().open("js_functions");
            return readStream(stream);
        } catch (Exception e) {
            Log.i("getJSFunctions", String.format("Error:%s", e.getMessage()));
            return "";
        }
    }

    /**
     * Reads the jspdf.min asset on every call. On failure it returns an empty string, and PDF
     * scripts that depend on the library then fail at evaluation time.
     */
    public static String getJSpdfFunctions() {
        InputStream stream;
        try {
            stream = TeltariaPosApp.getContext().getAssets().open("jspdf.min");
            return readStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getJSFunctions", String.format("Error:%s", e.getMessage()));
            return "";
        }
    }

    /**
     * Builds a FileFormat with only path set; its other fields keep their defaults.
     */
    private static FileFormat getFileFormat(String fileName) {
        FileFormat result = new FileFormat();
        result.path = fileName;
        return result;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, then decodes the bytes with the platform
     * default charset. The stream is closed even when reading throws, and an empty stream gives an
     * empty string.
     */
    public static String readStream(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray());
        } finally {
            stream.close();
        }
    }

    public static int[] getDepartmentImgs() {
        // Holds 24 drawables, d0 to d23, so a department image index must be between 0 and 23.
        return new int[] {
                R.drawable.d0, R.drawable.d1, R.drawable.d2, R.drawable.d3, R.drawable.d4, R.drawable.d5,
                R.drawable.d6, R.drawable.d7, R.drawable.d8, R.drawable.d9, R.drawable.d10,R.drawable.d11,
                R.drawable.d12,R.drawable.d13,R.drawable.d14,R.drawable.d15,R.drawable.d16, R.drawable.d17,
                R.drawable.d18, R.drawable.d19, R.drawable.d20, R.drawable.d21, R.drawable.d22, R.drawable.d23 };
    }

    public boolean getUsePosTerminal() {
        if (usePosTerminal == null) {
            // Using a POS terminal is off by default.
            usePosTerminal = prefs.getBoolean("usePosTerminal", false);
        }
        return usePosTerminal;
    }
    public void setUsePosTerminal(boolean usePosTerminal) {
        this.usePosTerminal = usePosTerminal;
        prefs.edit().putBoolean("usePosTerminal", this.usePosTerminal).apply();
    }

    public Boolean getReportLocalOpDay_printZ() {
        if (reportLocalOpDay_printZ == null) {
            // Both Z-report print flags for the operation-day report default to false.
            reportLocalOpDay_printZ = prefs.getBoolean("reportLocalOpDay_printZ", false);
        }
        return reportLocalOpDay_printZ;
    }
    public void setReportLocalOpDay_printZ(Boolean printZ) {
        this.reportLocalOpDay_printZ = printZ;
        prefs.edit().putBoolean("reportLocalOpDay_printZ", this.reportLocalOpDay_printZ).apply();
    }
    public Boolean getReportLocalOpDay_printBeforeZ() {
        if (reportLocalOpDay_printBeforeZ == null) {
            reportLocalOpDay_printBeforeZ = prefs.getBoolean("reportLocalOpDay_printBeforeZ", false);
        }
        return reportLocalOpDay_printBeforeZ;
    }
    public void setReportLocalOpDay_printBeforeZ(Boolean printBeforeZ) {
        this.reportLocalOpDay_printBeforeZ = printBeforeZ;
        prefs.edit().putBoolean("reportLocalOpDay_printBeforeZ", this.reportLocalOpDay_printBeforeZ).apply();
    }
    public String getReportLocalOpDay_printer() {
        if (reportLocalOpDay_printer == null) {
            // Null means no printer has been chosen for this report.
            reportLocalOpDay_printer = prefs.getString("reportLocalOpDay_printer", null);
        }
        return reportLocalOpDay_printer;
    }
    public void setReportLocalOpDay_printer(String reportLocalOpDay_printer) {
        this.reportLocalOpDay_printer = reportLocalOpDay_printer;
        prefs.edit().putString("reportLocalOpDay_printer", this.reportLocalOpDay_printer).apply();
    }
    public Integer getReportLocalOpDay_docFlags() {
        if (reportLocalOpDay_docFlags == null) {
            // Defaults to 19 when nothing is stored; the period report uses the same default.
            reportLocalOpDay_docFlags = prefs.getInt("reportLocalOpDay_docFlags", 19);
        }
        return reportLocalOpDay_docFlags;
    }
    public void setReportLocalOpDay_docFlags(int docFlags) {
        this.reportLocalOpDay_docFlags = docFlags;
        prefs.edit().putInt("reportLocalOpDay_docFlags", docFlags).apply();
    }

    public String getReportLocalPeriod_printer() {
        if (reportLocalPeriod_printer == null) {
            reportLocalPeriod_printer = prefs.getString("reportLocalPeriod_printer", null);
        }
        return reportLocalPeriod_printer;
    }
    public void setReportLocalPeriod_printer(String reportLocalPeriod_printer) {
        this.reportLocalPeriod_printer = reportLocalPeriod_printer;
        prefs.edit().putString("reportLocalPeriod_printer", this.reportLocalPeriod_printer).apply();
    }
    public Boolean getReportLocalPeriod_printZ() {
        if (reportLocalPeriod_printZ == null) {
            // The period report's print flags default to false, as for the operation-day report.
            reportLocalPeriod_printZ = prefs.getBoolean("reportLocalPeriod_printZ", false);
        }
        return reportLocalPeriod_printZ;
    }
    public void setReportLocalPeriod_printZ(boolean printDetailedZReport) {
        this.reportLocalPeriod_printZ = printDetailedZReport;
        prefs.edit().putBoolean("reportLocalPeriod_printZ", this.reportLocalPeriod_printZ).apply();
    }
    public Boolean getReportLocalPeriod_printBeforeZ() {
        if (reportLocalPeriod_printBeforeZ == null) {
            reportLocalPeriod_printBeforeZ = prefs.getBoolean("reportLocalPeriod_printBeforeZ", false);
        }
        return reportLocalPeriod_printBeforeZ;
    }

    public void setReportLocalPeriod_printBeforeZ(boolean printDetailedReport) {
        this.reportLocalPeriod_printBeforeZ = printDetailedReport;
        prefs.edit().putBoolean("reportLocalPeriod_printBeforeZ", this.reportLocalPeriod_printBeforeZ).apply();
    }
    public Integer getReportLocalPeriod_docFlags() {
        if (reportLocalPeriod_docFlags == null) {
            reportLocalPeriod_docFlags = prefs.getInt("reportLocalPeriod_docFlags", 19);
        }
        return reportLocalPeriod_docFlags;
    }
    public void setReportLocalPeriod_docFlags(int docFlags) {
        this.reportLocalPeriod_docFlags = docFlags;
        prefs.edit().putInt("reportLocalPeriod_docFlags", this.reportLocalPeriod_docFlags).apply();
    }

    public void setRecordsActivity(RecordsActivity current) {
        recordsActivity = current;
    }
    public RecordsActivity getRecordsActivity() {
        // A registered activity that is finishing is treated as absent and null is returned, but
        // the field keeps its reference.
        if (recordsActivity != null && !recordsActivity.isFinishing()) {
            return recordsActivity;
        }
        return null;
    }


    // upload current server type to analytics
    private void analyticsSetServerType() {
        // Reports one of two server labels to analytics, chosen by whether the base URL contains
        // the default server's host. setBaseURL calls this again, so the label follows URL
        // changes.
        String type = getBaseURL().contains("www.pos-vendor.example") ? "sedonapos" : "sedonaretail";
        TeltariaPosApp.FirebaseAnalytics().setUserProperty("source_server", type);
    }
}
