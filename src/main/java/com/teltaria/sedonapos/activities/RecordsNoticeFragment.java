/*
 * Lists stored notices (Aviz) newest first in an animated expandable list inside RecordsActivity.
 * Each group is a summary row, and its single child is a full detail view with product rows and
 * email, PDF and print buttons. getDocuments loads and sorts the notices and sums their totals.
 * The adapter keeps that list as originalItems and swaps in a filtered copy built from the filter
 * fields the activity holds. Filtering writes totalSum, which updateTotals shows along with the
 * visible document count. While attached, the fragment sits in the activity's fragments map under
 * key 4, and it exposes setFilter and syncRefresh through FilterableFragment.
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
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordsNoticeFragment extends Fragment implements RecordsActivity.FilterableFragment{

    private RecordsActivity baseActivity;
    private AnimatedExpandableListView listView;
    private DocumentsAdapter adapter;
    /**
     * Formats dates as day.month hour:minute with no year, in the manager's current locale.
     */
    private SimpleDateFormat dfd;
    /**
     * df2 shows money with two fixed decimals and grouping, df3 shows quantities with up to three
     * decimals, and dfp2 appends a literal percent sign, so 19 becomes "19%" and 5.5 becomes
     * "5.5%".
     */
    private DecimalFormat df2, df3, dfp2;
    /**
     * Total of the notices currently shown; filterItems and the adapter's setFilter rewrite it,
     * and updateTotals displays it.
     */
    private BigDecimal totalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    /**
     * Total of every loaded notice, recomputed by each getDocuments call and restored into
     * totalSum when all filters are cleared.
     */
    private BigDecimal originalTotalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        df2 = new DecimalFormat("#,##0.00");
        df3 = new DecimalFormat("#,##0.###");
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        dfp2 = new DecimalFormat("#0.##'%'");
        // getDocuments must run before the next line, because it recomputes originalTotalSum,
        // which is then copied into totalSum.
        adapter = new DocumentsAdapter(getActivity(), getDocuments());
        totalSum = originalTotalSum;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RecordsActivity, or this cast throws ClassCastException.
        baseActivity = (RecordsActivity)context;
        baseActivity.fragments.put(4, this);
    }

    @Override
    public void onDetach() {
        // Undoes the registration made in onAttach so the activity no longer reaches a detached
        // fragment.
        baseActivity.fragments.remove(Integer.valueOf(4));
        super.onDetach();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.activity_records_documents, container, false);

        baseActivity.totalValueLayout.setVisibility(View.VISIBLE);
        baseActivity.searchEdit.setVisibility(View.VISIBLE);

        // The adapter already exists from onCreate, so the count and total are available before
        // the list view is bound.
        updateTotals();

        listView = (AnimatedExpandableListView) view.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View arg1, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's own non-animated expand does
                // not also run.
                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops an enclosing scrollable parent from taking over the gesture, so the list
                // keeps its scrolling; returning false lets the list still handle the touch
                // normally.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return view;
    }

    private void updateTotals(){
        // runOnUiThread runs at once on the UI thread and otherwise posts, so a queued items swap
        // from the adapter's setFilter runs before this count is read.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseActivity.totalValueTextBox.setText(df2.format(totalSum));
                baseActivity.totalDocNrTextBox.setText(String.valueOf(adapter.getGroupCount()));
            }
        });
    }

    /**
     * Builds a new list ordered by date, newest first, by insertion sort while walking the
     * database list backwards. It also resets originalTotalSum and adds every notice's total to
     * it.
     */
    private ArrayList<Aviz> getDocuments()
    {
        ArrayList<Aviz> list = new ArrayList<Aviz>();
        ArrayList<Aviz> avize = Manager.getManager().getDb().getAvize().getArrayList();
        originalTotalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        for(int i = avize.size() - 1; i > -1; i--){
            Aviz aviz = avize.get(i);
            // A notice no newer than the current last entry is simply appended. A newer one is
            // moved back past every entry older than it.
            if (list.size() != 0 && aviz.getData().compareTo(list.get(list.size() - 1).getData()) > 0) {
                // j reaches -1 when the notice is newer than all entries, which inserts it at the
                // front. Example: source dates 1,3,2 visited as 2,3,1 give [2], then [3,2], then
                // [3,2,1].
                for (int j = list.size() - 1; j > -2; j--) {
                    if (j == -1 || aviz.getData().compareTo(list.get(j).getData()) <= 0) {
                        list.add(j + 1, aviz);
                        originalTotalSum = originalTotalSum.add(aviz.getTotal());
                        break;
                    }
                }
            } else {
                list.add(aviz);
                originalTotalSum = originalTotalSum.add(aviz.getTotal());
            }
        }
        return list;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-applies the activity's filter fields on every resume, so changes made while paused
        // take effect.
        setFilter();
    }

    @Override
    public void setFilter(){
        adapter.setFilter();
        // Must follow adapter.setFilter, which sets totalSum and queues the items swap that this
        // count reads.
        updateTotals();
    }

    @Override
    public void syncRefresh(){
        // Replaces the adapter's full list with a fresh database read. Because items still points
        // to the old list, the following setFilter either refilters or restores the new list and
        // its new total.
        adapter.originalItems = getDocuments();
        setFilter();
        // Tells the list to drop its existing views and rebuild from the replaced data.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Backs the list with a single child per group. The group row and the child detail both read
     * the same Aviz from items.
     */
    private class DocumentsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;

        /**
         * Unfiltered notices in newest-first order; filterItems reads from this list.
         */
        private List<Aviz> originalItems;
        /**
         * Notices on screen. It is the same list object as originalItems when no filter is active,
         * and that identity is what setFilter checks.
         */
        private List<Aviz> items;

        DocumentsAdapter(Context context, ArrayList<Aviz> originalItems) {
            inflater = LayoutInflater.from(context);
            this.originalItems = originalItems;
            this.items = originalItems;
        }

        @Override
        public Aviz getChild(int groupPosition, int childPosition) {
            // The child is the group's own notice, since childPosition can only be 0.
            return items.get(groupPosition);
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // convertView is ignored and a new view is inflated each time, because product rows
            // are appended into it per notice.
            final Aviz item = getChild(groupPosition, childPosition);

            // detail view of the notice, with one row per product
            View v = inflater.inflate(R.layout.activity_records_documents_subitem_notice, parent, false);
            ((TextView) v.findViewById(R.id.rec_aviz_number_label)).setText(String.format("%s %s", item.getSerie(), item.getNumar()));
            if(item.getGestiune() == null){
                v.findViewById(R.id.rec_aviz_admin_layout).setVisibility(View.GONE);
            }else {
                ((TextView) v.findViewById(R.id.rec_aviz_admin_nume)).setText(item.getGestiune().getNume());
            }
            if(item.getPos() == null){
                v.findViewById(R.id.rec_aviz_pos_layout).setVisibility(View.GONE);
            }else {
                ((TextView) v.findViewById(R.id.rec_aviz_pos_nume)).setText(item.getPos().getNume());
            }
            ((TextView) v.findViewById(R.id.rec_aviz_date_label)).setText(dfd.format(item.getData()));
            if(item.getClient() != null) {
                ((TextView) v.findViewById(R.id.rec_aviz_client_nume)).setText(item.getClient().getName());
                ((TextView) v.findViewById(R.id.rec_aviz_client_cui)).setText(item.getClient().getCodFiscal());
                ((TextView) v.findViewById(R.id.rec_aviz_client_rc)).setText(item.getClient().getRegCom());
                ((TextView) v.findViewById(R.id.rec_aviz_client_adresa)).setText(item.getClient().getAdresa());
            }
            LinearLayout lv = (LinearLayout) v.findViewById(R.id.productsListView);

            View productRow;
            for(BonProdus produs : item.getProduse())
            {
                productRow = inflater.inflate(R.layout.activity_records_documents_subitem_notice_row, parent, false);
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_vat_value)).setText(dfp2.format(produs.getCota_tva()));
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_name)).setText(produs.getDisplayName());
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_quantity)).setText(df3.format(produs.getCantitate()));
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_value)).setText(df2.format(produs.getValoare_brut_fara_tva()));

                LinearLayout discountContainer = ((LinearLayout) productRow.findViewById(R.id.rec_aviz_item_discount_container));
                // A zero discount hides its container. Otherwise the label picks the positive or
                // negative discount text and adds the percent only when tip_discount is 1; the
                // value shown is the discount without VAT, negated.
                if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                    ((TextView) productRow.findViewById(R.id.rec_aviz_item_discount_label)).setText(String.format("%s %s", produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? baseActivity.getString(R.string.discount) : baseActivity.getString(R.string.discount_negativ), produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));
                    ((TextView) productRow.findViewById(R.id.rec_aviz_item_discount_value)).setText(df2.format(produs.getValoare_discount_fara_tva().negate()));
                } else
                    discountContainer.setVisibility(View.GONE);

                lv.addView(productRow);
            }

            ((TextView) v.findViewById(R.id.rec_aviz_total_fara_tva)).setText(df2.format(item.getTotal_fara_tva()));
            ((TextView) v.findViewById(R.id.rec_aviz_total_tva)).setText(df2.format(item.getTotal_tva()));
            ((TextView) v.findViewById(R.id.rec_aviz_total_cu_tva)).setText(df2.format(item.getTotal_de_plata()));

            ((TextView) v.findViewById(R.id.rec_aviz_delegat_nume)).setText(item.getDelegat_nume());
            ((TextView) v.findViewById(R.id.rec_aviz_delegat_ci)).setText(item.getDelegat_ci());

            View container = v.findViewById(R.id.rec_aviz_mj_transp_container);
            // Transport means and both observations hide their container when the text is null or
            // empty.
            if(item.getMijloc_transport() != null && item.getMijloc_transport().length() > 0){
                ((TextView) v.findViewById(R.id.rec_aviz_mijloc_transport)).setText(item.getMijloc_transport());
            }else{
                container.setVisibility(View.GONE);
            }

            container = v.findViewById(R.id.rec_aviz_obs1_container);
            if(item.getObs1() != null && item.getObs1().length() > 0){
                ((TextView) v.findViewById(R.id.rec_aviz_obs1)).setText(item.getObs1());
            }else{
                container.setVisibility(View.GONE);
            }
            container = v.findViewById(R.id.rec_aviz_obs2_container);
            if(item.getObs2() != null && item.getObs2().length() > 0){
                ((TextView) v.findViewById(R.id.rec_aviz_obs2)).setText(item.getObs2());
            }else{
                container.setVisibility(View.GONE);
            }

            ((ImageButton) v.findViewById(R.id.rec_aviz_email_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_aviz_export_title), baseActivity.getString(R.string.activity_records_aviz_export_json_message), null);
                }
            });

            ((ImageButton) v.findViewById(R.id.rec_aviz_pdf_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.savePdf(item);
                }
            });

            ((ImageButton) v.findViewById(R.id.rec_aviz_print_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseActivity.printAviz(item, v);
                }
            });

            return v;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Each notice expands into exactly one detail view.
            return 1;
        }

        @Override
        public Aviz getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group IDs are positions in items, so they follow the current filtered list.
            return groupPosition;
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Aviz aviz = getGroup(groupPosition);

            DocumentHolder holder;
            // View-holder pattern: the row's views are looked up only once, when the row is
            // inflated, and reused from the tag afterwards.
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

            holder.desc1.setText(String.format("%s %s", aviz.getSerie(), aviz.getNumar()));
            holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), aviz.getClient() != null ? aviz.getClient().getName() : ""));
            holder.dataDoc.setText(dfd.format(aviz.getData()));
            holder.totalDoc.setText(df2.format(aviz.getTotal()));
            // INVISIBLE rather than GONE keeps the row layout the same for synced and unsynced
            // notices.
            holder.syncImage.setVisibility(aviz.getSynced()? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class DocumentHolder {
            TextView desc1;
            TextView desc2;
            TextView dataDoc;
            TextView totalDoc;
            ImageView syncImage;
        }

        /**
         * Returns the notices of originalItems that pass every given filter, in the same order,
         * and stores their summed total in the fragment's totalSum. It returns null, leaving
         * totalSum unchanged, when the activity sets cancelSearch during the pass.
         */
        private ArrayList<Aviz> filterItems(boolean useClient, Integer clientId, Integer adminId, Integer posId, Date dataInceput, Date dataSfarsit, String serialNr){
            ArrayList<Aviz> newItems = new ArrayList<Aviz>();

            String filterSeriaNrString = null, filterNrBonString = null;

            // "serie numar" splits at the last space; a digits-only text filters by number, any other by series
            if(serialNr != null && serialNr.length() > 0) {
                // Example: "A B 12" gives series "a b" and number "12". "AV " has nothing after
                // its space, so it falls to the digit check and becomes a series filter.
                int pozSpatiu = serialNr.lastIndexOf(' ');
                if(pozSpatiu > -1 && serialNr.length() > pozSpatiu + 1){
                    filterSeriaNrString = serialNr.substring(0, pozSpatiu).toLowerCase(Locale.US);
                    filterNrBonString = serialNr.substring(pozSpatiu + 1);
                }else if(UserFunctions.hasOnlyDigits(serialNr)){
                    filterNrBonString = serialNr;
                }else{
                    filterSeriaNrString = serialNr;
                }
            }
            BigDecimal totalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
            // The date bounds are inclusive: a notice is dropped only when the start is after its
            // date or the end is before it.
            for (Aviz item: originalItems) {
                if(baseActivity.cancelSearch)
                    return null;
                // invalid conditions
                if ((dataInceput != null && dataInceput.compareTo(item.getData()) >= 1) || (dataSfarsit != null && dataSfarsit.compareTo(item.getData()) <= -1))
                    continue;
                else if((clientId != null || useClient) && !(useClient && ((clientId == null && item.getClient() == null) || (clientId != null && item.getClient() != null && (clientId.equals(0) || item.getClient().getId().equals(clientId)))))){
                    // With useClient true, a null clientId keeps only notices without a client, 0
                    // keeps any notice with a client, and another value keeps notices whose client
                    // id equals it. An item can pass this check only when useClient is true.
                    continue;
                }else if(adminId != null && !adminId.equals(0) && (item.getGestiune() == null || !item.getGestiune().getId().equals(adminId))) {
                    // A null or 0 adminId means no filter on gestiune; otherwise the notice needs
                    // a gestiune with that id.
                    continue;
                }else if(posId != null && !posId.equals(0) && (item.getPos() == null || !item.getPos().getId().equals(posId))) {
                    // Same rule for posId as for adminId.
                    continue;
                }else if(filterSeriaNrString != null && filterSeriaNrString.length() != 0 && !(UserFunctions.containsIgnoreCase(item.getSerie().toLowerCase(Locale.US), filterSeriaNrString))) {
                    // The series matches as a case-insensitive substring, so "av" matches "AVZ".
                    continue;
                }else if(filterNrBonString != null && filterNrBonString.length() != 0 && !item.getNumar().toString().equals(filterNrBonString)){
                    // The number must equal the notice number's text exactly, not partially.
                    continue;
                }
                newItems.add(item);
                totalSum = totalSum.add(item.getTotal());
            }
            // Assigned only after the whole pass, so a cancelled search keeps the previous total.
            RecordsNoticeFragment.this.totalSum = totalSum;
            return newItems;
        }

        public void setFilter(){
            List<Aviz> newItems;
            // Filtering runs when any date, useClient, a nonzero admin or POS id, or a non-null
            // serialNr is set. An empty serialNr still triggers a pass, but filterItems ignores it
            // as text.
            if(baseActivity.dataInceput != null || baseActivity.dataSfarsit != null|| baseActivity.useClient || (baseActivity.adminId != null && baseActivity.adminId != 0) || (baseActivity.posId != null && baseActivity.posId != 0) || baseActivity.serialNr != null) {
                newItems = filterItems(baseActivity.useClient, baseActivity.clientId, baseActivity.adminId, baseActivity.posId, baseActivity.dataInceput, baseActivity.dataSfarsit, baseActivity.serialNr);
            }else if (this.items != originalItems) {
                newItems = originalItems;
                totalSum = originalTotalSum;
            }else{
                return;
            }
            // A null result means the search was cancelled, so the current list stays on screen.
            if(newItems != null) {
                final List<Aviz> docs = newItems;
                // The list the adapter serves is swapped only on the UI thread, together with the
                // change notice that redraws it.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = docs;
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }


}
