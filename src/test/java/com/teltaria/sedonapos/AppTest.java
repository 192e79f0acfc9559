/*
 * Gives the app's Robolectric tests a shared base: helpers build the database file, sign an
 * operator in, register printers, start Python helper processes and drive the main looper, and an
 * @After step tears it all down. A test usually calls createDatabase first, then signIn or
 * setCurrentOperatorId, then addPrinter if it prints. resetApp stops each printer queue, waits for
 * device and sync threads, nulls singleton fields through reflection, destroys the started
 * processes and deletes the folder two levels above the database file.
 */
package com.teltaria.sedonapos;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.LogManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.PrinterType;
import com.teltaria.sedonapos.scale.ScaleService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: a database built from stubs/schema-v7.sql with a small
 * account (one merchant, operator, administration, POS, department, unit and two products), and
 * the app's process-wide singletons cleared after each test, since they outlive the test's
 * Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * createDatabase stores EMAIL and PASSWORD on the Manager, and stores the md5 of PIN as
     * operator 1's parola.
     */
    public static final String EMAIL = "shop@example.com";
    public static final String PASSWORD = "secret";
    public static final String PIN = "1234";

    /**
     * Processes started by startStandIn, kept so resetApp can destroy them; the list belongs to
     * one test, since JUnit makes a new instance for each test method.
     */
    private final List<Process> standIns = new ArrayList<>();

    @After
    public void resetApp() throws Exception {
        // Read from PrinterService's static field by reflection; this same list object is cleared
        // below, only after its controllers have been stopped.
        List<PrinterController> printers = getStatic(PrinterService.class, "printers", List.class);
        for (PrinterController printer : printers) {
            // a command waiting for the user's decision gives up, and the queue stops
            printer.continuePrint(false);
            printer.cancelPrint(true);
            printer.stop();
        }
        // the devices' and the sync's threads use the app's singletons, dropped next: let them finish
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The pattern matches a name such as "Scale reader" (word characters or spaces before
            // " reader"), a single word ending in Queue, or exactly SyncDataThread; join waits at
            // most 5 s per thread and returns quietly if it is still running.
            if (thread.getName().matches("[\\w ]+ reader|\\w+Queue|SyncDataThread")) {
                thread.join(5000);
            }
        }
        printers.clear();
        getStatic(ScaleService.class, "scales", List.class).clear();
        setStatic(Manager.class, "thisInstance", null);
        setStatic(SyncManager.class, "sharedInstance", null);
        setStatic(PosManager.class, "sharedInstance", null);
        setStatic(LogManager.class, "logdb", null);
        // FileProvider keeps the roots it resolved, but each test has its own external storage folder.
        getStatic(FileProvider.class, "sCache", Map.class).clear();
        // destroy asks each process to end but does not wait for it to exit.
        for (Process standIn : standIns) {
            standIn.destroy();
        }
        // The app keeps teltaria.db under Environment.getDataDirectory(), which outlives the test.
        deleteTree(new File(DatabaseManager.getDbPath()).getParentFile().getParentFile());
    }

    /**
     * Depth-first, so children go before their folder, since File.delete fails on a non-empty
     * directory; a failed delete is ignored, and listFiles returns null for a plain file, which
     * ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** Starts "python3 stubs/<script> 0 <args>" on 127.0.0.1 until the test ends; returns the port it took. */
    protected String startStandIn(String script, String... args) throws Exception {
        // "0" always goes first, before the caller's arguments, e.g.
        // startStandIn("printers/dpp250_printer.py", path) runs python3
        // stubs/printers/dpp250_printer.py 0 path.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/" + script, "0"));
        command.addAll(Arrays.asList(args));
        // stderr goes to the test's own stderr so script errors show in the test log, while stdout
        // stays piped for the port line.
        Process standIn = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        standIns.add(standIn);
        // Blocks until the script prints its first line; readLine returns null if the process
        // exits first, and the assert turns that into a failure naming the script.
        String port = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertNotNull(script + " did not start", port);
        return port;
    }

    /** A printer on the stand-in as the wizard stores it, for the given document types. */
    protected static PrinterType printer(int type, String address, Integer... documentTypes) {
        PrinterType printer = new PrinterType();
        printer.type = type;
        printer.fiscal = PrinterType.isFiscal(type);
        printer.printerName = PrinterType.getPrinterPrefix(type) + " 127.0.0.1";
        printer.deviceAddress = address;
        printer.connectionType = 4;
        printer.coteTvaMap = PrinterType.getDefaultVatMap(type);
        printer.payMethodMap = PrinterType.getDefaultPayMap(type);
        // Copied into a new ArrayList because Arrays.asList is fixed-size, so a test can later add
        // or remove types; with no documentTypes the list is empty.
        printer.documentTypes = new ArrayList<>(Arrays.asList(documentTypes));
        printer.readTimeout = 2;
        return printer;
    }

    protected static void addPrinter(PrinterType printer) {
        // Order matters: the printer joins Manager's list and is saved before
        // PrinterService.configPrinters runs, so the service is configured from a list that
        // includes it.
        Manager.getManager().getPrinters().add(printer);
        Manager.getManager().savePrinters();
        PrinterService.configPrinters();
    }

    /** Builds teltaria.db where the app opens it, signs the account in, and returns the file. */
    protected static File createDatabase() throws Exception {
        // Any old file is deleted before opening, so each call starts from an empty database
        // rather than adding rows to an earlier one; mkdirs creates the folders on the first call.
        File file = new File(DatabaseManager.getDbPath());
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // The schema path is relative to the working directory, so the tests must run from the
            // folder that holds stubs.
            runScript(db, new String(Files.readAllBytes(Paths.get("stubs", "schema-v7.sql")), StandardCharsets.UTF_8));
            db.insert("comercianti", null, values("id", 1, "nume", "Test Shop SRL", "cod_fiscal", "RO123456",
                    "reg_com", "J40/1/2020", "adresa", "Main St 1", "judet", "Bucuresti", "synced", 1, "editable", 0));
            db.insert("operatori", null, values("id", 1, "nume", "Ana", "parola", UserFunctions.md5(PIN),
                    "permissions", 0, "active", 1, "synced", 1, "editable", 0));
            db.insert("gestiuni", null, values("id", 1, "nume", "Main store", "active", 1, "negative_sale", 1, "synced", 1));
            db.insert("posuri", null, values("id", 1, "nume", "Till 1", "cod", "T1", "active", 1, "negative_sale", 1, "synced", 1));
            db.insert("gestiuni_operator", null, values("id_operator", 1, "id_gestiune", 1));
            db.insert("departamente", null, values("id", 1, "id_imagine", 3, "nume", "Drinks", "order_flag", 0,
                    "active", 1, "synced", 1, "editable", 1));
            db.insert("unitati_masura", null, values("id", 1, "nume", "pcs", "active", 1, "synced", 1, "editable", 1));
            // Unit 2 is the only one with use_scale set, and only Cheese (product 2) uses it;
            // Water uses unit 1.
            db.insert("unitati_masura", null, values("id", 2, "nume", "kg", "active", 1, "use_scale", 1, "synced", 1, "editable", 1));
            // Water's price 2.5 goes in as a Double and Cheese's 30 as an Integer, following the
            // type checks in values().
            db.insert("produse", null, values("id", 1, "id_departament", 1, "id_unitate_masura", 1, "nume", "Water",
                    "pret", 2.5, "cota_tva", 19, "cod_bare", "5941234567890", "cod_intern", "W1", "cod_plu", "11",
                    "active", 1, "onsale", 1, "synced", 1, "editable", 1));
            db.insert("produse", null, values("id", 2, "id_departament", 1, "id_unitate_masura", 2, "nume", "Cheese",
                    "pret", 30, "cota_tva", 9, "cod_bare", "5940000000021", "cod_intern", "C1", "cod_plu", "21",
                    "active", 1, "onsale", 1, "synced", 1, "editable", 1));
        } finally {
            // Closed before the Manager is touched, so the app can open the same file itself.
            db.close();
        }
        Manager.getManager().setUserName(EMAIL);
        Manager.getManager().setPassword(PASSWORD);
        return file;
    }

    /** Signs operator 1 in at administration 1 and POS 1, as OperatorsActivity does after the PIN. */
    protected static void signIn() {
        Manager manager = Manager.getManager();
        manager.setCurrentOperatorId(1);
        // These lookups read the rows createDatabase inserted, so call createDatabase before
        // signIn.
        manager.setCurrentAdmininistration(manager.getDb().getAdministrations().get(1));
        manager.setCurrentPos(manager.getDb().getPosTerminals().get(1));
    }

    /** Runs a script of statements ended by ';' (no triggers), skipping "--" comments. */
    protected static void runScript(SQLiteDatabase db, String script) {
        StringBuilder sql = new StringBuilder();
        // A statement ends only at a line whose trimmed text ends with ';': "CREATE TABLE a (",
        // "id INTEGER", ");" are gathered and run once. A ';' mid-line does not split, and text
        // after the last ';' is never run. Only whole lines starting with "--" are skipped.
        for (String line : script.split("\n")) {
            String text = line.trim();
            if (text.startsWith("--") || text.isEmpty()) continue;
            sql.append(line).append('\n');
            if (text.endsWith(";")) {
                db.execSQL(sql.toString());
                sql.setLength(0);
            }
        }
    }

    /**
     * Takes name, value pairs: values("id", 1, "pret", 2.5) puts an Integer and a Double. Any
     * other value is cast to String, so a Long throws ClassCastException while null is stored as
     * null; an odd count throws ArrayIndexOutOfBoundsException.
     */
    protected static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else if (value instanceof Double) values.put((String) pairs[i], (Double) value);
            else values.put((String) pairs[i], (String) value);
        }
        return values;
    }

    /** Runs the main looper's due work. */
    protected static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed posts wait until a
        // test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads get real time), or fails. */
    protected static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // end is fixed once, so with millis 5000 the loop idles, checks and sleeps 20 ms roughly
        // 250 times; the main looper is idled before each check, so work that background threads
        // post to it gets run.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getStatic(Class<?> owner, String name, Class<T> type) throws Exception {
        // getDeclaredField sees only fields declared on owner itself, so a renamed or inherited
        // field throws NoSuchFieldException and fails the test.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works only for a static field; the cast to T is unchecked, so a wrong type
        // argument fails later, where the caller uses the value.
        return (T) field.get(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
