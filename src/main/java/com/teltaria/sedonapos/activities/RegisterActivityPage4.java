/*
 * Final wizard page: when selected, it shows a progress bar and passes the collected RegisterInfo
 * to SyncManager.register on a background thread. On failure it shows the last sync error and
 * re-enables Previous. On success it calls Manager.resetDb, deletes the database file, and hands
 * the new email and password to Manager. It then sets RESULT_OK and enables the finish button.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.RegisterInfo;
import com.teltaria.sedonapos.printer.PageSelected;

import java.io.File;

public class RegisterActivityPage4 extends Fragment implements PageSelected {

    private RegisterActivity baseActivity;
    private TextView progressTextView;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (RegisterActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_register_page4, container, false);

        progressBar = view.findViewById(R.id.register_progress);
        progressBar.setVisibility(View.INVISIBLE);

        progressTextView = view.findViewById(R.id.register_progress_label);

        return view;
    }

    @Override
    public void onPageSelected(int currentPosition) {
        // Both buttons stay off while the request runs, so the user can neither go back nor finish
        // midway. Each later selection of this page starts another request.
        baseActivity.setPreviousEnabled(false);
        baseActivity.setNextEnabled(false);
        baseActivity.setNextText(R.string.fiscal_printer_config_finish_button);

        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... nothings) {
                // register runs here, off the UI thread; its Boolean result reaches onPostExecute
                // on the UI thread.
                return SyncManager.getInstance().register(baseActivity.getRegisterInfo());
            }

            @Override
            protected void onPostExecute(Boolean registerSucceded) {
                progressBar.setVisibility(View.INVISIBLE);
                // On failure only Previous is re-enabled, so earlier pages can be corrected. The
                // label turns red and shows a fixed message, with the last sync error on a second
                // line.
                if (!registerSucceded) {
                    baseActivity.setPreviousEnabled(true);

                    progressTextView.setTextColor(Color.RED);
                    progressTextView.setText(String.format("%s\n%s",
                            "Eroare la creare contului.",
                            SyncManager.getInstance().getLastSyncError()));
                } else {
                    // The database is reset and its file deleted before the new credentials are
                    // stored. If the file exists but cannot be deleted, an alert is shown,
                    // Previous is re-enabled and the method returns. In that case RESULT_OK is
                    // never set and Next stays off.
                    Manager.getManager().resetDb();
                    File f = new File(DatabaseManager.getDbPath());
                    if (f.exists()) {
                        if (!f.delete()) {
                            TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.activity_settings_remove_databse));
                            baseActivity.setPreviousEnabled(true);
                            return;
                        }
                    }

                    RegisterInfo newUser = baseActivity.getRegisterInfo();
                    Manager.getManager().setUserName(newUser.email);
                    Manager.getManager().setPassword(newUser.parola);
                    // RESULT_OK is what the activity returns to its caller once the account exists
                    // and the old database file is gone.
                    baseActivity.setResult(Activity.RESULT_OK);

                    progressTextView.setText("Contul dumneavoasta de TeltariaPos a fost creat.\nVa multumim");

                    baseActivity.setPreviousEnabled(false);
                    // Next now carries the finish label set when the page was selected.
                    baseActivity.setNextEnabled(true);
                }
            }
        }.execute();
    }

    @Override
    public boolean beforeLeave() {
        // Always true; this page controls leaving by enabling and disabling the buttons instead.
        return true;
    }
}
