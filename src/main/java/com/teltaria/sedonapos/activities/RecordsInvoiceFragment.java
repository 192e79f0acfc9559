/*
 * Shows the stored invoices as an expandable list inside RecordsActivity: each group row is a
 * short invoice summary, and expanding it shows one child view with the full invoice and its
 * action buttons. On create, all invoices are loaded from the manager's database, sorted newest
 * first and summed into originalTotalSum. The filter values live on the host activity; setFilter
 * narrows the adapter's list and recomputes totalSum, and updateTotals writes that sum and the row
 * count into the activity's shared totals views. The fragment registers itself in the activity's
 * fragments map on attach and removes itself on detach, so the activity can call setFilter and
 * syncRefresh on it.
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
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Factura;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordsInvoiceFragment extends Fragment implements RecordsActivity.FilterableFragment {

    private RecordsActivity baseActivity;
    private AnimatedExpandableListView listView;

    /**
     * dfd prints day.month hour:minute in the manager's current locale; df2 always shows two
     * decimals with grouping; df3 shows up to three decimals, so a quantity of 2.5 prints as
     * "2.5"; dfp2 appends a quoted literal percent sign without scaling, so a VAT rate of 19
     * prints as "19%".
     */
    private SimpleDateFormat dfd;
    private DecimalFormat df2;
    private DecimalFormat df3;
    private DecimalFormat dfp2;

    /**
     * totalSum is the sum of the invoices currently shown; originalTotalSum is the sum of every
     * loaded invoice and is rebuilt by each getDocuments call.
     */
    private BigDecimal totalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
    private BigDecimal originalTotalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

    private DocumentsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        df2 = new DecimalFormat("#,##0.00");
        df3 = new DecimalFormat("#,##0.###");
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        dfp2 = new DecimalFormat("#0.##'%'");

        // getDocuments sets originalTotalSum as a side effect, so the assignment below must come
        // after this call to pick up the real sum. baseActivity is already set here because
        // onAttach runs before onCreate.
        adapter = new DocumentsAdapter(baseActivity, getDocuments());

        totalSum = originalTotalSum;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RecordsActivity; any other context throws a ClassCastException here.
        baseActivity = (RecordsActivity) context;
        // Slot 2 in the activity's fragments map belongs to this tab; onDetach removes the same
        // key.
        baseActivity.fragments.put(2, this);
    }

    @Override
    public void onDetach() {
        baseActivity.fragments.remove(2);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_records_documents, container, false);

        // The totals bar and search box are shared views on the activity, so this tab makes them
        // visible whenever its view is built.
        baseActivity.totalValueLayout.setVisibility(View.VISIBLE);
        baseActivity.searchEdit.setVisibility(View.VISIBLE);

        // The adapter already exists from onCreate, so the count and sum can be shown before the
        // list view is wired up.
        updateTotals();

        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);
        // Returning true consumes the click, so the list's default non-animated expand or collapse
        // does not run on top of the animated one.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        // Every touch asks the parent chain not to intercept, so an enclosing scrolling container
        // cannot take over the list's gestures; returning false still lets the list handle the
        // event itself.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplying the filter on resume picks up filter values the activity changed while this
        // tab was not showing.
        setFilter();
    }

    /**
     * runOnUiThread lets this be called from any thread. The sum and count are read when the
     * runnable runs; in setFilter the runnable that swaps the items is posted first, so the count
     * reflects the new list.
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
     * Insertion sort by date, newest first. Walking the source list from the end means that in the
     * common case each invoice is no newer than the last one added and is just appended. Example:
     * with dates [10, 8, 5] already collected, an invoice dated 9 is newer than 5, so the scan
     * steps back to index 0 (10 >= 9) and inserts at position 1, giving [10, 9, 8, 5]. Invoices
     * with equal dates keep the order in which they were processed.
     */
    private ArrayList<Factura> getDocuments() {

        ArrayList<Factura> models = new ArrayList<>();

        ArrayList<Factura> facturi = Manager.getManager().getDb().getFacturi().getArrayList();
        // The reset is needed because syncRefresh calls this again; without it the totals would
        // add up across reloads.
        originalTotalSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

        // Build the list ordered by date, newest first
        for (int i = facturi.size() - 1; i > -1; i--) {
            Factura factura = facturi.get(i);
            if (models.size() != 0 && factura.getData().compareTo(models.get(models.size() - 1).getData()) > 0) {
                for (int j = models.size() - 1; j > -2; j--) {
                    // j reaching -1 means the invoice is newer than everything collected, so it
                    // goes in at index 0.
                    if (j == -1 || factura.getData().compareTo(models.get(j).getData()) <= 0) {
                        models.add(j + 1, factura);
                        originalTotalSum = originalTotalSum.add(factura.getTotal());
                        break;
                    }
                }
            } else {
                models.add(factura);
                originalTotalSum = originalTotalSum.add(factura.getTotal());
            }
        }

        return models;
    }

    @Override
    public void setFilter() {
        adapter.setFilter();
        updateTotals();
    }

    @Override
    public void syncRefresh() {
        // Replacing originalItems leaves items pointing at the old list, so the identity check in
        // the adapter's setFilter fails and the new list is published even when no filter is
        // active.
        adapter.originalItems = getDocuments();
        setFilter();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Each group is one invoice and always has exactly one child, which renders the same invoice
     * in detail.
     */
    private class DocumentsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;
        /**
         * When no filter is applied, items and originalItems are the same list object; setFilter
         * relies on that identity to skip work.
         */
        private List<Factura> originalItems;
        private List<Factura> items;

        DocumentsAdapter(Context context, ArrayList<Factura> listItems) {
            this.inflater = LayoutInflater.from(context);
            this.originalItems = listItems;
            this.items = listItems;
        }

        @Override
        public Factura getChild(int groupPosition, int childPosition) {
            // The child is the group's own invoice; childPosition is ignored because each group
            // has only one child.
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Factura factura = getChild(groupPosition, childPosition);

            // A fresh layout is inflated on every call instead of reusing convertView, so the
            // product rows appended below never pile up on a recycled view.
            convertView = inflater.inflate(R.layout.activity_records_documents_subitem_invoice, parent, false);

            TextView recFactCaption = (TextView) convertView.findViewById(R.id.rec_fact_number_label);
            recFactCaption.setText(String.format("%s %s", factura.getSerie(), factura.getNumar()));

            // An invoice without a gestiune or POS hides that section instead of leaving an empty
            // label.
            if (factura.getGestiune() == null) {
                convertView.findViewById(R.id.rec_fact_admin_layout).setVisibility(View.GONE);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_fact_admin_nume)).setText(factura.getGestiune().getNume());
            }

            if (factura.getPos() == null) {
                convertView.findViewById(R.id.rec_fact_pos_layout).setVisibility(View.GONE);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_fact_pos_nume)).setText(factura.getPos().getNume());
            }

            ((TextView) convertView.findViewById(R.id.rec_fact_date_label)).setText(dfd.format(factura.getData()));

            // With no client, the client fields keep whatever text the layout defines.
            if (factura.getClient() != null) {
                ((TextView) convertView.findViewById(R.id.rec_fact_client_nume)).setText(factura.getClient().getName());
                ((TextView) convertView.findViewById(R.id.rec_fact_client_cui)).setText(factura.getClient().getCodFiscal());
                ((TextView) convertView.findViewById(R.id.rec_fact_client_rc)).setText(factura.getClient().getRegCom());
                ((TextView) convertView.findViewById(R.id.rec_fact_client_adresa)).setText(factura.getClient().getAdresa());
            }

            ((TextView) convertView.findViewById(R.id.rec_fact_pay_method)).setText(factura.getMetoda_plata());

            LinearLayout productsListView = (LinearLayout) convertView.findViewById(R.id.productsListView);

            for (BonProdus produs : factura.getProduse()) {
                View itemLine = inflater.inflate(R.layout.activity_records_documents_subitem_invoice_product_row, parent, false);

                ((TextView) itemLine.findViewById(R.id.rec_fact_item_vat_value)).setText(dfp2.format(produs.getCota_tva()));
                ((TextView) itemLine.findViewById(R.id.rec_fact_item_name)).setText(produs.getDisplayName());
                ((TextView) itemLine.findViewById(R.id.rec_fact_item_quantity)).setText(df3.format(produs.getCantitate()));
                ((TextView) itemLine.findViewById(R.id.rec_fact_item_value)).setText(df2.format(produs.getValoare_brut_fara_tva()));

                LinearLayout discountContainer = (LinearLayout) itemLine.findViewById(R.id.rec_fact_item_discount_container);

                // A non-zero discount shows the discount row: a positive value uses the discount
                // label and a negative one uses the negative-discount label. Only discount type 1
                // adds the percentage, e.g. 10 gives "10%". Otherwise the label ends with an empty
                // second part. The amount is shown negated, so a discount of 5.00 excluding VAT
                // prints as -5.00.
                if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                    TextView discountTypeView = (TextView) itemLine.findViewById(R.id.rec_fact_item_discount_label);

                    discountTypeView.setText(String.format("%s %s",
                            produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? baseActivity.getString(R.string.discount) : baseActivity.getString(R.string.discount_negativ),
                            produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));

                    ((TextView) itemLine.findViewById(R.id.rec_fact_item_discount_value))
                            .setText(df2.format(produs.getValoare_discount_fara_tva().negate()));
                } else {
                    discountContainer.setVisibility(View.GONE);
                }

                productsListView.addView(itemLine);
            }

            ((TextView) convertView.findViewById(R.id.rec_fact_total_fara_tva)).setText(df2.format(factura.getTotal_fara_tva()));
            ((TextView) convertView.findViewById(R.id.rec_fact_total_tva)).setText(df2.format(factura.getTotal_tva()));
            ((TextView) convertView.findViewById(R.id.rec_fact_total_cu_tva)).setText(df2.format(factura.getTotal_de_plata()));

            ((TextView) convertView.findViewById(R.id.rec_fact_total_incasat)).setText(df2.format(factura.getSumaIncasata()));
            ((TextView) convertView.findViewById(R.id.rec_fact_total_de_incasat)).setText(df2.format(factura.getSumaDeIncasat()));

            ((TextView) convertView.findViewById(R.id.rec_fact_delegat_nume)).setText(factura.getDelegat_nume());
            ((TextView) convertView.findViewById(R.id.rec_fact_delegat_ci)).setText(factura.getDelegat_ci());

            View mjTranspContainer = convertView.findViewById(R.id.rec_fact_mj_transp_container);

            // Transport and both notes hide their containers when the text is null or empty.
            if (factura.getMijloc_transport() == null || factura.getMijloc_transport().length() <= 0) {
                mjTranspContainer.setVisibility(View.GONE);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_fact_mijloc_transport)).setText(factura.getMijloc_transport());
            }

            View recFactObs1Container = convertView.findViewById(R.id.rec_fact_obs1_container);

            if (factura.getObs1() == null || factura.getObs1().length() <= 0) {
                recFactObs1Container.setVisibility(View.GONE);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_fact_obs1)).setText(factura.getObs1());
            }

            View recFactObs2Container = convertView.findViewById(R.id.rec_fact_obs2_container);

            if (factura.getObs2() == null || factura.getObs2().length() <= 0) {
                recFactObs2Container.setVisibility(View.GONE);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_fact_obs2)).setText(factura.getObs2());
            }

            ((ImageButton) convertView.findViewById(R.id.rec_fact_email_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.sendEmail(factura,
                            baseActivity.getString(R.string.activity_records_factura_export_title),
                            baseActivity.getString(R.string.activity_records_factura_export_json_message),
                            null);
                }
            });

            ((ImageButton) convertView.findViewById(R.id.rec_fact_chit_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.addChitantaToFactura(factura);
                }
            });

            ((ImageButton) convertView.findViewById(R.id.rec_fact_pdf_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.savePdf(factura);
                }
            });

            ((ImageButton) convertView.findViewById(R.id.rec_fact_print_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.printFactura(factura, view);
                }
            });

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Each group always has exactly one child, the invoice detail view.
            return 1;
        }

        @Override
        public Factura getGroup(int groupPosition) {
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

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            DocumentHolder holder;
            Factura item = getGroup(groupPosition);

            // A view holder caches the row's child views, so recycled group rows skip the
            // findViewById lookups.
            if (convertView == null) {
                holder = new DocumentHolder();
                convertView = inflater.inflate(R.layout.activity_records_documents_item, parent, false);

                holder.desc1 = (TextView) convertView.findViewById(R.id.text_desc_1);
                holder.desc2 = (TextView) convertView.findViewById(R.id.text_desc_2);
                holder.dataDoc = (TextView) convertView.findViewById(R.id.text_data_doc);
                holder.totalDoc = (TextView) convertView.findViewById(R.id.textTotal);
                holder.syncImage = (ImageView) convertView.findViewById(R.id.synced_image);

                convertView.setTag(holder);
            } else {
                holder = (DocumentHolder) convertView.getTag();
            }

            holder.desc1.setText(String.format("%s %s", item.getSerie(), item.getNumar()));
            holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client),
                item.getClient() != null ? item.getClient().getName() : ""));

            holder.dataDoc.setText(dfd.format(item.getData()));
            holder.totalDoc.setText(df2.format(item.getTotal()));
            // INVISIBLE rather than GONE keeps the icon's space, so unsynced rows line up with
            // synced ones.
            holder.syncImage.setVisibility(item.getSynced() ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Builds the filtered list and, only when the loop finishes, stores its sum in totalSum.
         * Returns null if the activity cancels the search partway through.
         */
        private ArrayList<Factura> filterItems(boolean useClient, Integer clientNumber, Integer adminId, Integer posId, Date beginDate, Date endDate, String seriesNumber) {
            ArrayList<Factura> newItems = new ArrayList<>();

            BigDecimal newSum = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

            String serieFactura = null;
            String numarFactura = null;

            // The search text is either "<serie> <numar>", a bare number or a bare serie
            if (seriesNumber != null && seriesNumber.length() > 0) {
                int index = seriesNumber.lastIndexOf(' ');

                if (index > -1 && seriesNumber.length() > index) {
                    serieFactura = seriesNumber.substring(0, index).toLowerCase(Locale.US);
                    numarFactura = seriesNumber.substring(index + 1);
                } else {
                    if (UserFunctions.hasOnlyDigits(seriesNumber)) {
                        numarFactura = seriesNumber;
                    } else {
                        serieFactura = seriesNumber;
                    }
                }
            }

            for (Factura factura : originalItems) {
                // A cancelled search leaves totalSum untouched, and setFilter keeps the current
                // items.
                if (baseActivity.cancelSearch) return null;

                // Both date bounds are inclusive: an invoice dated exactly at beginDate or endDate
                // is kept, and only ones strictly before or after are skipped.
                if ((beginDate != null && beginDate.compareTo(factura.getData()) >= 1)
                        || (endDate != null && endDate.compareTo(factura.getData()) <= -1))
                    continue;

                // With useClient set, a null clientNumber keeps only invoices that have no client.
                // A clientNumber of 0 keeps every invoice that has a client, and any other
                // clientNumber, e.g. 7, keeps only invoices whose client id is 7. Invoices without
                // a client are dropped whenever clientNumber is set.
                if ((clientNumber != null || useClient)
                        && (!useClient || ((clientNumber != null || factura.getClient() != null)
                        && (clientNumber == null || factura.getClient() == null
                        || (!clientNumber.equals(0) && !factura.getClient().getId().equals(clientNumber))))))
                    continue;

                // A null or 0 gestiune or POS id means no filter; otherwise the invoice must have
                // that gestiune or POS with the same id.
                if (adminId != null && !adminId.equals(0) && (factura.getGestiune() == null || !factura.getGestiune().getId().equals(adminId)))
                    continue;

                if (posId != null && !posId.equals(0) && (factura.getPos() == null || !factura.getPos().getId().equals(posId)))
                    continue;

                // The serie match is a substring test against the lowercased invoice serie.
                if (serieFactura != null && serieFactura.length() != 0
                        && !UserFunctions.containsIgnoreCase(factura.getSerie().toLowerCase(Locale.US), serieFactura))
                    continue;

                // The number must match exactly as text, so searching "12" does not match invoice
                // 123.
                if (numarFactura != null && numarFactura.length() != 0
                        && !factura.getNumar().toString().equals(numarFactura))
                    continue;

                newItems.add(factura);
                newSum = newSum.add(factura.getTotal());
            }

            totalSum = newSum;

            return newItems;
        }

        public void setFilter() {

            List<Factura> facturas;

            // These are the same checks under which filterItems would let every invoice through,
            // so the full list and its stored total can be used directly.
            if (baseActivity.dataInceput == null
                    && baseActivity.dataSfarsit == null
                    && !baseActivity.useClient
                    && (baseActivity.adminId == null || baseActivity.adminId == 0)
                    && (baseActivity.posId == null || baseActivity.posId == 0)
                    && baseActivity.serialNr == null) {

                // The list is already unfiltered, so nothing is reposted and the totals already
                // shown stay valid.
                if (items == originalItems) return;
                totalSum = originalTotalSum;   // if the filter is empty we don't need to recalculate the totals

                facturas = originalItems;
            } else {
                facturas = filterItems(baseActivity.useClient, baseActivity.clientId, baseActivity.adminId,
                    baseActivity.posId, baseActivity.dataInceput, baseActivity.dataSfarsit, baseActivity.serialNr);
            }

            // Null means the search was cancelled, so the list shown stays as it was.
            if (facturas != null) {
                final List<Factura> docs = facturas;
                // items is swapped on the UI thread together with notifyDataSetChanged, so the
                // list view never reads a new list without also being notified of it.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = docs;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Holds the group row's views and is stored in the row's tag for reuse.
         */
        class DocumentHolder {
            TextView desc1;
            TextView desc2;
            TextView dataDoc;
            TextView totalDoc;
            ImageView syncImage;
        }
    }
}
