/*
 * Shows the product catalogue for browsing and editing, with products in a list or grid and
 * departments in a horizontal strip. onCreate loads measure units, departments and products
 * through the database and looks up the views. It then builds a ProductsCatalog with itself as the
 * ProduseEditParent, through which the catalogue reaches those views and opens the edit screen. On
 * leaving, the search text may be saved and the selected department is recorded. A successful edit
 * refreshes the departments.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.ProductsCatalog;
import com.teltaria.sedonapos.managers.Manager;

public class ProductsActivity extends Activity implements ProduseEditParent {

    private AdapterView<ListAdapter> productList;

    private SearchEditText searchEdit;
    private RecyclerView departmentListview;

    private RelativeLayout produseHeaderRightArea;

    private ProductsCatalog prodCatalog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        //add the close function in dialog
        RelativeLayout relLayout;
        relLayout = (RelativeLayout) findViewById(R.id.produseHeaderArea);
        relLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductsActivity.this.onBackPressed();
            }
        });

        produseHeaderRightArea = (RelativeLayout)findViewById(R.id.produseHeaderRightArea);

        Manager.getManager().getDb().getMeasureUnits();
        // The argument is the negation of the show-inactive setting.
        Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts());
        Manager.getManager().getDb().getProducts();

        // Style 0 uses the ListView and any other value the GridView. Both are held as
        // AdapterView<ListAdapter>, and only the chosen one is made visible here.
        if (Manager.getManager().getProductDisplayStyle() == 0) {
            productList = (ListView)findViewById(R.id.products_products_List);
            productList.setVisibility(View.VISIBLE);
        } else {
            productList = (GridView)findViewById(R.id.products_products_Grid);
            productList.setVisibility(View.VISIBLE);
        }

        searchEdit = (SearchEditText)findViewById(R.id.products_searcht);

        departmentListview = (RecyclerView)findViewById(R.id.products_departments);
        departmentListview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Created only after every view the getters return has been looked up, so those getters no
        // longer hand back null.
        prodCatalog = new ProductsCatalog(this);

        prodCatalog.configureLayout();
    }

    @Override
    public void onBackPressed() {
        // Saved before super.onBackPressed, while the search field still holds what was typed, and
        // only when keeping the last search is enabled.
        if (Manager.getManager().getProdusSearchKeepLast()) {
            Manager.getManager().setProdusLastSearch(searchEdit.getText().toString());
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        prodCatalog.setLastSelectedDepartment();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard opened by the search field when the screen loses focus.
        if (searchEdit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an edit that returned RESULT_OK refreshes the departments; cancelled edits change
        // nothing.
        if ((requestCode == ProductsCatalog.EDIT_PRODUCT_ACTION) && (resultCode == RESULT_OK)) {
            prodCatalog.refreshDepartmentsAdapter();
        }
    }

    @Override
    public AdapterView<ListAdapter> getProductList() {
        return productList;
    }

    @Override
    public SearchEditText getSearchEdit() {
        return searchEdit;
    }

    @Override
    public RecyclerView getDepartmentListView() {
        return departmentListview;
    }

    @Override
    public RelativeLayout getProduseHeaderRightArea() {
        return produseHeaderRightArea;
    }

    @Override
    public void openEditProduct(int productId) {
        // The result comes back to onActivityResult under EDIT_PRODUCT_ACTION.
        Intent intent = new Intent(this, ProductsDetails.class);
        intent.putExtra("productId", productId);
        startActivityForResult(intent, ProductsCatalog.EDIT_PRODUCT_ACTION);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
