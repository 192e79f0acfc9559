/*
 * Covers three account flows on their own screens. Changing the server splits the typed URL into a
 * base URL and its query parameters, and building OperatorsActivity then applies admin=1 and pos=1
 * as defaults. Restoring a backup first reveals the hidden load button through the server label.
 * It then refuses a copy stored for another user and accepts one made for EMAIL, replacing the
 * database file. Operator sign-in refuses a wrong PIN, then walks through the administration and
 * POS choices to the basket. backup makes the copies and pickBackup drives the confirmations and
 * the FileDialog.
 */
package com.teltaria.sedonapos.jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.AccountActivity;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.OperatorsActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the server, restoring a backup and operator sign-in. */
public class AccountJobsTest extends JobTest {

    @Test
    public void changeServerStoresUrlAndParamsThatSetDefaultAdminAndPos() throws Exception {
        createDatabase();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.btnChangeServer).performClick();
        type(dialog().findViewById(R.id.inputText), "http://127.0.0.1:9/x?admin=1&pos=1");
        ok();
        assertEquals("http://127.0.0.1:9/x/", Manager.getManager().getBaseURL());
        assertEquals("admin=1&pos=1", Manager.getManager().getBaseURLParams());

        // Only its setup runs here; the default administration and POS checked next come from the
        // stored parameters.
        Robolectric.buildActivity(OperatorsActivity.class).setup();
        assertEquals(1, (int) Manager.getManager().getDefaultAdministration().getId());
        assertEquals(1, (int) Manager.getManager().getDefaultPos().getId());
        assertTrue(Manager.getManager().getDefaultAdminAsCurrent() && Manager.getManager().getDefaultPosAsCurrent());
    }

    @Test
    public void hiddenBackupButtonRestoresOnlyAMatchingBackup() throws Exception {
        File current = createDatabase();
        // Mounted storage and granted permissions let the app reach the backup files under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        File other = backup(current, new File(storage, "a-other.db"), "other@example.com", "Other Shop");
        File mine = backup(current, new File(storage, "b-mine.db"), EMAIL, "Restored Shop");
        // With no user stored, the account screen starts from the sign-in form, and the check
        // after the restore shows that the backup set the user again.
        Manager.getManager().setUserName(null);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account.findViewById(R.id.loginEmail), EMAIL);
        type(account.findViewById(R.id.loginPassword), PASSWORD);
        View server = account.findViewById(R.id.account_current_server_label);
        // Seven taps and a long press on the server label, confirmed with ok, bring up the hidden
        // load button.
        for (int i = 0; i < 7; i++) server.performClick();
        server.performLongClick();
        ok();
        View load = account.findViewById(R.id.btnLoadBackup);
        assertEquals(View.VISIBLE, load.getVisibility());

        pickBackup(load, "a-other.db");
        // The other backup names a different user, so it is refused with this message and the
        // screen stays open.
        assertEquals(account.getString(R.string.login_backup_wrong_connection), message());
        assertFalse(account.isFinishing());
        ok();
        pickBackup(load, "b-mine.db");
        assertTrue(account.isFinishing());
        assertEquals(EMAIL, Manager.getManager().getUserName());
        // Reading the merchant from the current path shows that the file there was replaced by the
        // matching backup.
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(DatabaseUtils.stringForQuery(restored, "SELECT nume FROM comercianti", null).equals("Restored Shop"));
        restored.close();
    }

    @Test
    public void operatorSignsInWithPinThenPicksAdministrationAndPos() throws Exception {
        createDatabase();
        OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class).setup().get();
        ListView list = operators.findViewById(R.id.operator_list);
        // Position 0 with id 1, the first operator in the list.
        list.performItemClick(null, 0, 1);
        type(dialog().findViewById(R.id.pin_pin_editText), "9999");
        click(R.id.okButton);
        assertEquals(operators.getString(R.string.operators_toast_wrong_pin),
                ((TextView) dialog().findViewById(R.id.errorTextView)).getText().toString());
        // A wrong PIN starts no activity, and the PIN dialog stays up for the second try.
        assertNull(shadowOf(operators).getNextStartedActivity());

        type(dialog().findViewById(R.id.pin_pin_editText), PIN);
        click(R.id.okButton);
        ((ListView) dialog().findViewById(R.id.admin_listView)).performItemClick(null, 0, 1);
        click(R.id.okButton);
        ((ListView) dialog().findViewById(R.id.pos_listView)).performItemClick(null, 0, 1);
        click(R.id.okButton);
        assertEquals(BasketActivity.class.getName(), shadowOf(operators).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana", Manager.getManager().getCurrentOperator().getNume());
        assertEquals("Main store", Manager.getManager().getCurrentAdministration().getNume());
        assertEquals("Till 1", Manager.getManager().getCurrentPos().getNume());
    }

    /** Clicks the backup button, confirms both questions and picks the file in the FileDialog. */
    private static void pickBackup(View load, String name) {
        load.performClick();
        ok();
        ok();
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when no item has that name, so the name must match a listed file
        // exactly.
        int index = Arrays.asList(shadowOf(files).getItems()).indexOf(name);
        shadowOf(files).clickOnItem(index);
        idle();
    }

    /** A copy of the account database whose options name the given user and whose merchant is renamed. */
    private static File backup(File db, File copy, String user, String merchant) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the copy already exists, so each backup
        // name can be used only once per storage directory.
        Files.copy(db.toPath(), copy.toPath());
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The user written here is the only option that differs between the two copies; the
        // merchant name just marks which copy was loaded.
        DatabaseManager.CheckDbOptions(backup, 1, user, PASSWORD, Manager.getManager().getBaseURL());
        backup.execSQL("UPDATE comercianti SET nume = ?", new Object[]{merchant});
        backup.close();
        return copy;
    }
}
