/*
 * Login screen that collects an email and password, logs in over the network in a background task,
 * and returns RESULT_OK to its caller when login, registration or a backup import succeeds. Each
 * action that needs a permission first stores its continuation in afterPermissionRun and then asks
 * TeltariaPosApp for the permission, and onRequestPermissionsResult runs that continuation once
 * the grant arrives. A hidden backup import is unlocked by tapping the server label seven times
 * and then long-pressing it; the import checks a chosen .db file with DatabaseManager and copies
 * it over the app database. The server address is shown and edited here, and is read from and
 * written to the Manager singleton as a base URL plus an optional query part.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.FileDialog;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AccountActivity extends Activity {

    /**
     * Request code for RegisterActivity, matched in onActivityResult so a successful registration
     * also closes this screen.
     */
    public static final int ACTION_REGISTER = 1;

    Button btnLogin;
    Button btnLinkToRegister;
    Button btnForgotPassword;
    Button btnChangeServer;
    EditText inputEmail;
    EditText inputPassword;
    TextView loginErrorMsg;
    ProgressBar connectProgress;
    /**
     * Counts taps on the server label, capped at 7; the long-press handler treats a value above 6
     * as the unlock condition for the backup button.
     */
    private int beforeBackupClick = 0;
    TextView currentServerAddress;

    /**
     * Continuation to resume after a permission grant. The grant arrives later through
     * onRequestPermissionsResult, so each handler must assign this before it requests a
     * permission, or the callback would run a stale action.
     */
    private Runnable afterPermissionRun;

    /**
     * Reads both fields when it runs rather than when it is created, so it also picks up values
     * filled in programmatically just before, as the demo button does.
     */
    private Runnable loginRun = new Runnable() {
        @Override
        public void run() {
            new LoginAsyncTask().execute(inputEmail.getText().toString(), inputPassword.getText().toString());
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ((TextView) findViewById(R.id.headerLabel)).setText(getResources().getString(R.string.account_header));

        // Importing all assets like buttons, text fields
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLinkToRegister = (Button) findViewById(R.id.btnRegister);
        btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
        btnChangeServer = (Button) findViewById(R.id.btnChangeServer);
        inputEmail = (EditText) findViewById(R.id.loginEmail);
        inputPassword = (EditText) findViewById(R.id.loginPassword);
        loginErrorMsg = (TextView) findViewById(R.id.login_error);
        connectProgress = (ProgressBar) findViewById(R.id.connect_progress);

        /**
         * Login button click event
         **/
        btnLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Stored before the request so the permission callback can resume the login if the
                // user has to grant the permission first.
                afterPermissionRun = loginRun;
                TeltariaPosApp.askReadPhonePermission(AccountActivity.this, false, loginRun);
            }

        });

        /**
         * Link to Register Screen
         **/
        btnLinkToRegister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                afterPermissionRun = new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                        // Started for a result so onActivityResult can finish this screen with
                        // RESULT_OK when registration succeeds.
                        startActivityForResult(i, ACTION_REGISTER);
                    }
                };
                TeltariaPosApp.askReadPhonePermission(AccountActivity.this, false, afterPermissionRun);
            }
        });

        findViewById(R.id.btnDemo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeltariaPosApp.showConfirmAlert(AccountActivity.this, getString(R.string.account_acctivity_demo_message), new Runnable() {
                    @Override
                    public void run() {
                        // The demo path fills in fixed credentials and then follows exactly the
                        // same permission and login sequence as the login button.
                        inputEmail.setText("demo@shop.example");
                        inputPassword.setText("demo");
                        afterPermissionRun = loginRun;
                        TeltariaPosApp.askReadPhonePermission(AccountActivity.this, false, loginRun);
                    }
                });
            }
        });
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery is not offered; the button only shows an informational alert.
                TeltariaPosApp.showAlert(AccountActivity.this, getString(R.string.options_not_available));
            }
        });

        // Declared final so the long-press handler below can make it visible once the hidden
        // import is unlocked.
        final Button loadBackupBtn = (Button) findViewById(R.id.btnLoadBackup);
        loadBackupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import runs as a chain: two confirmations, then the read-phone permission,
                // then the storage permission, then the file picker, and each step starts the next
                // one from its callback.
                TeltariaPosApp.showConfirmAlert(AccountActivity.this, getString(R.string.login_load_backup_msg), new Runnable() {
                    @Override
                    public void run() {
                        // Here the third runnable is null and the import continues from the fourth
                        // one.
                        TeltariaPosApp.showConfirmAlert(AccountActivity.this, getString(R.string.login_load_backup_info), null, new Runnable() {
                            @Override
                            public void run() {

                                // This step does not open the picker itself. It replaces
                                // afterPermissionRun with the picker step before requesting
                                // storage, so that a later storage grant resumes at the picker
                                // instead of repeating the read-phone step.
                                final Runnable readPhoneRun = new Runnable() {
                                    @Override
                                    public void run() {

                                        afterPermissionRun = new Runnable() {
                                            @Override
                                            public void run() {
                                                // When external storage is not mounted, nothing
                                                // happens and no message is shown.
                                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                                    File mPath = new File(Environment.getExternalStorageDirectory().toString());

                                                    // The picker starts at the external storage root and
                                                    // is given the ".db" extension for the files it
                                                    // offers.
                                                    FileDialog fileDialog = new FileDialog(AccountActivity.this, mPath, ".db", false, false, true);
                                                    fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                                                        @Override
                                                        public void fileSelected(File file) {
                                                            try {
                                                                String pathToFile = file.getAbsolutePath();
                                                                // The chosen file is opened read-only, so the check
                                                                // below cannot modify the backup.
                                                                SQLiteDatabase db = SQLiteDatabase.openDatabase(pathToFile, null, SQLiteDatabase.OPEN_READONLY);
                                                                // CheckDbOptions receives the typed credentials and
                                                                // the current base URL, and returns null when the
                                                                // file is acceptable or a message to show otherwise.
                                                                String result = DatabaseManager.CheckDbOptions(db, -1, inputEmail.getText().toString(), inputPassword.getText().toString(), Manager.getManager().getBaseURL());
                                                                // The database is closed on both branches before the
                                                                // file is copied, so no handle stays open on it.
                                                                if (result != null) {
                                                                    db.close();
                                                                    TeltariaPosApp.showAlert(AccountActivity.this, result);

                                                                    return;
                                                                }
                                                                db.close();

                                                                String pathToNewDb = DatabaseManager.getDbPath();
                                                                File destinationDatabaseFile = new File(pathToNewDb);
                                                                File databaseDirectory = new File(destinationDatabaseFile.getParent());
                                                                // An existing app database is removed first. A
                                                                // failed delete is only logged, and the copy still
                                                                // runs because FileOutputStream without append
                                                                // truncates the file it opens.
                                                                if (destinationDatabaseFile.exists()) {
                                                                    boolean deleteResult = destinationDatabaseFile.delete();
                                                                    if (!deleteResult)
                                                                        Log.i("importBackup", "Error delete database");
                                                                }
                                                                //Create destination directory is it does not exists
                                                                if (!databaseDirectory.exists()) {
                                                                    // mkdir creates only the last directory level, so
                                                                    // the parent of the databases directory must already
                                                                    // exist.
                                                                    boolean directoryCreation = databaseDirectory.mkdir();
                                                                    if (!directoryCreation)
                                                                        Log.i("importBackup", "Unable to create databases directory");
                                                                }

                                                                FileChannel source = null;
                                                                FileChannel destination = null;
                                                                try {
                                                                    source = new FileInputStream(file).getChannel();
                                                                    destination = new FileOutputStream(destinationDatabaseFile).getChannel();
                                                                    // Copies the whole backup, from position 0 up to the
                                                                    // source size, into the app database file.
                                                                    destination.transferFrom(source, 0, source.size());
                                                                } catch (IOException ex) {
                                                                    Log.i("ImportUserFromat", String.format("Error copy file:%s", ex.getMessage()));
                                                                    // On a copy error the user sees the message, and the
                                                                    // method returns before the credentials are stored
                                                                    // or the screen is closed.
                                                                    TeltariaPosApp.showAlert(AccountActivity.this, String.format("Error copy file:%s", ex.getMessage()));
                                                                    return;
                                                                } finally {
                                                                    // Both channels are closed whether the copy
                                                                    // succeeded or not; errors while closing are
                                                                    // ignored.
                                                                    try {
                                                                        if (source != null)
                                                                            source.close();
                                                                        if (destination != null)
                                                                            destination.close();
                                                                    } catch (IOException ignored) {
                                                                    }
                                                                }

                                                                // The typed credentials are stored in Manager only
                                                                // after a successful copy, and then the screen
                                                                // reports RESULT_OK.
                                                                Manager.getManager().setUserName(inputEmail.getText().toString());
                                                                Manager.getManager().setPassword(inputPassword.getText().toString());
                                                                // close login screen
                                                                AccountActivity.this.setResult(RESULT_OK);
                                                                AccountActivity.this.finish();
                                                            } catch (Throwable th) {
                                                                // fileSelected cannot declare checked exceptions, so
                                                                // any throwable is passed to rethrow, which lets it
                                                                // propagate unchanged without wrapping.
                                                                throw rethrow(th);
                                                            }
                                                        }

                                                        // Rethrows any throwable without declaring it
                                                        @SuppressWarnings("unchecked")
                                                        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                                                            // The cast to the type parameter T is erased and not
                                                            // checked at run time, so the original throwable is
                                                            // thrown as it is. The RuntimeException return type
                                                            // only lets the caller write "throw rethrow(th)".
                                                            throw (T) thrown;
                                                        }
                                                    });
                                                    fileDialog.showDialog();
                                                }
                                            }
                                        };
                                        // The storage request receives the picker step, which was
                                        // just stored in afterPermissionRun.
                                        TeltariaPosApp.askStoragePermission(AccountActivity.this, false, afterPermissionRun);
                                    }
                                };
                                // The read-phone step is stored first, so a read-phone grant that
                                // arrives through the callback continues to the storage request.
                                afterPermissionRun = readPhoneRun;
                                TeltariaPosApp.askReadPhonePermission(AccountActivity.this, false, afterPermissionRun);
                            }
                        });
                    }
                });
            }
        });

        findViewById(R.id.btnChangeServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeServer();
            }
        });

        currentServerAddress = (TextView) findViewById(R.id.account_current_server_label);
        updateServerAddress();


        this.currentServerAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps stop counting at 7, so extra taps do not change the unlock condition.
                if (beforeBackupClick < 7) {
                    beforeBackupClick++;
                }
            }
        });

        this.currentServerAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long-press needs at least seven earlier taps. On an earlier long-press the
                // counter resets, so the taps must be repeated.
                if (beforeBackupClick > 6) {
                    TeltariaPosApp.showConfirmAlert(AccountActivity.this, getResources().getString(R.string.login_show_backup_msg),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Once the button is revealed, both listeners are removed so
                                    // the unlock cannot be triggered again.
                                    loadBackupBtn.setVisibility(View.VISIBLE);
                                    currentServerAddress.setOnLongClickListener(null);
                                    currentServerAddress.setOnClickListener(null);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    // The other runnable clears the tap count, so the seven taps
                                    // must be repeated.
                                    beforeBackupClick = 0;
                                }
                            }
                    );
                } else {
                    beforeBackupClick = 0;
                }
                // Returning true consumes the long-press, so the click listener does not also
                // count it as a tap.
                return true;
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The read-phone case falls through to the storage case, so both grants resume
            // afterPermissionRun. Only the first result is checked, and a denial does nothing,
            // which leaves the user to tap the action again.
            case TeltariaPosApp.PERMISSIONS_REQUEST_READ_PHONE_STATE:
            case TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (afterPermissionRun != null) {
                        afterPermissionRun.run();
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled registration, leaves the login screen open.
        if (requestCode == ACTION_REGISTER && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Takes the email and password as params[0] and params[1]. Its result is null on success, or
     * an error message to show.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, String> {

        private String userName;
        private String password;

        @Override
        protected void onPreExecute() {
            loginErrorMsg.setTextColor(Color.WHITE);
            loginErrorMsg.setText(R.string.activity_account_connecting);
            // The login button stays disabled until onPostExecute, which prevents a second login
            // task from starting while one is running.
            btnLogin.setEnabled(false);
            connectProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            userName = params[0];
            password = params[1];

            ConnectivityManager connectivityManager
                    = (ConnectivityManager) AccountActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts a network that is still connecting as available; the server call itself
            // reports any later failure.
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            if (isConnected) {
                // The credentials are placed in Manager before login is called, and cleared again
                // when login fails, so a failed attempt leaves no credentials behind.
                Manager.getManager().setUserName(userName);
                Manager.getManager().setPassword(password);
                // Try to login
                if (SyncManager.getInstance().login(null)) {
                    // After a successful login, the existing local database file is deleted. A
                    // failed delete is only logged and does not change the result.
                    File destinationDatabaseFile = new File(DatabaseManager.getDbPath());
                    if (destinationDatabaseFile.exists()) {
                        boolean deleteResult = destinationDatabaseFile.delete();
                        if (!deleteResult)
                            Log.i("removeAccount", "Error delete database");
                    }
                    return null;
                } else {
                    Manager.getManager().setUserName(null);
                    Manager.getManager().setPassword(null);
                    // Returns the error text recorded by SyncManager, which onPostExecute shows in
                    // red.
                    return SyncManager.getInstance().getLastSyncError();
                }
            }
            // Without a network, a fixed English message is returned and no credentials are set.
            return "No internet connection";
        }

        @Override
        protected void onPostExecute(String success) {
            super.onPostExecute(success);
            btnLogin.setEnabled(true);
            connectProgress.setVisibility(View.GONE);
            if (success != null) {
                // Error !
                loginErrorMsg.setTextColor(Color.RED);
                loginErrorMsg.setText(success);
            } else {
                // Success !
                loginErrorMsg.setText(null);
                AccountActivity.this.setResult(RESULT_OK);
                AccountActivity.this.finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Marks the back press as a cancellation, so the caller can tell it apart from a
        // successful login.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Joins the base URL and its parameters with "?" only when parameters exist. For example, base
     * "srv/api" with params "k=1" shows "srv/api?k=1", and with empty params shows just "srv/api".
     */
    private void updateServerAddress() {
        if (Manager.getManager().getBaseURLParams().equals(""))
            currentServerAddress.setText(String.format(getString(R.string.account_current_server_label), Manager.getManager().getBaseURL()));
        else
            currentServerAddress.setText(String.format(getString(R.string.account_current_server_label), Manager.getManager().getBaseURL() + "?" + Manager.getManager().getBaseURLParams()));
    }

    private void changeServer() {
        showServerInput();
    }

    private void showServerInput() {
        final Dialog alert = new Dialog(this, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.dialog_input_text);
        final EditText editText = (EditText) alert.findViewById(R.id.inputText);
        // The field is prefilled in the same joined form that the label shows, so confirming
        // without edits splits it back into the same base and parameters.
        if (Manager.getManager().getBaseURLParams().equals("")) {
            editText.setText(Manager.getManager().getBaseURL());
        } else {
            editText.setText(Manager.getManager().getBaseURL() + "?" + Manager.getManager().getBaseURLParams());
        }

        alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input leaves both settings unchanged, but the dialog is still dismissed.
                if (editText.length() > 0) {
                    String txt = editText.getText().toString();
                    String[] parts;
                    String data;
                    // The text is split at "?": "srv/api?k=1" becomes base "srv/api" and params
                    // "k=1", and text without "?" stores empty params.
                    if (txt.contains("?")) {
                        // keep trailing empty parts so an address ending in "?" still yields two parts
                        parts = txt.split("\\?", -1);
                        txt = parts[0];
                        data = parts[1];
                    } else {
                        data = "";
                    }
                    Manager.getManager().setBaseURL(txt);
                    Manager.getManager().setBaseURLParams(data);
                    // Refreshes the label so it shows the values just saved to Manager.
                    updateServerAddress();
                }
                alert.dismiss();
            }
        });
        alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();

    }

}
