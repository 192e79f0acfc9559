package com.teltaria.sedonapos.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;

/**
 * Settings page for the account: shows the logged-in user and the server, changes the account, and
 * holds the automatic backup options that SyncManager reads. Each control writes its change straight
 * to Manager.
 */
public class SettingsPageAccount extends Fragment implements SettingsOnLanguageChanged {
    private TextView accountTitleLabel;
    private TextView userLabel;
    private TextView serverLabel;
    private Button changeAccountButton;
    private TextView backupTitleLabel;
    private CheckBox autoBackupCheckBox;
    private TextView backupNrLabel;
    private TextView backupDocNrLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_settings_page_account, container, false);

        accountTitleLabel = (TextView) rootView.findViewById(R.id.settings_account_title_label);
        userLabel = (TextView) rootView.findViewById(R.id.settings_account_user_label);
        serverLabel = (TextView) rootView.findViewById(R.id.settings_account_server_label);
        backupTitleLabel = (TextView) rootView.findViewById(R.id.settings_account_backup_title_label);
        backupNrLabel = (TextView) rootView.findViewById(R.id.settings_account_backup_nr_label);
        backupDocNrLabel = (TextView) rootView.findViewById(R.id.settings_account_backup_doc_nr_label);

        // Change account: after the confirmation the stored user is forgotten and the database
        // closed, and the basket restarts the app when Settings closes, so MainActivity finds no
        // account and opens AccountActivity.
        changeAccountButton = (Button) rootView.findViewById(R.id.settings_account_change_button);
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeltariaPosApp.showConfirmAlert(getActivity(), getString(R.string.settings_account_change_ask), new Runnable() {
                    @Override
                    public void run() {
                        Manager.getManager().setUserName(null);
                        Manager.getManager().setPassword(null);
                        Manager.getManager().resetDb();
                        Manager.getManager().getCurrentBasket().setRestartApp(true);
                    }
                });
            }
        });

        // Auto backup. The stored value is applied before the listener is attached, so restoring
        // it does not write it back.
        autoBackupCheckBox = (CheckBox) rootView.findViewById(R.id.settings_account_auto_backup_checkbox);
        autoBackupCheckBox.setChecked(Manager.getManager().getAutoBackup());
        autoBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching off ends SyncManager's backup thread after its current copy; switching
                // on takes effect at the next saved document, when SyncManager starts the thread.
                Manager.getManager().setAutoBackup(isChecked);
            }
        });

        // Number of backup files the copies rotate through
        EditText backupNrEdit = (EditText) rootView.findViewById(R.id.settings_account_backup_nr_edit);
        backupNrEdit.setText(String.valueOf(Manager.getManager().getAutoBackupNr()));
        backupNrEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String editTextContent = s.toString();
                // An emptied field keeps the last stored number instead of writing zero.
                if (!editTextContent.equals("")) {
                    Manager.getManager().setAutoBackupNr(Integer.parseInt(editTextContent));
                }
            }

            //Ignored
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            //Ignored
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Number of documents after which a backup is made
        EditText backupDocNrEdit = (EditText) rootView.findViewById(R.id.settings_account_backup_doc_nr_edit);
        backupDocNrEdit.setText(String.valueOf(Manager.getManager().getAutoBackupAfterDocNr()));
        backupDocNrEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String editTextContent = s.toString();
                if (!editTextContent.equals("")) {
                    Manager.getManager().setAutoBackupAfterDocNr(Integer.parseInt(editTextContent));
                }
            }

            //Ignored
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            //Ignored
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        OnLanguageChanged();

        return rootView;
    }

    /**
     * Sets every text of the page from the resources, so after a language change the page shows
     * the new language. The user and server values themselves are re-read too.
     */
    @Override
    public void OnLanguageChanged() {
        accountTitleLabel.setText(R.string.settings_title_account);
        userLabel.setText(String.format(getString(R.string.settings_account_user_label), Manager.getManager().getUserName()));
        serverLabel.setText(String.format(getString(R.string.account_current_server_label), Manager.getManager().getBaseURL()));
        changeAccountButton.setText(R.string.settings_account_change);
        backupTitleLabel.setText(R.string.settings_account_backup_title);
        autoBackupCheckBox.setText(R.string.settings_account_auto_backup);
        backupNrLabel.setText(R.string.settings_account_backup_nr_label);
        backupDocNrLabel.setText(R.string.settings_account_backup_doc_nr_label);
    }
}
