/*
 * Shows the last sync's date and success, the running sync's progress, and a label for the current
 * sync type. The view registers a Handler with SyncManager and refreshes whenever a message with
 * what 0 arrives. It unregisters that handler in onDestroy. "Sync now" asks for phone-state
 * permission through TeltariaPosApp and passes syncRun, which calls SyncManager.StartSync.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.SyncManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SyncPageGeneral extends Fragment {
    private SyncActivity syncActivity;
    private SyncManager syncManager;
    private SimpleDateFormat dateFormat;

    private TextView lastSyncDate;
    private TextView lastSyncSuccess;
    private TextView nextSyncDate;

    private ProgressBar syncProgressBar;
    private TextView syncProgressMessage;

    private Handler handler;

    /**
     * Handed to askReadPhonePermission; it uses syncManager, which onCreate assigns before any
     * view or click exists.
     */
    private Runnable syncRun = new Runnable() {
        @Override
        public void run() {
            syncManager.StartSync();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        syncActivity = (SyncActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance();
        // Day.month.year with 24-hour time; Locale.US fixes the digits regardless of device
        // locale.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
    }

    @Override
    public void onDestroy() {
        // handler exists only once onCreateView has run, so a fragment whose view was never built
        // has nothing to remove.
        if (syncManager != null && handler != null) {
            syncManager.removeHandler(handler);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_sync_page_general, container, false);

        lastSyncDate = root.findViewById(R.id.sync_last_sync_date);
        lastSyncSuccess = root.findViewById(R.id.sync_last_sync_status);
        nextSyncDate = root.findViewById(R.id.sync_next_sync_date);

        Button syncNowButton = root.findViewById(R.id.sync_now_button);
        syncNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeltariaPosApp.askReadPhonePermission(syncActivity, false, syncRun);
            }
        });

        syncProgressBar = root.findViewById(R.id.sync_progress);
        syncProgressMessage = root.findViewById(R.id.sync_progress_message);

        // Must follow the findViewById calls, since the first refresh writes into those views.
        addHander();

        return root;
    }

    /**
     * A SyncManager state of 0 shows the stored result and hides progress; any other state shows
     * "in progress", the current progress text and the progress bar. The last label comes from the
     * activity's sync type, which may be an unsaved change; a type matching no case leaves the
     * label as it was.
     */
    private void getSyncState() {
        // State 0 means no sync is running
        if (syncManager.getSyncState() == 0) {
            if (syncManager.getLastSyncDate() != null) {
                lastSyncDate.setText(dateFormat.format(syncManager.getLastSyncDate()));
            } else {
                lastSyncDate.setText(syncActivity.getString(R.string.sync_activity_last_sync_unknown));
            }

            if (syncManager.getLastSyncSuccess()) {
                lastSyncSuccess.setText(syncActivity.getString(R.string.sync_activity_yes));
            } else {
                lastSyncSuccess.setText(syncActivity.getString(R.string.sync_activity_no));
            }

            syncProgressBar.setVisibility(View.GONE);
            syncProgressMessage.setVisibility(View.GONE);
            syncProgressMessage.setText(null);
        } else if (syncManager.getSyncState() != 0) {
            lastSyncDate.setText(syncActivity.getString(R.string.sync_activity_in_progress));
            lastSyncSuccess.setText("...");

            syncProgressBar.setVisibility(View.VISIBLE);
            syncProgressMessage.setVisibility(View.VISIBLE);
            syncProgressMessage.setText(syncManager.getSyncProgress());
        }

        int syncType = syncActivity.getSyncType();
        switch (syncType) {
            case SyncManager.SYNC_ON_ACTION:
                nextSyncDate.setText(syncActivity.getString(R.string.sync_activity_sync_type_onaction));
                break;

            case SyncManager.SYNC_ON_SCHEDULE:
                nextSyncDate.setText(syncActivity.getString(R.string.sync_activity_sync_type_onschedule));
                break;

            case SyncManager.SYNC_AUTO:
                nextSyncDate.setText(syncActivity.getString(R.string.sync_activity_sync_type_auto));
                break;

            case SyncManager.SYNC_MANUAL:
                nextSyncDate.setText(syncActivity.getString(R.string.sync_activity_sync_type_manual));
                break;
        }
    }

    /**
     * The first call creates and registers the handler after an initial refresh. If the view is
     * recreated, later calls only refresh, so SyncManager never holds two handlers for this
     * fragment.
     */
    private void addHander() {
        if (handler != null) {
            getSyncState();
            return;
        }

        handler = new WeakRefHandler(this);
        getSyncState();
        syncManager.addHandler(handler);
    }

    /**
     * Holds the fragment weakly so SyncManager's reference to the handler does not keep the
     * fragment alive; messages after it is collected are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<SyncPageGeneral> fragmentRef;

        WeakRefHandler(SyncPageGeneral fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SyncPageGeneral fragment = fragmentRef.get();
            if (null == fragment)
                return;

            if (msg.what == 0) {
                fragment.getSyncState();
            }
        }
    }
}
