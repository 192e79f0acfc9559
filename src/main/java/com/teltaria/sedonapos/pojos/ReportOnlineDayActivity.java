/*
 * Report entry whose view is inflated from a fixed layout and whose two descriptions and icon are
 * constants.
 */
package com.teltaria.sedonapos.pojos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.ReportsActivity;

public class ReportOnlineDayActivity implements Report {

    private Activity baseActivity;

    /**
     * Accepts any Activity, while setBaseActivity takes a ReportsActivity; both write the same
     * field.
     */
    public ReportOnlineDayActivity(Activity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public View getReportView(LayoutInflater layoutInflater, ViewGroup container) {
        // attachToRoot is false, so container only supplies layout parameters and the caller must
        // add the returned view itself.
        return layoutInflater.inflate(R.layout.activity_reports_local_day_operator, container, false);
    }

    @Override
    public void setBaseActivity(ReportsActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public String getDesc1() {
        return "Raport activitate zilnica";
    }

    @Override
    public String getDesc2() {
        return "vanzari, incsari, etc";
    }

    @Override
    public int getImageId() {
        return R.drawable.doc_invoice_48;
    }

    @Override
    public void updateView() {

    }
}
