/*
 * Keeps one app-wide synchronizer that sends locally changed records to a server and merges the
 * server's replies into the SQLite database and the in-memory caches. A sync run happens on a
 * background thread. It logs in to get session cookies and then runs the catalog, client and
 * document exchanges in that order, stopping at the first one that fails. Each exchange posts CSV
 * sections ended by single "EOF" lines and parses a CSV reply; rows created on the device carry
 * negative ids until the server sends new-id/old-id pairs that are rewritten in every referencing
 * table and cached object. Progress, errors and completion reach the UI as Handler messages, while
 * the scheduling path delays automatic runs and drives a background thread that copies the
 * database file to rotating backups.
 */
package com.teltaria.sedonapos.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import au.com.bytecode.opencsv.CSVReader;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;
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
import com.teltaria.sedonapos.pojos.RegisterInfo;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncManager {
    /**
     * Values of syncState. StartSync only begins a run from idle. The state is set to syncing when
     * a run starts, and to documents once the client exchange has marked its transaction
     * successful.
     */
    public static final int SYNC_STATE_IDLE = 0;
    public static final int SYNC_STATE_SYNCING = 1;
    public static final int SYNC_STATE_DOCUMENTS = 2;

    /**
     * Compared against Manager's sync type. In setSchedule, SYNC_AUTO is the only type that
     * creates the delayed start runnable. SYNC_ON_SCHEDULE has no case there, so it leaves the
     * current schedule untouched.
     */
    public static final int SYNC_AUTO = 0;
    public static final int SYNC_MANUAL = 1;
    public static final int SYNC_ON_SCHEDULE = 2;
    public static final int SYNC_ON_ACTION = 3;

    /**
     * Compared against Manager's sync log type when a run ends. LOG_SYNC_ALL logs every successful
     * run. The other value logs a success only when the run before it had failed.
     */
    public static final int LOG_SYNC_ERRORS = 0;
    public static final int LOG_SYNC_ALL = 1;

    public static final int SYNC_ACTION_Z = 0;
    public static final int SYNC_ACTION_X = 1;

    /**
     * Created by the first getInstance call, which also applies the schedule from Manager's
     * settings.
     */
    private static SyncManager sharedInstance = null;
    private int syncState = SYNC_STATE_IDLE;
    /**
     * Latest progress text. Handlers read it through getSyncProgress after they get a message with
     * what 0.
     */
    private String syncProgress;
    private String lastSyncError;
    /**
     * Receives what 0 on progress or error changes and what 1 when a run ends. The sync thread
     * walks this list while UI code adds and removes entries, so every access holds its monitor.
     */
    private final ArrayList<Handler> handlers = new ArrayList<>();
    /**
     * Filled from a NOID reply. Index 0 holds the client ids the server reported as unknown and
     * index 1 the product ids; syncDocuments with syncType 1 sends those rows in full.
     */
    private String[][] noids;
    /**
     * Non-null only while the sync type is SYNC_AUTO. Its presence is what lets notifySync queue a
     * delayed start.
     */
    private Runnable startSyncRunable;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance, and the delayed start runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * How many more times notifySync may push the delayed start back. It goes back to 10 when the
     * queued start runs, when the schedule leaves auto mode, or when getIdleAnClearQueue clears
     * the queue.
     */
    private int syncRunnableDelayCount = 10;
    /**
     * Pending backup requests, kept at 2 or fewer by notifySync. The backup thread takes one away
     * after each copy attempt, so a burst of notifications produces at most two copies.
     */
    private final AtomicInteger backupCount = new AtomicInteger(0);
    /**
     * Null while no backup loop is running. The loop clears it on exit so that the next notifySync
     * can start a new thread.
     */
    private volatile Thread backupThread = null;

    private SyncManager() {
    }

    /**
     * Lazy creation with no locking. In auto mode the setSchedule call here already queues a sync
     * 30 seconds later.
     */
    public static SyncManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SyncManager();
            sharedInstance.setSchedule();
        }
        return sharedInstance;
    }

    /**
     * Applies the sync type read from Manager. Manual and on-action modes cancel a queued start
     * and drop the runnable, so later notifySync calls queue nothing. Auto mode installs a fresh
     * runnable and arms it at once through notifySync.
     */
    void setSchedule() {
        switch (Manager.getManager().getSyncType()) {
            case SYNC_MANUAL:
            case SYNC_ON_ACTION:
                if (startSyncRunable != null) {
                    handler.removeMessages(0);
                    startSyncRunable = null;
                    syncRunnableDelayCount = 10;
                }
                break;
            case SYNC_AUTO:
                // The runnable resets the postpone budget after it fires. If a run is already
                // active, StartSync returns without queueing, so that start is dropped.
                startSyncRunable = new Runnable() {
                    @Override
                    public void run() {
                        StartSync();
                        syncRunnableDelayCount = 10;
                    }
                };
                notifySync();
                break;
        }
    }

    /**
     * Called when data changes and after a failed run. Each call cancels the queued start and
     * queues it again 30 seconds out, so activity keeps pushing the sync back. After ten such
     * pushes the counter reaches 0, the last queued start is left alone, and it fires. Example:
     * calls at 0 s, 10 s and 20 s start the sync at 50 s and leave the counter at 7.
     */
    void notifySync() {
        if (startSyncRunable != null && syncRunnableDelayCount > 0) {
            // Posted runnables sit in the queue as messages with what 0, so removeMessages(0)
            // cancels the start queued by an earlier call.
            handler.removeMessages(0);
            handler.postDelayed(startSyncRunable, 30000);
            syncRunnableDelayCount--;
        }
        // This part runs in every sync mode. It counts a backup request and starts the copy thread
        // if none is alive.
        if (Manager.getManager().getAutoBackup()) {
            if (backupCount.get() < 2) {
                backupCount.addAndGet(1);
            }
            if (backupThread == null) {
                backupThread = new Thread(new Runnable() {
                    // Index of the next backup file. It belongs to one thread instance, so it
                    // restarts at 1 whenever a new backup thread is created.
                    private int backupCounter = 1;

                    @Override
                    public void run() {
                        // The thread lives as long as auto backup stays enabled in Manager. It
                        // copies once for each pending request and loops without work while the
                        // count is 0.
                        while (Manager.getManager().getAutoBackup()) {
                            if (backupCount.get() > 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }

                                File sourceDb = new File(DatabaseManager.getDbPath());
                                // Backup files go under TeltariaPOS/export on external storage,
                                // named autobackup1.db, autobackup2.db and so on.
                                File backup = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/autobackup" + backupCounter + ".db");
                                backupCounter++;
                                // Wraps the file index after getAutoBackupNr. Example with 3: the
                                // copies go to files 1, 2, 3, 1, 2 and so on. A limit of 0 or less
                                // keeps writing file 1.
                                if (backupCounter > Manager.getManager().getAutoBackupNr()) {
                                    backupCounter = 1;
                                }
                                FileChannel src = null;
                                FileChannel dst = null;
                                try {
                                    // A failed mkdirs only records an error. The FileOutputStream
                                    // below then throws, and the catch replaces that error with
                                    // the exception message.
                                    if (!backup.getParentFile().exists()) {
                                        if (!backup.getParentFile().mkdirs()) {
                                            Manager.getManager().setAutoBackupError(TeltariaPosApp.getContext().getResources().getString(R.string.auto_backup_write_error));
                                        }
                                    }

                                    src = new FileInputStream(sourceDb).getChannel();
                                    dst = new FileOutputStream(backup).getChannel();
                                    // Copies the whole database file at its current size. Clearing
                                    // the backup error afterwards means a success erases the
                                    // message left by an earlier failure.
                                    dst.transferFrom(src, 0, src.size());
                                    src.close();
                                    dst.close();
                                    Manager.getManager().setAutoBackupError(null);
                                } catch (Exception e) {
                                    Manager.getManager().setAutoBackupError(e.getMessage());
                                } finally {
                                    // The request is used up even when the copy fails, so a
                                    // failing backup is not retried until notifySync adds a new
                                    // request.
                                    backupCount.addAndGet(-1);
                                    // Closing a channel that is already closed has no effect, so
                                    // these calls are harmless after a successful copy and release
                                    // the channels after a failure.
                                    closeChannel(src);
                                    closeChannel(dst);
                                }
                            }
                        }
                        // When auto backup is switched off, pending requests are dropped and the
                        // thread reference is cleared. A later notifySync with backup enabled then
                        // starts a fresh thread.
                        backupCount.set(0);
                        backupThread = null;
                    }
                });
                backupThread.start();
            }
        }
    }

    /**
     * Tolerates null, because the channels may not have been opened when an exception occurred,
     * and ignores close errors during cleanup.
     */
    private static void closeChannel(FileChannel ch) {
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Messages are sent from the sync thread and delivered on the Looper each handler belongs to.
     * A handler must be removed again to stop getting them.
     */
    public void addHandler(Handler h) {
        synchronized (handlers) {
            handlers.add(h);
        }
    }

    public void removeHandler(Handler h) {
        synchronized (handlers) {
            handlers.remove(h);
        }
    }

    public String getSyncProgress() {
        return syncProgress;
    }

    public int getSyncState() {
        return syncState;
    }

    public Date getLastSyncDate() {
        return Manager.getManager().getLastSyncDate();
    }

    /**
     * Every sync step calls this. It stores the text, sends what 0 to all handlers and tells the
     * current basket, so the basket returned by Manager must exist during a run.
     */
    private void setSyncProgress(String s) {
        syncProgress = s;
        synchronized (handlers) {
            for (Handler h : handlers) {
                Message m = new Message();
                m.what = 0;
                h.sendMessage(m);
            }
        }
        Manager.getManager().getCurrentBasket().notifySyncChange();
    }

    /**
     * Sends the same what 0 message as a progress change but does not notify the basket.
     * startSyncing reads the stored value to decide whether the run succeeded.
     */
    private void setLastSyncError(String s) {
        lastSyncError = s;
        synchronized (handlers) {
            for (Handler h : handlers) {
                Message m = new Message();
                m.what = 0;
                h.sendMessage(m);
            }
        }
    }

    /**
     * Sends what 1, the only signal that a run has ended, whether it succeeded or failed.
     */
    private void setSyncCompleted() {
        synchronized (handlers) {
            for (Handler h : handlers) {
                Message m = new Message();
                m.what = 1;
                h.sendMessage(m);
            }
        }
    }

    public String getLastSyncError() {
        return lastSyncError;
    }

    public Boolean getLastSyncSuccess() {
        return Manager.getManager().getLastSyncSuccess();
    }

    /**
     * Replaces the local database file with the one at getDbUrl, using a fresh login session.
     * Returns false with lastSyncError set when there is no network, login fails, the status is
     * not 200 or any exception occurs. The download is written to a separate file and replaces
     * the existing file only once it is complete.
     */
    public boolean downloadDb() {
        // Checks the active network first, so an offline device fails quickly with the localized
        // no-connection message instead of a request error.
        NetworkInfo ni = ((ConnectivityManager) TeltariaPosApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnectedOrConnecting()) {
            setLastSyncError(TeltariaPosApp.getContext().getString(R.string.login_error_noconnection));
            return false;
        }

        try {
            // Uses a cookie store of its own, so the database request carries only the session
            // cookies from this login.
            CookieManager loginCookieManager = new CookieManager();
            if (!login(loginCookieManager)) {
                return false;
            }
            HttpRequest httpRequest = HttpRequest.get(Manager.getManager().getDbUrl());
            httpRequest.setCookies(loginCookieManager);
            // Any non-200 status stops the download before a file is touched, and the error text
            // includes the status and body.
            if (httpRequest.code() != 200) {
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpRequest.code(), httpRequest.body()));
                return false;
            }
            File originalDbFile = new File(DatabaseManager.getDbPath());
            File dbDirectory = new File(originalDbFile.getParent());
            // The download goes to a sibling file with a ".download" suffix, so an interrupted
            // transfer leaves the existing database file in place.
            File downloadedDbFile = new File(originalDbFile.getPath() + ".download");
            // mkdir creates only the last directory level, so the parent of the databases
            // directory must already exist.
            if (!dbDirectory.exists()) {
                if (!dbDirectory.mkdir()) {
                    throw new Exception("Unable to create databases directory");
                }
            }
            httpRequest.receive(downloadedDbFile);
            // The old file is deleted before the rename, so the swap does not depend on whether
            // renameTo overwrites an existing target.
            if (originalDbFile.exists()) {
                if (!originalDbFile.delete()) {
                    throw new Exception("Database file delete exception");
                }
            }
            if (!downloadedDbFile.renameTo(originalDbFile)) {
                throw new Exception("Database file rename exception");
            }
        } catch (Exception e) {
            // Only the exception message is kept, without any prefix naming the method.
            setLastSyncError(String.format("%s", e.getMessage()));
            return false;
        }
        return true;
    }


    /**
     * Posts company, account and operator details to the register URL. A null capital value is
     * sent as "0.00". Returns true only when the body is exactly the quoted string "ok"; any other
     * outcome stores an error and returns false.
     */
    public boolean register(RegisterInfo registerInfo) {
        try {
            setSyncProgress("Login.\npreparing...");

            Map<String, String> registerMap = new HashMap<String, String>();
            registerMap.put("comerciant", registerInfo.company_nume);
            registerMap.put("cod_fiscal", registerInfo.company_cui);
            registerMap.put("reg_com", registerInfo.company_regcom);
            registerMap.put("adresa", registerInfo.company_adresa);
            registerMap.put("judet", registerInfo.company_judet);
            registerMap.put("telefon", registerInfo.company_telefon);
            registerMap.put("cont", registerInfo.company_cont);
            registerMap.put("banca", registerInfo.company_banca);
            registerMap.put("cap_soc", (registerInfo.company_capsoc == null) ? "0.00" : registerInfo.company_capsoc.toString());
            registerMap.put("alte1", registerInfo.company_alte1);
            registerMap.put("alte2", registerInfo.company_alte2);
            registerMap.put("alte3", registerInfo.company_alte3);
            registerMap.put("email", registerInfo.email);
            registerMap.put("parola", registerInfo.parola);
            registerMap.put("obs", registerInfo.obs);
            registerMap.put("obs2", registerInfo.obs2);
            registerMap.put("obs3", registerInfo.obs3);
            registerMap.put("operator", registerInfo.operator_nume);
            registerMap.put("cnp", registerInfo.operator_cnp);
            registerMap.put("pin", registerInfo.operator_pin);
            registerMap.put("ci", registerInfo.operator_ci);
            registerMap.put("auto", registerInfo.operator_auto);
            registerMap.put("op_obs1", registerInfo.operator_obs1);
            registerMap.put("op_obs2", registerInfo.operator_obs2);
            registerMap.put("op_obs3", registerInfo.operator_obs3);
            registerMap.put("op_obs4", registerInfo.operator_obs4);
            registerMap.put("op_obs5", registerInfo.operator_obs5);

            //do request
            HttpRequest httpRequest = HttpRequest.post(Manager.getManager().getRegisterUrl()).send(registerMap);

            // The request goes out when the status code is first read. The progress text is
            // updated before that point.
            setSyncProgress("Login.\nWaiting for response...");

            if (httpRequest.code() != 200) {
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpRequest.code(), httpRequest.body()));
                return false;
            }

            String result = httpRequest.body();

            setSyncProgress("Register.\nValidate response...");
            // The comparison is exact and includes the JSON quotes, so a response of ok without
            // quotes counts as invalid.
            if (result == null || !result.equals("\"ok\"")) {
                setLastSyncError("Invalid response:" + (result == null ? "null" : result));
                return false;
            }

            setSyncProgress("Register .Done.");
            return true;
        } catch (Exception e) {
            setLastSyncError(String.format("Error register: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Posts the stored credentials and the device identity to the login URL. Success needs status
     * 200 and a body of exactly the quoted string "1". A non-null cookieManager receives the
     * session cookies that the catalog, client and document requests then send.
     */
    public boolean login(CookieManager cookieManager) {
        try {
            setSyncProgress("Login.\npreparing...");

            //format request
            String postData = String.format("email=%s&parola=%s&uid=%s&dname=%s",
                    Manager.getManager().getUserName(),
                    Manager.getManager().getPassword(),
                    Manager.getManager().getDeviceID(),
                    Manager.getManager().getDeviceName());

            //do request
            HttpRequest httpRequest = HttpRequest.post(Manager.getManager().getLoginUrl()).send(postData);
            // The body is read here only to build the error text.
            if (httpRequest.code() != 200) {
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpRequest.code(), httpRequest.body()));
                return false;
            }

            String result = httpRequest.body();
            // Cookies are read before the body is validated, so the manager holds the reply's
            // cookies even when login is then refused. Passing null only checks the credentials.
            if (cookieManager != null) {
                httpRequest.readCookies(cookieManager);
            }

            setSyncProgress("Login.\nValidate response...");
            // Only a body equal to the quoted "1" counts as a successful login.
            if (result == null || !result.equals("\"1\"")) {
                setLastSyncError("Invalid response:" + (result == null ? "null" : result));
                return false;
            }

            setSyncProgress("Login.Done.");
            return true;
        } catch (Exception e) {
            String m=e.getMessage();
            // When READ_PHONE_STATE has not been granted, the error text becomes the permission
            // message, whatever the actual exception was.
            if(ContextCompat.checkSelfPermission(TeltariaPosApp.getContext(),  Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
                   m=TeltariaPosApp.getContext().getString(R.string.permission_read_phone_state);
            }

            setLastSyncError(String.format("Error login: %s", m));
        }
        return false;
    }

    /**
     * Uploads unsynced catalog rows and applies the server's reply inside one transaction. The
     * reply is eight id-remap sections, one for each table in the statements array up to index 6.
     * After them come eight full-row sections for the merchant, operators, gestiuni, posuri,
     * operator-gestiune pairs, departments, measure units and products. Returns false after
     * storing an error; the database transaction is then rolled back.
     */
    private boolean syncCatalogs(int syncType, CookieManager loginCookieManager) {
        DatabaseManager dbManager = Manager.getManager().getDb();
        SQLiteDatabase database = dbManager.getMyDb();
        boolean returnCode = true;
        InputStream is = null;
        try {
            setSyncProgress("Catalogs.\nCollecting data...");

            //format request
            StringBuilder postData = new StringBuilder();
            // Upload sections follow a fixed order: merchants, operators, gestiuni, posuri,
            // operator-gestiune pairs, departments, measure units and products. Each section
            // except the last ends with an EOF line.
            Cursor c = database.rawQuery("SELECT id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,telefon FROM comercianti WHERE synced = 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            c = database.rawQuery("SELECT id, nume, parola , cnp, ci, auto, obs1, obs2, obs3, permissions, active, obs4, obs5 FROM operatori WHERE synced = 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            c = database.rawQuery("SELECT id, nume, descriere, cf1, cf2, cf3, cf4, cf5, active, negative_sale FROM gestiuni WHERE synced = 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            c = database.rawQuery("SELECT id, nume, descriere, cod, adresa_ip, active, negative_sale FROM posuri WHERE synced = 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            // Sends the gestiune assignments of each unsynced operator. The join keeps only pairs
            // whose operator is unsynced.
            c = database.rawQuery("SELECT gop.id_operator, gop.id_gestiune FROM gestiuni_operator gop INNER JOIN operatori o ON gop.id_operator = o.id WHERE o.synced = 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            // Departments, measure units and products also include rows with negative ids, meaning
            // rows created on the device that still need a server id.
            c = database.rawQuery("SELECT id, id_imagine, nume, order_flag, askquantity, askprice, active, cf1, cf2, cf3, cf4, cf5, descriere, use_scale FROM departamente WHERE synced = 0 OR id < 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            c = database.rawQuery("SELECT id,nume, askquantity, askprice, active, use_scale FROM unitati_masura WHERE synced = 0 OR id < 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            // The product section is the last one and gets no closing EOF line.
            c = database.rawQuery("SELECT id,id_departament,id_unitate_masura, nume, pret, cota_tva, cod_bare, cod_plu, cod_intern, marime, culoare, compozitie, descriere, askquantity, askprice, image_id, active, onsale, cf1, cf2, cf3, cf4, cf5, service, use_scale FROM produse WHERE synced = 0 OR id < 0;", null);
            writeFromCursor(postData, c, null, -1);

            // Reuses the caller's session when one is given. Otherwise it logs in with a new
            // cookie store and fails the same way login does.
            CookieManager cookieManager = loginCookieManager;
            if (cookieManager == null) {
                cookieManager = new CookieManager();
                if (!login(cookieManager)) {
                    return false;
                }
            }

            setSyncProgress("Catalogs.\nWaiting for response...");

            //do request
            HttpRequest httpRequest = HttpRequest.post(Manager.getManager().getCatalogsUrl()).header("Content-Type", "text/plain").setCookies(cookieManager).send(postData.toString());
            // Reading the code sends the plain-text CSV body with the session cookies. Any status
            // other than 200 stops the sync with the status and body as the error.
            int httpCode = httpRequest.code();
            if (httpCode != 200) {
                String errorMessage = httpRequest.body();
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpCode, errorMessage));
                return false;
            }

            is = httpRequest.stream();
            CSVReader reader;

            // The reply is parsed straight from the response stream. The stream is closed in the
            // finally block.
            reader = new CSVReader(new InputStreamReader(is));


            // The first reply line must hold "OK" in its first field. Otherwise that field becomes
            // the error text and nothing is written.
            String[] line = reader.readNext();
            if (line == null || line.length == 0) {
                setLastSyncError("Error: Invalid response, next null or lenght 0");
                return false;
            }

            if (!line[0].equals("OK")) {
                setLastSyncError(String.format("Error: %s", line[0]));
                return false;
            }

            setSyncProgress("Catalogs.\nUpdating database...");
            // All reply sections go into one transaction. An exception skips
            // setTransactionSuccessful, so the finally block rolls back every database change from
            // the reply.
            database.beginTransaction();
            int currTable = 0;
            // One group of statements for each reply section, indexed by currTable. Groups 1 to 6
            // take one remap row (new id, old id) at a time: they copy the old row under the new
            // id, point referencing tables at it, and then delete the old row. The delete binds
            // the new id first and the old id second, so it removes the row only when the two
            // differ. Groups 7 to 14 upsert full rows. Group 11 plainly inserts pairs into a table
            // that is cleared when that section begins.
            SQLiteStatement[][] statements = new SQLiteStatement[][]{
                    new SQLiteStatement[]{ // 0 - comercianti
                            database.compileStatement("SELECT 1;")
                    },
                    new SQLiteStatement[]{ // 1 - operatori
                            database.compileStatement("INSERT INTO operatori (id, nume, parola, cnp, ci, auto, obs1, obs2, obs3, permissions, synced, editable, active, obs4, obs5) SELECT ?, nume, parola, cnp, ci, auto, obs1, obs2, obs3, permissions, synced, editable, active, obs4, obs5 FROM operatori WHERE id = ?;"),
                            database.compileStatement("UPDATE bonuri SET id_operator = ? WHERE id_operator = ?;"),
                            database.compileStatement("UPDATE chitante SET id_operator = ? WHERE id_operator = ?;"),
                            database.compileStatement("UPDATE comenzi SET id_operator = ? WHERE id_operator = ?;"),
                            database.compileStatement("UPDATE facturi SET id_operator = ? WHERE id_operator = ?;"),
                            database.compileStatement("UPDATE avize SET id_operator = ? WHERE id_operator = ?;"),
                            database.compileStatement("DELETE FROM operatori WHERE id <> ? AND id = ?;"),
                    },
                    new SQLiteStatement[]{ // 2 - gestiuni
                            database.compileStatement("INSERT INTO gestiuni (id, nume, descriere, cf1, cf2, cf3, cf4, cf5, active, negative_sale, synced) SELECT ?, nume, descriere, cf1, cf2, cf3, cf4, cf5, active, negative_sale, synced FROM gestiuni WHERE id = ?;"),
                            database.compileStatement("UPDATE bonuri SET id_gestiune = ? WHERE id_gestiune = ?;"),
                            database.compileStatement("UPDATE chitante SET id_gestiune = ? WHERE id_gestiune = ?;"),
                            database.compileStatement("UPDATE comenzi SET id_gestiune = ? WHERE id_gestiune = ?;"),
                            database.compileStatement("UPDATE facturi SET id_gestiune = ? WHERE id_gestiune = ?;"),
                            database.compileStatement("UPDATE avize SET id_gestiune = ? WHERE id_gestiune = ?;"),
                            database.compileStatement("DELETE FROM gestiuni WHERE id <> ? AND id = ?;"),
                    },
                    new SQLiteStatement[]{ // 3 - posuri
                            database.compileStatement("INSERT INTO posuri (id, nume, descriere, cod, adresa_ip, active, negative_sale, synced) SELECT ?, nume, descriere, cod, adresa_ip, active, negative_sale, synced FROM posuri WHERE id = ?;"),
                            database.compileStatement("UPDATE bonuri SET id_pos = ? WHERE id_pos = ?;"),
                            database.compileStatement("UPDATE chitante SET id_pos = ? WHERE id_pos = ?;"),
                            database.compileStatement("UPDATE comenzi SET id_pos = ? WHERE id_pos = ?;"),
                            database.compileStatement("UPDATE facturi SET id_pos = ? WHERE id_pos = ?;"),
                            database.compileStatement("UPDATE avize SET id_pos = ? WHERE id_pos = ?;"),
                            database.compileStatement("DELETE FROM posuri WHERE id <> ? AND id = ?;")
                    },
                    new SQLiteStatement[]{ // 4 - departamente
                            database.compileStatement("INSERT INTO departamente (id, id_imagine, nume, order_flag, askquantity, askprice, synced, editable, active, cf1, cf2, cf3, cf4, cf5, descriere, use_scale) SELECT ?,id_imagine,nume,order_flag, askquantity, askprice, synced, editable, active, cf1, cf2, cf3, cf4, cf5, descriere, use_scale FROM departamente WHERE id = ?;"),
                            database.compileStatement("UPDATE produse SET id_departament = ? WHERE id_departament = ?;"),
                            database.compileStatement("DELETE FROM departamente WHERE id <> ? AND id = ?;")
                    },
                    new SQLiteStatement[]{ // 5 - unitati de masura
                            database.compileStatement("INSERT INTO unitati_masura (id, nume, askquantity, askprice, synced, editable, active, use_scale) SELECT ?,nume, askquantity, askprice, synced, editable, active, use_scale FROM unitati_masura WHERE id = ?;"),
                            database.compileStatement("UPDATE produse SET id_unitate_masura = ? WHERE id_unitate_masura = ?;"),
                            database.compileStatement("DELETE FROM unitati_masura WHERE id <> ? AND id = ?;")
                    },
                    new SQLiteStatement[]{ // 6 - produse
                            database.compileStatement("INSERT INTO produse (id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,synced,editable,active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale) SELECT ?,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,synced,editable,active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale FROM produse WHERE id = ?;"),
                            database.compileStatement("UPDATE bonuri_produse SET id_produs = ? WHERE id_produs = ?;"),
                            database.compileStatement("UPDATE stocuri SET id_produs = ? WHERE id_produs = ?;"),
                            database.compileStatement("DELETE FROM produse WHERE id <> ? AND id = ?;")
                    },
                    new SQLiteStatement[]{ // 7
                            database.compileStatement("INSERT OR REPLACE INTO comercianti (id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,synced,editable,telefon) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
                    },
                    new SQLiteStatement[]{ // 8
                            database.compileStatement("INSERT OR REPLACE INTO operatori (id, nume, parola, cnp, ci, auto, obs1, obs2, obs3,permissions, synced, editable, active, obs4, obs5) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
                    },
                    new SQLiteStatement[]{ // 9
                            database.compileStatement("INSERT OR REPLACE INTO gestiuni (id, nume, descriere, cf1, cf2, cf3, cf4, cf5, active, negative_sale, synced) VALUES (?,?,?,?,?,?,?,?,?,?,?);")
                    },
                    new SQLiteStatement[]{ // 10
                            database.compileStatement("INSERT OR REPLACE INTO posuri (id, nume, descriere, cod, adresa_ip, active, negative_sale, synced) VALUES (?,?,?,?,?,?,?,?);")
                    },
                    new SQLiteStatement[]{ // 11
                            database.compileStatement("INSERT INTO gestiuni_operator (id_operator, id_gestiune) VALUES (?,?);")
                    },
                    new SQLiteStatement[]{ // 12
                            database.compileStatement("INSERT OR REPLACE INTO departamente (id,id_imagine,nume,order_flag,askquantity,askprice,synced,editable,active,cf1,cf2, cf3, cf4, cf5, descriere, use_scale) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                    },
                    new SQLiteStatement[]{ // 13
                            database.compileStatement("INSERT OR REPLACE INTO unitati_masura (id,nume,askquantity,askprice, synced, editable, active, use_scale) VALUES (?,?,?,?,?,?,?,?);")
                    },
                    new SQLiteStatement[]{ // 14
                            database.compileStatement("INSERT OR REPLACE INTO produse (id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,synced,editable,active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
                    }
            };

            // A line holding only "EOF" ends the current section. Its statements are closed and
            // currTable moves to the next group, so the server must send the sections in exactly
            // this order.
            while ((line = reader.readNext()) != null) {

                if (line.length == 1) {
                    if (line[0].equals("EOF")) {
                        for (SQLiteStatement s : statements[currTable]) {
                            s.close();
                        }
                        currTable++;

                        // Entering the operator-gestiune section clears every cached operator's
                        // allowed gestiuni and the whole table. The pairs that follow then replace
                        // the old assignments instead of adding to them.
                        if (currTable == 11) {
                            for (Operator operator : dbManager.getOperators().getArrayList()) {
                                operator.getGestiuniPermise().clear();
                            }
                            database.execSQL("DELETE FROM gestiuni_operator");
                        }

                        continue;
                    }
                }

                // skip rows that still carry negative ids
                if ((currTable > 0 && Long.valueOf(line[0]) < 0) || (currTable == 11 && Long.valueOf(line[1]) < 0) || (currTable == 14 && (Long.valueOf(line[1]) < 0 || Long.valueOf(line[2]) < 0))) {
                    // Skips rows that still carry a negative id. From section 1 on the first field
                    // is checked; section 11 also checks the gestiune id and section 14 the
                    // department and unit ids. Section 0 rows are not checked.
                    continue;
                }

                // Runs the group's statements in array order with the same row. For remaps the
                // copy must exist before references are repointed, and the old row may only be
                // deleted after that.
                for (int i = 0; i < statements[currTable].length; i++) {
                    SQLiteStatement s = statements[currTable][i];
                    bindValuesCatalogs(currTable, i, s, line);
                    s.execute();
                }
                // Applies the same change to the cached objects and the current basket, so the UI
                // matches the database without a reload.
                updateCatalogs(currTable, line);
            }

            // Closes the group of the last section reached. Earlier groups were closed when their
            // EOF line arrived.
            for (SQLiteStatement s : statements[currTable]) {
                s.close();
            }
            database.setTransactionSuccessful();
            setSyncProgress("Catalogs.\nDone.");
            // Runs only after the transaction is marked successful, so the basket refreshes its
            // department view with the new data.
            Manager.getManager().getCurrentBasket().notifyDepartmentChange();
        } catch (SocketTimeoutException e) {
            setLastSyncError("Error syncCatalogs:socket timeout");
            returnCode = false;
        } catch (Exception e) {
            setLastSyncError(String.format("Error syncCatalogs:%s", e.getMessage()));
            returnCode = false;
        } finally {
            // If setTransactionSuccessful was not reached, ending the transaction here rolls back
            // the reply's changes.
            if (database.inTransaction())
                database.endTransaction();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return returnCode;
    }

    /**
     * Mirrors one applied reply row into the in-memory caches, using the same section index as
     * syncCatalogs. For remap sections line[0] is the new id and line[1] the old one. Example: row
     * "57,-3" in section 1 moves operator -3 to key 57 with id 57 and, if the open receipt uses
     * operator -3, sets it to 57. For full-row sections line[0] is the record's id.
     */
    private void updateCatalogs(int currTable, String[] line) {
        DatabaseManager dbManager = Manager.getManager().getDb();
        Operator operator;
        Gestiune gestiune;
        Pos pos;
        Department department;
        UnitateMasura um;
        Produs produs;

        switch (currTable) {
            case 0: // comercianti
                break;
            case 1: // operatori
                // The cache is re-keyed by removing the old key and adding the new one, since a
                // changed id alone would leave the object under its old key.
                operator = dbManager.getOperators().get(Integer.valueOf(line[1]));
                if (operator != null) {
                    operator.setId(Integer.valueOf(line[0]));
                    dbManager.getOperators().remove(Integer.valueOf(line[1]));
                    dbManager.getOperators().put(operator.getId(), operator);
                }

                // The receipt being edited is not stored yet, so its reference is rewritten here
                // instead of by the SQL updates.
                if (Manager.getManager().getCurrentBasket().getCurrentBon().getId_operator() != null && Manager.getManager().getCurrentBasket().getCurrentBon().getId_operator().equals(Integer.valueOf(line[1]))) {
                    Manager.getManager().getCurrentBasket().getCurrentBon().setId_operator(Integer.valueOf(line[0]));
                }
                break;
            case 2: // gestiuni
                gestiune = dbManager.getAdministrations().get(Integer.valueOf(line[1]));
                if (gestiune != null) {
                    gestiune.setId(Integer.valueOf(line[0]));
                    dbManager.getAdministrations().remove(Integer.valueOf(line[1]));
                    dbManager.getAdministrations().put(gestiune.getId(), gestiune);
                }

                if (Manager.getManager().getCurrentBasket().getCurrentBon().getId_gestiune() != null && Manager.getManager().getCurrentBasket().getCurrentBon().getId_gestiune().equals(Integer.valueOf(line[1]))) {
                    Manager.getManager().getCurrentBasket().getCurrentBon().setId_gestiune(Integer.valueOf(line[0]));
                }
                break;
            case 3: // Posuri
                pos = dbManager.getPosTerminals().get(Integer.valueOf(line[1]));
                if (pos != null) {
                    pos.setId(Integer.valueOf(line[0]));
                    dbManager.getPosTerminals().remove(Integer.valueOf(line[1]));
                    dbManager.getPosTerminals().put(pos.getId(), pos);
                }

                if (Manager.getManager().getCurrentBasket().getCurrentBon().getId_pos() != null && Manager.getManager().getCurrentBasket().getCurrentBon().getId_pos().equals(Integer.valueOf(line[1]))) {
                    Manager.getManager().getCurrentBasket().getCurrentBon().setId_pos(Integer.valueOf(line[0]));
                }
                break;
            case 4: // departamente
                // getDepartments(false) holds every department and getDepartments(true) only the
                // active ones, so a remap has to re-key both maps.
                department = dbManager.getDepartments(false).get(Integer.valueOf(line[1]));
                if (department != null) {
                    department.setId(Integer.valueOf(line[0]));
                    dbManager.getDepartments(false).remove(Integer.valueOf(line[1]));
                    dbManager.getDepartments(false).put(department.getId(), department);
                    if (dbManager.getDepartments(true).containsKey(Integer.valueOf(line[1]))) {
                        dbManager.getDepartments(true).remove(Integer.valueOf(line[1]));
                    }
                    if (department.getActive()) {
                        dbManager.getDepartments(true).put(department.getId(), department);
                    }
                    // Products in this department keep the department id in two places. The
                    // previous-department value is updated too, so a later product update does not
                    // look for the old id.
                    if (department.getProduse() != null) {
                        for (Produs p : department.getProduse()) {
                            p.setId_departament(department.getId());
                            p.setPreviousDepartment(department.getId());
                        }
                    }
                }
                break;
            case 5: // unitati de masura
                um = dbManager.getMeasureUnits().get(Integer.valueOf(line[1]));
                if (um != null) {
                    um.setId(Integer.valueOf(line[0]));
                    dbManager.getMeasureUnits().remove(Integer.valueOf(line[1]));
                    dbManager.getMeasureUnits().put(um.getId(), um);
                    if (um.getProduse() != null) {
                        for (Produs p : um.getProduse()) {
                            p.setId_unitate_masura(um.getId());
                            p.setPreviousUm(um.getId());
                        }
                    }
                }
                break;
            case 6: // produse
                produs = dbManager.getProducts().get(Integer.valueOf(line[1]));
                if (produs != null) {
                    produs.setId(Integer.valueOf(line[0]));
                    dbManager.getProducts().remove(Integer.valueOf(line[1]));
                    dbManager.getProducts().put(produs.getId(), produs);
                }

                // Basket lines that point at the old product id are rewritten, for the same reason
                // as the receipt fields above.
                for (BonProdus bp : Manager.getManager().getCurrentBasket().getCurrentBon().getProduse()) {
                    if (bp.getId_produs() != null && bp.getId_produs().equals(Integer.valueOf(line[1]))) {
                        bp.setId_produs(Integer.valueOf(line[0]));
                    }
                }
                break;
            case 7: // UPDATE comercianti
                // The merchant cache holds one object, so the row updates it in place whatever its
                // id. Nothing happens when no merchant is cached.
                Comerciant comerciant = dbManager.getComerciant();
                if (comerciant != null) {
                    comerciant.updateValues(line);
                }
                break;
            case 8: // INSERT operatori
                // Operators, gestiuni, posuri, departments and measure units are updated in place
                // when cached and created otherwise, keyed by the id in line[0].
                operator = dbManager.getOperators().get(Integer.valueOf(line[0]));
                if (operator == null) {
                    operator = new Operator();
                    dbManager.getOperators().put(Integer.valueOf(line[0]), operator);
                }
                operator.updateValues(line);
                break;
            case 9: // INSERT gestiuni
                gestiune = dbManager.getAdministrations().get(Integer.valueOf(line[0]));
                if (gestiune == null) {
                    gestiune = new Gestiune();
                    dbManager.getAdministrations().put(Integer.valueOf(line[0]), gestiune);
                }
                gestiune.updateValues(line);
                break;
            case 10: // INSERT Posuri
                pos = dbManager.getPosTerminals().get(Integer.valueOf(line[0]));
                if (pos == null) {
                    pos = new Pos();
                    dbManager.getPosTerminals().put(Integer.valueOf(line[0]), pos);
                }
                pos.updateValues(line);
                break;
            case 11: // INSERT gestiuni_operator;
                // Looks up the operator and gestiune in the caches that sections 8 and 9 have just
                // filled, and adds the gestiune to the operator's allowed list.
                operator = dbManager.getOperators().get(Integer.valueOf(line[0]));
                gestiune = dbManager.getAdministrations().get(Integer.valueOf(line[1]));
                operator.getGestiuniPermise().add(gestiune);
                break;
            case 12: // INSERT departamente
                department = dbManager.getDepartments(false).get(Integer.valueOf(line[0]));
                if (department == null) {
                    department = new Department();
                    dbManager.getDepartments(false).put(Integer.valueOf(line[0]), department);
                }
                department.updateValues(line);
                // Keeps the active-department map in step with the row's active flag: it adds the
                // department when active and removes it when inactive.
                if (department.getActive()) {
                    if (!dbManager.getDepartments(true).containsKey(Integer.valueOf(line[0]))) {
                        dbManager.getDepartments(true).put(Integer.valueOf(line[0]), department);
                    }
                } else {
                    if (dbManager.getDepartments(true).containsKey(Integer.valueOf(line[0]))) {
                        dbManager.getDepartments(true).remove(Integer.valueOf(line[0]));
                    }
                }
                break;
            case 13: // INSERT unitati de masura
                um = dbManager.getMeasureUnits().get(Integer.valueOf(line[0]));
                if (um == null) {
                    um = new UnitateMasura();
                    dbManager.getMeasureUnits().put(Integer.valueOf(line[0]), um);
                }
                um.updateValues(line);
                break;
            case 14: // INSERT Produse
                // A new product is linked into its department's and its unit's product lists. An
                // existing one is moved when its department or unit has changed.
                produs = dbManager.getProducts().get(Integer.valueOf(line[0]));
                if (produs == null) {
                    produs = new Produs();
                    produs.updateValues(line);
                    dbManager.getProducts().put(Integer.valueOf(line[0]), produs);
                    // A department that gets a product that is inactive or not for sale is flagged
                    // as having inactive products.
                    if (dbManager.getDepartments(false) != null && dbManager.getDepartments(false).containsKey(produs.getId_departament())) {
                        dbManager.getDepartments(false).get(produs.getId_departament()).getProduse().add(produs);
                        if (!produs.getActive() || !produs.getForSale()) {
                            dbManager.getDepartments(false).get(produs.getId_departament()).setHasInactiveProducts(true);
                        }
                    }
                    if (dbManager.getMeasureUnits() != null && dbManager.getMeasureUnits().containsKey(produs.getId_unitate_masura())) {
                        dbManager.getMeasureUnits().get(produs.getId_unitate_masura()).getProduse().add(produs);
                    }
                    // Stores the current department and unit as the previous values, which later
                    // updates compare against to detect a move.
                    produs.setPreviousDepartment(produs.getId_departament());
                    produs.setPreviousUm(produs.getId_unitate_masura());
                    produs.resetDisplayFormat();
                } else {
                    produs.updateValues(line);
                    if (dbManager.getDepartments(false) != null) {
                        // Example: a product moving from department 4 to department 9 is removed
                        // from the list of 4, added to the list of 9, and then 9 is stored as its
                        // previous department.
                        if (!produs.getId_departament().equals(produs.getPreviousDepartment())) {
                            dbManager.getDepartments(false).get(produs.getPreviousDepartment()).getProduse().remove(produs);
                            dbManager.getDepartments(false).get(produs.getId_departament()).getProduse().add(produs);
                            produs.setPreviousDepartment(produs.getId_departament());
                        }
                        if (!produs.getActive() || !produs.getForSale()) {
                            dbManager.getDepartments(false).get(produs.getId_departament()).setHasInactiveProducts(true);
                        }
                    }
                    if (dbManager.getMeasureUnits() != null) {
                        if (!produs.getId_unitate_masura().equals(produs.getPreviousUm())) {
                            dbManager.getMeasureUnits().get(produs.getPreviousUm()).getProduse().remove(produs);
                            dbManager.getMeasureUnits().get(produs.getId_unitate_masura()).getProduse().add(produs);
                            produs.setPreviousUm(produs.getId_unitate_masura());
                        }
                    }
                    produs.resetDisplayFormat();
                }
                break;
        }
    }

    /**
     * Uploads unsynced and device-created clients and delegates, then applies the server's reply
     * in one transaction. The reply has four sections: client id remaps, delegate id remaps, full
     * client rows and full delegate rows. Clients that are missing from the full-row section are
     * marked disabled afterwards. Returns false with an error stored; the transaction is then
     * rolled back.
     */
    private boolean syncClients(int syncType, CookieManager loginCookieManager) {
        DatabaseManager dbManager = Manager.getManager().getDb();
        SQLiteDatabase database = dbManager.getMyDb();
        Cursor c = null;
        InputStream is = null;
        try {
            setSyncProgress("Clients.\nCollecting data...");

            //format request
            StringBuilder postData = new StringBuilder();
            // Clients with negative ids are sent as well, so the server can assign them ids in the
            // remap section.
            c = database.rawQuery("SELECT id, nume, af, cod_fiscal, reg_com, adresa, judet, email,telefon, cont, banca, alte1, alte2, alte3, discount, active, alte4, alte5 FROM clienti WHERE synced = 0 OR id < 0;", null);
            writeFromCursor(postData, c, null, -1);
            postData.append("EOF\n");

            // The delegate section is last and gets no closing EOF line.
            c = database.rawQuery("SELECT id, id_client, nume, ci, mijloc_transport FROM delegati WHERE synced = 0 OR id < 0;", null);
            writeFromCursor(postData, c, null, -1);

            // Reuses the caller's session when one is given, otherwise logs in with a new cookie
            // store.
            CookieManager cookieManager = loginCookieManager;
            if (cookieManager == null) {
                cookieManager = new CookieManager();
                if (!login(cookieManager)) {
                    return false;
                }
            }

            setSyncProgress("Clients.\nWaiting for response...");

            //do request
            HttpRequest httpRequest = HttpRequest.post(Manager.getManager().getClientsUrl()).header("Content-Type", "text/plain").setCookies(cookieManager).send(postData.toString());
            // Reading the code sends the request. A non-200 status stops the sync with the status
            // and body as the error.
            int httpCode = httpRequest.code();
            if (httpCode != 200) {
                String errorMessage = httpRequest.body();
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpCode, errorMessage));
                return false;
            }

            is = httpRequest.stream();
            CSVReader reader;

            reader = new CSVReader(new InputStreamReader(is));


            // The first reply line must begin with "OK", as in the catalog exchange.
            String[] line = reader.readNext();
            if (line == null || line.length == 0) {
                setLastSyncError("Error: Invalid response, next null or lenght 0");
                return false;
            }

            if (!line[0].equals("OK")) {
                setLastSyncError(String.format("Error: %s", line[0]));
                return false;
            }

            setSyncProgress("Clients.\nUpdating database...");
            database.beginTransaction();
            int currTable = 0;
            // Group 0 handles client remaps (new id, old id). The copy resets disabled to 0 and
            // all six document and delegate tables are repointed before the old row is deleted.
            // Group 1 renames a delegate's id in place. Groups 2 and 3 upsert full rows, and the
            // client upsert also sets disabled to 0.
            SQLiteStatement[][] statements = new SQLiteStatement[][]{
                    new SQLiteStatement[]{
                            database.compileStatement("INSERT INTO clienti (id,nume,af,cod_fiscal,reg_com,adresa,judet,email,telefon,cont,banca,alte1,alte2,alte3,discount,synced,editable,active,disabled,alte4,alte5) SELECT ?,nume,af,cod_fiscal,reg_com,adresa,judet,email,telefon,cont,banca,alte1,alte2,alte3,discount,synced,editable,active,0,alte4,alte5 FROM clienti WHERE id = ?;"),
                            database.compileStatement("UPDATE facturi SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("UPDATE chitante SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("UPDATE comenzi SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("UPDATE bonuri SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("UPDATE delegati SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("UPDATE avize SET id_client = ? WHERE id_client = ?;"),
                            database.compileStatement("DELETE FROM clienti WHERE id <> ? AND id = ?;")
                    },
                    new SQLiteStatement[]{
                            database.compileStatement("UPDATE delegati SET id = ? WHERE id = ?;")
                    },
                    new SQLiteStatement[]{
                            database.compileStatement("INSERT OR REPLACE INTO clienti (id,nume,af,cod_fiscal,reg_com,adresa,judet,email,telefon,cont,banca,alte1,alte2,alte3,discount,synced,editable,active,disabled,alte4,alte5) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?);")
                    },
                    new SQLiteStatement[]{ // delegati
                            database.compileStatement("INSERT OR REPLACE INTO delegati (id,id_client, nume, ci, mijloc_transport,synced,editable) VALUES (?,?,?,?,?,?,?);")
                    },
            };
            // When the full-client section begins, this list is filled with every cached client
            // id. Each row received removes its id, and the ids left at the end are disabled.
            // Example: cached 1, 2 and 5 with rows for 1 and 5 disables client 2. If that section
            // never starts, the list stays empty and nothing is disabled.
            LinkedList<Integer> disabledClientList = new LinkedList<>();
            while ((line = reader.readNext()) != null) {
                if (line.length == 1) {
                    if (line[0].equals("EOF")) {
                        for (SQLiteStatement s : statements[currTable]) {
                            s.close();
                        }
                        currTable++;

                        // The snapshot is taken after the remap sections, so clients that were
                        // just re-keyed are listed under their new ids.
                        if (currTable == 2) {
                            ArrayList<Client> clientList = dbManager.getClients().getArrayList();
                            for (int i = 0; i < clientList.size(); i++) {
                                disabledClientList.add(clientList.get(i).getId());
                            }
                        }
                        continue;
                    }
                }

                // skip rows that still carry negative ids
                if (Long.valueOf(line[0]) < 0) {
                    // Applies to every client section, including the delegate remaps, whose first
                    // field is also the new id.
                    continue;
                }

                // Integer.valueOf makes this call remove(Object), which removes the matching id
                // rather than the element at that index.
                if (currTable == 2) {
                    disabledClientList.remove(Integer.valueOf(line[0]));
                }

                // All statements in the group run with the same row, in array order, which for
                // remaps puts the copy before the reference updates and the delete.
                for (SQLiteStatement s : statements[currTable]) {
                    bindValuesClienti(currTable, s, line);
                    s.execute();
                }
                updateCurrentClients(currTable, line);
            }

            for (SQLiteStatement s : statements[currTable]) {
                s.close();
            }

            if(disabledClientList.size()>0) {
                SQLiteStatement updateDisabledClientsStatement = database.compileStatement("UPDATE clienti SET disabled = 1 WHERE id = ?;");
                for(Integer id : disabledClientList) {
                    updateDisabledClientsStatement.bindLong(1,id);
                    updateDisabledClientsStatement.execute();
                    // The ids come from the client cache, so the lookup finds the object whose
                    // disabled flag is set along with the database row.
                    dbManager.getClients().get(id).setDisabled(true);
                }
                updateDisabledClientsStatement.close();
            }

            // The state becomes documents once the client changes are marked to commit. The
            // records screen, if one is open, is refreshed.
            database.setTransactionSuccessful();

            syncState = SYNC_STATE_DOCUMENTS;

            RecordsActivity recordsActivity = Manager.getManager().getRecordsActivity();
            if (recordsActivity != null)
                recordsActivity.syncRefresh();

            // resetClientDocuments is called only when the sync type is not SYNC_AUTO.
            if (Manager.getManager().getSyncType() != SYNC_AUTO) {
                dbManager.resetClientDocuments();
            }
            setSyncProgress("Clients.\nDone.");
        } catch (SocketTimeoutException e) {
            setLastSyncError("Error syncClients:socket timeout");
            return false;
        } catch (Exception e) {
            setLastSyncError(String.format("Error syncClients:%s", e.getMessage()));
            return false;
        } finally {
            // The upload cursors are already closed by writeFromCursor. This only covers a cursor
            // left open after an exception.
            if (c != null && !c.isClosed())
                c.close();
            if (database.inTransaction())
                database.endTransaction();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return true;
    }

    /**
     * Mirrors a client reply row into the client cache and the current receipt. For remaps,
     * line[0] is the new id and line[1] the old one. Delegate sections change no cached state
     * here.
     */
    private void updateCurrentClients(int currTable, String[] line) {
        Client client;
        switch (currTable) {
            case 0: // clienti
                client = Manager.getManager().getDb().getClients().get(Integer.valueOf(line[1]));
                if (client != null) {
                    client.setId(Integer.valueOf(line[0]));
                    // A client the server has just given an id is re-enabled, matching the copied
                    // database row whose disabled flag is 0.
                    client.setDisabled(false);
                    Manager.getManager().getDb().getClients().remove(Integer.valueOf(line[1]));
                    Manager.getManager().getDb().getClients().put(client.getId(), client);
                }

                // The open receipt is not stored yet, so its client reference is rewritten here.
                if (Manager.getManager().getCurrentBasket().getCurrentBon().getId_client() != null && Manager.getManager().getCurrentBasket().getCurrentBon().getId_client().equals(Integer.valueOf(line[1]))) {
                    Manager.getManager().getCurrentBasket().getCurrentBon().setId_client(Integer.valueOf(line[0]));
                }
                break;
            case 1: // delegati
                break;
            case 2: // INSERT clienti
                client = Manager.getManager().getDb().getClients().get(Integer.valueOf(line[0]));
                if (client == null) {
                    client = new Client();
                    Manager.getManager().getDb().getClients().put(Integer.valueOf(line[0]), client);
                }
                client.updateValues(line);
                // The cached display formats are reset so that the basket and list views show the
                // updated values.
                client.resetFormatBasket();
                client.resetFormatLine();
                break;
            case 3: // INSERT delegati
                break;
        }
    }

    /**
     * Uploads unsynced invoices, notices, receipts, cash receipts, orders and their payments and
     * lines, then marks the sent rows synced and stores the stock levels from the reply. syncType
     * 1 is the retry after a NOID reply: it puts two extra sections in front with the full client
     * and product rows the server did not know. With a batch size set, it calls itself until no
     * table's newest row is unsynced. Returns false with an error stored.
     */
    private boolean syncDocuments(int syncType, CookieManager loginCookieManager) {
        DatabaseManager dbManager = Manager.getManager().getDb();
        SQLiteDatabase database = dbManager.getMyDb();
        Cursor c = null;
        try {
            setSyncProgress("Documents.\nCollecting data...");

            //format request
            StringBuilder postData = new StringBuilder();

            if (syncType == 1) {
                // Each listed client row is sent in full, and the client is re-enabled and saved,
                // so the server gets it again with the documents that refer to it.
                if (noids[0] != null && noids[0].length > 0) {
                    c = database.rawQuery("SELECT id, nume,af, cod_fiscal, reg_com, adresa, judet,email,telefon, cont, banca, alte1, alte2, alte3, discount, active, alte4, alte5 FROM clienti WHERE id IN (" + joinIds(noids[0]) + ");", null);
                    // Column 0 is the row id. A negative id here throws "Negative id found", which
                    // ends the run with that message.
                    writeFromCursor(postData, c, null, 0);
                    for (String s : noids[0]) {
                        Client client = dbManager.getClients().get(Integer.parseInt(s));
                        client.setDisabled(false);
                        dbManager.saveClient(client, false);
                    }
                }
                postData.append("EOF\n");
                if (noids[1] != null && noids[1].length > 0) {
                    c = database.rawQuery("SELECT id,id_departament,id_unitate_masura, nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,descriere,askquantity,askprice,image_id,active,onsale,cf1,cf2,cf3,cf4,cf5,service, use_scale FROM produse WHERE id IN (" + joinIds(noids[1]) + ");", null);
                    writeFromCursor(postData, c, null, 0);
                }
                postData.append("EOF\n");
            }

            // Ids of the rows actually sent, collected from column 0 while writing. Only these
            // rows are marked synced once the server accepts them.
            ArrayList<Integer> facturaIds = new ArrayList<>();
            ArrayList<Integer> bonIds = new ArrayList<>();
            ArrayList<Integer> chitanteIds = new ArrayList<>();
            ArrayList<Integer> comandaIds = new ArrayList<>();
            ArrayList<Integer> avizIds = new ArrayList<>();
            // Stays an empty string when no invoice is sent. SQLite accepts an empty IN list,
            // which then matches nothing.
            String facturaWhere = "";

            // With a positive batch size, each document type sends at most that many of its oldest
            // unsynced rows. Without one, every unsynced row is sent at once.
            int syncDocsNr = Manager.getManager().getSyncDocsNr();
            if (syncDocsNr > 0) {
                // An invoice qualifies when it is unsynced or one of its receipts is. Column 2 is
                // id_client, so an invoice for a client without a server id aborts the run.
                c = database.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, metoda_plata, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, from_bon, llong, llat, guid, id_gestiune, id_pos, from_aviz FROM facturi WHERE synced = 0 OR id IN (SELECT id_factura FROM bonuri WHERE synced = 0) ORDER BY id ASC LIMIT " + syncDocsNr + ";", null);
                writeFromCursor(postData, c, facturaIds, 2);
                facturaWhere = TextUtils.join(",", facturaIds);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, id_factura, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, llong, llat, guid, id_gestiune, id_pos FROM avize WHERE synced = 0 ORDER BY id ASC LIMIT " + syncDocsNr + ";", null);
                writeFromCursor(postData, c, avizIds, 2);
                postData.append("EOF\n");

                // The first part takes up to the batch size of unsynced receipts that have no
                // invoice. The UNION ALL adds every unsynced receipt of the invoices just sent,
                // whatever the limit. Example with 50: up to 50 receipts without an invoice, plus
                // all receipts belonging to the 50 invoices.
                c = database.rawQuery("SELECT * FROM (SELECT id, id_operator, id_client, id_factura, numar, data_ora, cui_beneficiar, email, total, totalDiscount, remainingValue, changeValue, totalPaid, dailyReportNumber, printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, beforeFootertext, printerSerialNumber, llong, llat, guid, id_gestiune, id_pos FROM bonuri WHERE synced = 0 AND id_factura IS NULL ORDER BY id ASC LIMIT " + syncDocsNr + ") UNION ALL SELECT id, id_operator, id_client, id_factura, numar, data_ora, cui_beneficiar, email, total, totalDiscount, remainingValue, changeValue, totalPaid, dailyReportNumber, printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, beforeFootertext, printerSerialNumber, llong, llat, guid, id_gestiune, id_pos FROM bonuri WHERE synced = 0 AND id_factura IN (" + facturaWhere + ");", null);
                writeFromCursor(postData, c, bonIds, 2);
                postData.append("EOF\n");

                // Cash receipts split the same way. Those not used as payment for an invoice are
                // limited to the batch size, while those paying one of the sent invoices are
                // always added.
                c = database.rawQuery("SELECT * FROM (SELECT id, id_operator, id_client, serie, numar, data, suma, descriere, obs1, obs2, llong, llat, guid, id_gestiune, id_pos FROM chitante c WHERE c.synced = 0 AND c.id NOT IN (SELECT id_doc_inc FROM facturi_incasari WHERE tip_doc_inc = " + Factura.DOC_INCASARE_CHITANTA + ") ORDER BY c.id LIMIT " + syncDocsNr + ") UNION ALL SELECT id, id_operator, id_client, serie, numar, data, suma, descriere, obs1, obs2, llong, llat, guid, id_gestiune, id_pos FROM chitante c WHERE synced = 0 AND c.id IN (SELECT id_doc_inc FROM facturi_incasari WHERE tip_doc_inc = " + Factura.DOC_INCASARE_CHITANTA + " AND id_factura IN (" + facturaWhere + "));", null);
                writeFromCursor(postData, c, chitanteIds, 2);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, numar, data, data_livrare, obs1, obs2, total_fara_tva, total_tva, total_de_plata, intocmit_nume, intocmit_cnp, status, llong, llat, guid, id_gestiune, id_pos FROM comenzi WHERE synced = 0 ORDER BY id ASC LIMIT " + syncDocsNr + ";", null);
            } else {
                c = database.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, metoda_plata, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, from_bon, llong, llat, guid, id_gestiune, id_pos, from_aviz FROM facturi WHERE synced = 0 OR id IN (SELECT id_factura FROM bonuri WHERE synced = 0) ORDER BY id ASC;", null);
                writeFromCursor(postData, c, facturaIds, 2);
                facturaWhere = TextUtils.join(",", facturaIds);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, id_factura, total_fara_tva, total_tva, total_de_plata, delegat_nume, delegat_ci, intocmit_nume, intocmit_cnp, mijloc_transport, obs1, obs2, llong, llat, guid, id_gestiune, id_pos FROM avize WHERE synced = 0;", null);
                writeFromCursor(postData, c, avizIds, 2);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, id_factura, numar, data_ora, cui_beneficiar, email, total, totalDiscount, remainingValue, changeValue, totalPaid, dailyReportNumber, printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, beforeFootertext, printerSerialNumber, llong, llat, guid, id_gestiune, id_pos FROM bonuri WHERE synced = 0;", null);
                writeFromCursor(postData, c, bonIds, 2);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, serie, numar, data, suma, descriere, obs1, obs2, llong, llat, guid, id_gestiune, id_pos FROM chitante WHERE synced = 0;", null);
                writeFromCursor(postData, c, chitanteIds, 2);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT id, id_operator, id_client, numar, data, data_livrare, obs1, obs2, total_fara_tva, total_tva, total_de_plata, intocmit_nume, intocmit_cnp, status, llong, llat, guid, id_gestiune, id_pos FROM comenzi WHERE synced = 0;", null);
            }
            // The order query comes from either branch above and is written here, with id_client
            // again checked for negative values.
            writeFromCursor(postData, c, comandaIds, 2);
            postData.append("EOF\n");

            if (syncDocsNr > 0) {
                // Payments are sent for the receipts in this batch. The receipt id list is joined
                // without parsing, as the ids come from local integer columns.
                c = database.rawQuery("SELECT p.id, p.id_bon, p.id_metoda_plata, p.suma FROM bonuri_plati p INNER JOIN bonuri ON p.id_bon = bonuri.id WHERE bonuri.id in (" + TextUtils.join(",", bonIds) + ");", null);
                writeFromCursor(postData, c, null, -1);
                postData.append("EOF\n");

                // Invoice payments for the sent invoices. The guid of the paying document is taken
                // from the cash receipt or the receipt, depending on tip_doc_inc.
                c = database.rawQuery("SELECT p.id_factura, p.tip_doc_inc, IFNULL(b.guid, c.guid) as guid_doc_inc, p.suma FROM facturi_incasari p LEFT JOIN chitante c ON p.tip_doc_inc = " + Factura.DOC_INCASARE_CHITANTA + " AND c.id = p.id_doc_inc LEFT JOIN bonuri b ON p.tip_doc_inc = " + Factura.DOC_INCASARE_BON + " AND b.id = p.id_doc_inc WHERE p.id_factura IN (" + facturaWhere + ");", null);
                writeFromCursor(postData, c, null, -1);
                postData.append("EOF\n");

                // Line items belonging to any document sent in this batch. Column 4 is id_produs,
                // so a line with an unsynced product aborts the run. This is the last section and
                // gets no EOF line.
                c = database.rawQuery("SELECT p.id, p.id_bon, p.id_factura, p.id_comanda, p.id_produs, p.display_name,p.cantitate, p.tip_discount, p.valoare_discount, p.valoare_discount_fara_tva,p.pret_fara_tva, p.cota_tva, pret, p.valoare_discount_real, p.valoare_net_fara_tva,p.valoare_net, p.valoare_brut_fara_tva, p.valoare_brut,p.total_tva, p.total_tva_net, p.id_aviz FROM bonuri_produse p LEFT JOIN bonuri ON p.id_bon = bonuri.id LEFT JOIN facturi ON p.id_factura = facturi.id LEFT JOIN comenzi ON p.id_comanda = comenzi.id LEFT JOIN avize ON p.id_aviz = avize.id WHERE bonuri.id in (" + TextUtils.join(",", bonIds) + ") OR facturi.id in (" + facturaWhere + ") OR comenzi.id in (" + TextUtils.join(",", comandaIds) + ") OR avize.id in (" + TextUtils.join(",", avizIds) + ");", null);
                writeFromCursor(postData, c, null, 4);

            } else {
                // Without a batch size, payments and lines are chosen by the synced flag of their
                // documents instead of by id lists.
                c = database.rawQuery("SELECT p.id, p.id_bon, p.id_metoda_plata, p.suma FROM bonuri_plati p INNER JOIN bonuri ON p.id_bon = bonuri.id WHERE bonuri.synced = 0;", null);
                writeFromCursor(postData, c, null, -1);
                postData.append("EOF\n");

                c = database.rawQuery("SELECT p.id_factura, p.tip_doc_inc, IFNULL(b.guid, c.guid) as guid_doc_inc, p.suma FROM facturi_incasari p LEFT JOIN chitante c ON p.tip_doc_inc = " + Factura.DOC_INCASARE_CHITANTA + " AND c.id = p.id_doc_inc LEFT JOIN bonuri b ON p.tip_doc_inc = " + Factura.DOC_INCASARE_BON + " AND b.id = p.id_doc_inc WHERE p.id_factura IN (" + facturaWhere + ");", null);
                writeFromCursor(postData, c, null, -1);
                postData.append("EOF\n");

                // coalesce takes the synced flag of the first document a line belongs to among
                // receipt, invoice, order and notice. The line is sent when that flag is 0.
                c = database.rawQuery("SELECT p.id, p.id_bon, p.id_factura, p.id_comanda, p.id_produs, p.display_name,p.cantitate, p.tip_discount, p.valoare_discount, p.valoare_discount_fara_tva,p.pret_fara_tva, p.cota_tva, pret, p.valoare_discount_real, p.valoare_net_fara_tva,p.valoare_net, p.valoare_brut_fara_tva, p.valoare_brut,p.total_tva, p.total_tva_net, p.id_aviz FROM bonuri_produse p LEFT JOIN bonuri ON p.id_bon = bonuri.id LEFT JOIN facturi ON p.id_factura = facturi.id LEFT JOIN comenzi ON p.id_comanda = comenzi.id LEFT JOIN avize ON p.id_aviz = avize.id WHERE coalesce(bonuri.synced,facturi.synced,comenzi.synced,avize.synced) = 0;", null);
                writeFromCursor(postData, c, null, 4);
            }


            // Reuses the caller's session. The NOID retry and the batch recursion pass their
            // cookie store down, so they do not log in again.
            CookieManager cookieManager = loginCookieManager;
            if (cookieManager == null) {
                cookieManager = new CookieManager();
                if (!login(cookieManager)) {
                    return false;
                }
            }

            // The NOID retry posts to a separate URL because its body starts with the two extra
            // client and product sections.
            URI uri;
            if (syncType == 1)
                uri = new URI(Manager.getManager().getDocumentsNoidUrl());
            else
                uri = new URI(Manager.getManager().getDocumentsUrl());

            setSyncProgress("Documents.\nWaiting for response...");

            //do request
            HttpRequest httpRequest = HttpRequest.post(uri.toURL()).header("Content-Type", "text/plain").setCookies(cookieManager).send(postData.toString());
            int httpCode = httpRequest.code();
            if (httpCode != 200) {
                String errorMessage = httpRequest.body();
                setLastSyncError(String.format(Locale.US, "HTTP STATUS :%d\n%s", httpCode, errorMessage));
                return false;
            }

            // Unlike the catalog and client exchanges, the whole reply is read into a string,
            // because it is checked for prefixes and later cut up.
            String result = httpRequest.body();

            String[] line;

            if (result == null) {
                setLastSyncError("Error:Null result received.");
                return false;
            }

            // A reply not starting with "OK" is either a NOID list, which triggers one retry, or
            // an error whose whole text becomes lastSyncError.
            if (!result.startsWith("OK")) {
                if (result.startsWith("NOID")) {
                    CSVReader reader = new CSVReader(new StringReader(result));
                    line = reader.readNext();
                    // The first line must be the single field "NOID". Anything else is reported as
                    // an invalid response.
                    if (line == null || line.length != 1 || !line[0].equals("NOID")) {
                        setLastSyncError("Invalid response:" + result);
                        return false;
                    }
                    // Each line before the first EOF becomes the client id list and the line after
                    // it the product id list; blank single-field lines are skipped. A later line
                    // in the same section overwrites the earlier one. Example: "NOID", "12,15",
                    // "EOF", "301", "EOF" gives clients 12 and 15 and product 301.
                    noids = new String[2][];
                    int noidCount = 0;
                    String[] nextLine;
                    while ((nextLine = reader.readNext()) != null) {
                        if (nextLine.length == 1) {
                            if (nextLine[0].length() < 1)
                                continue;
                            if (nextLine[0].equals("EOF")) {
                                noidCount++;
                                continue;
                            }
                        }
                        noids[noidCount] = nextLine;
                    }

                    // A NOID reply to the retry itself ends the run, so the exchange is retried
                    // only once.
                    if (syncType == 1) {
                        setLastSyncError("Error:Server-ul a transmis NOID de mai multe ori.");
                        return false;
                    }
                    // The retry uploads the documents again together with the missing rows. Its
                    // result is the result of this call.
                    return syncDocuments(1, cookieManager);
                }
                setLastSyncError(result);
                return false;
            }

            // mark sent documents as synced
            Date syncTime = new Date();
            // Sent documents are marked synced outside any transaction, so the flags stay set even
            // if the stock update below fails.
            setSyncProgress("Documents.\nUpdating database...");

            // The id lists come from local integer columns, so they are joined into the SQL
            // directly.
            if (facturaIds.size() > 0) {
                database.execSQL("UPDATE facturi SET synced = 1, sync_time = current_timestamp WHERE id IN (" + facturaWhere + ")");
            }
            if (bonIds.size() > 0) {
                database.execSQL("UPDATE bonuri SET synced = 1, sync_time = current_timestamp WHERE id IN (" + TextUtils.join(",", bonIds) + ")");
            }
            if (chitanteIds.size() > 0) {
                database.execSQL("UPDATE chitante SET synced = 1, sync_time = current_timestamp WHERE id IN (" + TextUtils.join(",", chitanteIds) + ")");
            }
            if (comandaIds.size() > 0) {
                database.execSQL("UPDATE comenzi SET synced = 1, sync_time = current_timestamp WHERE id IN (" + TextUtils.join(",", comandaIds) + ")");
            }
            if (avizIds.size() > 0) {
                database.execSQL("UPDATE avize SET synced = 1, sync_time = current_timestamp WHERE id IN (" + TextUtils.join(",", avizIds) + ")");
            }

            // The caches, when loaded, get the same change. The cached sync time comes from the
            // device clock, while the database uses SQLite's current_timestamp.
            HashList<Integer, Bon> cachedReceipts = Manager.getManager().getDb().cachedReceipts;
            if (cachedReceipts != null) {
                for (Integer id : bonIds) {
                    Bon bon = cachedReceipts.get(id);
                    bon.setSynced(true);
                    bon.setSync_time(syncTime);
                }
            }
            HashList<Integer, Factura> cachedInvoices = Manager.getManager().getDb().cachedInvoices;
            if (cachedInvoices != null) {
                for (Integer id : facturaIds) {
                    Factura factura = cachedInvoices.get(id);
                    factura.setSynced(true);
                    factura.setSync_time(syncTime);
                }
            }
            HashList<Integer, Chitanta> cachedCashReceipts = Manager.getManager().getDb().cachedCashReceipts;
            if (cachedCashReceipts != null) {
                for (Integer id : chitanteIds) {
                    Chitanta chitanta = cachedCashReceipts.get(id);
                    chitanta.setSynced(true);
                    chitanta.setSync_time(syncTime);
                }
            }
            HashList<Integer, Aviz> cachedNotices = Manager.getManager().getDb().cachedNotices;
            if (cachedNotices != null) {
                for (Integer id : avizIds) {
                    Aviz aviz = cachedNotices.get(id);
                    aviz.setSynced(true);
                    aviz.setSync_time(syncTime);
                }
            }
            HashList<Integer, Comanda> cachedCommands = Manager.getManager().getDb().cachedCommands;
            if (cachedCommands != null) {
                for (Integer id : comandaIds) {
                    Comanda comanda = cachedCommands.get(id);
                    comanda.setSynced(true);
                    comanda.setSync_time(syncTime);
                }
            }

            // In batch mode, another round runs when the newest row (highest id) of any document
            // table is still unsynced. Batches go in ascending id order, so the newest row is the
            // last one to be sent. Example: 120 unsynced receipts with a batch size of 50 take
            // three rounds. An earlier round returns here, so only the final round's stock data
            // gets applied.
            if (syncDocsNr > 0) {
                c = database.rawQuery("SELECT synced FROM (SELECT synced FROM facturi ORDER BY id DESC LIMIT 1) WHERE synced = 0 UNION ALL SELECT synced FROM (SELECT synced FROM bonuri ORDER BY id DESC LIMIT 1) WHERE synced = 0 UNION ALL SELECT synced FROM (SELECT synced FROM chitante ORDER BY id DESC LIMIT 1) WHERE synced = 0 UNION ALL SELECT synced FROM (SELECT synced FROM comenzi ORDER BY id DESC LIMIT 1) WHERE synced = 0 UNION ALL SELECT synced FROM (SELECT synced FROM avize ORDER BY id DESC LIMIT 1) WHERE synced = 0;", null);
                // The UNION returns a row only for tables whose newest row has synced 0. Its value
                // is then 0, not null, so any returned row starts another round.
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                        return syncDocuments(0, cookieManager);
                    }
                }
            }

            // stock lines follow the "OK" prefix of the response
            String stockData = result;
            // Replies shorter than four characters have no room for stock data after the "OK"
            // prefix and count as missing stocks.
            if (stockData.length() < 4) {
                setLastSyncError("Error:Nu s-au obtinut stocurile.");
                return false;
            }

            // Drops the first three characters, which are "OK" and one separator, and the last
            // character. Example: "OK\n5,2,10.0,1\n" leaves "5,2,10.0,1".
            stockData = stockData.substring(3, stockData.length() - 1);
            // Stock data that begins with "E" is treated as a server error, and its text is added
            // to the message.
            if (stockData.startsWith("E")) {
                setLastSyncError("Error:Nu s-au obtinut stocurile." + stockData);
                return false;
            }

            // Each stock line needs four fields: product id, gestiune id, quantity and synced
            // flag.
            CSVReader reader = new CSVReader(new StringReader(stockData));

            //begin transaction
            database.beginTransaction();
            // INSERT OR REPLACE gives one stock row per product and gestiune pair and overwrites
            // the earlier quantity.
            SQLiteStatement updateStocksStatement = database.compileStatement("INSERT OR REPLACE INTO stocuri (id_produs, id_gestiune, cantitate, synced) VALUES (?,?,?,?);");

            while ((line = reader.readNext()) != null) {
                // A line with the wrong field count ends the transaction without marking it
                // successful, which rolls back the stock rows already written.
                if (line.length != 4) {
                    setLastSyncError("Error:Stocurile nu s-au trimis in format corect.");
                    database.endTransaction();
                    return false;
                } else {
                    Long idProdus = Long.valueOf(line[0]);
                    Long idGestiune = Long.valueOf(line[1]);
                    Double cantitate = Double.valueOf(line[2]);
                    // Stock rows for ids not yet assigned by the server are skipped.
                    if (idProdus < 0 || idGestiune < 0) continue;
                    updateStocksStatement.bindLong(1, idProdus);
                    updateStocksStatement.bindLong(2, idGestiune);
                    updateStocksStatement.bindDouble(3, cantitate);
                    updateStocksStatement.bindLong(4, Long.parseLong(line[3]));
                    updateStocksStatement.execute();

                    Produs p = Manager.getManager().getDb().getProducts().get(idProdus.intValue());
                    // The cached stock is rounded to three decimals, half up. Example: 2.34567
                    // becomes 2.346.
                    p.setStocInGestiuneId(idGestiune.intValue(), (new BigDecimal(cantitate)).setScale(3, BigDecimal.ROUND_HALF_UP));
                }
            }
            updateStocksStatement.close();

            // Stock changes commit together here, after every line has been applied.
            database.setTransactionSuccessful();
            database.endTransaction();
            setSyncProgress("Documents.\nDone.");
        } catch (SocketTimeoutException e) {
            setLastSyncError("Error syncDocuments:socket timeout");
            // Ends an open transaction without success, so stock rows written before the failure
            // are rolled back. The synced flags set earlier remain.
            if (database.inTransaction())
                database.endTransaction();
            return false;
        } catch (Exception e) {
            setLastSyncError(String.format("Error syncDocuments:%s", e.getMessage()));
            if (database.inTransaction())
                database.endTransaction();
            return false;
        } finally {
            // Closes the cursor of the batch-continuation check, or one left open when an
            // exception stopped the upload.
            if (c != null && !c.isClosed())
                c.close();
        }

        return true;
    }

    // ids received from the server are parsed as numbers before they are put into SQL
    private static String joinIds(String[] ids) {
        // Each id is trimmed and parsed as a Long, so a non-numeric value throws instead of
        // reaching the SQL. Example: " 12" and "15 " give "12,15".
        ArrayList<Long> parsedIds = new ArrayList<>();
        for (String id : ids) {
            parsedIds.add(Long.valueOf(id.trim()));
        }
        return TextUtils.join(",", parsedIds);
    }

    /**
     * The order matters. Catalogs and clients replace negative ids before documents are written,
     * and writeFromCursor aborts the document upload on any negative client or product reference.
     * All steps share one login session.
     */
    private void syncData() {
        Log.d("SYNC_MANAGER", "Begin sync");
        CookieManager loginCookieManager = new CookieManager();
        if (!login(loginCookieManager)) {
            Log.d("SYNC_MANAGER", "End sync after login");
            return;
        }

        // The syncType argument is 0 for every step here.
        if (!syncCatalogs(0, loginCookieManager)) {
            Log.d("SYNC_MANAGER", "End sync after syncCatalogs");
            return;
        }

        if (!syncClients(0, loginCookieManager)) {
            Log.d("SYNC_MANAGER", "End sync after syncClients");
            return;
        }

        if (!syncDocuments(0, loginCookieManager)) {
            Log.d("SYNC_MANAGER", "End sync after syncDocuments");
            return;
        }
        Log.d("SYNC_MANAGER", "End sync");
    }

    /**
     * Lets a caller check for idle and cancel a queued automatic start in one synchronized step.
     * It returns false and leaves the queue alone while a run is active.
     */
    public synchronized boolean getIdleAnClearQueue() {
        if (syncState == SYNC_STATE_IDLE) {
            if (handler != null) {
                handler.removeMessages(0);
                syncRunnableDelayCount = 10;
            }
            return true;
        }
        return false;
    }

    /**
     * Synchronized check-and-set, so concurrent callers cannot start two runs. The state stays
     * non-idle until the sync thread calls setSyncStateIdle.
     */
    public synchronized void StartSync() {
        if (syncState != SYNC_STATE_IDLE) {
            return;
        }

        // Marked as syncing before the thread starts, so a second call made right after this one
        // already sees the busy state.
        syncState = SYNC_STATE_SYNCING;
        startSyncing();
    }

    /**
     * Runs at the end of every run, so the last sync date is recorded even when the run failed.
     */
    private synchronized void setSyncStateIdle() {
        Manager.getManager().setLastSyncDate(new Date());
        syncState = SYNC_STATE_IDLE;
        setSyncProgress("Sync idle");
        // After a failure, notifySync queues another start 30 seconds later in auto mode and
        // counts a backup request when auto backup is on. A successful run queues nothing.
        if (!getLastSyncSuccess()) {
            notifySync();
        }
    }

    /**
     * All network and database work of a run happens on this named thread, never on the calling
     * thread.
     */
    private void startSyncing() {
        new Thread(new Runnable() {
            public void run() {
                // Cleared first, so the check after syncData sees only errors from this run.
                lastSyncError = null;
                syncData();

                // The completion message is sent before the success flag and idle state are
                // updated, so a handler that reacts at once may still read the syncing state.
                setSyncCompleted();
                if (lastSyncError != null) {
                    LogManager.e("sync", lastSyncError);
                } else {
                    // getLastSyncSuccess still holds the previous run's result here. A success
                    // after a failure is therefore logged even when only errors are logged.
                    if (Manager.getManager().getSyncLogType() == LOG_SYNC_ALL || !Manager.getManager().getLastSyncSuccess()) {
                        LogManager.i("sync", "Sync successful.");
                    }
                }
                // A run counts as successful only when no step stored an error.
                Manager.getManager().setLastSyncSuccess(lastSyncError == null);
                setSyncStateIdle();
            }
        }, "SyncDataThread").start();
    }

    /**
     * Appends each cursor row as one CSV line, comma-separated and ended by a newline, and then
     * closes the cursor. When ids is given, column 0 of each row is added to it.
     * continueOnNegative names a column whose negative value throws "Negative id found"; -1 turns
     * that check off. Null values come out as empty fields.
     */
    private static void writeFromCursor(StringBuilder sb, Cursor c, ArrayList<Integer> ids, int continueOnNegative) throws Exception {
        String value;
        // An empty result appends nothing. The caller's EOF line then marks an empty section.
        if (c.moveToFirst()) {
            do {
                int columns = c.getColumnCount();
                for (int i = 0; i < columns; i++) {
                    if (i != 0) {
                        sb.append(",");
                    }

                    // Float columns are read as double and written with String.valueOf, so 12.5
                    // becomes "12.5" and 3.0 becomes "3.0". Other columns go through getString.
                    // The cast relies on the cursor being an SQLiteCursor, which rawQuery returns
                    // by default.
                    if (((SQLiteCursor) c).getWindow().isFloat(c.getPosition(), i)) {
                        value = String.valueOf(c.getDouble(i));
                    } else {
                        value = c.getString(i);
                    }
                    if (value != null) {
                        // The checked column is parsed as an int, and a negative value stops the
                        // whole upload before anything is sent.
                        if (continueOnNegative > -1 && i == continueOnNegative && Integer.parseInt(value) < 0) {
                            throw new Exception("Negative id found. Retry synchronization.");
                        }

                        // Only non-null ids are collected, since this code sits inside the null
                        // check.
                        if (ids != null && i == 0) {
                            ids.add(Integer.valueOf(value));
                        }

                        // Remembers where the value starts, so an opening quote can be inserted
                        // once it is known that the value needs one.
                        int start = sb.length();
                        boolean quote = false;
                        for (int j = 0; j < value.length(); j++) {
                            char ch = value.charAt(j);
                            // A double quote is written twice and forces quoting, as CSV requires.
                            // Example: ab"c becomes "ab""c", and a,b becomes "a,b".
                            if (ch == '"') {
                                sb.append('"');
                                sb.append(ch);
                                quote = true;
                            } else if (ch == '\n' || ch == ',') {
                                quote = true;
                                sb.append(ch);
                            } else {
                                sb.append(ch);
                            }
                        }
                        // Only values containing a quote, comma or newline are wrapped, so plain
                        // values go out unchanged.
                        if (quote) {
                            sb.insert(start, '"');
                            sb.append('"');
                        }
                    }
                }
                sb.append("\n");
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Sections 0 to 6 are remaps, and every statement in them gets the new id as parameter 1 and
     * the old id as parameter 2. Sections 7 to 14 pass the full row to the binder of that table.
     * currStatement does not change which values are bound.
     */
    private static void bindValuesCatalogs(int currTable, int currStatement, SQLiteStatement statement, String[] line) {
        switch (currTable) {
            case 0: // comercianti
            case 1: // operatori
            case 2: // gestiuni
            case 3: // Posuri
            case 4: // departamente
            case 5: // unitati de masura
            case 6: // produse
                // The same two values are bound to the copy, the reference updates and the delete
                // alike, which is why each of those SQL strings takes the new id first and the old
                // id second.
                statement.bindLong(1, Long.valueOf(line[0]));
                statement.bindLong(2, Long.valueOf(line[1]));
                break;
            case 7: // update comercianti
                comerciantBindValues(statement, line);
                break;
            case 8: // insert operatori
                operatorBindValues(statement, line);
                break;
            case 9: // insert gestiuni
                gestiuneBindValues(statement, line);
                break;
            case 10: // insert posuri
                posBindValues(statement, line);
                break;
            case 11: // insert gestiuni_operator
                gestiuniOperatorBindValues(statement, line);
                break;
            case 12: // insert departamente
                departmentBindValues(statement, line);
                break;
            case 13: // insert unitati de masura
                umBindValues(statement, line);
                break;
            case 14: // insert produse
                produseBindValues(statement, line);
                break;
        }
    }

    /**
     * Sections 0 and 1 bind the new id and the old id for the remap statements. Sections 2 and 3
     * bind full client and delegate rows.
     */
    private static void bindValuesClienti(int currTable, SQLiteStatement statement, String[] line) {
        switch (currTable) {
            case 0: // clienti
            case 1: // delegati
                statement.bindLong(1, Long.valueOf(line[0]));
                statement.bindLong(2, Long.valueOf(line[1]));
                break;
            case 2: // insert clienti
                clientBindValues(statement, line);
                break;
            case 3: // insert delegati
                delegatBindValues(statement, line);
                break;
        }
    }

    /**
     * Binds a 15-field merchant row. Optional text fields turn an empty string into NULL, while
     * the id, synced and editable fields are parsed as numbers and throw on empty or non-numeric
     * input, which aborts the caller's transaction.
     */
    private static void comerciantBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        // This empty-to-NULL pattern repeats for every optional text column in the binders below,
        // so empty and missing values are stored the same way.
        if (line[2].length() == 0) // cod_fiscal
            statement.bindNull(3);
        else
            statement.bindString(3, line[2]);
        if (line[3].length() == 0) // reg_com
            statement.bindNull(4);
        else
            statement.bindString(4, line[3]);
        if (line[4].length() == 0) // adresa
            statement.bindNull(5);
        else
            statement.bindString(5, line[4]);
        if (line[5].length() == 0) // judet
            statement.bindNull(6);
        else
            statement.bindString(6, line[5]);
        if (line[6].length() == 0) // cont
            statement.bindNull(7);
        else
            statement.bindString(7, line[6]);
        if (line[7].length() == 0) // banca
            statement.bindNull(8);
        else
            statement.bindString(8, line[7]);
        if (line[8].length() == 0) // cap_soc
            statement.bindNull(9);
        else
            statement.bindString(9, line[8]);
        if (line[9].length() == 0) // alte1
            statement.bindNull(10);
        else
            statement.bindString(10, line[9]);
        if (line[10].length() == 0) // alte2
            statement.bindNull(11);
        else
            statement.bindString(11, line[10]);
        if (line[11].length() == 0) // alte3
            statement.bindNull(12);
        else
            statement.bindString(12, line[11]);
        // Synced and editable come from the server row, so it decides whether the merchant counts
        // as synced and editable on the device.
        statement.bindLong(13, Long.valueOf(line[12])); // synced
        statement.bindLong(14, Long.valueOf(line[13])); // editable
        if (line[14].length() == 0) // telefon
            statement.bindNull(15);
        else
            statement.bindString(15, line[14]);
    }

    /**
     * Binds a 15-field operator row. Name and password are bound as sent, even when empty.
     * Permissions, synced, editable and active are parsed as numbers at fields 9 to 12.
     */
    private static void operatorBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        statement.bindString(3, line[2]); // parola
        if (line[3].length() == 0) // cnp
            statement.bindNull(4);
        else
            statement.bindString(4, line[3]);
        if (line[4].length() == 0) // ci
            statement.bindNull(5);
        else
            statement.bindString(5, line[4]);
        if (line[5].length() == 0) // auto
            statement.bindNull(6);
        else
            statement.bindString(6, line[5]);
        if (line[6].length() == 0) // obs1
            statement.bindNull(7);
        else
            statement.bindString(7, line[6]);
        if (line[7].length() == 0) // obs2
            statement.bindNull(8);
        else
            statement.bindString(8, line[7]);
        if (line[8].length() == 0) // obs3
            statement.bindNull(9);
        else
            statement.bindString(9, line[8]);
        // These four numeric fields throw on an empty value, which rolls back the whole catalog
        // reply.
        statement.bindLong(10, Long.valueOf(line[9])); // permissions
        statement.bindLong(11, Long.valueOf(line[10])); // synced
        statement.bindLong(12, Long.valueOf(line[11])); // editable
        statement.bindLong(13, Long.valueOf(line[12])); // active
        if (line[13].length() == 0) // obs4
            statement.bindNull(14);
        else
            statement.bindString(14, line[13]);
        if (line[14].length() == 0) // obs5
            statement.bindNull(15);
        else
            statement.bindString(15, line[14]);
    }

    /**
     * Binds an 11-field gestiune row. Name and description are required text, the five cf fields
     * are optional, and active, negative_sale and synced are numeric.
     */
    private static void gestiuneBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        statement.bindString(3, line[2]); // descriere
        if (line[3].length() == 0) // cf1
            statement.bindNull(4);
        else
            statement.bindString(4, line[3]);
        if (line[4].length() == 0) // cf2
            statement.bindNull(5);
        else
            statement.bindString(5, line[4]);
        if (line[5].length() == 0) // cf3
            statement.bindNull(6);
        else
            statement.bindString(6, line[5]);
        if (line[6].length() == 0) // cf4
            statement.bindNull(7);
        else
            statement.bindString(7, line[6]);
        if (line[7].length() == 0) // cf5
            statement.bindNull(8);
        else
            statement.bindString(8, line[7]);
        statement.bindLong(9, Long.valueOf(line[8])); // active
        statement.bindLong(10, Long.valueOf(line[9])); // negative_sale
        statement.bindLong(11, Long.valueOf(line[10])); // synced
    }

    /**
     * Binds an 8-field pos row. Every text field, including the address, is bound as sent, and the
     * last three fields are numeric.
     */
    private static void posBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        statement.bindString(3, line[2]); // descriere
        statement.bindString(4, line[3]); // cod
        statement.bindString(5, line[4]); // adresa_ip
        statement.bindLong(6, Long.valueOf(line[5])); // active
        statement.bindLong(7, Long.valueOf(line[6])); // negative_sale
        statement.bindLong(8, Long.valueOf(line[7])); // synced
    }

    /**
     * Both ids are numeric. The caller has already skipped pairs where either one is negative.
     */
    private static void gestiuniOperatorBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id_operator
        statement.bindLong(2, Long.valueOf(line[1])); // id_gestiune
    }

    /**
     * Binds a 16-field department row. The image id and all flags are numeric, the five cf fields
     * and the description are optional text.
     */
    private static void departmentBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindLong(2, Long.valueOf(line[1])); // id_imagine
        statement.bindString(3, line[2]); // nume
        statement.bindLong(4, Long.valueOf(line[3])); // order_flag
        statement.bindLong(5, Long.valueOf(line[4])); // askquantity
        statement.bindLong(6, Long.valueOf(line[5])); // askprice
        statement.bindLong(7, Long.valueOf(line[6])); // synced
        statement.bindLong(8, Long.valueOf(line[7])); // editable
        statement.bindLong(9, Long.valueOf(line[8])); // active
        if (line[9].length() == 0) // cf1
            statement.bindNull(10);
        else
            statement.bindString(10, line[9]);
        if (line[10].length() == 0) // cf2
            statement.bindNull(11);
        else
            statement.bindString(11, line[10]);
        if (line[11].length() == 0) // cf3
            statement.bindNull(12);
        else
            statement.bindString(12, line[11]);
        if (line[12].length() == 0) // cf4
            statement.bindNull(13);
        else
            statement.bindString(13, line[12]);
        if (line[13].length() == 0) // cf5
            statement.bindNull(14);
        else
            statement.bindString(14, line[13]);
        if (line[14].length() == 0) // descriere
            statement.bindNull(15);
        else
            statement.bindString(15, line[14]);
        statement.bindLong(16, Long.valueOf(line[15])); // use_scale
    }

    /**
     * Binds an 8-field measure unit row. Only the name is text; every other field is numeric.
     */
    private static void umBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        statement.bindLong(3, Long.valueOf(line[2])); // askquantity
        statement.bindLong(4, Long.valueOf(line[3])); // askprice
        statement.bindLong(5, Long.valueOf(line[4])); // synced
        statement.bindLong(6, Long.valueOf(line[5])); // editable
        statement.bindLong(7, Long.valueOf(line[6])); // active
        statement.bindLong(8, Long.valueOf(line[7])); // use_scale
    }

    /**
     * Binds a 27-field product row. Price and VAT rate are parsed as doubles, the codes and
     * descriptive fields are optional text, and the flags are numeric. The image id is bound as
     * text when present.
     */
    private static void produseBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindLong(2, Long.valueOf(line[1])); // id_departament
        statement.bindLong(3, Long.valueOf(line[2])); // id_unitate_masura
        statement.bindString(4, line[3]); // nume
        // Double.valueOf expects a dot as the decimal separator whatever the device locale, so the
        // server has to send prices in that form.
        statement.bindDouble(5, Double.valueOf(line[4])); // pret
        statement.bindDouble(6, Double.valueOf(line[5])); // cota_tva
        if (line[6].length() == 0) // cod_bare
            statement.bindNull(7);
        else
            statement.bindString(7, line[6]);
        if (line[7].length() == 0) // cod_plu
            statement.bindNull(8);
        else
            statement.bindString(8, line[7]);
        if (line[8].length() == 0) // cod_intern
            statement.bindNull(9);
        else
            statement.bindString(9, line[8]);
        if (line[9].length() == 0) // marime
            statement.bindNull(10);
        else
            statement.bindString(10, line[9]);
        if (line[10].length() == 0) // culoare
            statement.bindNull(11);
        else
            statement.bindString(11, line[10]);
        if (line[11].length() == 0) // compozitie
            statement.bindNull(12);
        else
            statement.bindString(12, line[11]);
        if (line[12].length() == 0) // descriere
            statement.bindNull(13);
        else
            statement.bindString(13, line[12]);
        statement.bindLong(14, Long.valueOf(line[13])); // askquantity
        statement.bindLong(15, Long.valueOf(line[14])); // askprice
        // The image id is stored as text, unlike the department's image id, which is bound as a
        // number.
        if (line[15].length() == 0) // image_id
            statement.bindNull(16);
        else
            statement.bindString(16, line[15]);
        statement.bindLong(17, Long.valueOf(line[16])); // synced
        statement.bindLong(18, Long.valueOf(line[17])); // editable
        statement.bindLong(19, Long.valueOf(line[18])); // active
        statement.bindLong(20, Long.valueOf(line[19])); // onsale
        if (line[20].length() == 0) // cf1
            statement.bindNull(21);
        else
            statement.bindString(21, line[20]);
        if (line[21].length() == 0) // cf2
            statement.bindNull(22);
        else
            statement.bindString(22, line[21]);
        if (line[22].length() == 0) // cf3
            statement.bindNull(23);
        else
            statement.bindString(23, line[22]);
        if (line[23].length() == 0) // cf4
            statement.bindNull(24);
        else
            statement.bindString(24, line[23]);
        if (line[24].length() == 0) // cf5
            statement.bindNull(25);
        else
            statement.bindString(25, line[24]);
        statement.bindLong(26, Long.valueOf(line[25])); // service
        statement.bindLong(27, Long.valueOf(line[26])); // use_scale
    }

    /**
     * Binds a 20-field client row. The SQL supplies disabled as 0 itself, so the row fills 20 of
     * its 21 columns. The discount is a double, and synced, editable and active are numeric.
     */
    private static void clientBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindString(2, line[1]); // nume
        if (line[2].length() == 0) // af
            statement.bindNull(3);
        else
            statement.bindString(3, line[2]);
        if (line[3].length() == 0) // cod_fiscal
            statement.bindNull(4);
        else
            statement.bindString(4, line[3]);
        if (line[4].length() == 0) // reg_com
            statement.bindNull(5);
        else
            statement.bindString(5, line[4]);
        if (line[5].length() == 0) // adresa
            statement.bindNull(6);
        else
            statement.bindString(6, line[5]);
        if (line[6].length() == 0) // judet
            statement.bindNull(7);
        else
            statement.bindString(7, line[6]);
        if (line[7].length() == 0) // email
            statement.bindNull(8);
        else
            statement.bindString(8, line[7]);
        if (line[8].length() == 0) // telefon
            statement.bindNull(9);
        else
            statement.bindString(9, line[8]);
        if (line[9].length() == 0) // cont
            statement.bindNull(10);
        else
            statement.bindString(10, line[9]);
        if (line[10].length() == 0) // banca
            statement.bindNull(11);
        else
            statement.bindString(11, line[10]);
        if (line[11].length() == 0) // alte1
            statement.bindNull(12);
        else
            statement.bindString(12, line[11]);
        if (line[12].length() == 0) // alte2
            statement.bindNull(13);
        else
            statement.bindString(13, line[12]);
        if (line[13].length() == 0) // alte3
            statement.bindNull(14);
        else
            statement.bindString(14, line[13]);
        // A client row without a discount value throws here, so the server must always send a
        // number.
        statement.bindDouble(15, Double.valueOf(line[14])); // discount
        statement.bindLong(16, Long.valueOf(line[15])); // synced
        statement.bindLong(17, Long.valueOf(line[16])); // editable
        statement.bindLong(18, Long.valueOf(line[17])); // active
        if (line[18].length() == 0) // alte4
            statement.bindNull(19);
        else
            statement.bindString(19, line[18]);
        if (line[19].length() == 0) // alte5
            statement.bindNull(20);
        else
            statement.bindString(20, line[19]);
    }

    /**
     * Binds a 7-field delegate row. Name, identity document and transport are bound as text even
     * when empty, and the client id, synced and editable are numeric.
     */
    private static void delegatBindValues(SQLiteStatement statement, String[] line) {
        statement.bindLong(1, Long.valueOf(line[0])); // id
        statement.bindLong(2, Long.valueOf(line[1])); // id_client
        statement.bindString(3, line[2]); // nume
        statement.bindString(4, line[3]); // ci
        statement.bindString(5, line[4]); // mijloc_transport
        statement.bindLong(6, Long.valueOf(line[5])); // synced
        statement.bindLong(7, Long.valueOf(line[6])); // editable
    }
}
