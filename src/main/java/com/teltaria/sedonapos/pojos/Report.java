/*
 * Contract for a report entry: it supplies its view, two description lines and an image resource,
 * accepts the hosting ReportsActivity and refreshes on updateView.
 */
package com.teltaria.sedonapos.pojos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.sedonapos.activities.ReportsActivity;

public interface Report {
    View getReportView(LayoutInflater layoutInflater, ViewGroup container);

    void setBaseActivity(ReportsActivity baseActivity);

    String getDesc1();

    String getDesc2();

    int getImageId();

    void updateView();
}
