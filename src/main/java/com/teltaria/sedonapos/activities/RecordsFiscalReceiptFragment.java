/*
 * Lists the stored receipts newest first in an animated expandable list, with one detail child per
 * receipt, and keeps the host activity's total-value and document-count boxes in step with what is
 * shown. onCreate loads and orders the receipts through getDocuments, which also sums them into
 * originalTotalSum. The adapter keeps the full list beside the shown, filtered list. setFilter,
 * run on resume and after syncRefresh, reads the filter fields of RecordsActivity, rebuilds the
 * shown list and totalSum, swaps the list on the UI thread and then refreshes the totals. While
 * attached, the fragment is registered in baseActivity.fragments under key 1.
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
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordsFiscalReceiptFragment extends Fragment implements RecordsActivity.FilterableFragment {
    private RecordsActivity baseActivity;
    private AnimatedExpandableListView listView;
    private DocumentsAdapter adapter;
    private DecimalFormat df2;
    private DecimalFormat df3;
    private DecimalFormat dfp2;
    private SimpleDateFormat dfd;
    /**
     * Sum of the totals of the receipts currently shown; originalTotalSum below is the sum over
     * all loaded receipts. Both start at zero with scale 2.
     */
    private BigDecimal totalSum = (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal originalTotalSum = (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        df2 = new DecimalFormat("#,##0.00");
        df3 = new DecimalFormat("#,##0.###");
        // Day, month and time only, with no year, used for both the group row and the detail view.
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        // The quoted '%' is a literal suffix, so the value is not multiplied by 100: a VAT rate of
        // 19 prints as "19%" and 9.5 as "9.5%".
        dfp2 = new DecimalFormat("#0.##'%'");

        // getDocuments must run first because it recomputes originalTotalSum; the next line then
        // starts the shown total from that full sum.
        adapter = new DocumentsAdapter(getActivity(), getDocuments());
        totalSum = originalTotalSum;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RecordsActivity, or this cast throws ClassCastException; the
        // reference is used by every view and filter step below.
        baseActivity = (RecordsActivity)context;
        baseActivity.fragments.put(1, this);
    }

    @Override
    public void onDetach() {
        baseActivity.fragments.remove(1);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_records_documents, container, false);

        baseActivity.totalValueLayout.setVisibility(View.VISIBLE);
        baseActivity.searchEdit.setVisibility(View.VISIBLE);

        // Fills the total boxes right away from totalSum and the adapter built in onCreate, before
        // the list itself is set up.
        updateTotals();

        listView = (AnimatedExpandableListView)v.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Expanding and collapsing are done here so they animate; returning true below
                // stops the list's own non-animated toggle from also running.
                if (listView.isGroupExpanded(groupPosition))
                    listView.collapseGroupWithAnimation(groupPosition);
                else
                    listView.expandGroupWithAnimation(groupPosition);

                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops an enclosing scrolling parent from taking over the gesture, so the list
                // can scroll inside it; returning false still lets the list handle the event
                // normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter fields on the activity may have changed while this fragment was paused, so the
        // shown list and totals are rebuilt each time it resumes.
        setFilter();
    }

    private void updateTotals() {
        // Posted to the UI thread so it can be called from any thread. totalSum and the group
        // count are read when the runnable runs, and because adapter.setFilter posts its list swap
        // first, the count reflects the new list.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		baseActivity.totalValueTextBox.setText(df2.format(totalSum));
                baseActivity.totalDocNrTextBox.setText(String.valueOf(adapter.getGroupCount()));
            }
        });
    }

    /**
     * Builds a list ordered by date, newest first. It walks the stored receipts from last to
     * first, appends a receipt that is not newer than the current tail, and otherwise scans back
     * for where to insert it. For dates visited in order 2, 3, 1 the list becomes [2], then [3,2],
     * then [3,2,1]. Every receipt is also added once into originalTotalSum.
     */
    private ArrayList<Bon> getDocuments() {
        ArrayList<Bon> originals;
        ArrayList<Bon> facs;
        int i, j;
        Bon bon;

        facs = new ArrayList<Bon>();
        originals = Manager.getManager().getDb().getReceipts().getArrayList();
        // Reset so that a second call from syncRefresh does not add onto the previous sum.
        originalTotalSum = (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);

        for (i=originals.size()-1; i>-1; i--) {
            bon =  originals.get(i);
            if (facs.size() == 0 || bon.getData().compareTo(facs.get(facs.size()-1).getData()) <= 0) {
                facs.add(bon);
                originalTotalSum = originalTotalSum.add(bon.getTotal());
            } else {
                // Reached only when bon is newer than the tail. The scan stops at the first
                // position from the end whose date is not older than bon and inserts after it. j
                // == -1 means bon is newer than everything, so it goes to index 0. Equal dates
                // keep the visit order.
                for (j=facs.size()-1; j>-2; j--) {
                    if (j == -1 || bon.getData().compareTo(facs.get(j).getData()) <= 0) {
                        facs.add(j+1, bon);
                        originalTotalSum = originalTotalSum.add(bon.getTotal());
                        break;
                    }
                }
            }
        }

        return facs;
    }

    @Override
    public void setFilter() {
        adapter.setFilter();
        updateTotals();
    }

    @Override
    public void syncRefresh() {
        // Replacing originalItems makes items differ from it, so the following setFilter always
        // picks up the reloaded list, even with no filter active, and resets totalSum to the new
        // originalTotalSum.
        adapter.originalItems = getDocuments();
        setFilter();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Each group is one receipt with exactly one child, the full receipt detail, so child lookups
     * ignore childPosition.
     */
    private class DocumentsAdapter
            extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;
        private List<Bon> originalItems;
        private List<Bon> items;

        DocumentsAdapter(Context context, ArrayList<Bon> receipts) {
            inflater = LayoutInflater.from(context);

            originalItems = receipts;
            items = originalItems;
        }

        public Bon getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Always 0 in practice, since getRealChildrenCount reports a single child per group.
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            final Bon item = getChild(groupPosition, childPosition);
            // The detail view is inflated fresh on every call and convertView is ignored. Product
            // and payment rows are appended below with addView, so a reused view would still hold
            // the previous receipt's rows.
            View v = inflater.inflate(R.layout.activity_records_documents_subitem_receipt, parent, false);

            ((TextView)v.findViewById(R.id.rec_bon_number_label)).setText(String.format(baseActivity.getString(R.string.activity_records_bon_numar), String.valueOf(item.getNumar())));

            TextView textGestiune = (TextView) v.findViewById(R.id.rec_bon_gestiune_label);
            // Each optional section is hidden with GONE when its value is missing, and strings
            // count as missing when null or empty, so absent fields take up no space.
            if (item.getGestiune() == null )
                textGestiune.setVisibility(View.GONE);
            else
                textGestiune.setText(String.format(baseActivity.getString(R.string.activity_records_bon_gestiune), String.valueOf(item.getGestiune().getNume())));

            TextView textPos = (TextView) v.findViewById(R.id.rec_bon_pos_label);
            if (item.getPos() == null )
                textPos.setVisibility(View.GONE);
            else
                textPos.setText(String.format(baseActivity.getString(R.string.activity_records_bon_pos), String.valueOf(item.getPos().getNume())));

            TextView textClient = (TextView) v.findViewById(R.id.rec_bon_client_label);
            if (item.getClient() != null)
                textClient.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), item.getClient().getName()));
            else
                textClient.setVisibility(View.GONE);

            TextView textCui = (TextView) v.findViewById(R.id.rec_bon_cui_label);
            if (item.getCui_beneficar() != null && item.getCui_beneficar().length() > 0)
                textCui.setText(String.format(baseActivity.getString(R.string.activity_records_bon_cui), item.getCui_beneficar()));
            else
                textCui.setVisibility(View.GONE);

            TextView textEmail = (TextView) v.findViewById(R.id.rec_bon_email_label);
            if (item.getEmail() != null && item.getEmail().length() > 0)
                textEmail.setText(String.format(baseActivity.getString(R.string.activity_records_bon_email), item.getEmail()));
            else
                textEmail.setVisibility(View.GONE);

            TextView headerText = (TextView) v.findViewById(R.id.rec_bon_header_label);
            if (item.getAfterHeaderText() != null && item.getAfterHeaderText().length() > 0)
                headerText.setText(item.getAfterHeaderText());
            else
                headerText.setVisibility(View.GONE);

            LinearLayout itemsList = (LinearLayout)v.findViewById(R.id.productsListView);
            View itemRowv;
            for(BonProdus produsBon : item.getProduse()) {
                itemRowv = inflater.inflate(R.layout.activity_records_documents_subitem_receipt_product_row, parent, false);

                ((TextView)itemRowv.findViewById(R.id.rec_bon_item_vat_value)).setText(dfp2.format(produsBon.getCota_tva()));
                ((TextView)itemRowv.findViewById(R.id.rec_bon_item_name)).setText(produsBon.getDisplayName());
                ((TextView)itemRowv.findViewById(R.id.rec_bon_item_quantity)).setText(df3.format(produsBon.getCantitate()));
                ((TextView)itemRowv.findViewById(R.id.rec_bon_item_value)).setText(df2.format(produsBon.getValoare_brut()));

                //Discount
                LinearLayout linDiscount = (LinearLayout) itemRowv.findViewById(R.id.rec_bon_item_discount_container);
                // The discount line is shown only for a non-zero discount. compareTo ignores
                // scale, so 0.000 also counts as zero. A positive value uses the discount label
                // and a negative one uses discount_negativ. Only discount type 1 appends the value
                // as a percent, e.g. 10 gives "10%". The amount column shows the real discount
                // negated, so 5.00 prints as "-5.00".
                if (produsBon.getValoare_discount().compareTo((BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP)) != 0) {
                    TextView discountLabel = ((TextView) itemRowv.findViewById(R.id.rec_bon_item_discount_label));
                    discountLabel.setText(String.format("%s %s",
                            (produsBon.getValoare_discount().compareTo((BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP)) > 0 ? baseActivity.getString(R.string.discount) : baseActivity.getString(R.string.discount_negativ)),
                            (produsBon.getTip_discount() == 1 ? dfp2.format(produsBon.getValoare_discount()) : "")));
                    ((TextView) itemRowv.findViewById(R.id.rec_bon_item_discount_value)).setText(df2.format(produsBon.getValoare_discount_real().negate()));
                } else {
                    linDiscount.setVisibility(View.GONE);
                }

                TextView productText = (TextView) itemRowv.findViewById(R.id.rec_bon_item_product_text);
                if (produsBon.getAfter_product_text() != null && produsBon.getAfter_product_text().length() > 0)
                    productText.setText(produsBon.getAfter_product_text());
                else
                    productText.setVisibility(View.GONE);

                itemsList.addView(itemRowv);
            }

            //Total
            TextView textBonValoare = (TextView) v.findViewById(R.id.rec_bon_total_label);
            textBonValoare.setText(df2.format(item.getTotal()));

            LinearLayout payList = (LinearLayout)v.findViewById(R.id.paysListView);
            View payRowv;
            // One row per payment, with the method name looked up by its numeric id and the paid
            // amount in two-decimal form.
            for (BonPlata platiBon : item.getPlati()) {
                payRowv = inflater.inflate(R.layout.activity_records_documents_subitem_receipt_pay_row, parent, false);

                ((TextView)payRowv.findViewById(R.id.rec_bon_pay_label)).setText(Manager.getManager().getPayMethodName(platiBon.getId_metoda_plata().intValue()));
                ((TextView)payRowv.findViewById(R.id.rec_bon_pay_value)).setText(df2.format(platiBon.getSuma()));

                payList.addView(payRowv);
            }

            //Change value
            TextView textChangeValue = (TextView) v.findViewById(R.id.rec_bon_change_label);
            textChangeValue.setText(df2.format(item.getChangeValue()));

            //Total discount
            TextView textBonTotalDiscount = (TextView) v.findViewById(R.id.rec_bon_total_dicount_label);
            // The total discount and its caption are both hidden when the discount compares equal
            // to zero.
            if (item.getTotalDiscount().compareTo((BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP)) != 0)
                textBonTotalDiscount.setText(df2.format(item.getTotalDiscount()));
            else {
                v.findViewById(R.id.rec_bon_total_dicount_text).setVisibility(View.GONE);
                textBonTotalDiscount.setVisibility(View.GONE);
            }

            //Footer
            TextView footerText = (TextView) v.findViewById(R.id.rec_bon_footer_label);
            if (item.getBeforeFooterText() != null && item.getBeforeFooterText().length() > 0)
                footerText.setText(item.getBeforeFooterText());
            else
                footerText.setVisibility(View.GONE);

            TextView bonNumberLabel = (TextView) v.findViewById(R.id.rec_bon_numbers_label);
            // Pipe-joined identifiers in a fixed order: receipt number, fiscal number, fiscal
            // number on the daily report, daily report number and printer serial. %s prints any
            // null as "null".
            bonNumberLabel.setText(String.format("%s|%s|%s|%s|%s",
                    item.getNumar(),
                    item.getFiscalNumber(),
                    item.getFiscalNumberOnDailyReport(),
                    item.getDailyReportNumber(),
                    item.getPrinterSerialNumber()));

            TextView bonDate = (TextView) v.findViewById(R.id.rec_bon_data_label);
            bonDate.setText(dfd.format(item.getData()));

            ImageButton buttonRemoveClient = (ImageButton) v.findViewById(R.id.rec_bon_remove_client_button);
            buttonRemoveClient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a client needs a client id on the receipt and is refused once the
                    // receipt has an invoice id. Otherwise, after confirmation, the id is cleared,
                    // the receipt is saved and the list is redrawn.
                    if (item.getId_client() != null) {
                        if (item.getId_factura() != null) {
                            TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.activity_records_receipt_remove_client_invoice));
                            return;
                        }
                        TeltariaPosApp.showConfirmAlert(baseActivity, baseActivity.getString(R.string.activity_basket_remove_client_confirm), new Runnable() {
                            public void run() {
                                item.setId_client(null);
                                Manager.getManager().getDb().saveBon(item, false, false, true);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else
                        TeltariaPosApp.showAlert(baseActivity, baseActivity.getString(R.string.activity_records_receipt_without_client));
                }
            });

            ((ImageButton)v.findViewById(R.id.rec_bon_fact_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The invoice, email and print buttons each hand the receipt to the activity,
                    // which does the work.
                    baseActivity.addFacturaToBon(item);
                }
            });

            ((ImageButton)v.findViewById(R.id.rec_bon_email_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.sendEmail(item,
                            baseActivity.getString(R.string.activity_records_bon_export_title),
                            baseActivity.getString(R.string.activity_records_bon_export_json_message),
                            null);
                }
            });

            ((ImageButton)v.findViewById(R.id.rec_bon_print_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.printBon(item, v);
                }
            });

            return v;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Always one child: the whole detail view built in getRealChildView.
            return 1;
        }

        @Override
        public Bon getGroup(int groupPosition) {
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            DocumentHolder holder;

            final Bon item = getGroup(groupPosition);

            // Group rows are recycled. A new row caches its views in a DocumentHolder tag, and a
            // reused row reads them back instead of looking them up again.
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

            holder.desc1.setText(String.format(baseActivity.getString(R.string.activity_records_bon), String.valueOf(item.getNumar())));

            // The text is cleared when there is no client, so a recycled row does not keep the
            // previous receipt's client.
            if (item.getClient() != null)
                holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), item.getClient().getName()));
            else
                holder.desc2.setText("");

            holder.dataDoc.setText(dfd.format(item.getData()));
            holder.totalDoc.setText(df2.format(item.getTotal()));
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // they are synced.
            holder.syncImage.setVisibility(item.getSynced() ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Returns the receipts passing every criterion and stores their summed total in totalSum,
         * or returns null without touching totalSum if the activity sets cancelSearch mid-loop.
         * With useClient, a client id of 0 keeps receipts that have any client, and any other id
         * keeps only receipts whose client has that id.
         */
        private ArrayList<Bon> filterItems(boolean useClient,
                                          Integer id_client,
                                          Integer id_admin,
                                          Integer id_pos,
                                          Date data_inceput,
                                          Date data_sfarsit,
                                          String serie) {

            ArrayList<Bon> newList = new ArrayList<Bon>();
            BigDecimal lSum = (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP);

            Bon item;
            for (int i=0; i<originalItems.size(); i++) {
                if (baseActivity.cancelSearch)
                    return null;

                item = originalItems.get(i);

                // Date.compareTo gives -1, 0 or 1. This drops receipts earlier than the start and
                // the next line drops those later than the end, so a receipt exactly at either
                // bound is kept.
                if (data_inceput != null && data_inceput.compareTo(item.getData()) >= 1) continue;
                if (data_sfarsit != null && data_sfarsit.compareTo(item.getData()) <= -1) continue;

                // With useClient and no client id only receipts without a client are kept
                if ((id_client != null || useClient) && (!useClient || (id_client != null || item.getClient() != null) && (id_client == null || item.getClient() == null || !id_client.equals(0) && !item.getClient().getId().equals(id_client)))) continue;
                // An id of 0 means no management or POS restriction. Otherwise a receipt with no
                // management or POS set is excluded.
                if (id_admin != null && !id_admin.equals(0) && (item.getGestiune() == null || !item.getGestiune().getId().equals(id_admin))) continue;
                if (id_pos != null && !id_pos.equals(0) && (item.getPos() == null || !item.getPos().getId().equals(id_pos))) continue;
                // The series is matched exactly against the receipt number's text, so "125" keeps
                // number 125 but not 1250. An empty string applies no restriction.
                if (serie != null && serie.length() != 0 && !item.getNumar().toString().equals(serie)) continue;

                newList.add(item);
                lSum = lSum.add(item.getTotal());
            }

            // Written on the calling thread, before the list swap is posted to the UI thread.
            totalSum = lSum;

            return newList;
        }

        /**
         * Filtering runs when any criterion is set. A client id alone does not start it; useClient
         * must be true. Any non-null serialNr starts it, even an empty one that filterItems then
         * ignores. With no criteria, the full list is restored only if a filtered list is
         * currently shown; otherwise there is nothing to change.
         */
        public void setFilter() {
            List newItem;

            if ((baseActivity.dataInceput != null ||
                    baseActivity.dataSfarsit != null ||
                    baseActivity.useClient ||
                    (baseActivity.adminId != null && baseActivity.adminId != 0) ||
                    (baseActivity.posId != null && baseActivity.posId != 0) ||
                    baseActivity.serialNr != null)) {

                newItem = filterItems(baseActivity.useClient,
                        baseActivity.clientId,
                        baseActivity.adminId,
                        baseActivity.posId,
                        baseActivity.dataInceput,
                        baseActivity.dataSfarsit,
                        baseActivity.serialNr);
            } else {
                //Check if we just reverted to full list
                if (items != originalItems) {
                    newItem = originalItems;
                    totalSum = originalTotalSum;
                } else
                    return;
            }

            //Update UI thread
            if (newItem != null) {
                final List itemList = newItem;
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shown list is replaced on the UI thread together with
                        // notifyDataSetChanged, so the list never draws from a list it has not
                        // been told about. A null result from a cancelled search leaves the
                        // previous list in place.
                        items = itemList;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Cached views of one group row, attached as the row's tag in getGroupView.
         */
        class DocumentHolder {
            TextView desc1;
            TextView desc2;
            TextView totalDoc;
            TextView dataDoc;
            ImageView syncImage;
        }
    }
}
