/*
 * Fragment showing sync settings as radio buttons and a number field, reading the current values
 * from the hosting SyncActivity and writing any change back through its setters. onAttach stores
 * the activity, which onCreateView then uses both to preset each control and inside every
 * listener, so onAttach must have run first. Each radio button is preset before its listener is
 * attached, and only a button turning checked writes a value. The list of action types is shown
 * only while the on-action sync type is checked.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.SyncManager;

public class SyncPageSettings extends Fragment {

    /**
     * Set in onAttach and null until then; every getter and setter call in onCreateView and its
     * listeners goes through it.
     */
    SyncActivity syncActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a SyncActivity; any other host throws
        // ClassCastException here.
        syncActivity = (SyncActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sync_settings, container, false);

        RadioButton radioButton;
        final RadioGroup syncActionList;

        // Sync Type - Automat
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_auto);
        // setChecked runs before the listener is attached, so presetting the saved value does not
        // call setSyncType back.
        radioButton.setChecked(syncActivity.getSyncType() == SyncManager.SYNC_AUTO);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // A button turning unchecked is ignored, so only the newly selected option writes
                // its value.
                if (isChecked) {
                    syncActivity.setSyncType(SyncManager.SYNC_AUTO);
                }
            }
        });

        // Sync Type - Manual
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_manual);
        radioButton.setChecked(syncActivity.getSyncType() == SyncManager.SYNC_MANUAL);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncType(SyncManager.SYNC_MANUAL);
                }
            }
        });

        // Sync Type - On Schedule
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_on_schedule);
        radioButton.setChecked(syncActivity.getSyncType() == SyncManager.SYNC_ON_SCHEDULE);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncType(SyncManager.SYNC_ON_SCHEDULE);
                }
            }
        });

        // Sync Type - On Action
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_on_action);
        syncActionList = (RadioGroup) rootView.findViewById(R.id.sync_on_action_list);

        radioButton.setChecked(syncActivity.getSyncType() == SyncManager.SYNC_ON_ACTION);
        // Initial visibility follows the preset state, because the listener below is not yet
        // attached and won't fire for it.
        if (radioButton.isChecked()) {
            syncActionList.setVisibility(View.VISIBLE);
        } else {
            syncActionList.setVisibility(View.GONE);
        }

        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncType(SyncManager.SYNC_ON_ACTION);
                    syncActionList.setVisibility(View.VISIBLE);
                } else {
                    // When this option turns unchecked the action list is only hidden; the stored
                    // action type is not reset.
                    syncActionList.setVisibility(View.GONE);
                }
            }
        });

        // Sync Action Type - Z Report
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_on_action_list_reportz);
        // Action type and log type keep their own stored values, so these presets do not depend on
        // the sync type chosen above.
        radioButton.setChecked(syncActivity.getSyncActionType() == SyncManager.SYNC_ACTION_Z);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncActionType(SyncManager.SYNC_ACTION_Z);
                }
            }
        });

        // Sync Action Type - X Report
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_on_action_list_reportx);
        radioButton.setChecked(syncActivity.getSyncActionType() == SyncManager.SYNC_ACTION_X);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncActionType(SyncManager.SYNC_ACTION_X);
                }
            }
        });

        // Sync log type - All
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_log_all);
        radioButton.setChecked(syncActivity.getSyncLogType() == SyncManager.LOG_SYNC_ALL);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncLogType(SyncManager.LOG_SYNC_ALL);
                }
            }
        });

        // Sync log type - Error
        radioButton = (RadioButton) rootView.findViewById(R.id.sync_log_errors);
        radioButton.setChecked(syncActivity.getSyncLogType() == SyncManager.LOG_SYNC_ERRORS);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    syncActivity.setSyncLogType(SyncManager.LOG_SYNC_ERRORS);
                }
            }
        });

        EditText editText;
        // Number of documents to sync
        editText = (EditText) rootView.findViewById(R.id.sync_documents_nr_editText);
        // The stored count is written before the watcher is added, so filling the field does not
        // call setSyncDocsNr.
        editText.setText(String.valueOf(syncActivity.getSyncDocsNr()));
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String editTextContent = s.toString();
                // Each change stores the current number: typing 2 then 5 calls setSyncDocsNr(2)
                // then setSyncDocsNr(25). An empty field is skipped, so deleting the 5 and then
                // the 2 leaves 2 stored.
                if (!editTextContent.equals("")) {
                    syncActivity.setSyncDocsNr(Integer.parseInt(editTextContent));
                }
            }

            //Ignored
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            //Ignored
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return rootView;
    }
}
