/*
 * Hosts three tabs (general, log, settings) and keeps pending sync settings for them. The sync
 * type, action type, log type and document count are loaded lazily from Manager on first read and
 * held as nullable Integers. Public setters change them without touching Manager. On back, whether
 * from the system or the header, each value that was read or set is written to Manager. A granted
 * READ_PHONE_STATE permission result starts a sync.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;

public class SyncActivity extends FragmentActivity {
    /**
     * Null means the value was never read or set; only non-null values are written back in
     * onBackPressed.
     */
    private Integer syncType;
    private Integer syncActionType;
    private Integer syncLogType;
    private Integer syncDocsNr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        View header = findViewById(R.id.headerArea);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header goes through onBackPressed, so pending settings are saved
                // exactly as with the back key.
                onBackPressed();
            }
        });

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab call, because the tab host needs the fragment manager
        // and content container to create the tab fragments.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        setNewTab(tabHost, "general", R.string.sync_activity_tab_general_title, R.drawable.sync_48, SyncPageGeneral.class, null);
        setNewTab(tabHost, "log", R.string.sync_activity_tab_log_title, R.drawable.log_48, SyncPageLog.class, null);
        setNewTab(tabHost, "settings", R.string.sync_activity_tab_settings_title, R.drawable.settings_general_48, SyncPageSettings.class, null);
    }

    @Override
    public void onBackPressed() {
        if (syncType != null) {
            Manager.getManager().setSyncType(syncType);
        }
        if (syncActionType != null) {
            Manager.getManager().setSyncActionType(syncActionType);
        }
        if (syncLogType != null) {
            Manager.getManager().setSyncLogType(syncLogType);
        }
        if (syncDocsNr != null) {
            Manager.getManager().setSyncDocsNr(syncDocsNr);
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Check which request we're responding to
        if (requestCode == TeltariaPosApp.PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Make sure the request was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first grant result is checked; if the request was denied or cancelled
                // (empty results), nothing happens.
                SyncManager.getInstance().StartSync();
            }
        }
    }

    /**
     * The tag names the tab inside the host; the fragment class is created when the tab is shown,
     * with args as its arguments (null for all three tabs).
     */
    private void setNewTab(FragmentTabHost tabHost, String tag, int titleResId, int imgIdDrawable, Class<?> fragmentClass, Bundle args) {
        TabHost.TabSpec tabSpec;
        tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), tabHost.getTabWidget(), titleResId, imgIdDrawable));
        tabHost.addTab(tabSpec, fragmentClass, args);
    }

    private View getTabIndicator(Context context, TabWidget parent, int titleResId, int imgIdDrawable) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each tab indicator is an icon above a title, inflated from a shared tab layout.
        View root = inflater.inflate(R.layout.activity_records_tab, parent, false);
        ImageView image = root.findViewById(R.id.imageView);
        image.setImageResource(imgIdDrawable);
        TextView title = root.findViewById(R.id.textView);
        title.setText(titleResId);

        return root;
    }

    /**
     * The first call caches Manager's value; later calls return the cached or newly set value, so
     * a tab sees unsaved changes made in another tab.
     */
    public int getSyncType() {
        if (syncType == null) {
            syncType = Manager.getManager().getSyncType();
        }
        return syncType;
    }

    public int getSyncActionType() {
        if (syncActionType == null) {
            syncActionType = Manager.getManager().getSyncActionType();
        }
        return syncActionType;
    }

    public int getSyncDocsNr() {
        if (syncDocsNr == null) {
            syncDocsNr = Manager.getManager().getSyncDocsNr();
        }

        return syncDocsNr;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public void setSyncActionType(int syncActionType) {
        this.syncActionType = syncActionType;
    }

    public void setSyncDocsNr(int syncDocsNr) {
        this.syncDocsNr = syncDocsNr;
    }

    public int getSyncLogType() {
        if (syncLogType == null) {
            syncLogType = Manager.getManager().getSyncLogType();
        }

        return syncLogType;
    }

    public void setSyncLogType(int syncLogType) {
        this.syncLogType = syncLogType;
    }
}
