/*
 * Builds a settings screen from one inflated layout and ties each control to a value that is read
 * from and written back through Manager.getManager(). onCreateView passes the same root view to
 * five config methods in turn. They cover display-format pickers for product and client lines,
 * search-field dialogs for products and clients with their keep-last and sort toggles, and product
 * display style with stock placement. Most handlers store the new value and then raise a flag on
 * Manager.getManager().getCurrentBasket(), so the basket side learns of the change without being
 * redrawn from here. onAttach keeps the host as a SettingsActivity, whose getString backs the
 * search summaries, and configProductsStyle keeps the show-products checkbox and label that
 * onConfigurationChanged later rewires.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Produs;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose controls take their starting state from Manager.getManager() during onCreateView
 * and write each change straight back. There is no separate save step, except the OK buttons of
 * the two search dialogs, which gather a whole set of choices before storing it.
 */
public class SettingsPageLayout extends Fragment {
    /**
     * Host activity, assigned by cast in onAttach. The two summary builders and the two field-name
     * lookups call getString on it, so they can only run once the fragment is attached.
     */
    private SettingsActivity baseActivity;
    /**
     * Set by configProductsStyle to -1 when the screen_orientation integer resource is negative,
     * and otherwise to the stored basket-show-products value. onConfigurationChanged compares it
     * with the freshly read resource and stores the resource value whenever the two differ.
     */
    private int screenOrientation;
    /**
     * Show-products checkbox, kept by configProductsStyle so that onConfigurationChanged can
     * enable, disable and rewire it. It stays null until onCreateView has run.
     */
    private  CheckBox showBasketProdsCheck;
    /**
     * Label beside the show-products checkbox. It is greyed and disconnected together with the
     * checkbox, and when enabled a tap on it toggles the checkbox.
     */
    private TextView showBasketProdsLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // host, so this fragment can only live inside SettingsActivity.
        baseActivity = (SettingsActivity) context;
    }

    /**
     * Inflates the settings layout, configures every section against that one root view, and
     * returns the root for the fragment to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself. Passing container still lets the layout's root resolve its layout parameters
        // against the parent.
        View view = inflater.inflate(R.layout.activity_settings_page_layout, container, false);

        // Each config call only finds and wires views inside this root. configProductsStyle also
        // fills the showBasketProds fields that onConfigurationChanged later uses.
        configProductFormats(view);

        configClientFormats(view);

        configProductSearchOptions(view);

        configClientSearchOptions(view);

        configProductsStyle(view);

        return view;
    }

    /**
     * Fills the client line and client basket previews and wires the two buttons that open format
     * pickers. Each option is displayed as the sample client rendered with that option's format,
     * and choosing one stores the format string together with its position.
     */
    private void configClientFormats(View v) {
        Resources resources = getResources();
        TypedArray ta = resources.obtainTypedArray(R.array.string_format_client_line);
        final int n = ta.length();
        final String[][] clientLineFormats = new String[n][];
        for (int i = 0; i < n; ++i) {
            int id = ta.getResourceId(i, 0);
            // getResourceId returns the default 0 when an item is not a resource reference, which
            // leaves that row null. The preview loop below reads [i][0] and [i][1] of every row,
            // so each item must refer to an array of at least two strings.
            if (id > 0) {
                clientLineFormats[i] = resources.getStringArray(id);
            }
        }
        // A TypedArray must be recycled once it has been read. The nested string arrays were
        // already fetched into clientLineFormats, so nothing below needs ta.
        ta.recycle();

        final String[][] clientLineValues = new String[n][2];
        for (int i = 0; i < n; i ++) {
            // Each preview asks Client.getSample() again for every cell, so all options are
            // rendered from the same sample data and differ only by format.
            clientLineValues[i][0] = Client.getSample().getDisplayLine1(clientLineFormats[i][0]);
            clientLineValues[i][1] = Client.getSample().getDisplayLine2(clientLineFormats[i][1]);
        }
        // Basket formats are single strings, so their previews form a flat array whose positions
        // match clientBasketFormats one for one.
        final String[] clientBasketFormats = getResources().getStringArray(R.array.string_format_client_basket);
        final String[] clientBasketValues = new String[clientBasketFormats.length];
        for (int i = 0; i < clientBasketFormats.length; i++) {
            clientBasketValues[i] = Client.getSample().getDisplayBasket(clientBasketFormats[i]);
        }

        // These labels are captured by the dialog callbacks below, which update them in place when
        // a new format is chosen.
        final TextView clientLine1Txt = (TextView)v.findViewById(R.id.layout_client1_label);
        final TextView clientLine2Txt = (TextView)v.findViewById(R.id.layout_client2_label);
        final TextView clientBasketTxt = (TextView)v.findViewById(R.id.layout_client_basket_label);

        // The stored indexes pick the preview row to show. They must lie between 0 and the array
        // length minus one or the lookup throws, so any change to the resource arrays has to keep
        // the saved indexes in range.
        clientLine1Txt.setText(clientLineValues[Manager.getManager().getClientLineFormatIndex()][0]);
        clientLine2Txt.setText(clientLineValues[Manager.getManager().getClientLineFormatIndex()][1]);
        clientBasketTxt.setText(clientBasketValues[Manager.getManager().getClientBasketFormatIndex()]);

        // Both buttons create a fresh dialog on each click, so the dialog always opens with the
        // index currently stored in Manager highlighted.
        Button btn = (Button)v.findViewById(R.id.layout_client1_button);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two-line dialog gets the whole 2D preview table and the current index. The
                // callback uses its t field as a row index into both clientLineValues and
                // clientLineFormats, so the two arrays must keep the same order.
                SettingsFormatDialog2 dialog = new SettingsFormatDialog2(v.getContext(), R.style.ThemeDialogCustom, R.layout.activity_settings_layout_format_dialog, clientLineValues, Manager.getManager().getClientLineFormatIndex(), new RunnableWithParam<Integer>() {
                    @Override
                    public void run() {
                        // Choosing the row that is already stored changes nothing and raises no
                        // basket flag.
                        if (Manager.getManager().getClientLineFormatIndex() != t) {
                            clientLine1Txt.setText(clientLineValues[t][0]);
                            clientLine2Txt.setText(clientLineValues[t][1]);
                            // Both format strings and the index are written in the same step, so
                            // the saved index always names the pair the saved formats came from.
                            // That index is what the next opening of the dialog highlights.
                            Manager.getManager().setClientLine1Format(clientLineFormats[t][0]);
                            Manager.getManager().setClientLine2Format(clientLineFormats[t][1]);
                            Manager.getManager().setClientLineFormatIndex(t);
                            // Only a flag is raised here. The basket's client line list is not
                            // rebuilt from this screen.
                            Manager.getManager().getCurrentBasket().setUpdateClientLineList(true);
                        }
                    }
                });
                dialog.show();
            }
        });

        // btn is reused for the second button. The first listener is already registered and never
        // reads btn, so reassigning it affects nothing.
        btn = (Button)v.findViewById(R.id.layout_client_basket_button);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the line picker, but with the one-dimensional SettingsFormatDialog
                // and a single basket format per option.
                SettingsFormatDialog dialog = new SettingsFormatDialog(v.getContext(), R.style.ThemeDialogCustom, R.layout.activity_settings_layout_format_dialog, clientBasketValues, Manager.getManager().getClientBasketFormatIndex(), new RunnableWithParam<Integer>() {
                    @Override
                    public void run() {
                        // The same guard applies: re-choosing the stored option skips every write
                        // and the basket flag.
                        if (Manager.getManager().getClientBasketFormatIndex() != t) {
                            clientBasketTxt.setText(clientBasketValues[t]);
                            // The format string is stored next to its index so that code reading
                            // the format does not need the resource array.
                            Manager.getManager().setClientBasketFormat(clientBasketFormats[t]);
                            Manager.getManager().setClientBasketFormatIndex(t);
                            // This flag is separate from the client-line-list flag, so a basket
                            // format change and a line format change can be signalled
                            // independently.
                            Manager.getManager().getCurrentBasket().setUpdateClientBasketList(true);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Uses one list of product format strings for two previews: one rendered with the BonProdus
     * sample for basket items and one with the Produs sample for the product list. The two choices
     * are stored under separate indexes, so the same list can be picked independently for each
     * place.
     */
    private void configProductFormats(final View v) {
        final String[] prodFormats = getResources().getStringArray(R.array.string_format_product_basket);
        final String[] basketProdValues = new String[prodFormats.length];
        for (int i = 0; i < prodFormats.length; i++) {
            // basketProdValues[i] and prodValues[i] are both built from prodFormats[i], so one
            // index t selects matching entries in all three arrays.
            basketProdValues[i] = BonProdus.getSample().getDisplayName(prodFormats[i]);
        }
        final String[] prodValues = new String[prodFormats.length];
        for (int i = 0; i < prodFormats.length; i++) {
            prodValues[i] = Produs.getSample().getDisplayLine(prodFormats[i]);
        }

        // Both labels show the preview at their own stored index, and each index must stay within
        // the length of prodFormats.
        final TextView basketProdTxt = (TextView)v.findViewById(R.id.layout_basket_product_label);
        final TextView productTxt = (TextView)v.findViewById(R.id.layout_product_label);
        basketProdTxt.setText(basketProdValues[Manager.getManager().getBasketProductFormatIndex()]);
        productTxt.setText(prodValues[Manager.getManager().getProductFormatIndex()]);
        // The basket-item picker writes the basket product format and index and raises the
        // basket-product-list flag.
        Button btn = (Button)v.findViewById(R.id.layout_basket_product_button);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here v is the fragment root captured from the method parameter, because this
                // listener's own parameter is named view. Either one supplies the activity context
                // the dialog needs.
                SettingsFormatDialog dialog = new SettingsFormatDialog(v.getContext(), R.style.ThemeDialogCustom, R.layout.activity_settings_layout_format_dialog, basketProdValues, Manager.getManager().getBasketProductFormatIndex(), new RunnableWithParam<Integer>() {
                    @Override
                    public void run() {
                        // As in the client pickers, re-choosing the stored index writes nothing
                        // and raises no flag.
                        if (Manager.getManager().getBasketProductFormatIndex() != t) {
                            basketProdTxt.setText(basketProdValues[t]);
                            Manager.getManager().setBasketProductFormat(prodFormats[t]);
                            Manager.getManager().setBasketProductFormatIndex(t);
                            // This flag is separate from the product-list flag raised by the other
                            // picker, matching the separate stored indexes.
                            Manager.getManager().getCurrentBasket().setUpdateBasketProdList(true);
                        }
                    }
                });
                dialog.show();
            }
        });

        // The product-list picker shares prodFormats with the basket picker but keeps its own
        // stored index.
        btn = (Button)v.findViewById(R.id.layout_product_button);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside this listener v is the clicked button, which shadows the method
                // parameter. Its context is still the hosting activity.
                SettingsFormatDialog dialog = new SettingsFormatDialog(v.getContext(), R.style.ThemeDialogCustom, R.layout.activity_settings_layout_format_dialog, prodValues, Manager.getManager().getProductFormatIndex(), new RunnableWithParam<Integer>() {
                    @Override
                    public void run() {
                        // The current product format index is compared before writing, so the
                        // label, the format, the index and the product-list flag all change only
                        // on a real switch.
                        if (Manager.getManager().getProductFormatIndex() != t) {
                            productTxt.setText(prodValues[t]);
                            Manager.getManager().setProductFormat(prodFormats[t]);
                            Manager.getManager().setProductFormatIndex(t);
                            Manager.getManager().getCurrentBasket().setUpdateProductList(true);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shows the current product search fields in a summary label and opens a dialog to edit them.
     * In the dialog, each field has a checkbox for whether it is searched and an exact/partial
     * radio pair, and only the OK button writes back. The keep-last and sort checkboxes below are
     * stored on every toggle instead.
     */
    private void configProductSearchOptions(final View v) {
        // The summary is filled once here at setup and afterwards only by the dialog's OK handler,
        // using the array it has just saved.
        refreshProductSearchOptionLabel(v, Manager.getManager().getProductSearchOptions());

        v.findViewById(R.id.layout_product_config_search_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Dialog and view tree are built on every click, so each opening starts from
                // the options currently stored in Manager and not from any earlier, cancelled
                // edit.
                final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
                dialog.setContentView(R.layout.activity_settings_product_search_options);

                // There are thirteen checkboxes here. Each one pairs with the exact and partial
                // radio buttons of the same field below, and with one numeric key in the stored
                // options.
                final CheckBox denumireCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_denumire_checkbox);
                final CheckBox codBareCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cod_bare_checkbox);
                final CheckBox codInternCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cod_intern_checkbox);
                final CheckBox codPluCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cod_plu_checkbox);
                final CheckBox marimeCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_marime_checkbox);
                final CheckBox culoareCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_culoare_checkbox);
                final CheckBox compozitieCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_compozitie_checkbox);
                final CheckBox descCheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_desc_checkbox);
                final CheckBox cf1CheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cf1_checkbox);
                final CheckBox cf2CheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cf2_checkbox);
                final CheckBox cf3CheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cf3_checkbox);
                final CheckBox cf4CheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cf4_checkbox);
                final CheckBox cf5CheckBox = (CheckBox)dialog.findViewById(R.id.search_prod_cf5_checkbox);

                final RadioButton denumireExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_denumire_exact_radiobtn);
                final RadioButton denumirePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_denumire_partial_radiobtn);
                final RadioButton codBareExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_bare_exact_radiobtn);
                final RadioButton codBarePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_bare_partial_radiobtn);
                final RadioButton codInternExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_intern_exact_radiobtn);
                final RadioButton codInternPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_intern_partial_radiobtn);
                final RadioButton codPluExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_plu_exact_radiobtn);
                final RadioButton codPluPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cod_plu_partial_radiobtn);
                final RadioButton marimeExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_marime_exact_radiobtn);
                final RadioButton marimePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_marime_partial_radiobtn);
                final RadioButton culoareExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_culoare_exact_radiobtn);
                final RadioButton culoarePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_culoare_partial_radiobtn);
                final RadioButton compozitieExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_compozitie_exact_radiobtn);
                final RadioButton compozitiePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_compozitie_partial_radiobtn);
                final RadioButton descExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_desc_exact_radiobtn);
                final RadioButton descPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_desc_partial_radiobtn);
                final RadioButton cf1ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf1_exact_radiobtn);
                final RadioButton cf1PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf1_partial_radiobtn);
                final RadioButton cf2ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf2_exact_radiobtn);
                final RadioButton cf2PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf2_partial_radiobtn);
                final RadioButton cf3ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf3_exact_radiobtn);
                final RadioButton cf3PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf3_partial_radiobtn);
                final RadioButton cf4ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf4_exact_radiobtn);
                final RadioButton cf4PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf4_partial_radiobtn);
                final RadioButton cf5ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf5_exact_radiobtn);
                final RadioButton cf5PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_prod_cf5_partial_radiobtn);

                // keys are the field ids listed in getProductFieldName; the value is true for exact match
                SparseBooleanArray options = Manager.getManager().getProductSearchOptions();
                // indexOfKey returns a negative number for an absent key. For a present key, the
                // field is ticked and exact is selected when the stored value is true, partial
                // when false. For an absent key, partial is preselected and both radios are
                // disabled. For example, stored {1: true, 2: false} ticks name with exact and
                // barcode with partial, and every other field stays unticked with partial greyed
                // out.
                if (options.indexOfKey(1) > -1) {
                    denumireCheckBox.setChecked(true);
                    // Both radios are set explicitly, so the pair stays consistent whatever
                    // grouping the layout gives them.
                    denumireExactRadioBtn.setChecked(options.get(1));
                    denumirePartialRadioBtn.setChecked(!options.get(1));
                } else {
                    // Preselecting partial means a field that is ticked later starts as a partial
                    // match unless the user changes it.
                    denumirePartialRadioBtn.setChecked(true);
                    denumireExactRadioBtn.setEnabled(false);
                    denumirePartialRadioBtn.setEnabled(false);
                }

                // The same block repeats for keys 2 to 13. Each key must match the one the OK
                // handler writes for the same checkbox, or a saved choice would reappear on a
                // different field.
                if (options.indexOfKey(2) > -1) {
                    codBareCheckBox.setChecked(true);
                    codBareExactRadioBtn.setChecked(options.get(2));
                    codBarePartialRadioBtn.setChecked(!options.get(2));
                } else {
                    codBarePartialRadioBtn.setChecked(true);
                    codBareExactRadioBtn.setEnabled(false);
                    codBarePartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(3) > -1) {
                    codInternCheckBox.setChecked(true);
                    codInternExactRadioBtn.setChecked(options.get(3));
                    codInternPartialRadioBtn.setChecked(!options.get(3));
                } else {
                    codInternPartialRadioBtn.setChecked(true);
                    codInternExactRadioBtn.setEnabled(false);
                    codInternPartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(4) > -1) {
                    codPluCheckBox.setChecked(true);
                    codPluExactRadioBtn.setChecked(options.get(4));
                    codPluPartialRadioBtn.setChecked(!options.get(4));
                } else {
                    codPluPartialRadioBtn.setChecked(true);
                    codPluExactRadioBtn.setEnabled(false);
                    codPluPartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(5) > -1) {
                    marimeCheckBox.setChecked(true);
                    marimeExactRadioBtn.setChecked(options.get(5));
                    marimePartialRadioBtn.setChecked(!options.get(5));
                } else {
                    marimePartialRadioBtn.setChecked(true);
                    marimeExactRadioBtn.setEnabled(false);
                    marimePartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(6) > -1) {
                    culoareCheckBox.setChecked(true);
                    culoareExactRadioBtn.setChecked(options.get(6));
                    culoarePartialRadioBtn.setChecked(!options.get(6));
                } else {
                    culoarePartialRadioBtn.setChecked(true);
                    culoareExactRadioBtn.setEnabled(false);
                    culoarePartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(7) > -1) {
                    compozitieCheckBox.setChecked(true);
                    compozitieExactRadioBtn.setChecked(options.get(7));
                    compozitiePartialRadioBtn.setChecked(!options.get(7));
                } else {
                    compozitiePartialRadioBtn.setChecked(true);
                    compozitieExactRadioBtn.setEnabled(false);
                    compozitiePartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(8) > -1) {
                    descCheckBox.setChecked(true);
                    descExactRadioBtn.setChecked(options.get(8));
                    descPartialRadioBtn.setChecked(!options.get(8));
                } else {
                    descPartialRadioBtn.setChecked(true);
                    descExactRadioBtn.setEnabled(false);
                    descPartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(9) > -1) {
                    cf1CheckBox.setChecked(true);
                    cf1ExactRadioBtn.setChecked(options.get(9));
                    cf1PartialRadioBtn.setChecked(!options.get(9));
                } else {
                    cf1PartialRadioBtn.setChecked(true);
                    cf1ExactRadioBtn.setEnabled(false);
                    cf1PartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(10) > -1) {
                    cf2CheckBox.setChecked(true);
                    cf2ExactRadioBtn.setChecked(options.get(10));
                    cf2PartialRadioBtn.setChecked(!options.get(10));
                } else {
                    cf2PartialRadioBtn.setChecked(true);
                    cf2ExactRadioBtn.setEnabled(false);
                    cf2PartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(11) > -1) {
                    cf3CheckBox.setChecked(true);
                    cf3ExactRadioBtn.setChecked(options.get(11));
                    cf3PartialRadioBtn.setChecked(!options.get(11));
                } else {
                    cf3PartialRadioBtn.setChecked(true);
                    cf3ExactRadioBtn.setEnabled(false);
                    cf3PartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(12) > -1) {
                    cf4CheckBox.setChecked(true);
                    cf4ExactRadioBtn.setChecked(options.get(12));
                    cf4PartialRadioBtn.setChecked(!options.get(12));
                } else {
                    cf4PartialRadioBtn.setChecked(true);
                    cf4ExactRadioBtn.setEnabled(false);
                    cf4PartialRadioBtn.setEnabled(false);
                }

                if (options.indexOfKey(13) > -1) {
                    cf5CheckBox.setChecked(true);
                    cf5ExactRadioBtn.setChecked(options.get(13));
                    cf5PartialRadioBtn.setChecked(!options.get(13));
                } else {
                    cf5PartialRadioBtn.setChecked(true);
                    cf5ExactRadioBtn.setEnabled(false);
                    cf5PartialRadioBtn.setEnabled(false);
                }
                
                // Listeners are attached only after the initial setChecked calls, so loading the
                // stored options does not fire them; that is why the disabled state of unticked
                // fields was set by hand above. From now on, ticking a field enables its radios
                // and unticking disables them without clearing their selection.
                denumireCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            denumireExactRadioBtn.setEnabled(false);
                            denumirePartialRadioBtn.setEnabled(false);
                        } else {
                            denumireExactRadioBtn.setEnabled(true);
                            denumirePartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                codBareCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            codBareExactRadioBtn.setEnabled(false);
                            codBarePartialRadioBtn.setEnabled(false);
                        } else {
                            codBareExactRadioBtn.setEnabled(true);
                            codBarePartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                codInternCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            codInternExactRadioBtn.setEnabled(false);
                            codInternPartialRadioBtn.setEnabled(false);
                        } else {
                            codInternExactRadioBtn.setEnabled(true);
                            codInternPartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                codPluCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            codPluExactRadioBtn.setEnabled(false);
                            codPluPartialRadioBtn.setEnabled(false);
                        } else {
                            codPluExactRadioBtn.setEnabled(true);
                            codPluPartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                // This listener is held in a local instead of being passed inline, but it works
                // like the others and switches only the marime radios.
                OnCheckedChangeListener onMarcaModelMetruCheckedChange = new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            marimeExactRadioBtn.setEnabled(false);
                            marimePartialRadioBtn.setEnabled(false);
                        } else {
                            marimeExactRadioBtn.setEnabled(true);
                            marimePartialRadioBtn.setEnabled(true);
                        }
                    }
                };

                marimeCheckBox.setOnCheckedChangeListener(onMarcaModelMetruCheckedChange);

                // Likewise kept in a local, and it switches only the culoare radios.
                OnCheckedChangeListener onCuloareCheckedChange = new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            culoareExactRadioBtn.setEnabled(false);
                            culoarePartialRadioBtn.setEnabled(false);
                        } else {
                            culoareExactRadioBtn.setEnabled(true);
                            culoarePartialRadioBtn.setEnabled(true);
                        }
                    }
                };

                culoareCheckBox.setOnCheckedChangeListener(onCuloareCheckedChange);

                compozitieCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            compozitieExactRadioBtn.setEnabled(false);
                            compozitiePartialRadioBtn.setEnabled(false);
                        } else {
                            compozitieExactRadioBtn.setEnabled(true);
                            compozitiePartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                descCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            descExactRadioBtn.setEnabled(false);
                            descPartialRadioBtn.setEnabled(false);
                        } else {
                            descExactRadioBtn.setEnabled(true);
                            descPartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                cf1CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            cf1ExactRadioBtn.setEnabled(false);
                            cf1PartialRadioBtn.setEnabled(false);
                        } else {
                            cf1ExactRadioBtn.setEnabled(true);
                            cf1PartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                cf2CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            cf2ExactRadioBtn.setEnabled(false);
                            cf2PartialRadioBtn.setEnabled(false);
                        } else {
                            cf2ExactRadioBtn.setEnabled(true);
                            cf2PartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                cf3CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            cf3ExactRadioBtn.setEnabled(false);
                            cf3PartialRadioBtn.setEnabled(false);
                        } else {
                            cf3ExactRadioBtn.setEnabled(true);
                            cf3PartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                cf4CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            cf4ExactRadioBtn.setEnabled(false);
                            cf4PartialRadioBtn.setEnabled(false);
                        } else {
                            cf4ExactRadioBtn.setEnabled(true);
                            cf4PartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                cf5CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            cf5ExactRadioBtn.setEnabled(false);
                            cf5PartialRadioBtn.setEnabled(false);
                        } else {
                            cf5ExactRadioBtn.setEnabled(true);
                            cf5PartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                
                // Cancel closes the dialog without writing, so every tick and radio change made
                // since it opened is discarded.
                dialog.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh array is built rather than editing the stored one, so unticked
                        // fields are simply absent and their radio selection is ignored. For
                        // example, name ticked with exact and PLU ticked with partial gives {1:
                        // true, 4: false}. With nothing ticked the array is empty and the summary
                        // becomes empty text.
                        SparseBooleanArray options = new SparseBooleanArray();
                        if (denumireCheckBox.isChecked()) {
                            // The stored value is the exact radio's state alone. The partial radio
                            // is never read, so exactly one of the two must be checked for the
                            // result to mean what is shown.
                            options.put(1, denumireExactRadioBtn.isChecked());
                        }
                        if (codBareCheckBox.isChecked()) {
                            options.put(2, codBareExactRadioBtn.isChecked());
                        }
                        if (codInternCheckBox.isChecked()) {
                            options.put(3, codInternExactRadioBtn.isChecked());
                        }
                        if (codPluCheckBox.isChecked()) {
                            options.put(4, codPluExactRadioBtn.isChecked());
                        }
                        if (marimeCheckBox.isChecked()) {
                            options.put(5, marimeExactRadioBtn.isChecked());
                        }
                        if (culoareCheckBox.isChecked()) {
                            options.put(6, culoareExactRadioBtn.isChecked());
                        }
                        if (compozitieCheckBox.isChecked()) {
                            options.put(7, compozitieExactRadioBtn.isChecked());
                        }
                        if (descCheckBox.isChecked()) {
                            options.put(8, descExactRadioBtn.isChecked());
                        }
                        if (cf1CheckBox.isChecked()) {
                            options.put(9, cf1ExactRadioBtn.isChecked());
                        }
                        if (cf2CheckBox.isChecked()) {
                            options.put(10, cf2ExactRadioBtn.isChecked());
                        }
                        if (cf3CheckBox.isChecked()) {
                            options.put(11, cf3ExactRadioBtn.isChecked());
                        }
                        if (cf4CheckBox.isChecked()) {
                            options.put(12, cf4ExactRadioBtn.isChecked());
                        }
                        if (cf5CheckBox.isChecked()) {
                            options.put(13, cf5ExactRadioBtn.isChecked());
                        }

                        // Here v is the fragment root from the outer method, because this
                        // listener's parameter is named view. The summary label lives in that
                        // root, not in the dialog.
                        Manager.getManager().setProductSearchOptions(options);
                        refreshProductSearchOptionLabel(v, options);

                        // The dialog is dismissed only after the options are stored and the
                        // summary is refreshed.
                        dialog.dismiss();
                    }
                });
                
                dialog.show();
            }
        });

        // setChecked runs before the listener is attached, so restoring the stored value does not
        // write it straight back.
        final CheckBox produsSearchKeep = (CheckBox)v.findViewById(R.id.layout_product_search_keep_button);
        produsSearchKeep.setChecked(Manager.getManager().getProdusSearchKeepLast());
        produsSearchKeep.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Manager.getManager().setProdusSearchKeepLast(isChecked);
            }
        });
        // Tapping the label toggles the checkbox, which fires its listener and stores the new
        // value, so the label and the box act as one control.
        v.findViewById(R.id.layout_product_search_keep_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                produsSearchKeep.setChecked(!produsSearchKeep.isChecked());
            }
        });

        // Same pattern as keep-last, applied to the stored product search sort-position flag.
        final CheckBox produsSearchSort = (CheckBox)v.findViewById(R.id.layout_product_search_sort_button);
        produsSearchSort.setChecked(Manager.getManager().getProdusSearchSortPosition());
        produsSearchSort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Manager.getManager().setProdusSearchSortPosition(isChecked);
            }
        });
        v.findViewById(R.id.layout_product_search_sort_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                produsSearchSort.setChecked(!produsSearchSort.isChecked());
            }
        });
    }

    /**
     * Client counterpart of configProductSearchOptions, with twelve fields. Keys follow
     * getClientFieldName rather than screen order: telefon and email use 11 and 12, and the three
     * alte fields use 8 to 10.
     */
    private void configClientSearchOptions(final View v) {
        refreshClientSearchOptionLabel(v, Manager.getManager().getClientSearchOptions());

        v.findViewById(R.id.layout_client_config_search_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // As for products, the dialog is rebuilt on every click, so it reflects the client
                // options stored at that moment.
                final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
                dialog.setContentView(R.layout.activity_settings_client_search_options);

                final CheckBox numeCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_nume_checkbox);
                final CheckBox codFiscalCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_cod_fiscal_checkbox);
                final CheckBox regComCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_reg_com_checkbox);
                final CheckBox adresaCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_adresa_checkbox);
                final CheckBox judetCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_judet_checkbox);
                final CheckBox contCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_cont_checkbox);
                final CheckBox bancaCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_banca_checkbox);
                final CheckBox telefonCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_telefon_checkbox);
                final CheckBox emailCheckBox = (CheckBox)dialog.findViewById(R.id.search_client_email_checkbox);
                final CheckBox alte1CheckBox = (CheckBox)dialog.findViewById(R.id.search_client_alte1_checkbox);
                final CheckBox alte2CheckBox = (CheckBox)dialog.findViewById(R.id.search_client_alte2_checkbox);
                final CheckBox alte3CheckBox = (CheckBox)dialog.findViewById(R.id.search_client_alte3_checkbox);

                final RadioButton numeExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_nume_exact_radiobtn);
                final RadioButton numePartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_nume_partial_radiobtn);
                final RadioButton codFiscalExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_cod_fiscal_exact_radiobtn);
                final RadioButton codFiscalPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_cod_fiscal_partial_radiobtn);
                final RadioButton regComExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_reg_com_exact_radiobtn);
                final RadioButton regComPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_reg_com_partial_radiobtn);
                final RadioButton adresaExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_adresa_exact_radiobtn);
                final RadioButton adresaPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_adresa_partial_radiobtn);
                final RadioButton judetExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_judet_exact_radiobtn);
                final RadioButton judetPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_judet_partial_radiobtn);
                final RadioButton contExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_cont_exact_radiobtn);
                final RadioButton contPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_cont_partial_radiobtn);
                final RadioButton bancaExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_banca_exact_radiobtn);
                final RadioButton bancaPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_banca_partial_radiobtn);
                final RadioButton telefonExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_telefon_exact_radiobtn);
                final RadioButton telefonPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_telefon_partial_radiobtn);
                final RadioButton emailExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_email_exact_radiobtn);
                final RadioButton emailPartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_email_partial_radiobtn);
                final RadioButton alte1ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte1_exact_radiobtn);
                final RadioButton alte1PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte1_partial_radiobtn);
                final RadioButton alte2ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte2_exact_radiobtn);
                final RadioButton alte2PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte2_partial_radiobtn);
                final RadioButton alte3ExactRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte3_exact_radiobtn);
                final RadioButton alte3PartialRadioBtn = (RadioButton)dialog.findViewById(R.id.search_client_alte3_partial_radiobtn);

                // keys are the field ids listed in getClientFieldName; the value is true for exact match
                SparseBooleanArray options = Manager.getManager().getClientSearchOptions();
                // Same present/absent handling as in the product dialog. For example, stored {1:
                // false, 11: true} ticks nume with partial and telefon with exact, and every other
                // field is unticked with its radios disabled.
                if (options.indexOfKey(1) > -1) {
                    numeCheckBox.setChecked(true);
                    numeExactRadioBtn.setChecked(options.get(1));
                    numePartialRadioBtn.setChecked(!options.get(1));
                } else {
                    numePartialRadioBtn.setChecked(true);
                    numeExactRadioBtn.setEnabled(false);
                    numePartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(2) > -1) {
                    codFiscalCheckBox.setChecked(true);
                    codFiscalExactRadioBtn.setChecked(options.get(2));
                    codFiscalPartialRadioBtn.setChecked(!options.get(2));
                } else {
                    codFiscalPartialRadioBtn.setChecked(true);
                    codFiscalExactRadioBtn.setEnabled(false);
                    codFiscalPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(3) > -1) {
                    regComCheckBox.setChecked(true);
                    regComExactRadioBtn.setChecked(options.get(3));
                    regComPartialRadioBtn.setChecked(!options.get(3));
                } else {
                    regComPartialRadioBtn.setChecked(true);
                    regComExactRadioBtn.setEnabled(false);
                    regComPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(4) > -1) {
                    adresaCheckBox.setChecked(true);
                    adresaExactRadioBtn.setChecked(options.get(4));
                    adresaPartialRadioBtn.setChecked(!options.get(4));
                } else {
                    adresaPartialRadioBtn.setChecked(true);
                    adresaExactRadioBtn.setEnabled(false);
                    adresaPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(5) > -1) {
                    judetCheckBox.setChecked(true);
                    judetExactRadioBtn.setChecked(options.get(5));
                    judetPartialRadioBtn.setChecked(!options.get(5));
                } else {
                    judetPartialRadioBtn.setChecked(true);
                    judetExactRadioBtn.setEnabled(false);
                    judetPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(6) > -1) {
                    contCheckBox.setChecked(true);
                    contExactRadioBtn.setChecked(options.get(6));
                    contPartialRadioBtn.setChecked(!options.get(6));
                } else {
                    contPartialRadioBtn.setChecked(true);
                    contExactRadioBtn.setEnabled(false);
                    contPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(7) > -1) {
                    bancaCheckBox.setChecked(true);
                    bancaExactRadioBtn.setChecked(options.get(7));
                    bancaPartialRadioBtn.setChecked(!options.get(7));
                } else {
                    bancaPartialRadioBtn.setChecked(true);
                    bancaExactRadioBtn.setEnabled(false);
                    bancaPartialRadioBtn.setEnabled(false);
                }
                // telefon is read from key 11 even though it appears before the alte boxes. The
                // key read here and the key the OK handler writes must stay the same.
                if (options.indexOfKey(11) > -1) {
                    telefonCheckBox.setChecked(true);
                    telefonExactRadioBtn.setChecked(options.get(11));
                    telefonPartialRadioBtn.setChecked(!options.get(11));
                } else {
                    telefonPartialRadioBtn.setChecked(true);
                    telefonExactRadioBtn.setEnabled(false);
                    telefonPartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(12) > -1) {
                    emailCheckBox.setChecked(true);
                    emailExactRadioBtn.setChecked(options.get(12));
                    emailPartialRadioBtn.setChecked(!options.get(12));
                } else {
                    emailPartialRadioBtn.setChecked(true);
                    emailExactRadioBtn.setEnabled(false);
                    emailPartialRadioBtn.setEnabled(false);
                }
                // The alte boxes use keys 8 to 10, matching alte1 to alte3 in getClientFieldName.
                if (options.indexOfKey(8) > -1) {
                    alte1CheckBox.setChecked(true);
                    alte1ExactRadioBtn.setChecked(options.get(8));
                    alte1PartialRadioBtn.setChecked(!options.get(8));
                } else {
                    alte1PartialRadioBtn.setChecked(true);
                    alte1ExactRadioBtn.setEnabled(false);
                    alte1PartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(9) > -1) {
                    alte2CheckBox.setChecked(true);
                    alte2ExactRadioBtn.setChecked(options.get(9));
                    alte2PartialRadioBtn.setChecked(!options.get(9));
                } else {
                    alte2PartialRadioBtn.setChecked(true);
                    alte2ExactRadioBtn.setEnabled(false);
                    alte2PartialRadioBtn.setEnabled(false);
                }
                if (options.indexOfKey(10) > -1) {
                    alte3CheckBox.setChecked(true);
                    alte3ExactRadioBtn.setChecked(options.get(10));
                    alte3PartialRadioBtn.setChecked(!options.get(10));
                } else {
                    alte3PartialRadioBtn.setChecked(true);
                    alte3ExactRadioBtn.setEnabled(false);
                    alte3PartialRadioBtn.setEnabled(false);
                }

                // As in the product dialog, listeners are added only after loading, so only the
                // user's own toggles change whether the radios are enabled.
                numeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            numeExactRadioBtn.setEnabled(false);
                            numePartialRadioBtn.setEnabled(false);
                        } else {
                            numeExactRadioBtn.setEnabled(true);
                            numePartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                codFiscalCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            codFiscalExactRadioBtn.setEnabled(false);
                            codFiscalPartialRadioBtn.setEnabled(false);
                        } else {
                            codFiscalExactRadioBtn.setEnabled(true);
                            codFiscalPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                regComCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            regComExactRadioBtn.setEnabled(false);
                            regComPartialRadioBtn.setEnabled(false);
                        } else {
                            regComExactRadioBtn.setEnabled(true);
                            regComPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                adresaCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            adresaExactRadioBtn.setEnabled(false);
                            adresaPartialRadioBtn.setEnabled(false);
                        } else {
                            adresaExactRadioBtn.setEnabled(true);
                            adresaPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                // These locals reuse the product dialog's names but are separate variables in this
                // method. This one switches the judet radios, and the next one switches the cont
                // radios.
                OnCheckedChangeListener onMarcaModelMetruCheckedChange = new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            judetExactRadioBtn.setEnabled(false);
                            judetPartialRadioBtn.setEnabled(false);
                        } else {
                            judetExactRadioBtn.setEnabled(true);
                            judetPartialRadioBtn.setEnabled(true);
                        }
                    }
                };

                judetCheckBox.setOnCheckedChangeListener(onMarcaModelMetruCheckedChange);

                OnCheckedChangeListener onCuloareCheckedChange = new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            contExactRadioBtn.setEnabled(false);
                            contPartialRadioBtn.setEnabled(false);
                        } else {
                            contExactRadioBtn.setEnabled(true);
                            contPartialRadioBtn.setEnabled(true);
                        }
                    }
                };

                contCheckBox.setOnCheckedChangeListener(onCuloareCheckedChange);

                bancaCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            bancaExactRadioBtn.setEnabled(false);
                            bancaPartialRadioBtn.setEnabled(false);
                        } else {
                            bancaExactRadioBtn.setEnabled(true);
                            bancaPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                telefonCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            telefonExactRadioBtn.setEnabled(false);
                            telefonPartialRadioBtn.setEnabled(false);
                        } else {
                            telefonExactRadioBtn.setEnabled(true);
                            telefonPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                emailCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            emailExactRadioBtn.setEnabled(false);
                            emailPartialRadioBtn.setEnabled(false);
                        } else {
                            emailExactRadioBtn.setEnabled(true);
                            emailPartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                alte1CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            alte1ExactRadioBtn.setEnabled(false);
                            alte1PartialRadioBtn.setEnabled(false);
                        } else {
                            alte1ExactRadioBtn.setEnabled(true);
                            alte1PartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                alte2CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            alte2ExactRadioBtn.setEnabled(false);
                            alte2PartialRadioBtn.setEnabled(false);
                        } else {
                            alte2ExactRadioBtn.setEnabled(true);
                            alte2PartialRadioBtn.setEnabled(true);
                        }
                    }
                });
                alte3CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            alte3ExactRadioBtn.setEnabled(false);
                            alte3PartialRadioBtn.setEnabled(false);
                        } else {
                            alte3ExactRadioBtn.setEnabled(true);
                            alte3PartialRadioBtn.setEnabled(true);
                        }
                    }
                });

                // Cancel discards all edits, because nothing is stored until OK.
                dialog.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built fresh, as in the product version. Keys 13 and 14 have names in
                        // getClientFieldName but no checkbox here, so a stored entry under either
                        // is not shown in the dialog and is not kept when OK replaces the array.
                        SparseBooleanArray options = new SparseBooleanArray();
                        if (numeCheckBox.isChecked()) {
                            options.put(1, numeExactRadioBtn.isChecked());
                        }
                        if (codFiscalCheckBox.isChecked()) {
                            options.put(2, codFiscalExactRadioBtn.isChecked());
                        }
                        if (regComCheckBox.isChecked()) {
                            options.put(3, regComExactRadioBtn.isChecked());
                        }
                        if (adresaCheckBox.isChecked()) {
                            options.put(4, adresaExactRadioBtn.isChecked());
                        }
                        if (judetCheckBox.isChecked()) {
                            options.put(5, judetExactRadioBtn.isChecked());
                        }
                        if (contCheckBox.isChecked()) {
                            options.put(6, contExactRadioBtn.isChecked());
                        }
                        if (bancaCheckBox.isChecked()) {
                            options.put(7, bancaExactRadioBtn.isChecked());
                        }
                        if (telefonCheckBox.isChecked()) {
                            // SparseBooleanArray keeps its keys in ascending order, so the summary
                            // lists fields by key and not by the order they are put here. For
                            // example, with telefon (11) and alte1 (8) both ticked, alte1 appears
                            // first.
                            options.put(11, telefonExactRadioBtn.isChecked());
                        }
                        if (emailCheckBox.isChecked()) {
                            options.put(12, emailExactRadioBtn.isChecked());
                        }
                        if (alte1CheckBox.isChecked()) {
                            options.put(8, alte1ExactRadioBtn.isChecked());
                        }
                        if (alte2CheckBox.isChecked()) {
                            options.put(9, alte2ExactRadioBtn.isChecked());
                        }
                        if (alte3CheckBox.isChecked()) {
                            options.put(10, alte3ExactRadioBtn.isChecked());
                        }

                        // The new array replaces the stored options as a whole; fields left
                        // unticked are dropped from it.
                        Manager.getManager().setClientSearchOptions(options);
                        // v is the fragment root, so the summary on the settings page is
                        // refreshed, not a view inside the dialog.
                        refreshClientSearchOptionLabel(v, options);

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Same restore-before-listen pattern as the product keep-last checkbox, applied to the
        // client flag.
        final CheckBox keepLastSeach = (CheckBox)v.findViewById(R.id.layout_client_search_keep_button);
        keepLastSeach.setChecked(Manager.getManager().getClientSearchKeepLast());
        keepLastSeach.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Manager.getManager().setClientSearchKeepLast(isChecked);
            }
        });
        // The label toggles the box, and the box's listener does the storing.
        v.findViewById(R.id.layout_client_search_keep_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keepLastSeach.setChecked(!keepLastSeach.isChecked());
            }
        });

        // Client sort toggle, wired the same way as the product one.
        final CheckBox clientSearchSort = (CheckBox)v.findViewById(R.id.layout_client_search_sort_button);
        clientSearchSort.setChecked(Manager.getManager().getClientSearchSortPosition());
        clientSearchSort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Manager.getManager().setClientSearchSortPosition(isChecked);
            }
        });
        v.findViewById(R.id.layout_client_search_sort_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clientSearchSort.setChecked(!clientSearchSort.isChecked());
            }
        });
    }

    /**
     * Runs when the host activity handles a configuration change itself instead of being
     * recreated, so the existing views are adjusted in place. The screen_orientation integer is
     * read again because resource qualifiers can give it a different value under the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = getResources().getInteger(R.integer.screen_orientation);
        // Nothing is touched when the resource value equals the stored field. For example, if the
        // field is -1 and the resource now reads 1, the field becomes 1 and the show-products
        // controls are enabled.
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;

            // These are the views saved by configProductsStyle, so onCreateView must have run
            // before any configuration change reaches this method.
            final CheckBox checkbox = showBasketProdsCheck;
            TextView label = showBasketProdsLabel;

            // A negative value turns the show-products option off and makes it unusable.
            if (screenOrientation < 0) {
                checkbox.setEnabled(false);
                label.setEnabled(false);
                // Listeners are removed before setChecked(false), so forcing the box off does not
                // store 0 as the user's show-products choice. The stored value is kept and is
                // restored when the option is enabled again.
                checkbox.setOnCheckedChangeListener(null);
                label.setOnClickListener(null);
                checkbox.setChecked(false);
                // A grey label is the only visible sign that the option is unavailable, beyond the
                // disabled state itself.
                label.setTextColor(Color.GRAY);
            } else {
                label.setEnabled(true);
                // The box is restored from Manager before the new listener is attached, so
                // restoring it does not write back or raise the basket flag. Here any stored value
                // above 0 counts as checked.
                checkbox.setChecked(Manager.getManager().getBasketShowProducts() > 0);
                checkbox.setEnabled(true);
                label.setTextColor(Color.BLACK);
                // New listeners replace the ones removed in the negative branch. They behave like
                // the ones configProductsStyle attaches: store 1 or 0 and raise the basket's
                // language update flag.
                checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Manager.getManager().setBasketShowProducts(isChecked ? 1 : 0);
                        Manager.getManager().getCurrentBasket().setUpdateLanguage(true);
                    }
                });
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label click toggles the box, which runs the listener above.
                        checkbox.setChecked(!checkbox.isChecked());
                    }
                });
            }
        }
    }

    /**
     * Wires the product display controls: the basket show-products option, the list or grid choice
     * with grid column count and cell size, and the stock position for list rows and for grid
     * cells. Each control is set from Manager before its listener is attached, and each listener
     * stores the new value and flags the basket to reconfigure its products adapter.
     */
    private void configProductsStyle(View view) {
        final CheckBox showBasketProdsCheck = (CheckBox)view.findViewById(R.id.layout_prod_basket_catalog_button);
        // The local shadows the field, so the field is assigned explicitly for
        // onConfigurationChanged to use later.
        this.showBasketProdsCheck = showBasketProdsCheck;
        TextView showBasketProdsLabel = (TextView)view.findViewById(R.id.layout_prod_basket_catalog_label);
        this.showBasketProdsLabel = showBasketProdsLabel;

        final RadioButton listStyleRadioBtn = (RadioButton) view.findViewById(R.id.layout_prod_style_list);
        // Two separate groups of stock-position options, one for list rows and one for grid cells.
        // Only the one matching the current style is visible.
        final RadioGroup stockListStyleRadioBtns = (RadioGroup)view.findViewById(R.id.layout_line_stock_style);
        final RadioGroup stockGridStyleRadioBtns = (RadioGroup)view.findViewById(R.id.layout_grid_stock_style);

        final RadioButton gridStyleRadioBtn = (RadioButton) view.findViewById(R.id.layout_prod_style_grid);
        final RadioGroup listGridStyles = (RadioGroup) view.findViewById(R.id.settings_layout_prod_grid_list);

        int screenOrientation = getResources().getInteger(R.integer.screen_orientation);
        // When the resource is not negative, the field holds the stored show-products value, and
        // the box is checked only when that value is exactly 1. When the resource is negative, the
        // field holds -1 and the option is disabled.
        this.screenOrientation = screenOrientation >= 0 ? Manager.getManager().getBasketShowProducts() : -1;

        // In the disabled branch no listeners are attached, so neither the box nor the label can
        // change the stored value until onConfigurationChanged enables them.
        if (this.screenOrientation < 0) {
            showBasketProdsLabel.setEnabled(false);
            showBasketProdsCheck.setEnabled(false);
            showBasketProdsCheck.setChecked(false);
            showBasketProdsLabel.setTextColor(Color.GRAY);
        } else {
            showBasketProdsCheck.setChecked(this.screenOrientation == 1);
            showBasketProdsCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 1 means on and 0 means off, the same encoding that onConfigurationChanged
                    // writes.
                    Manager.getManager().setBasketShowProducts(isChecked ? 1 : 0);
                    Manager.getManager().getCurrentBasket().setUpdateLanguage(true);
                }
            });
            // View.findViewById matches the view itself when its own id fits, so this returns
            // showBasketProdsLabel and the click listener is attached to the label.
            showBasketProdsLabel.findViewById(R.id.layout_prod_basket_catalog_label).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBasketProdsCheck.setChecked(!showBasketProdsCheck.isChecked());
                }
            });
        }

        // Style 0 is list and style 1 is grid. The same stored value also drives the grid button
        // below.
        listStyleRadioBtn.setChecked(Manager.getManager().getProductDisplayStyle() == 0);
        // The list listener stores style 0 and unchecks grid itself. That uncheck fires the grid
        // listener with false, which hides the grid options, shows the list stock options and
        // raises the adapter flag again, so visibility is handled only in the grid listener.
        listStyleRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Manager.getManager().setProductDisplayStyle(0);
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    if (gridStyleRadioBtn.isChecked()) {
                        gridStyleRadioBtn.setChecked(false);
                    }
                }
            }
        });
        // A label tap only checks its button. If the button is already checked nothing fires and
        // nothing is stored.
        view.findViewById(R.id.layout_prod_style_grid_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gridStyleRadioBtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_prod_style_list_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listStyleRadioBtn.setChecked(true);
            }
        });

        // Visibility is set by hand here because the grid listener is not attached yet. A stored
        // style other than 0 or 1 leaves both buttons unchecked and shows the list-mode options.
        gridStyleRadioBtn.setChecked(Manager.getManager().getProductDisplayStyle() == 1);
        if (gridStyleRadioBtn.isChecked()) {
            listGridStyles.setVisibility(View.VISIBLE);
            stockListStyleRadioBtns.setVisibility(View.GONE);
            stockGridStyleRadioBtns.setVisibility(View.VISIBLE);
        } else {
            listGridStyles.setVisibility(View.GONE);
            stockListStyleRadioBtns.setVisibility(View.VISIBLE);
            stockGridStyleRadioBtns.setVisibility(View.GONE);
        }
        // Checking grid stores style 1, shows the column and size options and the grid stock
        // options, and unchecks list. That uncheck reaches the list listener with false, which
        // does nothing.
        gridStyleRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Manager.getManager().setProductDisplayStyle(1);
                    stockListStyleRadioBtns.setVisibility(View.GONE);
                    listGridStyles.setVisibility(View.VISIBLE);
                    stockGridStyleRadioBtns.setVisibility(View.VISIBLE);
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    if (listStyleRadioBtn.isChecked()) {
                        listStyleRadioBtn.setChecked(false);
                    }
                } else {
                    // This branch runs when grid loses its check, usually because list was chosen,
                    // and switches the visible option groups back to list mode.
                    listGridStyles.setVisibility(View.GONE);
                    stockListStyleRadioBtns.setVisibility(View.VISIBLE);
                    stockGridStyleRadioBtns.setVisibility(View.GONE);
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                }
            }
        });

        // The choices come from an integer array resource and are boxed into a list, so indexOf
        // can find the stored count and each position maps back to a count.
        final Spinner gridListNoColumnsSpinner = (Spinner) view.findViewById(R.id.layout_prod_style_grid_no_columns);
        int adapterIds[] = getActivity().getResources().getIntArray(R.array.grid_list_no_coluns);
        final List<Integer> noColumnList = new ArrayList<>();
        for (int i = 0; i < adapterIds.length; i++) {
            noColumnList.add(adapterIds[i]);
        }
        // The adapter shows each Integer through its toString, using the project's own spinner
        // item layouts.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.simple_spinner_item, noColumnList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        gridListNoColumnsSpinner.setAdapter(adapter);
        // This is the position of the stored column count in the list. A count missing from the
        // resource array gives -1 from indexOf.
        gridListNoColumnsSpinner.setSelection(noColumnList.indexOf(Manager.getManager().getProductDisplayGridColumns()));
        gridListNoColumnsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes noColumnList, which is the adapter's own data, so the stored
                // value is always one of the resource counts.
                Manager.getManager().setProductDisplayGridColumns(noColumnList.get(position));
                Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Cell size is stored as 0 for small and 1 for large. Each listener acts only when its
        // button becomes checked and unchecks the other one; the resulting false callback is
        // ignored.
        final RadioButton columnListSmallRadioBtn = (RadioButton) view.findViewById(R.id.layout_prod_style_grid_small);
        final RadioButton columnListLargeRadioBtn = (RadioButton) view.findViewById(R.id.layout_prod_style_grid_large);

        // A stored size other than 0 or 1 leaves both buttons unchecked until the user picks one.
        columnListSmallRadioBtn.setChecked(Manager.getManager().getProductDisplayGridSize() == 0);
        columnListSmallRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Manager.getManager().setProductDisplayGridSize(0);
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    if (columnListLargeRadioBtn.isChecked()) {
                        columnListLargeRadioBtn.setChecked(false);
                    }
                }
            }
        });

        columnListLargeRadioBtn.setChecked(Manager.getManager().getProductDisplayGridSize() == 1);
        columnListLargeRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Manager.getManager().setProductDisplayGridSize(1);
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    if (columnListSmallRadioBtn.isChecked()) {
                        columnListSmallRadioBtn.setChecked(false);
                    }
                }
            }
        });

        // The size labels check their button, which runs the handler and stores the size.
        view.findViewById(R.id.layout_prod_style_grid_small_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                columnListSmallRadioBtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_prod_style_grid_large_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                columnListLargeRadioBtn.setChecked(true);
            }
        });

        // Four stock placements for list rows, stored as 0 to 3. When one becomes checked, its
        // listener unchecks the other three (whose listeners ignore false), raises the adapter
        // flag and stores its own number, so at most one stays checked after any tap.
        final RadioButton  noLineStockDisplayRbtn = (RadioButton)view.findViewById(R.id.layout_no_stock_btn);
        final RadioButton stockAbovePriceRbtn = (RadioButton)view.findViewById(R.id.layout_stock_above_price_btn);
        final RadioButton stockBelowNameRbtn = (RadioButton)view.findViewById(R.id.layout_stock_below_name_btn);
        final RadioButton stockAboveQtyRbtn = (RadioButton)view.findViewById(R.id.layout_stock_above_qty_btn);

        // Each button starts checked only when the stored style equals its number. A value outside
        // 0 to 3 leaves all four unchecked.
        noLineStockDisplayRbtn.setChecked(Manager.getManager().getStockLineDisplayStyle() == 0);
        noLineStockDisplayRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stockAbovePriceRbtn.setChecked(false);
                    stockBelowNameRbtn.setChecked(false);
                    stockAboveQtyRbtn.setChecked(false);

                    // The flag is raised before the style is stored, but both happen in the same
                    // handler call, before control returns.
                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockLineDisplayStyle(0);
                }
            }
        });
        // Style 1 places the stock above the price in list rows.
        stockAbovePriceRbtn.setChecked(Manager.getManager().getStockLineDisplayStyle() == 1);
        stockAbovePriceRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noLineStockDisplayRbtn.setChecked(false);
                    stockBelowNameRbtn.setChecked(false);
                    stockAboveQtyRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockLineDisplayStyle(1);
                }
            }
        });
        // Style 2 places the stock below the name in list rows.
        stockBelowNameRbtn.setChecked(Manager.getManager().getStockLineDisplayStyle() == 2);
        stockBelowNameRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noLineStockDisplayRbtn.setChecked(false);
                    stockAbovePriceRbtn.setChecked(false);
                    stockAboveQtyRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockLineDisplayStyle(2);
                }
            }
        });
        // Style 3 places the stock above the quantity in list rows.
        stockAboveQtyRbtn.setChecked(Manager.getManager().getStockLineDisplayStyle() == 3);
        stockAboveQtyRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noLineStockDisplayRbtn.setChecked(false);
                    stockAbovePriceRbtn.setChecked(false);
                    stockBelowNameRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockLineDisplayStyle(3);
                }
            }
        });
        // Each label checks its own button, which runs the matching handler above.
        view.findViewById(R.id.layout_no_stock_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noLineStockDisplayRbtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_stock_above_price_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockAbovePriceRbtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_stock_below_name_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockBelowNameRbtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_stock_above_qty_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockAboveQtyRbtn.setChecked(true);
            }
        });

        // Three stock placements for grid cells, stored as 0 to 2, using the same pattern as the
        // list placements: uncheck the other two, flag the adapter, store the number.
        final RadioButton  noGridStockDisplayRbtn = (RadioButton)view.findViewById(R.id.layout_no_grid_stock_btn);
        final RadioButton stockAbovePriceGridRbtn = (RadioButton)view.findViewById(R.id.layout_grid_stock_above_price_btn);
        final RadioButton stockTopRightRbtn = (RadioButton)view.findViewById(R.id.layout_grid_stock_top_right_btn);

        // As with the list placements, a stored value outside 0 to 2 leaves every grid button
        // unchecked.
        noGridStockDisplayRbtn.setChecked(Manager.getManager().getStockGridDisplayStyle() == 0);
        noGridStockDisplayRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stockTopRightRbtn.setChecked(false);
                    stockAbovePriceGridRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockGridDisplayStyle(0);
                }
            }
        });
        stockAbovePriceGridRbtn.setChecked(Manager.getManager().getStockGridDisplayStyle() == 1);
        stockAbovePriceGridRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noGridStockDisplayRbtn.setChecked(false);
                    stockTopRightRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockGridDisplayStyle(1);
                }
            }
        });
        stockTopRightRbtn.setChecked(Manager.getManager().getStockGridDisplayStyle() == 2);
        stockTopRightRbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    noGridStockDisplayRbtn.setChecked(false);
                    stockAbovePriceGridRbtn.setChecked(false);

                    Manager.getManager().getCurrentBasket().setConfigureProductsAdapter(true);
                    Manager.getManager().setStockGridDisplayStyle(2);
                }
            }
        });
        // The grid labels check their buttons in the same way the list labels do.
        view.findViewById(R.id.layout_no_grid_stock_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noGridStockDisplayRbtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_grid_stock_above_price_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockAbovePriceGridRbtn.setChecked(true);
            }
        });
        view.findViewById(R.id.layout_grid_stock_top_right_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockTopRightRbtn.setChecked(true);
            }
        });
    }

    /**
     * Builds a comma-separated summary in which each entry is a field name followed by the exact
     * or partial string in parentheses, in ascending key order. For example, {1: true, 4: false}
     * gives the name string with the exact string, a comma, then the PLU-code string with the
     * partial string. An empty array gives an empty label.
     */
    private void refreshProductSearchOptionLabel(View v, SparseBooleanArray options) {
        String label = "";
        for (int i = 0; i < options.size(); i++) {
            // The separator is added only once something is already in the label, so the text
            // never starts with a comma.
            if (label.length() > 0) {
                label += ", ";
            }

            // A key with no case in getProductFieldName makes it return null, which string
            // concatenation appends as the text null.
            label += getProductFieldName(options.keyAt(i));
            // A true value selects the exact string and a false value selects the partial string,
            // both looked up through the host activity.
            label += " (" + baseActivity.getString(options.get(options.keyAt(i)) ? R.string.settings_search_options_exact : R.string.settings_search_options_partial) + ")";
        }

        // The label is found in the given root, which must be the fragment view and not a dialog
        // view.
        TextView labelTxt = (TextView)v.findViewById(R.id.layout_product_search_label);
        labelTxt.setText(label);
    }

    /**
     * Client version of the summary, in the same format, with names from getClientFieldName and
     * the result written to the client search label.
     */
    private void refreshClientSearchOptionLabel(View v, SparseBooleanArray options) {
        String label = "";
        for (int i = 0; i < options.size(); i++) {
            if (label.length() > 0) {
                label += ", ";
            }

            // The client keys run 1 to 14 here; any other key is appended as null.
            label += getClientFieldName(options.keyAt(i));
            label += " (" + baseActivity.getString(options.get(options.keyAt(i)) ? R.string.settings_search_options_exact : R.string.settings_search_options_partial) + ")";
        }

        TextView labelTxt = (TextView)v.findViewById(R.id.layout_client_search_label);
        labelTxt.setText(label);
    }

    /**
     * Maps product search keys 1 to 13 to display names through the host activity. The numbers
     * must stay in line with the keys the product dialog reads and writes. Any other key returns
     * null.
     */
    private String getProductFieldName(int fieldId) {
        switch (fieldId) {
            case 1:
                return baseActivity.getString(R.string.settings_product_search_name);
            case 2:
                return baseActivity.getString(R.string.settings_product_search_barcode);
            case 3:
                return baseActivity.getString(R.string.settings_product_search_internal_code);
            case 4:
                return baseActivity.getString(R.string.settings_product_search_plu_code);
            case 5:
                return baseActivity.getString(R.string.settings_product_search_marime);
            case 6:
                return baseActivity.getString(R.string.settings_product_search_culoare);
            case 7:
                return baseActivity.getString(R.string.settings_product_search_compozitie);
            case 8:
                return baseActivity.getString(R.string.settings_product_search_descriere);
            case 9:
                return baseActivity.getString(R.string.settings_product_search_cf1);
            case 10:
                return baseActivity.getString(R.string.settings_product_search_cf2);
            case 11:
                return baseActivity.getString(R.string.settings_product_search_cf3);
            case 12:
                return baseActivity.getString(R.string.settings_product_search_cf4);
            case 13:
                return baseActivity.getString(R.string.settings_product_search_cf5);
            default:
                return null;
        }
    }

    /**
     * Maps client search keys 1 to 14 to display names. The client dialog reads and writes only
     * keys 1 to 12, and any other key returns null.
     */
    private String getClientFieldName(int fieldId) {
        switch (fieldId) {
            case 1:
                return baseActivity.getString(R.string.settings_client_search_nume);
            case 2:
                return baseActivity.getString(R.string.settings_client_search_cod_fiscal);
            case 3:
                return baseActivity.getString(R.string.settings_client_search_reg_com);
            case 4:
                return baseActivity.getString(R.string.settings_client_search_adresa);
            case 5:
                return baseActivity.getString(R.string.settings_client_search_judet);
            case 6:
                return baseActivity.getString(R.string.settings_client_search_cont);
            case 7:
                return baseActivity.getString(R.string.settings_client_search_banca);
            case 8:
                return baseActivity.getString(R.string.settings_client_search_alte1);
            case 9:
                return baseActivity.getString(R.string.settings_client_search_alte2);
            case 10:
                return baseActivity.getString(R.string.settings_client_search_alte3);
            case 11:
                return baseActivity.getString(R.string.settings_client_search_telefon);
            case 12:
                return baseActivity.getString(R.string.settings_client_search_email);
            case 13:
                return baseActivity.getString(R.string.settings_client_search_alte4);
            case 14:
                return baseActivity.getString(R.string.settings_client_search_alte5);
            default:
                return null;
        }
    }
}
