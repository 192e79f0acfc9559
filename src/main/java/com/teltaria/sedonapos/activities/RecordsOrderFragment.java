/*
 * Lists the stored orders as an expandable list, newest first: each group row summarises one order
 * and its single child shows the order's full detail with email, PDF and print actions.
 * getDocuments loads the orders from the database, sorts them and sums their totals. The adapter
 * keeps that full list and a second, filtered list built from the filter values held by
 * RecordsActivity. setFilter runs on resume and after a sync; it rebuilds the shown list and then
 * pushes its sum and order count to the activity's total views. While attached, the fragment is
 * registered in the activity's fragments map under key 5.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.AnimatedExpandableListView;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Comanda;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordsOrderFragment extends Fragment implements RecordsActivity.FilterableFragment {
    private DocumentAdapter adapter;
    private RecordsActivity baseActivity;
    private AnimatedExpandableListView listView;
    /**
     * df2 prints money with two fixed decimals and df3 prints quantities with up to three
     * decimals. dfp2 prints a number with up to two decimals and a literal percent sign, without
     * scaling it by 100, so 12.5 prints as 12.5%.
     */
    private DecimalFormat df2, df3, dfp2;
    private SimpleDateFormat dfd;
    /**
     * Sum of the totals of the orders currently shown. filterItems replaces it with the filtered
     * sum, and setFilter resets it to originalTotalSum when no filter is active.
     */
    private BigDecimal totalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
    /**
     * Sum of every loaded order's total, recomputed from zero by each getDocuments call.
     */
    private BigDecimal originalTotalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        df2 = new DecimalFormat("#,##0.00");
        df3 = new DecimalFormat("#,##0.###");
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        dfp2 = new DecimalFormat("#0.##'%'");
        // getDocuments also recomputes originalTotalSum, so totalSum can only be copied from it
        // after the adapter is built.
        adapter = new DocumentAdapter(getActivity(), getDocuments());
        totalSum = originalTotalSum;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        baseActivity = (RecordsActivity) activity;
        // Key 5 is how RecordsActivity finds this fragment; onDetach removes the same key.
        baseActivity.fragments.put(5, this);
    }

    @Override
    public void onDetach() {
        baseActivity.fragments.remove(Integer.valueOf(5));
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_records_documents, container, false);
        // The total panel and the search box belong to the activity and are shown for this tab;
        // updateTotals fills the panel with the current sum and count.
        baseActivity.totalValueLayout.setVisibility(View.VISIBLE);
        baseActivity.searchEdit.setVisibility(View.VISIBLE);
        updateTotals();
        listView = view.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition,
                                        long id) {
                if (RecordsOrderFragment.this.listView.isGroupExpanded(groupPosition)) {
                    RecordsOrderFragment.this.listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    RecordsOrderFragment.this.listView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's default expand does not also
                // run after the animated toggle.
                return true;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the list still handle the touch itself for scrolling and
                // clicks.
                return false;
            }
        });
        return view;
    }

    /**
     * Writes the shown orders' sum and the adapter's group count to the activity. It goes through
     * runOnUiThread, so it can be called from any thread.
     */
    private void updateTotals() {
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseActivity.totalValueTextBox.setText(df2.format(totalSum));
                baseActivity.totalDocNrTextBox.setText(String.valueOf(adapter.getGroupCount()));
            }
        });
    }

    /**
     * Builds the order list sorted by date, newest first, by insertion, and adds every order's
     * total to originalTotalSum exactly once. The source is walked from its end. An order not
     * newer than the current last entry is appended; otherwise it goes just after the last entry
     * whose date is not earlier. Example with dates 5, 3, 7 in walk order: [5]; then 3 is appended
     * to give [5, 3]; then 7 is newer than 3, so the scan passes 3 and 5, reaches j = -1 and
     * inserts at index 0, giving [7, 5, 3].
     */
    private ArrayList<Comanda> getDocuments() {
        ArrayList<Comanda> finalArray = new ArrayList<>();
        ArrayList<Comanda> documentsArray = Manager.getManager().getDb().getComenzi().getArrayList();
        originalTotalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        for (int i = documentsArray.size() - 1; i > -1; i--) {
            Comanda doc = documentsArray.get(i);
            Boolean added = false;
            if (finalArray.size() != 0) {
                if (doc.getData().compareTo(finalArray.get(finalArray.size() - 1).getData()) > 0) {
                    for (int j = finalArray.size() - 1; j > -2; j--) {
                        added = true;
                        // When j reaches -1 the order is newer than every entry and is inserted at
                        // index 0. Because of that case the inner loop always inserts before it
                        // ends.
                        if (j == -1 || doc.getData().compareTo(finalArray.get(j).getData()) <= 0) {
                            finalArray.add(j + 1, doc);
                            originalTotalSum = originalTotalSum.add(doc.getTotal());
                            break;
                        }
                    }
                }
            }
            if (!added) {
                finalArray.add(doc);
                originalTotalSum = originalTotalSum.add(doc.getTotal());
            }
        }
        return finalArray;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the activity's filter values each time the tab resumes, so the list matches
        // what the activity holds at that moment.
        setFilter();
    }


    @Override
    public void setFilter() {
        // The adapter is filtered first so that the count read by updateTotals already reflects
        // the new list. Both steps go through runOnUiThread, which runs or posts them in this
        // order.
        adapter.setFilter();
        updateTotals();
    }

    @Override
    public void syncRefresh() {
        // The reload makes originalItems a new list object, so items no longer matches it by
        // reference. With no filter active, setFilter therefore still restores the full reloaded
        // list and its sum.
        adapter.originalItems = getDocuments();
        setFilter();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Adapter in which each order is one group with exactly one child, its detail view.
     * originalItems holds every loaded order and items holds the ones currently shown; they are
     * the same list object until a filter is applied.
     */
    private class DocumentAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;
        private List<Comanda> originalItems;
        private List<Comanda> items;

        DocumentAdapter(Context context, ArrayList<Comanda> items) {
            inflater = LayoutInflater.from(context);
            this.originalItems = items;
            this.items = items;
        }

        /**
         * Each group has a single child, so the child is the group's own order and childPosition
         * is ignored.
         */
        public Comanda getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView,
                                     ViewGroup parent) {
            final Comanda item = getChild(groupPosition, childPosition);
            ImageButton smsButton, pdfButton, printButton;
            // The detail view is inflated fresh instead of reusing convertView. Product rows are
            // appended below with addView, so a reused view would still contain the previous
            // order's rows.
            View view = inflater.inflate(R.layout.activity_records_documents_subitem_order, parent, false);
            TextView label, labelValue;
            label = view.findViewById(R.id.rec_order_number_label);
            label.setText(String.format("%s", item.getNumar()));
            // An order with no getGestiune value has that row hidden; getPos below is handled the
            // same way.
            if (item.getGestiune() == null) {
                view.findViewById(R.id.rec_order_admin_layout).setVisibility(View.GONE);
            } else {
                labelValue = view.findViewById(R.id.rec_order_admin_nume);
                labelValue.setText(item.getGestiune().getNume());
            }
            if (item.getPos() == null) {
                view.findViewById(R.id.rec_order_pos_layout).setVisibility(View.GONE);
            } else {
                labelValue = view.findViewById(R.id.rec_order_pos_nume);
                labelValue.setText(item.getPos().getNume());
            }
            labelValue = view.findViewById(R.id.rec_order_date_label);
            labelValue.setText(dfd.format(item.getData()));
            // Without a client, the client fields keep whatever text the layout defines.
            if (item.getClient() != null) {
                labelValue = view.findViewById(R.id.rec_order_client_nume);
                labelValue.setText(item.getClient().getName());
                labelValue = view.findViewById(R.id.rec_order_client_cui);
                labelValue.setText(item.getClient().getCodFiscal());
                labelValue = view.findViewById(R.id.rec_order_client_rc);
                labelValue.setText(item.getClient().getRegCom());
                labelValue = view.findViewById(R.id.rec_order_client_adresa);
                labelValue.setText(item.getClient().getAdresa());
            }


            LinearLayout productsArray = view.findViewById(R.id.productsListView);
            // One row is inflated per product, showing its VAT rate, name, quantity and gross
            // value without VAT.
            for (final BonProdus product : item.getProduse()) {
                View productInternalView = inflater.inflate(R.layout.activity_records_documents_subitem_order_row, parent, false);
                labelValue = productInternalView.findViewById(R.id.rec_order_item_vat_value);
                labelValue.setText(dfp2.format(product.getCota_tva()));

                labelValue = productInternalView.findViewById(R.id.rec_order_item_name);
                labelValue.setText(product.getDisplayName());

                labelValue = productInternalView.findViewById(R.id.rec_order_item_quantity);
                labelValue.setText(df3.format(product.getCantitate()));

                labelValue = productInternalView.findViewById(R.id.rec_order_item_value);
                labelValue.setText(df2.format(product.getValoare_brut_fara_tva()));

                LinearLayout discountLayout = productInternalView.findViewById(R.id.rec_order_item_discount_container);
                // The discount block appears only for a non-zero discount. A positive value uses
                // the discount string and a negative one uses discount_negativ. When
                // getTip_discount is 1 the value is appended as a percentage, so 10 gives the
                // discount text followed by 10%. The amount shows getValoare_discount_fara_tva
                // negated, so 5.00 prints as -5.00.
                if (product.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                    labelValue = productInternalView.findViewById(R.id.rec_order_item_discount_label);
                    labelValue.setText(String.format("%s %s", product.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? baseActivity.getString(R.string.discount) : baseActivity.getString(R.string.discount_negativ),
                            product.getTip_discount() == 1 ? dfp2.format(product.getValoare_discount()) : ""));
                    labelValue = productInternalView.findViewById(R.id.rec_order_item_discount_value);
                    labelValue.setText(df2.format(product.getValoare_discount_fara_tva().negate()));
                } else {
                    discountLayout.setVisibility(View.GONE);
                }
                productsArray.addView(productInternalView);
            }
            labelValue = view.findViewById(R.id.rec_order_total_fara_tva);
            labelValue.setText(df2.format(item.getTotal_fara_tva()));

            labelValue = view.findViewById(R.id.rec_order_total_tva);
            labelValue.setText(df2.format(item.getTotal_tva()));

            labelValue = view.findViewById(R.id.rec_order_total_cu_tva);
            labelValue.setText(df2.format(item.getTotal_de_plata()));
            View subContainter = view.findViewById(R.id.rec_order_obs1_container);
            // An observation row is shown only when its text is non-null and non-empty; otherwise
            // its container is hidden. The second observation below follows the same rule.
            if (item.getObs1() != null && item.getObs1().length() > 0) {
                labelValue = view.findViewById(R.id.rec_order_obs1);
                labelValue.setText(item.getObs1());
            } else {
                subContainter.setVisibility(View.GONE);
            }
            subContainter = view.findViewById(R.id.rec_order_obs2_container);
            if (item.getObs2() != null && item.getObs2().length() > 0) {
                labelValue = view.findViewById(R.id.rec_order_obs2);
                labelValue.setText(item.getObs2());
            } else {
                subContainter.setVisibility(View.GONE);
            }

            // Each button hands this order to an activity routine: email export with the order
            // export title and message, PDF save, or printing with the clicked view.
            smsButton = view.findViewById(R.id.rec_order_email_button);
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_comanda_export_title), baseActivity.getString(R.string.activity_records_comanda_export_json_message), null );
                }
            });
            pdfButton = view.findViewById(R.id.rec_order_pdf_button);
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.savePdf(item);
                }
            });
            printButton = view.findViewById(R.id.rec_order_print_button);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.printComanda(item, v);
                }
            });
            return view;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Comanda getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Caches the group row's views in the row's tag, so a recycled convertView needs no new
         * findViewById lookups.
         */
        class DocumentHolder {
            TextView desc1;
            TextView desc2;
            TextView dataDoc;
            TextView totalDoc;
            ImageView syncImage;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            DocumentHolder holder;
            final Comanda document = getGroup(groupPosition);


            if (convertView == null) {
                holder = new DocumentHolder();
                convertView = inflater.inflate(R.layout.activity_records_documents_item, parent, false);
                holder.desc1 = convertView.findViewById(R.id.text_desc_1);
                holder.desc2 = convertView.findViewById(R.id.text_desc_2);
                holder.dataDoc = convertView.findViewById(R.id.text_data_doc);
                holder.totalDoc = convertView.findViewById(R.id.textTotal);
                holder.syncImage = convertView.findViewById(R.id.synced_image);
                convertView.setTag(holder);
            } else {
                holder = (DocumentHolder) convertView.getTag();
            }
            holder.desc1.setText(String.format(baseActivity.getString(R.string.activity_records_comanda), String.valueOf(document.getNumar())));
            holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), document.getClient() == null ? "" : document.getClient().getName()));
            holder.dataDoc.setText(dfd.format(document.getData()));
            holder.totalDoc.setText(df2.format(document.getTotal()));
            // INVISIBLE keeps the icon's space, so unsynced rows stay aligned with synced ones.
            holder.syncImage.setVisibility(!document.getSynced() ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns the orders from originalItems that pass every given criterion and stores their
         * summed totals in totalSum. As soon as the activity's cancelSearch flag is seen, it
         * returns null and leaves totalSum untouched. Null or zero user and partner ids, null
         * dates, and a null or empty serial apply no restriction.
         */
        private ArrayList<Comanda> filterItems(boolean filterByClient, Integer clientId, Integer userId, Integer partnerId, Date startDate, Date endDate, String serial) {
            ArrayList<Comanda> newItems = new ArrayList<>();
            BigDecimal newSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
            for (Comanda item : originalItems) {
                if (baseActivity.cancelSearch)
                    return null;
                // Both date bounds are inclusive: an order is kept when startDate <= its date <=
                // endDate. An order dated exactly at startDate passes because compareTo returns 0.
                if (!(startDate == null || (startDate.compareTo(item.getData())) < 1)) {
                    continue;
                }

                if (!(endDate == null || (endDate.compareTo(item.getData()) > -1))) {
                    continue;
                }


                // With filterByClient set, a null clientId keeps only orders without a client. A
                // clientId of 0 keeps every order that has a client, and any other id keeps only
                // orders whose client has that id. With filterByClient clear and clientId null,
                // every order passes this test.
                if ((clientId != null || filterByClient) && (!filterByClient || !((clientId == null && item.getClient() == null) || (clientId != null && item.getClient() != null && (clientId.equals(0) || item.getClient().getId().equals(clientId)))))) {
                    continue;
                }

                if (!(userId == null || userId.equals(0) || (item.getGestiune() != null && item.getGestiune().getId().equals(userId)))) {
                    continue;
                }

                if (!(partnerId == null || partnerId.equals(0) || (item.getPos() != null && item.getPos().getId().equals(partnerId)))) {
                    continue;
                }

                // The serial must equal the order number's string form exactly, so serial 12
                // matches number 12 but not 120.
                if (serial != null && serial.length() != 0 && !item.getNumar().toString().equals(serial)) {
                    continue;
                }


                newItems.add(item);
                newSum = newSum.add(item.getTotal());
            }
            totalSum = newSum;
            return newItems;
        }

        /**
         * Filters when the activity holds any date bound, the client flag, a non-zero admin or POS
         * id, or a non-null serial. With no filter active, it restores the full list and its sum
         * only if a filtered list is showing, and otherwise does nothing.
         */
        public void setFilter() {
            List<Comanda> temp;
            if (baseActivity.dataInceput != null || baseActivity.dataSfarsit != null || baseActivity.useClient || (baseActivity.adminId != null && baseActivity.adminId != 0) || (baseActivity.posId != null && baseActivity.posId != 0) || baseActivity.serialNr != null) {
                temp = filterItems(baseActivity.useClient, baseActivity.clientId, baseActivity.adminId, baseActivity.posId, baseActivity.dataInceput, baseActivity.dataSfarsit, baseActivity.serialNr);
            } else if (items != originalItems) {
                temp = originalItems;
                totalSum = originalTotalSum;
            } else {
                return;
            }
            // A null result means the search was cancelled, so the shown list stays as it was. The
            // new list is swapped in on the UI thread, where the list view reads items.
            if (temp != null) {
                final List<Comanda> docs = temp;
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = docs;
                        notifyDataSetChanged();
                    }});
            }
        }

    }

}
