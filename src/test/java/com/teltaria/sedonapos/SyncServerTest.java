/*
 * End-to-end tests of account login, registration, database download and sync, run against a
 * server process that each test starts on a fresh temporary folder. Robolectric neither builds
 * started activities nor delivers their results, so the tests take each next intent from the
 * previous screen, build that activity, and hand results back with receiveResult. The chain runs
 * MainActivity, then AccountActivity, then RegisterActivity, then back to MainActivity, which
 * opens OperatorsActivity. The server keeps each account's database as EMAIL + ".db" in the
 * temporary folder, and the sync test opens that file to check what arrived.
 */
package com.teltaria.sedonapos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.teltaria.sedonapos.activities.AccountActivity;
import com.teltaria.sedonapos.activities.CurrentBasket;
import com.teltaria.sedonapos.activities.MainActivity;
import com.teltaria.sedonapos.activities.OperatorsActivity;
import com.teltaria.sedonapos.activities.RegisterActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.RegisterInfo;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (account, registration, database download) and sync against the server stand-in. */
public class SyncServerTest extends AppTest {

    /**
     * Each test gets a new, empty folder, so the server starts without accounts from earlier
     * tests.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        // The base URL ends in a slash because request paths such as "getDB/?dbver=7" are appended
        // to it.
        String port = startStandIn("server/server.py", data.getRoot().getPath());
        Manager.getManager().setBaseURL("http://127.0.0.1:" + port + "/");
        // The permission is granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the app's own data folder, which Android makes when it installs the app
        new File(DatabaseManager.getDbPath()).getParentFile().getParentFile().mkdirs();
    }

    @Test
    public void newAccountRegistersThenStartDownloadsItsDatabase() throws Exception {
        // MainActivity starts the account screen only after its start-up work, hence the wait.
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to take.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("account screen", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent toAccount = shadowOf(main).getNextStartedActivity();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toAccount).setup().get();
        account.findViewById(R.id.btnRegister).performClick();
        idle();
        Intent toRegister = shadowOf(account).getNextStartedActivity();
        // The controller is kept so the wizard can be recreated later, as on a device rotation.
        ActivityController<RegisterActivity> wizard = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup();
        RegisterActivity register = wizard.get();

        type(register, R.id.register_login_email, EMAIL);
        type(register, R.id.register_login_password, PASSWORD);
        type(register, R.id.register_login_password_retype, PASSWORD);
        next(register);
        // the device is turned on the company page: the wizard is rebuilt from its saved pages,
        // whose fields keep what was typed, but not what page 1 stored, so the user goes back and on
        register = wizard.recreate().get();
        // Going back to page 1 and forward again makes page 1 store its values again after the
        // rebuild.
        register.findViewById(R.id.previous_button).performClick();
        idle();
        next(register);
        type(register, R.id.register_company_name, "Test Shop SRL");
        next(register);
        type(register, R.id.register_operator_name, "Ana");
        type(register, R.id.register_operator_pin, PIN);
        next(register);
        View progress = register.findViewById(R.id.register_progress);
        // Registration runs in the background and the progress view is hidden when it ends, with a
        // 10 s limit.
        waitFor("registration", 10000, () -> progress.getVisibility() != View.VISIBLE);
        TextView message = register.findViewById(R.id.register_progress_label);
        // On failure the progress label's text becomes the assertion message.
        assertTrue(message.getText().toString(), register.findViewById(R.id.next_button).isEnabled());
        // The last next finishes the wizard with its result code.
        next(register);

        // the wizard's result closes the account screen, whose result starts the download
        shadowOf(account).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
        // The account screen's result code, produced by the previous line, is handed to
        // MainActivity by hand. This is what starts the database download.
        shadowOf(main).receiveResult(toAccount, shadowOf(account).getResultCode(), null);
        waitFor("operators screen", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent toOperators = shadowOf(main).getNextStartedActivity();
        // The downloaded database leads to the operators screen.
        assertEquals(OperatorsActivity.class.getName(), toOperators.getComponent().getClassName());
        OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class, toOperators).setup().get();
        ListView list = operators.findViewById(R.id.operator_list);
        // The downloaded database holds exactly one operator, the one typed on the wizard's last
        // page.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Ana", name.getText().toString());

        // the download went through the login's session: without its cookie getDB is refused
        assertEquals(403, HttpRequest.get(Manager.getManager().getBaseURL() + "getDB/?dbver=7").code());
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerOnTheAccountScreen() throws Exception {
        // Registers directly through SyncManager instead of through the wizard, so only the login
        // is under test.
        registerAccount();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.loginEmail, EMAIL);
        type(account, R.id.loginPassword, "wrong");
        account.findViewById(R.id.btnLogin).performClick();
        // The login button is disabled while the request runs, so its re-enabling marks the
        // answer's arrival.
        waitFor("login", 10000, () -> account.findViewById(R.id.btnLogin).isEnabled());

        // The screen shows the server's message after a fixed "Invalid response:" prefix.
        assertEquals("Invalid response:Wrong e-mail or password",
                ((TextView) account.findViewById(R.id.login_error)).getText().toString());
        assertFalse(account.isFinishing());
        // A failed login stores no user name.
        assertNull(Manager.getManager().getUserName());
    }

    @Test
    public void syncNowGivesNewCatalogRowsServerIdsAndUploadsTheReceipt() throws Exception {
        registerAccount();
        // With credentials already stored, MainActivity goes straight on to the operators screen.
        Manager.getManager().setUserName(EMAIL);
        Manager.getManager().setPassword(PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("operators screen", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // a department, unit and product made on the device, as their screens save them
        DatabaseManager db = Manager.getManager().getDb();
        Department department = new Department();
        department.setNume("Drinks");
        department.setId_imageine(0);
        assertTrue(db.saveDepartment(department));
        UnitateMasura unit = new UnitateMasura();
        unit.setNume("pcs");
        unit.setUseScale(0);
        assertTrue(db.saveUnitateMasura(unit));
        Produs tea = new Produs();
        tea.setNume("Tea");
        tea.setPret(new BigDecimal("4.00"));
        tea.setId_departament(department.getId());
        tea.setId_unitate_masura(unit.getId());
        tea.setActive(true);
        tea.setForSale(true);
        tea.setService(false);
        assertTrue(db.saveProdus(tea));
        // Saved only locally, the product has id -1 until a sync gives it a server id.
        assertEquals(-1, (int) tea.getId());

        // 3 sold, paid in cash
        CurrentBasket basket = Manager.getManager().getCurrentBasket();
        // Adds 3 of the product to the current basket.
        basket.addQuantity(RuntimeEnvironment.getApplication(), tea.getId(), new BigDecimal("3"));
        Bon bon = basket.getCurrentBon();
        // Pays 12 with method 1, which is 3 × 4.00.
        bon.setPayMethod(1, new BigDecimal("12"));
        bon.setGestiune(db.getAdministrations().get(1));
        bon.setPos(db.getPosTerminals().get(1));
        bon.setData_ora(new Date());
        bon.setId_operator(1);
        bon.setNumar(Manager.getManager().getBonCurrentNumber());
        // Stores the receipt in the local database so the sync has something to upload.
        assertTrue(db.saveBon(bon, true, true, false));

        operators.findViewById(R.id.sync_now_button).performClick();
        // Sync has finished when its state is back to idle. A null last error means it succeeded.
        waitFor("sync", 10000, () -> SyncManager.getInstance().getSyncState() == SyncManager.SYNC_STATE_IDLE);
        assertNull(SyncManager.getInstance().getLastSyncError());

        // Opens the server's copy of the account database read-only. It is closed in finally, even
        // when an assertion fails.
        SQLiteDatabase held = SQLiteDatabase.openDatabase(new File(data.getRoot(), EMAIL + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // The local Produs object was updated in place with the id the server gave the row.
            assertEquals(DatabaseUtils.longForQuery(held, "SELECT id FROM produse WHERE nume = 'Tea'", null), (long) tea.getId());
            // All three catalog ids, the product's, department's and unit's, are now positive
            // server ids.
            assertTrue(tea.getId() > 0 && tea.getId_departament() > 0 && tea.getId_unitate_masura() > 0);
            // Finds the uploaded line by receipt number and product id and checks that its
            // quantity is 3.
            assertEquals(3, DatabaseUtils.longForQuery(held, "SELECT p.cantitate FROM bonuri b JOIN bonuri_produse p ON p.id_bon = b.id"
                    + " WHERE b.numar = " + bon.getNumar() + " AND p.id_produs = " + tea.getId(), null));
        } finally {
            held.close();
        }
        // the server keeps the stock: the 3 sold are off it
        assertEquals(new BigDecimal("-3.000"), tea.getStocDinGestiuneId(1));
    }

    /** An account registered on the stand-in, as RegisterActivity's last page registers it. */
    private static void registerAccount() {
        // Fills the same fields the wizard collects. SyncManager's last error becomes the failure
        // message if registration fails.
        RegisterInfo info = new RegisterInfo();
        info.email = EMAIL;
        info.parola = PASSWORD;
        info.company_nume = "Test Shop SRL";
        info.operator_nume = "Ana";
        info.operator_pin = PIN;
        assertTrue(SyncManager.getInstance().getLastSyncError(), SyncManager.getInstance().register(info));
    }

    /**
     * Sets the text only. Nothing is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void next(Activity register) {
        // Idling after the click lets the wizard's page change finish before the next step.
        register.findViewById(R.id.next_button).performClick();
        idle();
    }
}
