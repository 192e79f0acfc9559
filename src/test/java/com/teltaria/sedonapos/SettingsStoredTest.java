/*
 * Tests that drive SettingsActivity's pages under Robolectric and check that each choice reaches
 * the code that uses it: the Manager singleton, the "scales" entry in shared preferences, or a
 * database copy on external storage. Each test gets a fresh database through createDatabase,
 * either in openSettings or, for the scale test, before a scale is added. The scale is saved and
 * ScaleService.configScales is called before the settings screen opens, so the scale page has a
 * scale to edit. The scale test also resets the Manager, so the value read back must come from
 * storage rather than memory.
 */
package com.teltaria.sedonapos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.sedonapos.activities.ScaleSettingsActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.scale.ScaleService;
import com.teltaria.sedonapos.scale.ScaleType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings made on the settings screen's pages reach the code that uses them. */
public class SettingsStoredTest extends AppTest {

    /**
     * Builds the database before the activity so the pages read settings from it. The tab's
     * indicator view in the tab widget is clicked, and the tab is picked by its index: 0 is the
     * language page, 1 the account page and 3 the scale page.
     */
    private SettingsActivity openSettings(int tab) throws Exception {
        createDatabase();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((FragmentTabHost) settings.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
        // Lets the tab switch's fragment transaction run, so the page's views can be found by id
        // afterwards.
        idle();
        return settings;
    }

    /**
     * Reads the title from the custom indicator's R.id.textView, since the tab widget's children
     * are those indicator views.
     */
    private static String tabTitle(SettingsActivity settings, int tab) {
        FragmentTabHost tabs = settings.findViewById(android.R.id.tabhost);
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void languageChosenOnTheGeneralPageSwitchesTheScreenTexts() throws Exception {
        SettingsActivity settings = openSettings(0);
        // Sets a format index and string before switching languages, so the check after leaving
        // shows that the chosen index survives the language change.
        Manager.getManager().setClientBasketFormatIndex(1);
        Manager.getManager().setClientBasketFormat("%1$s (CUI:%2$s)");

        // The texts change on the same activity instance right after the click. The assertions
        // below read that instance, with no rebuild.
        settings.findViewById(R.id.general_lang_romana).performClick();
        assertEquals("Setări", ((TextView) settings.findViewById(R.id.headerLabel)).getText().toString());
        assertEquals("Cântar", tabTitle(settings, 3));
        assertEquals("Limba", ((TextView) settings.findViewById(R.id.general_laguage_label)).getText().toString());
        // The Manager's locale follows the choice, not only the visible texts.
        assertEquals("ro", Manager.getManager().getCurrentLocale().getLanguage());

        settings.findViewById(R.id.general_lang_engleza).performClick();
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.headerLabel)).getText().toString());
        assertEquals("Scale", tabTitle(settings, 3));
        // Leaving re-reads the chosen display formats in the new language, each at its own index.
        settings.onBackPressed();
        // After the language is re-read, the format at index 1 is the same string that was set
        // above.
        assertEquals("%1$s (CUI:%2$s)", Manager.getManager().getClientBasketFormat());
        // Leaving the screen also flags the current basket to refresh its texts.
        assertTrue(Manager.getManager().getCurrentBasket().isUpdateLanguage());
    }

    @Test
    public void scaleOptionEditedOnItsScreenIsStoredAndReadBack() throws Exception {
        createDatabase();
        // The scale is saved to preferences and then configured, so the scale page and
        // ScaleSettingsActivity both find it.
        Manager.getManager().getScales().add(new ScaleType(ScaleType.SWS, "SWS 127.0.0.1", "SWS", "127.0.0.1:4001", 4));
        Manager.getManager().saveScales();
        ScaleService.configScales();
        SettingsActivity settings = openSettings(3);

        settings.findViewById(R.id.scale_config_button).performClick();
        // The config button starts the edit screen for a result. The same intent is used twice
        // below to rebuild that screen.
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        ScaleSettingsActivity scale = Robolectric.buildActivity(ScaleSettingsActivity.class, edit).setup().get();
        // A freshly added scale shows 750 as its read timeout.
        assertEquals("750", ((EditText) scale.findViewById(R.id.readTimeoutEditText)).getText().toString());
        ((EditText) scale.findViewById(R.id.readTimeoutEditText)).setText("1500");
        // Clicking the header area is the screen's way out. It stores the edited options and
        // finishes.
        scale.findViewById(R.id.headerArea).performClick();
        assertTrue(scale.isFinishing());

        // Reads the stored JSON straight from the preferences file. The JSON is also the failure
        // message, so a failed check prints what was stored.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("com.conceptapps.teltaria", Context.MODE_PRIVATE).getString("scales", "");
        assertTrue(json, json.contains("\"readTimeout\":\"1500\""));
        // Dropping the singleton makes getScales reload from preferences, which proves the value
        // was persisted.
        Manager.ResetManager();
        assertEquals("1500", Manager.getManager().getScales().get(0).getOptions().get("readTimeout"));
        // Configuring again from the reloaded list lets the rebuilt screen show the stored 1500.
        ScaleService.configScales();
        scale = Robolectric.buildActivity(ScaleSettingsActivity.class, edit).setup().get();
        assertEquals("1500", ((EditText) scale.findViewById(R.id.readTimeoutEditText)).getText().toString());
    }

    @Test
    public void autoBackupSwitchedOnTheAccountPageCopiesTheDatabaseAfterADocument() throws Exception {
        SettingsActivity settings = openSettings(1);
        // The permission is granted before the checkbox is switched on, so the backup can write to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CheckBox autoBackup = settings.findViewById(R.id.settings_account_auto_backup_checkbox);
        autoBackup.performClick();
        try {
            // Saving a document is what triggers the automatic copy.
            ReceiptStoreTest.saveReceipt(true);
            final File source = new File(DatabaseManager.getDbPath());
            final File backup = new File(Environment.getExternalStorageDirectory(), "TeltariaPOS/export/autobackup1.db");
            // The copy counts as done once its length equals the database file's length, checked
            // for up to 5000 ms. Contents are not compared.
            waitFor("the backup copy", 5000, () -> backup.length() == source.length());
        } finally {
            // Switching off ends the backup thread.
            autoBackup.performClick();
        }
    }
}
