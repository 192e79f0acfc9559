/*
 * Startup screen that obtains the phone-state permission, loads the app's data in the background
 * and then moves on to the operators screen. The runnable startRun, which launches StartAsyncTask,
 * is handed to askReadPhonePermission and is also run from onRequestPermissionsResult when the
 * grant arrives. The task shows each step on loadingLabel and returns a result code: no account
 * opens the account screen for a result, whose cancel closes this activity and whose success
 * restarts the load; download or load errors show their cause on errorLabel; any other code opens
 * the operators screen.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;
import com.teltaria.sedonapos.managers.SyncManager;

import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Result codes of StartAsyncTask; NO_ACCOUNT also serves as the request code for
     * AccountActivity. They are boxed Integers, so onPostExecute compares them with equals.
     */
    private static final Integer LOADING_START = 0;
    private static final Integer NO_ACCOUNT = 10;
    private static final Integer ERROR_DOWNLOAD_DATABASE = 20;
    private static final Integer ERROR_LOAD_DATABASE = 21;

    private TextView loadingLabel;
    private TextView errorLabel;
    private ImageButton settingsButton;
    /**
     * Shared start step, used after permission is granted and again after the account screen
     * returns successfully.
     */
    private Runnable startRun = new Runnable() {
        @Override
        public void run() {
            new StartAsyncTask().execute(LOADING_START);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadingLabel = (TextView) findViewById(R.id.loadingLabel);
        errorLabel = (TextView) findViewById(R.id.errorLabel);
        settingsButton = (ImageButton) findViewById(R.id.settings_account_btn);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                startActivityForResult(intent, NO_ACCOUNT);
            }
        });

        TeltariaPosApp.askReadPhonePermission(this, false, startRun);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the resource locale's language differs from the manager's, e.g. device "en" and
        // manager "ro", the default locale and the resource configuration are switched so strings
        // loaded afterwards use the chosen language.
        if (getResources().getConfiguration().locale.getLanguage().compareTo(Manager.getManager().getCurrentLocale().getLanguage()) != 0)
        {
            Locale locale = Manager.getManager().getCurrentLocale();
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = Manager.getManager().getCurrentLocale();
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NO_ACCOUNT) {
            // Leaving the account screen by cancel closes the app's start screen; any other result
            // retries the whole start sequence.
            if (resultCode == RESULT_CANCELED) {
                this.finish();
            } else {
                TeltariaPosApp.askReadPhonePermission(this, false, startRun);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TeltariaPosApp.PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRun.run();
                } else {
                    // Permission denied: show the error and disable the settings button.
                    loadingLabel.setText(R.string.database_load_error);
                    errorLabel.setText(R.string.no_permission_read_phone_state);
                    // With the settings button disabled and no retry path, the screen stays on the
                    // error.
                    settingsButton.setEnabled(false);
                }
                return;
            }
        }
    }

    private class StartAsyncTask extends AsyncTask<Integer, String, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabled while loading so the account screen cannot be opened mid-load;
            // onPostExecute re-enables it for every outcome.
            settingsButton.setEnabled(false);
            errorLabel.setText(null);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Progress strings are delivered on the UI thread, where onProgressUpdate shows the
            // first one on loadingLabel.
            publishProgress(getString(R.string.main_loading_preferences));
            publishProgress(getString(R.string.main_check_account));

            // Verificam daca exista account.
            if (Manager.getManager().getUserName() == null) return NO_ACCOUNT;

            publishProgress(getString(R.string.main_loading_database));

            // Verificam daca exista database.
            // Downloadam din server daca nu exista.
            if (Manager.getManager().getDb() == null) {
                // A failed download and a download that still leaves no database are reported as
                // two separate codes, each with its own error text.
                if (!SyncManager.getInstance().downloadDb()) {
                    return ERROR_DOWNLOAD_DATABASE;
                }
                if (Manager.getManager().getDb() == null) return ERROR_LOAD_DATABASE;
            }

            publishProgress(getString(R.string.main_verify_database));
            // Creeaza pe rand tabelele din database.
            Manager.getManager().getDb().getMeasureUnits();
            Manager.getManager().getDb().getDepartments(false);
            Manager.getManager().getDb().getProducts();
            Manager.getManager().getDb().getClients();

            // Incercam sa ne conectam la pos terminal.
            if (Manager.getManager().getUsePosTerminal()) PosManager.getInstance();

            publishProgress("Done...");
            // Zero matches none of the error codes, so onPostExecute takes its success branch.
            return 0;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            loadingLabel.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            settingsButton.setEnabled(true);

            if (integer.equals(NO_ACCOUNT)) {
                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                startActivityForResult(intent, NO_ACCOUNT);
            } else if (integer.equals(ERROR_DOWNLOAD_DATABASE)) {
                loadingLabel.setText(R.string.download_database_error);
                // String.format with "%s" turns a null error into the text "null" instead of
                // throwing.
                errorLabel.setText(String.format("%s", SyncManager.getInstance().getLastSyncError()));
            } else if (integer.equals(ERROR_LOAD_DATABASE)) {
                loadingLabel.setText(R.string.database_load_error);
                errorLabel.setText(String.format("%s", Manager.getManager().getLastOpenDatabaseError()));
            } else {
                // finish() removes the start screen, so going back from the operators screen does
                // not return to loading.
                Intent intent = new Intent(getApplicationContext(), OperatorsActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
