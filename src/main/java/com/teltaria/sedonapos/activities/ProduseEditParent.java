/*
 * Contract a products screen implements so catalogue code can reach its product list or grid,
 * search field, department list and header area, open product editing, and get the hosting
 * activity.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

public interface ProduseEditParent {
    public AdapterView<ListAdapter> getProductList();

    public SearchEditText getSearchEdit();

    public RecyclerView getDepartmentListView();

    public RelativeLayout getProduseHeaderRightArea();

    public void openEditProduct(int productId);

    public Activity getActivity();
}
