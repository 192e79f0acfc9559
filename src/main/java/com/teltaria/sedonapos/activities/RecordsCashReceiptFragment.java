/*
 * Lists the stored cash receipts in an expandable list, newest first, with one detail row per
 * receipt, and keeps the host activity's total and count boxes in step with what is shown. On
 * creation the fragment loads and sorts the receipts and sums their totals. Each resume, filter
 * change or sync refresh reruns the adapter's filter against the host activity's filter fields and
 * then redraws the totals. The adapter holds both the full sorted list and the list on screen, and
 * writes the filtered sum into the fragment's totalSum, which updateTotals reads. While attached,
 * the fragment is registered with the host under key 3.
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
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.AnimatedExpandableListView;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Chitanta;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Must be attached to a RecordsActivity: onAttach casts the context to it, and most methods read
 * that activity's views and filter fields.
 */
public class RecordsCashReceiptFragment extends Fragment implements RecordsActivity.FilterableFragment {
    private RecordsActivity baseActivity;
    private AnimatedExpandableListView listView;
    private DocumentAdapter adapter;

    private SimpleDateFormat dfd;
    private DecimalFormat df2;
    /**
     * Sum of the receipts currently shown; filterItems replaces it with the filtered sum, and the
     * adapter's unfiltered branch sets it to originalTotalSum.
     */
    private BigDecimal totalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    /**
     * Sum of every stored receipt, rebuilt from zero by each getDocuments call.
     */
    private BigDecimal originalTotalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two decimals with grouping, so 1234.5 prints as 1,234.50 in an English locale.
        df2 = new DecimalFormat("#,##0.00");
        // Day, month and 24-hour time without a year, e.g. 05.03 14:07.
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        adapter = new DocumentAdapter(getActivity(), getDocuments());
        // Must follow the adapter creation, because getDocuments is what computes
        // originalTotalSum; before that call it is still zero.
        totalSum = originalTotalSum;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.baseActivity = (RecordsActivity) context;
        // The host activity looks this fragment up under key 3; onDetach removes the same key.
        baseActivity.fragments.put(3, this);
    }

    @Override
    public void onDetach() {
        // Removes the entry put under key 3 in onAttach.
        baseActivity.fragments.remove(Integer.valueOf(3));
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_records_documents, container, false);
        // The total bar and search field belong to the host activity; this tab makes them visible
        // and fills them at once from the sums computed in onCreate.
        baseActivity.totalValueLayout.setVisibility(View.VISIBLE);
        baseActivity.searchEdit.setVisibility(View.VISIBLE);
        updateTotals();
        // Set the adapter
        listView = (AnimatedExpandableListView) mView.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, long id) {
                // The animated calls replace the list's default expand and collapse, and returning
                // true keeps the default handling from also running.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }

        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the list itself, so it still scrolls and
                // takes clicks.
                return false;
            }
        });
        return mView;
    }

    private void updateTotals() {
        // runOnUiThread runs at once on the UI thread and queues otherwise, so when setFilter
        // calls this after adapter.setFilter, the items swap is applied before the count is read.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseActivity.totalValueTextBox.setText(df2.format(totalSum));
                // Counts the groups on screen, that is the filtered receipts, not every stored
                // one.
                baseActivity.totalDocNrTextBox.setText(String.valueOf(adapter.getGroupCount()));
            }
        });
    }

    /**
     * Reads every receipt from the database and builds a new list sorted by date, descending, with
     * an insertion sort, while rebuilding originalTotalSum as the sum of all totals. Because the
     * loop walks the source from its end, receipts later in the source come first among equal
     * dates.
     */
    private ArrayList<Chitanta> getDocuments() {
        ArrayList<Chitanta> result = new ArrayList<Chitanta>();
        ArrayList<Chitanta> chitante = Manager.getManager().getDb().getChitante().getArrayList();
        originalTotalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        // Sort by date, newest first
        for(int i = chitante.size() - 1; i > -1; i--) {
            Chitanta cit = chitante.get(i);

            // A date no newer than the last kept one goes to the end; otherwise the inner loop
            // walks back to the first entry whose date is at least as new and inserts after it.
            if (result.size() == 0 || cit.getData().compareTo(result.get(result.size() - 1).getData()) <= 0) {
                // smaller
                result.add(cit);
            } else {
                // bigger
                for(int j = result.size() - 1; j > -2; j--)
                    if(j == -1 || cit.getData().compareTo(result.get(j).getData()) <= 0) {
                        // j reaches -1 when every kept entry is older, so the receipt goes to
                        // index 0. Example with source dates 1, 3, 2: 2 gives [2]; 3 is newer, so
                        // j runs to -1, giving [3, 2]; then 1 is appended, giving [3, 2, 1].
                        result.add(j + 1, cit);
                        break;
                    }
            }

            originalTotalSum = originalTotalSum.add(cit.getTotal());
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the filter each time the tab comes back, so the list and totals match the
        // activity's filter fields as they are now.
        setFilter();
    }

    @Override
    public void setFilter() {
        adapter.setFilter();
        updateTotals();
    }

    @Override
    public void syncRefresh() {
        // A new list object means items no longer equals originalItems, so an unfiltered setFilter
        // skips its early return and swaps in the reloaded data and total.
        adapter.originalItems = getDocuments();
        setFilter();
        // Invalidating makes the list rebuild every group and child view from the new data.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Each receipt is one group with exactly one child, and that child is the same receipt shown
     * in full detail. items is what the list draws; originalItems is the full sorted list that
     * filters start from.
     */
    private class DocumentAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;

        private List<Chitanta> items;
        private List<Chitanta> originalItems;

        DocumentAdapter(Context context, ArrayList<Chitanta> itemList) {
            inflater = LayoutInflater.from(context);
            originalItems = itemList;
            // Both fields start as the same list, which setFilter's identity check treats as
            // unfiltered.
            items = itemList;
        }

        class DocumentHolder {
            TextView desc1, desc2, dataDoc, totalDoc;
            ImageView syncImage;
        }

        @Override
        public Chitanta getChild(int groupPosition, int childPosition) {
            // childPosition is ignored because every group has one child, which is the group's own
            // receipt.
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            final Chitanta item = getChild(i, i1);
            View v;
            // A new detail view is inflated on every call and the passed view is not reused, so
            // the visibility changes below never carry over between receipts.
            v = inflater.inflate(R.layout.activity_records_documents_subitem_cashreceipt,
                    viewGroup,
                    false);
            ((TextView) v.findViewById(R.id.rec_chit_number_label)).setText(String.format("%s %s", item.getSerie(), item.getNumar()));
            // The administration and POS rows are hidden when the receipt has none.
            if (item.getGestiune() == null)
                v.findViewById(R.id.rec_chit_admin_layout).setVisibility(View.GONE);
            else
                ((TextView) v.findViewById(R.id.rec_chit_admin_nume)).setText(item.getGestiune().getNume());
            if (item.getPos() == null)
                v.findViewById(R.id.rec_chit_pos_layout).setVisibility(View.GONE);
            else
                ((TextView) v.findViewById(R.id.rec_chit_pos_nume)).setText(item.getPos().getNume());
            ((TextView) v.findViewById(R.id.rec_chit_date_label)).setText(dfd.format(item.getData()));
            // Without a client, the four client labels keep whatever the layout defines.
            if (item.getClient() != null) {
                ((TextView) v.findViewById(R.id.rec_chit_client_nume)).setText(item.getClient().getName());
                ((TextView) v.findViewById(R.id.rec_chit_client_cui)).setText(item.getClient().getCodFiscal());
                ((TextView) v.findViewById(R.id.rec_chit_client_rc)).setText(item.getClient().getRegCom());
                ((TextView) v.findViewById(R.id.rec_chit_client_adresa)).setText(item.getClient().getAdresa());
            }
            ((TextView) v.findViewById(R.id.rec_chit_total_label)).setText(df2.format(item.getTotal()));
            ((TextView) v.findViewById(R.id.rec_chit_suma_alocata_label)).setText(df2.format(item.getSumaAlocata()));
            ((TextView) v.findViewById(R.id.rec_chit_suma_de_alocat_label)).setText(df2.format(item.getSumaDeAlocat()));
            ((TextView) v.findViewById(R.id.rec_chit_descr_label)).setText(item.getDescriere());

            View layout = v.findViewById(R.id.rec_chit_obs1_container);
            // Each observation row is hidden when its text is null or empty.
            if (item.getObs1() == null || item.getObs1().length() <= 0)
                layout.setVisibility(View.GONE);
            else
                ((TextView) v.findViewById(R.id.rec_chit_obs1)).setText(item.getObs1());
            layout = v.findViewById(R.id.rec_chit_obs2_container);
            if (item.getObs2() == null || item.getObs2().length() <= 0)
                layout.setVisibility(View.GONE);
            else
                ((TextView) v.findViewById(R.id.rec_chit_obs2)).setText(item.getObs2());

            ImageButton jsonImageButton = (ImageButton) v.findViewById(R.id.rec_chit_email_button);
            jsonImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exports this receipt through the activity's email sender with the JSON
                    // export title and message; the last argument is passed as null.
                    baseActivity.sendEmail(
                            item,
                            baseActivity.getString(R.string.activity_records_chitanta_export_title),
                            baseActivity.getString(R.string.activity_records_chitanta_export_json_message),
                            null);
                }
            });
            ImageButton pdfImageButton = (ImageButton) v.findViewById(R.id.rec_chit_pdf_button);
            pdfImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.savePdf(item);
                }
            });

            ImageButton printImageButton = (ImageButton) v.findViewById(R.id.rec_chit_print_button);
            printImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped button view is passed on along with the receipt.
                    baseActivity.printChitanta(item, view);
                }
            });
            return v;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Always one detail row per receipt.
            return 1;
        }

        @Override
        public Chitanta getGroup(int groupPosition) {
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
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            final Chitanta item = getGroup(i);
            DocumentHolder holder;

            // View holder pattern: the lookups happen once per inflated row, and recycled rows
            // reuse the holder stored in the tag.
            if (view == null) {
                holder = new DocumentHolder();
                view = inflater.inflate(R.layout.activity_records_documents_item,
                        viewGroup,
                        false);
                holder.desc1 = (TextView) view
                        .findViewById(R.id.text_desc_1);
                holder.desc2 = (TextView) view
                        .findViewById(R.id.text_desc_2);
                holder.dataDoc = (TextView) view
                        .findViewById(R.id.text_data_doc);
                holder.totalDoc = (TextView) view
                        .findViewById(R.id.textTotal);
                holder.syncImage = (ImageView) view.findViewById(R.id.synced_image);
                view.setTag(holder);
            } else {
                holder = (DocumentHolder) view.getTag();
            }
            holder.desc1.setText(String.format("%s %s", item.getSerie(), item.getNumar()));
            holder.desc2.setText(String.format(
                    baseActivity.getString(R.string.activity_records_bon_client),
                    item.getClient() == null ? "" : item.getClient().getName()));
            holder.dataDoc.setText(dfd.format(item.getData()));
            holder.totalDoc.setText(df2.format(item.getTotal()));
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether synced or
            // not.
            holder.syncImage.setVisibility(item.getSynced() ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        /**
         * Returns the receipts from originalItems that pass every given filter, in their sorted
         * order, and stores their summed total into the fragment's totalSum. As soon as the
         * activity's cancelSearch flag is set, it returns null and leaves totalSum unchanged.
         */
        private ArrayList<Chitanta> filterItems(final boolean useClient, final Integer clientId,
                                              final Integer adminId, final Integer posId,
                                              final Date dataInceput, final Date dataSfarsit,
                                              final String serialNr) {
            ArrayList<Chitanta> result = new ArrayList<Chitanta>();
            String serie = null, numar = null;
            // "serie numar", only digits as numar, otherwise the whole text as serie
            if(serialNr != null && serialNr.length() > 0) {
                // Splits at the last space only if something follows it: "AB 12" gives serie "ab"
                // and numar "12", and "AB CD 5" gives serie "ab cd" and numar "5". With no usable
                // space, "123" becomes numar and "AB" becomes serie. The part after the space is
                // not checked for digits.
                int lastWhitespacePosition = serialNr.lastIndexOf(' ');
                if(lastWhitespacePosition > -1 && serialNr.length() > lastWhitespacePosition + 1) {
                    serie = serialNr.substring(0, lastWhitespacePosition).toLowerCase(Locale.US);
                    numar = serialNr.substring(lastWhitespacePosition + 1);
                }
                else {
                    if(UserFunctions.hasOnlyDigits(serialNr))
                        numar = serialNr;
                    else
                        serie = serialNr;
                }
            }

            // This local sum shadows the field, so a cancelled search leaves the shown total
            // untouched.
            BigDecimal totalSum = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
            for(Chitanta chitanta : originalItems) {
                if(baseActivity.cancelSearch)
                    return null;

                // Both date bounds are inclusive. With useClient set, a null clientId matches
                // receipts without a client, 0 matches any receipt with a client, and any other id
                // must equal the client's id. An adminId or posId of null or 0 means no
                // restriction. serie must be a case-insensitive substring of the receipt's series;
                // numar must exactly equal the string form of the receipt's number.
                if((dataInceput == null || dataInceput.compareTo(chitanta.getData()) < 1) &&
                        (dataSfarsit == null || dataSfarsit.compareTo(chitanta.getData()) > -1) &&
                        ((clientId == null && !useClient) || (useClient && ((clientId == null && chitanta.getClient() == null)
                                || (clientId != null && chitanta.getClient() != null &&
                                (clientId == 0 || chitanta.getClient().getId().equals(clientId)))))) &&
                        (adminId == null || adminId == 0 || (chitanta.getGestiune() != null && chitanta.getGestiune().getId().equals(adminId))) &&
                        (posId == null || posId == 0 || (chitanta.getPos() != null && chitanta.getPos().getId().equals(posId))) &&
                        (serie == null || serie .length() == 0 || (UserFunctions.containsIgnoreCase(chitanta.getSerie().toLowerCase(Locale.US), serie))) &&
                        (numar == null || numar.length() == 0 || chitanta.getNumar().toString().equals(numar))) {
                    result.add(chitanta);
                    totalSum = totalSum.add(chitanta.getTotal());
                }
            }

            // Written on the calling thread, before setFilter swaps the items on the UI thread.
            RecordsCashReceiptFragment.this.totalSum = totalSum;
            return result;
        }

        public void setFilter() {
            List<Chitanta> result = null;
            // A date, useClient, a nonzero admin or POS id, or a non-null serialNr counts as an
            // active filter. An empty serialNr still runs filterItems, where it adds no series or
            // number test.
            if(baseActivity.dataInceput != null ||
                    baseActivity.dataSfarsit != null ||
                    baseActivity.useClient ||
                    (baseActivity.adminId != null && baseActivity.adminId != 0) ||
                    (baseActivity.posId != null && baseActivity.posId != 0) ||
                    (baseActivity.serialNr != null)) {
                result = filterItems(baseActivity.useClient, baseActivity.clientId,
                        baseActivity.adminId, baseActivity.posId, baseActivity.dataInceput,
                        baseActivity.dataSfarsit, baseActivity.serialNr);
            } else {
                result = originalItems;
                // Already unfiltered, so there is nothing to redraw, and totalSum already holds
                // the full sum.
                if(items == originalItems)
                    return;
                // This is the fragment's field; the adapter has no totalSum of its own.
                totalSum = originalTotalSum;
            }

            // null comes only from a cancelled filterItems, in which case the list stays as it
            // was.
            if(result != null) {
                final List<Chitanta> docs = result;
                // items is swapped on the UI thread, where the list reads it, together with the
                // change notification.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = docs;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }
}
