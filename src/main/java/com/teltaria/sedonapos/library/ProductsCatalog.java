/*
 * Runs the product catalog screen of a ProduseEditParent, which has a horizontal department strip,
 * a product list or grid, and a search box. The selected department, or debounced search text,
 * becomes a filter string for the product adapter. Clicking a product applies the sale and active
 * rules, may ask for quantity or price or start a scale reading, and then adds the product to the
 * current basket. Long presses open dialogs for department details, product editing and the
 * product display format, and a popup menu toggles inactive and out-of-stock items. The department
 * adapter's selectedDeparmentIndex and scrollOffset are shared state, saved through Manager as
 * "index,offset". configureLayout must run before the other instance methods, because it creates
 * both adapters; the two static factories need no instance.
 */
package com.teltaria.sedonapos.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketPriceDialog;
import com.teltaria.sedonapos.activities.BasketQuantityDialog;
import com.teltaria.sedonapos.activities.DepartmentListAdapter2;
import com.teltaria.sedonapos.activities.DrawableClickListener;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.activities.HelveticaTextView;
import com.teltaria.sedonapos.activities.ItemClickSupport;
import com.teltaria.sedonapos.activities.ProductsDetails;
import com.teltaria.sedonapos.activities.ProduseEditParent;
import com.teltaria.sedonapos.activities.RunnableWithParam;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.activities.SettingsFormatDialog;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.scale.ScaleService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProductsCatalog {
    /**
     * Request code that the add-product header passes to startActivityForResult when it opens
     * ProductsDetails.
     */
    public static final int EDIT_PRODUCT_ACTION = 101;
    private ProduseEditParent layout;
    private ProduseListAdapter produseAdapter;
    /**
     * Its selectedDeparmentIndex is a position in the department list as currently shown, so it
     * depends on the show-inactive flag; -1 means nothing is selected.
     */
    private DepartmentListAdapter2 departmentListAdapter;

    public ProductsCatalog(ProduseEditParent activity) {
        this.layout = activity;
    }

    /**
     * With the add permission, the header's right area opens the product editor. Without it, the
     * area is hidden, so no add entry point remains on this screen.
     */
    public void setAddProductPermission() {
        if (OperatorPermission.hasPermission(PermissionFlag.PERMISSION_PRODUCT_ADD))
            layout.getProduseHeaderRightArea().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(layout.getActivity(), ProductsDetails.class);

                    // The extra is the position of the selected department in the visible strip,
                    // not a department id; -1 when none is selected. departmentListAdapter is read
                    // only at click time, after configureLayout has created it.
                    intent.putExtra("depId", departmentListAdapter.selectedDeparmentIndex);

                    layout.getActivity().startActivityForResult(intent, EDIT_PRODUCT_ACTION);
                }
            });
        else layout.getProduseHeaderRightArea().setVisibility(View.GONE);
    }

    /**
     * Order matters: the product adapter must exist before applyDeptProdFilter and the search
     * watcher use it, and the search watcher must be attached before the saved search text is
     * restored, so the restore triggers a search.
     */
    public void configureLayout() {
        setAddProductPermission();

        setProductsAdapter();

        departmentListAdapter = new DepartmentListAdapter2(layout.getActivity());

        layout.getDepartmentListView().setAdapter(departmentListAdapter);

        // A tap selects the department, clears the search box and re-centres the strip; clearing
        // the text also makes the watcher switch back to the department filter.
        ItemClickSupport.addTo(layout.getDepartmentListView()).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                setDepartment(v, recyclerView, position, true);
            }
        });

        // A long press selects the department the same way and offers a details dialog for editing
        // it.
        ItemClickSupport.addTo(layout.getDepartmentListView()).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(final RecyclerView recyclerView, final int position, final View v) {
                final Dialog customDialog = new Dialog(layout.getActivity(), R.style.ThemeDialogCustom);
                customDialog.setContentView(R.layout.activity_departments_long_press_dialog);

                View detailsButton, cancelButton;
                detailsButton = customDialog.findViewById(R.id.detailsButton);
                cancelButton = customDialog.findViewById(R.id.cancelButton);


                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position indexes the list as shown, so it is fetched with the same
                        // show-inactive flag the strip uses.
                        final Department dep = Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts()).getByIndex(position);
                        // Captured before editing, so the callback can tell whether the Active
                        // setting changed.
                        final boolean wasActive = dep.getActive();

                        // getDepartmentDialog only builds a Runnable; running it at once opens the
                        // edit dialog. The long-press menu is then dismissed while the edit dialog
                        // stays open, and the callback runs only after a successful save.
                        getDepartmentDialog(layout.getActivity(), null, dep, new Runnable() {
                            @Override
                            public void run() {
                                // The in-place refresh is enough when the visible list keeps the
                                // same length: Active unchanged, inactive departments shown, or
                                // nothing selected.
                                if(wasActive == dep.getActive() || Manager.getManager().getShowInactiveDepts() || departmentListAdapter.selectedDeparmentIndex < 0)
                                {
                                    departmentListAdapter.notifyDataSetChanged();
                                    applyProductsFilter();
                                } else {
                                    // Otherwise, with inactive departments hidden, a department
                                    // whose Active setting changed was just removed from the
                                    // strip. The selection steps back one, e.g. 3 becomes 2, and
                                    // stays at 0 when already first.
                                    if(departmentListAdapter.selectedDeparmentIndex > 0)
                                        departmentListAdapter.selectedDeparmentIndex--;
                                    // Clamped to the last position of the now shorter active-only
                                    // list, which here is the list as shown.
                                    if(departmentListAdapter.selectedDeparmentIndex >= Manager.getManager().getDb().getDepartments(true).size())
                                        departmentListAdapter.selectedDeparmentIndex = Manager.getManager().getDb().getDepartments(true).size() - 1;
                                    checkSelectedDepartment(false);
                                }
                            }
                        }).run();
                        customDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });

                customDialog.show();

                // Selecting here as well keeps the strip and product filter on the department the
                // dialog acts on.
                setDepartment(v, recyclerView, position, true);
                return true;
            }
        });

        // The saved value has the form "index,offset", written by setLastSelectedDepartment.
        if(Manager.getManager().getLastSelectedDepartment() != null)
        {
            String dep[] = Manager.getManager().getLastSelectedDepartment().split(",");
            try
            {
                // e.g. "3,340" gives index 3 and offset 340.
                departmentListAdapter.selectedDeparmentIndex = Integer.valueOf(dep[0]);

                // With only 2 visible departments, index 3 is clamped to 1; with none, it becomes
                // -1.
                if(departmentListAdapter.selectedDeparmentIndex > Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts()).size()-1)
                    departmentListAdapter.selectedDeparmentIndex = Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts()).size()-1;
                ((LinearLayoutManager)layout.getDepartmentListView().getLayoutManager()).scrollToPositionWithOffset(departmentListAdapter.selectedDeparmentIndex, Integer.valueOf(dep[1]));
            }
            catch (Exception e)
            {
                // A missing part or a non-number lands here. The index falls back to the first
                // department and no scroll is applied.
                departmentListAdapter.selectedDeparmentIndex = 0;
            }
        }
        // Filters products by the restored or default selection before any search text is applied.
        applyDeptProdFilter();

        layout.getSearchEdit().addTextChangedListener(new TextWatcher() {
            // Holds the pending delayed search; each new edit replaces it.
            private Timer timer;
            private final long DELAY = 500; // milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The adapter is flagged on every edit, before the pending search is cancelled and
                // rescheduled.
                produseAdapter.cancelSearch = true;
                if (timer != null)
                    timer.cancel();
                // Non-empty text runs a search 500 ms after the last keystroke, so typing "abc"
                // quickly gives one search. Empty text returns at once to the selected
                // department's filter.
                if(s.length() > 0) {
                    final Timer searchTimer = new Timer();
                    timer = searchTimer;
                    searchTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    applySearchProdFilter(s.toString());
                                    // The timer cancels itself after its single run so its
                                    // background thread ends.
                                    searchTimer.cancel();
                                }
                            },
                            DELAY
                    );
                } else
                    applyDeptProdFilter();
            }
        });

        layout.getSearchEdit().setDrawableClickListener(new DrawableClickListener() {
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // Clearing through the right-hand icon fires afterTextChanged with empty
                        // text, which restores the department filter.
                        layout.getSearchEdit().setText(null);
                        break;
                    default:
                        break;
                }
            }
        });

        // Because the watcher is already attached, restoring the last search schedules that search
        // after the same delay.
        if (Manager.getManager().getProdusSearchKeepLast())
            layout.getSearchEdit().setText(Manager.getManager().getProdusLastSearch());

        // Built last; its toggles call applyProductsFilter, which needs both adapters.
        createPopupMenu();
    }

    /**
     * The display style and grid size come from Manager. The column count is applied only when the
     * product view is a GridView.
     */
    private void setProductsAdapter() {
        produseAdapter = new ProduseListAdapter(this.layout, Manager.getManager().getProductDisplayStyle(), Manager.getManager().getProductDisplayGridSize());
        if(this.layout.getProductList() instanceof GridView) {
            ((GridView)this.layout.getProductList()).setNumColumns(Manager.getManager().getProductDisplayGridColumns());
        }
        this.layout.getProductList().setAdapter(produseAdapter);
        this.layout.getProductList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Produs prod = (Produs) parent.getItemAtPosition(position);

                // Products not for sale are rejected before any quantity, price or active checks.
                if(!prod.getForSale())
                {
                    TeltariaPosApp.showAlert(layout.getActivity(), layout.getActivity().getString(R.string.basket_product_notforsale));
                    return;
                }
                    // Wraps the whole add-to-basket flow so it can run at once or be deferred as
                    // the confirm action of the inactive-product alert.
                    final Runnable code = new Runnable() {
                        @Override
                        public void run() {
                            boolean inheritAskQuantity = prod.getInheritAskQuantity();
                            boolean askPrice = prod.getInheritAskPrice();
                            // Default quantity is 1 with three decimals, 1.000; rounding mode 4 is
                            // BigDecimal's ROUND_HALF_UP. A null price is passed on as null to
                            // addQuantity.
                            BigDecimal quantity[] = {new BigDecimal(1).setScale(3, 4)};
                            // One-element arrays let the anonymous dialog classes assign these
                            // values.
                            final BigDecimal price[] = {null};

                                // Quantity is asked first. The quantity dialog opens at 0 and gets
                                // the product's inherited scale flag; this path never starts the
                                // scale reader itself.
                                if (inheritAskQuantity)
                                {
                                    BasketQuantityDialog addProdQtyPopup = new BasketQuantityDialog(layout.getActivity(), new BigDecimal(0), prod.getInheritUseScale()) {
                                        @Override
                                        public boolean OnConfirm(final BigDecimal quantityProd) {
                                            quantity[0] = quantityProd;
                                            // A price is asked only when the product inherits
                                            // ask-price and is a service or the operator may
                                            // change basket prices; otherwise the confirmed
                                            // quantity is added with a null price.
                                            if (askPrice && (prod.getService() || OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE)))
                                            {
                                                BasketPriceDialog bPd = new BasketPriceDialog(layout.getActivity(), prod.getPret()) {
                                                    @Override
                                                    public boolean OnConfirm(BigDecimal priceProd) {
                                                        price[0] = priceProd;

                                                        Manager.getManager().getCurrentBasket().addQuantity(layout.getActivity(), prod.getId(), quantity[0], price[0]);
                                                        // Refreshes product views once the basket changes.
                                                        produseAdapter.notifyDataSetChanged();
                                                        return true;
                                                    }
                                                };
                                                bPd.show();
                                            }
                                            else
                                            {
                                                Manager.getManager().getCurrentBasket().addQuantity(layout.getActivity(), prod.getId(), quantity[0], null);
                                                produseAdapter.notifyDataSetChanged();
                                            }

                                            return true;
                                        }
                                    };
                                    addProdQtyPopup.show();
                                }
                                else if (askPrice && (prod.getService() || OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE)))
                                {
                                    // Price without a quantity prompt: after the price is
                                    // confirmed, a scale reading replaces the fixed quantity of 1
                                    // when scales are enabled, at least one is found and the
                                    // product uses a scale.
                                    BasketPriceDialog bPd = new BasketPriceDialog(layout.getActivity(), prod.getPret()) {
                                        @Override
                                        public boolean OnConfirm(BigDecimal priceProd) {
                                            price[0] = priceProd;

                                            if (Manager.getManager().getUseScale() && ScaleService.getScales().size() > 0 && prod.getInheritUseScale()) {
                                                // The reader gets this catalog and the chosen price,
                                                // so the basket add happens in the reader after
                                                // weighing.
                                                Manager.getManager().getScaleAsyncReaderDialog().startReading(layout.getActivity(), ProductsCatalog.this, prod.getId(), price[0]);
                                            } else {
                                                Manager.getManager().getCurrentBasket().addQuantity(layout.getActivity(), prod.getId(), quantity[0], price[0]);
                                                produseAdapter.notifyDataSetChanged();
                                            }
                                            return true;
                                        }
                                    };

                                    bPd.show();
                                }
                                else
                                {
                                    // No prompts at all: weigh when the same three scale
                                    // conditions hold, otherwise add 1.000 at a null price.
                                    if (Manager.getManager().getUseScale() && ScaleService.getScales().size() > 0  && prod.getInheritUseScale())
                                    {
                                        Manager.getManager().getScaleAsyncReaderDialog().startReading(layout.getActivity(), ProductsCatalog.this, prod.getId(), null);
                                    }
                                    else
                                    {
                                        Manager.getManager().getCurrentBasket().addQuantity(layout.getActivity(), prod.getId().intValue(), quantity[0], price[0]);
                                        produseAdapter.notifyDataSetChanged();
                                    }
                                }
                        }
                    };

                    // Both the product and its department must be active for a direct sale.
                    if(prod.getActive() && prod.getDepartament().getActive())
                        code.run();
                    else
                    {
                        // When selling inactive items is allowed, confirmation is asked only for
                        // the first unit; if the basket already holds the product, it is added
                        // again without asking. Otherwise an alert names whether the product or
                        // its department is inactive.
                        if (Manager.getManager().getSellingInactiveProds())
                            if (!Manager.getManager().getCurrentBasket().getProductsIds().contains(prod.getId()))
                                TeltariaPosApp.showConfirmAlert(layout.getActivity(), !prod.getActive()?layout.getActivity().getString(R.string.basket_product_inactive_ask):layout.getActivity().getString(R.string.basket_product_inactive_department_ask), code);
                            else
                                code.run();
                        else
                            TeltariaPosApp.showAlert(layout.getActivity(), !prod.getActive()?layout.getActivity().getString(R.string.basket_product_inactive):layout.getActivity().getString(R.string.basket_product_inactive_department));
                    }
            }
        });

        // A long press offers product details, a display-format choice, or cancel.
        this.layout.getProductList().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog customDialog = new Dialog(layout.getActivity(), R.style.ThemeDialogCustom);
                customDialog.setContentView(R.layout.activity_products_long_press_dialog);

                View detailsButton, formatButton, cancelButton;
                detailsButton = customDialog.findViewById(R.id.detailsButton);
                formatButton = customDialog.findViewById(R.id.formatButton);
                cancelButton = customDialog.findViewById(R.id.cancelButton);


                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is resolved through the adapter, so it refers to the current
                        // filtered list.
                        layout.openEditProduct(produseAdapter.getItem(position).getId());
                        customDialog.dismiss();
                    }
                });

                formatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each format string from the resources is rendered against the pressed
                        // product, so the dialog lists previews rather than raw patterns.
                        final String[] prodFormats = layout.getActivity().getResources().getStringArray(R.array.string_format_product_basket);
                        String[] prodFormatNumbers = new String[prodFormats.length];
                        for (int i = 0; i < prodFormats.length; i++) {
                            prodFormatNumbers[i] = produseAdapter.getItem(position).getDisplayLine(prodFormats[i]);
                        }

                        SettingsFormatDialog productFormatDialog = new SettingsFormatDialog(layout.getActivity(), R.style.ThemeDialogCustom,
                                R.layout.activity_settings_layout_format_dialog, prodFormatNumbers,
                                Manager.getManager().getProductFormatIndex(), new RunnableWithParam<Integer>() {
                            @Override
                            public void run() {
                                // Picking the format already in use changes nothing.
                                if (Manager.getManager().getProductFormatIndex() != t) {
                                    Manager.getManager().setProductFormat(prodFormats[t]);
                                    Manager.getManager().setProductFormatIndex(t);

                                    // Every product in the database has its cached display text
                                    // reset, not only the filtered ones, so each one renders with
                                    // the new format.
                                    HashMap<Integer, Produs> prods = Manager.getManager().getDb().getProducts();
                                    ArrayList<Produs> prodss = new ArrayList<>(prods.values());
                                    for(final Produs prod : prodss) {
                                        prod.resetDisplayFormat();
                                    }
                                    produseAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        productFormatDialog.show();

                        customDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });

                customDialog.show();
                return true;
            }
        });
    }

    /**
     * Stores the selection, optionally clears the search, and scrolls the strip so the chosen item
     * is centred.
     */
    private void setDepartment(View v, RecyclerView recyclerView, final int position, boolean clear) {
        departmentListAdapter.selectedDeparmentIndex = position;
        // Callers restoring a selection pass clear=false so an existing search is kept.
        if (clear)
            layout.getSearchEdit().setText("");
        departmentListAdapter.notifyDataSetChanged();

        if(v != null) {
            int vWidth = v.getWidth();
            int recyclerWidth = recyclerView.getWidth();
            // The offset is recyclerWidth/2 - vWidth/2. e.g. 800 and 120: 400+60-120 = 340, so the
            // item spans 340–460 around the centre 400. With no view the item is aligned to the
            // left edge.
            departmentListAdapter.scrollOffset = (recyclerWidth/2+vWidth/2)-vWidth;
        } else
            departmentListAdapter.scrollOffset = 0;

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lm;
            // Posted so the scroll runs after the notifyDataSetChanged layout pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    linearLayoutManager.scrollToPositionWithOffset(position, departmentListAdapter.scrollOffset);
                }
            });
        }
    }

    /**
     * Builds the overflow menu once. Each toggle flips a Manager flag, refilters, updates its own
     * label to the opposite action and closes the popup.
     */
    private void createPopupMenu() {
        LayoutInflater layoutInflater
                = (LayoutInflater) layout.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_products_popup_menu, null, false);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is set, which lets the outside-touch setting below dismiss the
        // popup.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(layout.getActivity().getApplicationContext(), R.drawable.shadow_popup_5));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);

        final View popupAnchor = layout.getActivity().findViewById(R.id.produse_popup_anchor);
        popupAnchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative dp offsets shift the popup left and up relative to the anchor.
                popupWindow.showAsDropDown(popupAnchor, -UserFunctions.convertDpToPx(50), -UserFunctions.convertDpToPx(10));
            }
        });

        final HelveticaTextView showAllProdcutsView = (HelveticaTextView)(popupView.findViewById(R.id.popup_menu_show_all_products));
        // Each label names the action a tap would perform, based on the current flag.
        if(Manager.getManager().getShowInactiveProds())
            showAllProdcutsView.setText(R.string.products_menu_hide_inactive_products);
        else
            showAllProdcutsView.setText(R.string.products_menu_show_all_products);
        showAllProdcutsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Manager.getManager().setShowInactiveProds(!Manager.getManager().getShowInactiveProds());
                applyProductsFilter();
                if(Manager.getManager().getShowInactiveProds())
                    showAllProdcutsView.setText(R.string.products_menu_hide_inactive_products);
                else
                    showAllProdcutsView.setText(R.string.products_menu_show_all_products);
                popupWindow.dismiss();
            }
        });

        final HelveticaTextView showOutOfStockProdcutsView = (HelveticaTextView)(popupView.findViewById(R.id.popup_menu_show_out_of_stock_products));

        // The out-of-stock toggle is shown only when Manager has a current administration.
        if (Manager.getManager().getCurrentAdministration() == null)
            showOutOfStockProdcutsView.setVisibility(View.GONE);
        else {
            showOutOfStockProdcutsView.setVisibility(View.VISIBLE);
            if(Manager.getManager().getShowOutOfStockProds())
                showOutOfStockProdcutsView.setText(R.string.products_menu_hide_out_of_stock_products);
            else
                showOutOfStockProdcutsView.setText(R.string.products_menu_show_out_of_stock_products);
            showOutOfStockProdcutsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Manager.getManager().setShowOutOfStockProds(!Manager.getManager().getShowOutOfStockProds());
                    applyProductsFilter();
                    if (Manager.getManager().getShowOutOfStockProds())
                        showOutOfStockProdcutsView.setText(R.string.products_menu_hide_out_of_stock_products);
                    else
                        showOutOfStockProdcutsView.setText(R.string.products_menu_show_out_of_stock_products);
                    popupWindow.dismiss();
                }
            });
        }

        final HelveticaTextView showAllCategoriesView = (HelveticaTextView)(popupView.findViewById(R.id.popup_menu_show_all_departments));
        if(Manager.getManager().getShowInactiveDepts())
            showAllCategoriesView.setText(R.string.products_menu_hide_inactive_departments);
        else
            showAllCategoriesView.setText(R.string.products_menu_show_all_departments);
        showAllCategoriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first. checkSelectedDepartment(true) then maps the old
                // selection into the new list, because the stored index still refers to the list
                // shown before the toggle.
                Manager.getManager().setShowInactiveDepts(!Manager.getManager().getShowInactiveDepts());
                checkSelectedDepartment(true);
                popupWindow.dismiss();
                if(Manager.getManager().getShowInactiveDepts())
                    showAllCategoriesView.setText(R.string.products_menu_hide_inactive_departments);
                else
                    showAllCategoriesView.setText(R.string.products_menu_show_all_departments);
            }
        });
    }

    /**
     * Does nothing until setProductsAdapter has created the adapter. Non-empty search text takes
     * priority over the department selection.
     */
    public void applyProductsFilter() {
        if (produseAdapter != null) {
            String query = layout.getSearchEdit().getText().toString();

            if (!query.equals(""))
                applySearchProdFilter(query);
            else
                applyDeptProdFilter();
        }
    }

    public void applySearchProdFilter(String query) {
        // Search filters use the prefix "2" followed by the raw query.
        produseAdapter.getFilter().filter("2" + query);
    }

    public void applyDeptProdFilter() {
        HashList<Integer, Department> departments = Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts());
        // A valid index filters by "1" plus that department's id, e.g. id 12 gives "12". Otherwise
        // the fixed string "10" is sent.
        if (departmentListAdapter.selectedDeparmentIndex > -1 && departmentListAdapter.selectedDeparmentIndex < departments.size()) {
            Department dep = departments.getByIndex(departmentListAdapter.selectedDeparmentIndex);
            produseAdapter.getFilter().filter("1" + dep.getId().toString());
        } else
            produseAdapter.getFilter().filter("10");
    }

    /**
     * Re-validates selectedDeparmentIndex against the list now shown, moves the strip to it, then
     * refreshes products and reapplies the filter. inactive=true means the show-inactive flag was
     * just toggled.
     */
    private void checkSelectedDepartment(boolean inactive) {
        boolean showInactiveDeps = Manager.getManager().getShowInactiveDepts();

        final HashList<Integer, Department> departments = Manager.getManager().getDb().getDepartments(!showInactiveDeps);

        if (departments.size() > 0) { //daca exista departamente in lista bruta
            final int d = departmentListAdapter.selectedDeparmentIndex;
            // New position; stays 0 when nothing was selected, which selects the first department.
            int dd = 0;
            if (d > -1) { //adica este selectat un departament
                // after toggling, the selection index still refers to the previous list
                final ArrayList<Department> depaC = !inactive? departments.getArrayList(): Manager.getManager().getDb().getDepartments(showInactiveDeps).getArrayList();
                final int[] dep = {d};
                if(depaC.size() > 0) {
                    // an inactive department that is now hidden falls back to the nearest active one before it
                    if(!depaC.get(dep[0]).getActive() && !showInactiveDeps)
                    {
                        // If no active department precedes it, the selection keeps pointing at the
                        // hidden one, and the lookup below then gives -1.
                        for (int dIth = dep[0] - 1; dIth >= 0; dIth--)
                            if (depaC.get(dIth).getActive()) {
                                dep[0] = dIth;
                                break;
                            }
                    }
                    // The department is matched by id in the new list. e.g. old [A, B(inactive),
                    // C] with B selected, hiding inactive: the walk-back reaches A, and the new
                    // list [A, C] gives 0. Showing again with C selected, [A, C] becomes [A, B,
                    // C], giving 2.
                    dd = departments.getIndex(depaC.get(dep[0]).getId());
                    if (dd == -1) dd = 0;
                }
            }
            // The first visible child is only used to measure a width for the centring offset.
            setDepartment(layout.getDepartmentListView().getChildAt(0), layout.getDepartmentListView(), dd, false);
        }  //daca nu exista departamente in lista bruta
        else {
            // With no departments the selection is cleared, so applyDeptProdFilter takes its
            // fallback filter.
            departmentListAdapter.selectedDeparmentIndex = -1;
            departmentListAdapter.notifyDataSetChanged();
        }
        produseAdapter.notifyDataSetChanged();
        applyProductsFilter();
    }

    /**
     * Returns a Runnable that, each time it runs, opens a dialog to create a department (dept
     * null) or edit dept. afterRun runs only after a successful save; departamente, if given,
     * receives new departments.
     */
    public static Runnable getDepartmentDialog(final Activity activity, final HashList<Integer, Department> departamente, final Department dept, final Runnable afterRun) {

        return (new Runnable() {
            // A field of the returned Runnable, so its value carries over between runs; it is the
            // index into the department image array.
            private int selectedDepImg = 0;
            @Override
            public void run() {
                final Dialog depDialog = new Dialog(activity, R.style.ThemeDialogCustom);
                depDialog.setContentView(R.layout.activity_products_detalii_dep);

                final EditText depName = (EditText) depDialog.findViewById(R.id.department_name);

                //inceput lista active
                List<String> actlist = new ArrayList<String>();
                actlist.add(activity.getString(R.string.general_yes));
                actlist.add(activity.getString(R.string.general_no));

                ArrayAdapter<String> dataAdapterAct = new ArrayAdapter<String>(activity,
                        R.layout.simple_spinner_item_white, actlist);
                dataAdapterAct.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);

                // Yes sits at position 0 and No at 1; the save step maps position 0 to active.
                final Spinner activeSpinner = (Spinner) depDialog.findViewById(R.id.active_spinner);
                activeSpinner.setAdapter(dataAdapterAct);
                activeSpinner.setFocusable(true);
                activeSpinner.setFocusableInTouchMode(true);

                // Touch-down moves focus to the spinner. Returning false leaves the touch
                // unconsumed so the spinner still opens.
                activeSpinner.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            activeSpinner.requestFocus();
                        }
                        return false;
                    }
                });
                //sfarsit lista active
                //inceput lista cerere
                actlist = new ArrayList<String>();
                // These three-way choices use positions 0 (not set), 1 (yes) and 2 (no). Those
                // positions are stored on the department and restored from it as-is.
                actlist.add(activity.getString(R.string.general_notset));
                actlist.add(activity.getString(R.string.general_yes));
                actlist.add(activity.getString(R.string.general_no));

                dataAdapterAct = new ArrayAdapter<String>(activity,
                        R.layout.simple_spinner_item_white, actlist);
                dataAdapterAct.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);

                final Spinner askQuantity = (Spinner) depDialog.findViewById(R.id.askquantity_spinner);
                askQuantity.setAdapter(dataAdapterAct);
                askQuantity.setFocusable(true);
                askQuantity.setFocusableInTouchMode(true);

                askQuantity.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            askQuantity.requestFocus();
                        }
                        return false;
                    }
                });

                final Spinner askPrice = (Spinner) depDialog.findViewById(R.id.askprice_spinner);
                // The ask-price and use-scale spinners reuse the same three-item adapter.
                askPrice.setAdapter(dataAdapterAct);
                askPrice.setFocusable(true);
                askPrice.setFocusableInTouchMode(true);

                askPrice.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            askPrice.requestFocus();
                        }
                        return false;
                    }
                });

                final Spinner useScale = (Spinner) depDialog.findViewById(R.id.usescale_spinner);
                useScale.setAdapter(dataAdapterAct);
                useScale.setFocusable(true);
                useScale.setFocusableInTouchMode(true);

                useScale.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            useScale.requestFocus();
                        }
                        return false;
                    }
                });

                // A new department keeps every spinner at position 0: active yes, and not set for
                // the other three.
                if (dept != null) {
                    depName.setText(dept.getNume());
                    selectedDepImg = dept.getId_imageine();
                    activeSpinner.setSelection(dept.getActive() ? 0 : 1);

                    useScale.setSelection(dept.getUseScale());
                    askQuantity.setSelection(dept.getAskQuantity());
                    askPrice.setSelection(dept.getAskPrice());
                }

                final RecyclerView imageList = (RecyclerView) depDialog.findViewById(R.id.department_image_list);
                imageList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

                // Icons are shown by position in this array, and selectedDepImg stores that
                // position.
                final int[] imgs = Manager.getDepartmentImgs();

                RecyclerView.Adapter<DepartmentViewHolder> adapter = new RecyclerView.Adapter<DepartmentViewHolder>() {

                    private LayoutInflater mInflater = LayoutInflater.from(activity);

                    @Override
                    public DepartmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        ViewGroup vg = (ViewGroup) mInflater.inflate(R.layout.activity_products_detalii_dep_row, parent, false);
                        return new DepartmentViewHolder(vg);
                    }

                    @Override
                    public void onBindViewHolder(DepartmentViewHolder holder, final int position) {
                        holder.icon.setImageDrawable(activity.getResources().getDrawable(imgs[position]));
                        // Only the selected position shows its marker line; every other row hides
                        // it, since rows are recycled.
                        holder.line.setVisibility(position == selectedDepImg ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public int getItemCount() {
                        return imgs.length;
                    }
                };
                imageList.setAdapter(adapter);

                ItemClickSupport.addTo(imageList).setOnItemClickListener(
                        new ItemClickSupport.OnItemClickListener() {
                            @Override
                            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                // Rebinding every row moves the marker from the old image to the
                                // new one.
                                selectedDepImg = position;
                                adapter.notifyDataSetChanged();
                            }
                        }
                );
                // Scrolling targets the image before the selection, e.g. 5 goes to 4, so it is
                // visible with a neighbour ahead of it; image 0 needs no scroll.
                if (selectedDepImg > 0)
                    imageList.scrollToPosition(selectedDepImg - 1);

                Button okButton = (Button) depDialog.findViewById(R.id.okButton);
                Button cancelButton = (Button) depDialog.findViewById(R.id.cancelButton);
                final TextView dialogErrorTxt = (TextView) depDialog.findViewById(R.id.dialogErrorTxt);
                // Clears the error line; the checks below post it 1500 ms after showing a message.
                final Runnable postRun = new Runnable() {
                    @Override
                    public void run() {
                        dialogErrorTxt.setText("");
                    }
                };

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Department department;

                        if (dept == null)
                            department = new Department();
                        else {
                            if (!OperatorPermission.hasPermission(PermissionFlag.PERMISSION_DEPARTMENT_EDIT)) {
                                // Pending clears are removed first, so an earlier timer cannot
                                // wipe this newer message early.
                                dialogErrorTxt.removeCallbacks(postRun);

                                dialogErrorTxt.setText(activity.getString(R.string.activity_departments_detalii_operator_error_edit));
                                dialogErrorTxt.postDelayed(postRun, 1500);
                                return;
                            }

                            // Even with the edit permission, departments marked not editable are
                            // refused.
                            if (!dept.getEditable()) {
                                dialogErrorTxt.removeCallbacks(postRun);

                                dialogErrorTxt.setText(activity.getString(R.string.departament_not_editable));
                                dialogErrorTxt.postDelayed(postRun, 1500);
                                return;
                            }

                            department = dept;
                        }


                        // An empty name is rejected for both new and edited departments, and the
                        // dialog stays open.
                        if (depName.length() == 0) {
                            dialogErrorTxt.removeCallbacks(postRun);

                            dialogErrorTxt.setText(activity.getString(R.string.activity_products_detalii_dep_error));
                            dialogErrorTxt.postDelayed(postRun, 1500);
                            return;
                        }

                        department.setNume(depName.getText().toString());
                        department.setId_imageine(selectedDepImg);
                        // The fields are written into dept itself when editing, so the caller's
                        // object already holds the new values before the save.
                        department.setActive(activeSpinner.getSelectedItemPosition() == 0);
                        department.setAskQuantity(askQuantity.getSelectedItemPosition());
                        department.setAskPrice(askPrice.getSelectedItemPosition());
                        department.setUseScale(useScale.getSelectedItemPosition());

                        // On failure the alert adds the last SQL exception message, or nothing.
                        // The dialog stays open for another attempt and afterRun is skipped.
                        if (!Manager.getManager().getDb().saveDepartment(department)) {
                            TeltariaPosApp.showAlert(activity, String.format("%s\n%s", activity.getString(R.string.controller_eroare_salvare_departament), Manager.getManager().getDb().getLastSqlException() != null ? Manager.getManager().getDb().getLastSqlException().getMessage() : ""));
                            return;
                        }

                        // The lists are compared by reference. A new department is put into
                        // departamente only when it is not one of the two lists returned by
                        // getDepartments(true) or getDepartments(false).
                        if ((dept == null) && (departamente != null) && (departamente != Manager.getManager().getDb().getDepartments(true)) && (departamente != Manager.getManager().getDb().getDepartments(false)))
                            departamente.put(department.getId(), department);

                        if (afterRun != null)
                            afterRun.run();

                        depDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        depDialog.dismiss();
                    }
                });

                depDialog.show();
            }
        });
    }

    /**
     * Builds a spinner adapter over departamente in its current order, with the department id as
     * item id. The spinner row and the open dropdown use the same layout.
     */
    public static BaseAdapter getDepartmentAdapter(final Activity activity, final HashList<Integer, Department> departamente) {

        return new BaseAdapter() {
            @Override
            public int getCount() {
                return departamente.size();
            }

            @Override
            public Department getItem(int position) {
                return departamente.getByIndex(position);
            }

            @Override
            public long getItemId(int position) {
                return departamente.getByIndex(position).getId();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
            }

            View getCustomView(int position, View convertView, ViewGroup parent) {

                // Recycled views are reused, so every field below is reset on each call.
                if (convertView == null)
                {
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    convertView = layoutInflater.inflate(R.layout.activity_products_detalii_dep_spinner, parent, false);
                }
                ImageView image = (ImageView) convertView.findViewById(R.id.dep_spinner_image);


                Department dept = getItem(position);
                // The icon is looked up by resource name: image index 7 resolves to the drawable
                // named "d7".
                Drawable draw = activity.getResources().getDrawable(activity.getResources().getIdentifier("d" + dept.getId_imageine(), "drawable", activity.getPackageName()));
                TextView txt = (TextView) convertView.findViewById(R.id.dep_spinner_text);

                // Both branches set the filter and colour, so a recycled row from an inactive
                // department does not stay grey.
                if (!dept.getActive()) {
                    image.setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                    txt.setTextColor(Color.GRAY);
                } else {
                    image.clearColorFilter();
                    txt.setTextColor(Color.BLACK);
                }

                image.setImageDrawable(draw);
                txt.setText(dept.getNume());
                return convertView;
            }
        };
    }

    public void setLastSelectedDepartment() {
        // Locale.US keeps plain ASCII digits, so the split and Integer.valueOf in configureLayout
        // can read the value back, e.g. "2,340".
        Manager.getManager().setLastSelectedDepartment(String.format(Locale.US, "%d,%d", departmentListAdapter.selectedDeparmentIndex, departmentListAdapter.scrollOffset));
    }

    public void refreshDepartmentsAdapter() {
        // Re-checks the selection against the current list without treating it as a toggle.
        checkSelectedDepartment(false);
    }

    public void refreshProductsAdapter() {
        produseAdapter.notifyDataSetChanged();
    }
}
