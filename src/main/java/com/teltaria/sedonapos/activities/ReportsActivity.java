/*
 * Shows reports in two tabs, local and online, each backed by a fragment, and holds the client
 * filter state that local reports use. The local fragment stores its report list in localReports.
 * When a result with request code 998 arrives, onActivityResult updates useClient and clientId and
 * asks the second local report to refresh. Tapping the header area acts like Back.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.teltaria.sedonapos.pojos.Report;

import java.util.ArrayList;

public class ReportsActivity extends FragmentActivity {

    //----- Local report mode ----
    public boolean useClient = false;
    /**
     * useClient false with a null clientId means no filter was chosen. Otherwise clientId is null,
     * 0 or a client id, depending on the returned result.
     */
    public Integer clientId = null;

    /**
     * Replaced by ReportsLocalFragment.onCreate with that fragment's own list; it stays empty
     * until that fragment is created.
     */
    ArrayList<Report> localReports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Manager.getManager().getDb().getDepartments(false);

        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        setNewTab(tabHost, "local", R.string.activity_reports_local_report_title, R.drawable.reports_local_50, ReportsLocalFragment.class, null);
        setNewTab(tabHost, "online", R.string.activity_reports_online_report_title, R.drawable.reports_online_50, ReportsOnlineFragment.class, null);
    }

    /**
     * The fourth argument becomes the indicator's image resource, e.g.
     * R.drawable.reports_local_50, while labelId supplies the tab text.
     */
    private void setNewTab(FragmentTabHost host, String tag, int labelId, int stringId, Class<?> content, Bundle args) {
        TabHost.TabSpec tabSpec = host.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(host.getContext(), host.getTabWidget(), labelId, stringId));
        host.addTab(tabSpec, content, args);
    }

    private View getTabIndicator(Context context, TabWidget tabView, int labelId, int selector) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_reports_tab, tabView, false);
        ImageView imgView = view.findViewById(R.id.imageView);
        imgView.setImageResource(selector);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(labelId);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 998 is handled. A cancelled result, or one with no extras, changes
        // nothing.
        if (requestCode == 998) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bd = data.getExtras();
                if (bd != null) {
                    if (bd.containsKey("Option")) {
                        int opt = bd.getInt("Option");
                        if (opt == ClientsActivity.ALL_CLIENTS_OPTION) { //clear all
                            useClient = false;
                            clientId = null;
                        } else {
                            useClient = true;
                            if (opt == ClientsActivity.NO_REGISTERED_CLIENTS_OPTION) { //use general client
                                clientId = null;
                            } else if (opt == ClientsActivity.ONLY_REGISTERED_CLIENTS_OPTION) { //no client code
                                clientId = 0;
                            }
                        }

                        // Index 1 is the second report the local fragment adds, the
                        // ReportLocalPeriodOperator. The size check avoids an
                        // IndexOutOfBoundsException before that list is filled.
                        if (localReports != null && localReports.size() > 1)
                            localReports.get(1).updateView();
                    } else if (bd.containsKey("ClientId")) { //use client code
                        useClient = true;
                        // getIntExtra falls back to 0, so a value under ClientId that is not an
                        // int yields clientId 0.
                        clientId = data.getIntExtra("ClientId", 0);

                        if (localReports != null && localReports.size() > 1)
                            localReports.get(1).updateView();
                    }
                }
            }
        }
    }
}
