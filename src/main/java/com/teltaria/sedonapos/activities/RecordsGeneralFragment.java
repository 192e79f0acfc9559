/*
 * Lists the stored Bon, Factura, Chitanta, Comanda and Aviz records together in one animated
 * expandable list, newest date first, inside a RecordsActivity. getDocuments merges the five
 * database lists into the documents list. DocumentsAdapter keeps that list as originalItems and
 * narrows it into items using the filter fields the activity holds: dates, client, gestiune id and
 * pos id. Each document is a group row with a summary, and expanding it shows one child built by
 * the get...View method for its type, whose buttons hand the document to activity methods.
 * onAttach must run before onCreate, since everything later reads baseActivity, and syncRefresh
 * and addDocument change the list afterwards, both ending by re-running the filter.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements FilterableFragment through setFilter and syncRefresh; onAttach also stores it in the
 * activity's fragments map under key 0.
 */
public class RecordsGeneralFragment  extends Fragment implements RecordsActivity.FilterableFragment {

    /**
     * Money format with grouping and exactly two decimals, used for every total, value and
     * payment: 1234.5 prints as 1,234.50 when the default locale uses comma grouping and a dot
     * decimal.
     */
    private DecimalFormat df2;
    /**
     * Quantity format with up to three decimals and no trailing zeros: 2 prints as 2, 2.5 as 2.5,
     * and 0.1234 rounds to 0.123.
     */
    private DecimalFormat df3;
    /**
     * Day.month hours:minutes in the manager's current locale, for example 05.03 14:07; the year
     * is not shown anywhere in this list.
     */
    private SimpleDateFormat dfd;
    /**
     * Percentage shown from a plain number, up to two decimals, with a literal percent sign: 19
     * prints 19%, 9.5 prints 9.5%. Quoting the '%' keeps DecimalFormat from multiplying the value
     * by 100.
     */
    private DecimalFormat dfp2;
    /**
     * Host activity, set in onAttach; the adapter, the filter settings, the count box and every
     * action button reach the rest of the program through it.
     */
    private RecordsActivity baseActivity;
    /**
     * Merged list of all documents in descending date order. The adapter's originalItems refers to
     * this same list object, so insertions made by addDocument reach the unfiltered view without
     * copying.
     */
    private ArrayList<Document> documents;
    /**
     * Set in onCreateView; the group click handler reads it to expand or collapse with animation.
     */
    private AnimatedExpandableListView listView;
    private DocumentsAdapter adapter;

    /**
     * Builds the formatters, the merged list and the adapter once per fragment instance.
     * baseActivity is already set here because the framework calls onAttach before onCreate, and
     * the adapter takes its inflater from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("RecordsGeneralFragment", "onCreate");
        df2 = new DecimalFormat("#,##0.00");
        df3 = new DecimalFormat("#,##0.###");
        dfd = new SimpleDateFormat("dd.MM HH:mm", Manager.getManager().getCurrentLocale());
        dfp2 = new DecimalFormat("#0.##'%'");
        documents = getDocuments();
        // The adapter outlives onCreateView, so a re-created view gets the same data and filter
        // state back.
        adapter = new DocumentsAdapter(baseActivity, documents);
    }

    /**
     * The cast ties this fragment to RecordsActivity; attaching it to any other host throws
     * ClassCastException before registration.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (RecordsActivity) context;
        baseActivity.fragments.put(0, this);
    }

    @Override
    public void onDetach() {
        // Undoes the key-0 registration made in onAttach before the base class detaches.
        baseActivity.fragments.remove(Integer.valueOf(0));
        super.onDetach();
    }

    /**
     * Inflates the list layout, hides the activity's total-value area and search box while this
     * fragment's view is built, shows the document count and wires animated expand and collapse.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_records_documents, container, false);

        baseActivity.totalValueLayout.setVisibility(View.GONE);
        baseActivity.searchEdit.setVisibility(View.GONE);

        // The adapter already exists from onCreate, so the count can be shown before the list view
        // is even wired to it.
        updateTotals();

        listView = (AnimatedExpandableListView) view.findViewById(R.id.document_list_view);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // We call collapseGroupWithAnimation(int) and
                // expandGroupWithAnimation(int) to animate group
                // expansion/collapse.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's own instant expand or collapse
                // does not run on top of the animated one.
                return true;
            }

        });
        // Keep the parent from intercepting touches on the list
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch asks the parent chain not to intercept, so an enclosing scrolling
                // view does not take over a gesture on the list; returning false leaves the event
                // to the list's normal handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        return view;
    }

    /**
     * Reapplies the activity's filter fields every time the fragment returns to the foreground, so
     * the list matches whatever settings the activity holds at that point.
     */
    @Override
    public void onResume() {
        super.onResume();
        setFilter();
    }

    /**
     * Writes the shown group count into the activity's document-number box on the UI thread.
     * Called on the UI thread, runOnUiThread runs the runnable at once, so after adapter.setFilter
     * the count already reflects the new items; called elsewhere, both runnables are queued in
     * call order, which gives the same result.
     */
    private void updateTotals() {
        baseActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The count is read when the runnable runs, not when updateTotals is called.
                baseActivity.totalDocNrTextBox.setText(String.valueOf(adapter.getGroupCount()));
            }
        });
    }

    /**
     * Merges the five lists into one list ordered newest first by getData. Each list is read from
     * its last index backwards; every pass looks at the current unread tail of each list, takes
     * the one with the latest date, places it, and moves that list's index back by one. The loop
     * ends when all five indexes are -1, so each stored document is placed exactly once.
     */
    private ArrayList<Document> getDocuments() {
        ArrayList<Document> items = new ArrayList<>();
        // All five lists are fetched from the manager's database on each call, so the result
        // reflects its contents at that moment.
        ArrayList<Bon> receipts = Manager.getManager().getDb().getReceipts().getArrayList();
        ArrayList<Factura> facturi = Manager.getManager().getDb().getFacturi().getArrayList();
        ArrayList<Chitanta> chitante = Manager.getManager().getDb().getChitante().getArrayList();
        ArrayList<Comanda> comenzi = Manager.getManager().getDb().getComenzi().getArrayList();
        ArrayList<Aviz> avize = Manager.getManager().getDb().getAvize().getArrayList();
        // Each index starts at its list's last element; -1 marks a list that is empty or fully
        // consumed.
        int receiptsPos = receipts.size() - 1;
        int facturiPos = facturi.size() -  1;
        int chitantePos = chitante.size() - 1;
        int comenziPos = comenzi.size() - 1;
        int avizPos = avize.size() - 1;

        while (true) {
            // Both are reset every pass; documentType stays 0 only when no list has anything left.
            Document selectedItem = null;
            int documentType = 0;
            // Bon is checked first, and later kinds replace the pick only with a strictly later
            // date, so on equal dates the earlier-checked kind wins, in the order Bon, Factura,
            // Chitanta, Comanda, Aviz.
            if (receiptsPos > -1) {
                selectedItem = receipts.get(receiptsPos);
                documentType = DocumentsAdapter.TYPE_BON;
            }
            // Date.compareTo returns -1, 0 or 1, so == 1 means strictly later. Example: a Bon tail
            // dated 30 and a Factura tail dated 20 keeps the Bon; a Factura tail dated 35 would
            // replace it.
            if (facturiPos > -1 && (selectedItem == null || facturi.get(facturiPos).getData().compareTo(selectedItem.getData()) == 1)) {
                selectedItem = facturi.get(facturiPos);
                documentType = DocumentsAdapter.TYPE_FACTURA;
            }
            if (chitantePos > -1 && (selectedItem == null || chitante.get(chitantePos).getData().compareTo(selectedItem.getData()) == 1)) {
                selectedItem = chitante.get(chitantePos);
                documentType = DocumentsAdapter.TYPE_CHITANTA;
            }
            if (comenziPos > -1 && (selectedItem == null || comenzi.get(comenziPos).getData().compareTo(selectedItem.getData()) == 1)) {
                selectedItem = comenzi.get(comenziPos);
                documentType = DocumentsAdapter.TYPE_COMANDA;
            }
            if (avizPos > -1 && (selectedItem == null || avize.get(avizPos).getData().compareTo(selectedItem.getData()) == 1)) {
                selectedItem = avize.get(avizPos);
                documentType = DocumentsAdapter.TYPE_AVIZ;
            }
            // Null means all five lists are consumed. Otherwise the pick is appended when it is
            // not later than the current last item, the usual case when picks come out already in
            // descending order.
            if (selectedItem == null)
                break;
            else if (items.size() == 0 || selectedItem.getData().compareTo(items.get(items.size() - 1).getData()) <= 0)
                items.add(selectedItem);
            else {
                // Fallback for a pick later than the last item: walk back to the first item not
                // earlier than it and insert just after it, or at index 0 once i reaches -1.
                // Example: items dated [30, 20], pick 25: i=1 fails since 25 > 20, i=0 holds since
                // 25 <= 30, so 25 goes to index 1, giving [30, 25, 20]. A pick equal to an
                // existing date lands after it.
                for (int i = items.size() - 1; i > -2; i--) {
                    if (i == -1 || selectedItem.getData().compareTo(items.get(i).getData()) <= 0) {
                        items.add(i + 1, selectedItem);
                        break;
                    }
                }
            }

            // Exactly one index moves per pass, because documentType is set whenever selectedItem
            // is non-null and the five constants are distinct non-zero cases; this is what brings
            // every index down to -1 and ends the loop.
            switch (documentType) {
                case DocumentsAdapter.TYPE_BON:
                    receiptsPos--;
                    break;
                case DocumentsAdapter.TYPE_FACTURA:
                    facturiPos--;
                    break;
                case DocumentsAdapter.TYPE_CHITANTA:
                    chitantePos--;
                    break;
                case DocumentsAdapter.TYPE_COMANDA:
                    comenziPos--;
                    break;
                case DocumentsAdapter.TYPE_AVIZ:
                    avizPos--;
                    break;
            }
        }
        return items;
    }

    /**
     * Runs the adapter's filter over originalItems with the activity's current settings, then
     * refreshes the count; onResume, syncRefresh and addDocument all pass through here.
     */
    @Override
    public void setFilter() {
        adapter.setFilter();
        updateTotals();
    }

    /**
     * Rebuilds the merged list from the database and makes it the adapter's source. The new list
     * is a different object, so even with no filter active adapter.setFilter sees items !=
     * originalItems and swaps it in; notifyDataSetInvalidated then tells the list its old data is
     * no longer valid so every row is rebuilt.
     */
    @Override
    public void syncRefresh() {
        documents = getDocuments();
        adapter.originalItems = documents;
        setFilter();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Each document is one group with exactly one child, the same document rendered in full.
     * originalItems holds the complete merged list and items the list currently shown; items is
     * either the same object as originalItems when no filter is active or a fresh filtered copy,
     * and setFilter only reassigns it inside a runnable posted to the UI thread.
     */
    private class DocumentsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;
        private List<Document> originalItems;
        private List<Document> items;

        /**
         * Compared with Document.getDocumentType() in getRealChildView and getGroupView;
         * getDocuments uses them only to know which source index to move back.
         */
        static final int TYPE_BON = 3;
        static final int TYPE_FACTURA = 1;
        static final int TYPE_CHITANTA = 2;
        static final int TYPE_COMANDA = 4;
        static final int TYPE_AVIZ = 5;

        /**
         * Cached in the row's tag so recycled group rows skip the findViewById lookups.
         */
        class DocumentHolder {
            ImageView docImgage;
            TextView desc1;
            TextView desc2;
            TextView dataDoc;
            TextView totalDoc;
            ImageView syncImage;
        }

        /**
         * Both fields start as the same list, so the adapter shows everything until setFilter
         * narrows it.
         */
        DocumentsAdapter(Context context, ArrayList<Document> items) {
            // This inflater builds the group rows and every detail view and product or payment
            // row.
            inflater = LayoutInflater.from(context);
            originalItems = items;
            this.items = items;
        }

        /**
         * childPosition is ignored: the only child of a group is the group's own document.
         */
        @Override
        public Document getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Always 0, since getRealChildrenCount reports one child per group.
            return childPosition;
        }

        //This method will return the view for the children objects
        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;

            Document doc = getChild(groupPosition, childPosition);

            // Each known type inflates a fresh view, since every kind has its own layout and a
            // recycled view may have been built for another kind; convertView comes back unchanged
            // only when the type matches none of the five cases.
            switch (doc.getDocumentType()) {
                case TYPE_BON:
                    view = getBonView(inflater, parent, (Bon) doc);
                    break;
                case TYPE_FACTURA:
                    view = getFacturaView(inflater, parent, (Factura) doc);
                    break;
                case TYPE_CHITANTA:
                    view = getChitantaView(inflater, parent, (Chitanta) doc);
                    break;
                case TYPE_COMANDA:
                    view = getComandaView(inflater, parent, (Comanda) doc);
                    break;
                case TYPE_AVIZ:
                    view = getAvizView(inflater, parent, (Aviz) doc);
                    break;
            }
            return view;
        }

        @Override
        public Document getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Every group has exactly one child, the detail view of its document.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions in items, so the same document gets a different id when
            // filtering changes the list.
            return groupPosition;
        }

        /**
         * Counts the shown list, filtered or not; updateTotals reads this for the header count.
         */
        @Override
        public int getGroupCount() {
            return items.size();
        }

        /**
         * Builds the summary row: an icon per type, a title, a client line, a sync mark, then the
         * date and the total.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            final Document doc = getGroup(groupPosition);
            DocumentHolder holder;
            int docImage = 0;
            // Inflate and cache the child views only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (view == null) {
                holder = new DocumentHolder();
                view = inflater.inflate(R.layout.activity_records_documents_item_all, parent, false);
                holder.docImgage = (ImageView) view.findViewById(R.id.document_image_view);
                holder.desc1 = (TextView) view.findViewById(R.id.text_desc_1);
                holder.desc2 = (TextView) view.findViewById(R.id.text_desc_2);
                holder.dataDoc = (TextView) view.findViewById(R.id.text_data_doc);
                holder.totalDoc = (TextView) view.findViewById(R.id.text_total_doc);
                holder.syncImage = (ImageView) view.findViewById(R.id.synced_image);
                view.setTag(holder);
            } else
                holder = (DocumentHolder) view.getTag();
            // Only title, client line, icon and sync mark depend on the type; date and total are
            // set after the switch in the same way for every type, so a recycled row never keeps
            // stale values there.
            switch (doc.getDocumentType()) {
                case TYPE_BON:
                    // Bon and Comanda titles come from string resources that take the number;
                    // Factura, Chitanta and Aviz titles are series and number joined by a space.
                    holder.desc1.setText(String.format(baseActivity.getString(R.string.activity_records_bon), String.valueOf(doc.getNumar())));
                    // Only Bon blanks the client line when there is no client; the other kinds
                    // still show the label with an empty name.
                    if (doc.getClient() != null) {
                        holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), doc.getClient().getName()));
                    } else
                        holder.desc2.setText("");
                    docImage = R.drawable.doc_fiscal_receipt_32;
                    // INVISIBLE rather than GONE keeps the icon's space, so synced and unsynced
                    // rows line up.
                    holder.syncImage.setVisibility(((Bon) doc).getSynced() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_FACTURA:
                    holder.desc1.setText(String.format("%s %s", ((Factura) doc).getSerie(), doc.getNumar()));
                    // A document with no client shows an empty client name.
                    holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), doc.getClient() == null ? "" : doc.getClient().getName()));
                    docImage = R.drawable.doc_invoice_32;
                    holder.syncImage.setVisibility(((Factura) doc).getSynced() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_CHITANTA:
                    holder.desc1.setText(String.format("%s %s", ((Chitanta) doc).getSerie(), doc.getNumar()));
                    holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), doc.getClient() == null ? "" : doc.getClient().getName()));
                    docImage = R.drawable.doc_cash_receipt_32;
                    holder.syncImage.setVisibility(((Chitanta) doc).getSynced() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_COMANDA:
                    holder.desc1.setText(String.format(baseActivity.getString(R.string.activity_records_comanda), String.valueOf(doc.getNumar())));
                    holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), doc.getClient() == null ? "" : doc.getClient().getName()));
                    docImage = R.drawable.doc_order_32;
                    holder.syncImage.setVisibility(((Comanda) doc).getSynced() ? View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_AVIZ:
                    holder.desc1.setText(String.format("%s %s", ((Aviz) doc).getSerie(), doc.getNumar()));
                    holder.desc2.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), doc.getClient() == null ? "" : doc.getClient().getName()));
                    docImage = R.drawable.doc_notice_32;
                    holder.syncImage.setVisibility(((Aviz) doc).getSynced() ? View.VISIBLE : View.INVISIBLE);
                    break;
            }

            holder.docImgage.setImageResource(docImage);
            holder.dataDoc.setText(dfd.format(doc.getData()));
            holder.totalDoc.setText(df2.format(doc.getTotal()));
            return view;
        }

        /**
         * Copies into a new list the documents of originalItems that pass every active test,
         * keeping their descending date order. It returns null as soon as the activity's
         * cancelSearch flag is set, and setFilter takes null as a reason to leave the shown list
         * alone.
         */
        private ArrayList<Document> filterItems(boolean useClient, Integer clientId, Integer adminId, Integer posId, Date dataInceput, Date dataSfarsit) {
            ArrayList<Document> documents = new ArrayList<>();
            for (Document document : originalItems) {
                // Checked for each document, so a cancel takes effect part way through and the
                // partial result is dropped.
                if (baseActivity.cancelSearch) {
                    return null;
                }
                // Date bounds are inclusive: a document is skipped only when dated strictly before
                // dataInceput or strictly after dataSfarsit, and either bound may be null. With
                // useClient set, the client test keeps, for clientId null, only documents without
                // a client; for 0, any document that has a client; for any other id, only
                // documents whose client has that id.
                if ((dataInceput != null && dataInceput.compareTo(document.getData()) >= 1) || (dataSfarsit != null && dataSfarsit.compareTo(document.getData()) <= -1))
                    continue;
                else if ((clientId != null || useClient) && (!useClient || ((clientId != null || document.getClient() != null) && (clientId == null || document.getClient() == null || (!clientId.equals(0) && !document.getClient().getId().equals(clientId))))))
                    continue;
                else if (!(adminId == null || adminId.equals(0)) && !(document.getGestiune() != null && document.getGestiune().getId().equals(adminId)))
                    continue;
                else if (!(posId == null || posId.equals(0)) && !(document.getPos() != null && document.getPos().getId().equals(posId)))
                    continue;
                // Gestiune and pos tests above apply only for a non-null, non-zero id; when one
                // applies, documents with no gestiune or pos are dropped along with those whose id
                // differs.
                documents.add(document);
            }
            return documents;
        }

        /**
         * Chooses between showing originalItems as is and filtering. The no-filter case needs both
         * dates null, useClient off and the admin and pos ids null or 0. Filtering runs on the
         * calling thread; only the swap of items and the change notification are posted to the UI
         * thread, where the list reads the adapter.
         */
        public void setFilter() {
            if (baseActivity.dataInceput == null && baseActivity.dataSfarsit == null && !baseActivity.useClient && (baseActivity.adminId == null || baseActivity.adminId == 0) && (baseActivity.posId == null || baseActivity.posId == 0)) {
                // no filter
                if (items != originalItems) {
                    // Reached only when a filtered list is showing; if items already is
                    // originalItems nothing is posted and no refresh happens.
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            items = originalItems;
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                // Reads the activity's fields as they are right now; a later change to them needs
                // another setFilter call.
                final ArrayList<Document> documents = filterItems(baseActivity.useClient, baseActivity.clientId, baseActivity.adminId, baseActivity.posId, baseActivity.dataInceput, baseActivity.dataSfarsit);
                // Null means the search was cancelled, so the previous items stay on screen.
                if (documents != null) {
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            items = documents;
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Builds the Bon detail view: number, gestiune, pos, client, cui, email and header text lines,
     * each hidden when missing; one row per product; the total; one row per payment; change; total
     * discount; footer text; a line of numbers; the date; and four action buttons. Everything is
     * inflated fresh on each call.
     */
    private View getBonView(LayoutInflater inflater, ViewGroup parent, final Bon item) {
        View view = inflater.inflate(R.layout.activity_records_documents_subitem_receipt, parent, false);
        ((TextView) view.findViewById(R.id.rec_bon_number_label)).setText(String.format(baseActivity.getString(R.string.activity_records_bon_numar), item.getNumar().toString()));

        TextView tv = (TextView) view.findViewById(R.id.rec_bon_gestiune_label);
        // Missing lines are set to GONE rather than emptied, so they take no space in the layout.
        if (item.getGestiune() == null)
            tv.setVisibility(View.GONE);
        else
            tv.setText(String.format(baseActivity.getString(R.string.activity_records_bon_gestiune), String.valueOf(item.getGestiune().getNume())));

        tv = (TextView) view.findViewById(R.id.rec_bon_pos_label);
        if (item.getPos() == null)
            tv.setVisibility(View.GONE);
        else
            tv.setText(String.format(baseActivity.getString(R.string.activity_records_bon_pos), String.valueOf(item.getPos().getNume())));

        tv = (TextView) view.findViewById(R.id.rec_bon_client_label);
        if (item.getClient() != null)
            tv.setText(String.format(baseActivity.getString(R.string.activity_records_bon_client), item.getClient().getName()));
        else
            tv.setVisibility(View.GONE);

        tv = (TextView) view.findViewById(R.id.rec_bon_cui_label);
        // Null and empty strings are treated alike here and below: the line is hidden.
        if (item.getCui_beneficar() != null && item.getCui_beneficar().length() > 0)
            tv.setText(String.format(baseActivity.getString(R.string.activity_records_bon_cui), item.getCui_beneficar()));
        else
            tv.setVisibility(View.GONE);

        tv = (TextView) view.findViewById(R.id.rec_bon_email_label);
        if (item.getEmail() != null && item.getEmail().length() > 0)
            tv.setText(String.format(baseActivity.getString(R.string.activity_records_bon_email), item.getEmail()));
        else
            tv.setVisibility(View.GONE);

        // Header and footer texts are shown as stored, with no caption.
        tv = (TextView) view.findViewById(R.id.rec_bon_header_label);
        if (item.getAfterHeaderText() != null && item.getAfterHeaderText().length() > 0)
            tv.setText(item.getAfterHeaderText());
        else
            tv.setVisibility(View.GONE);

        LinearLayout productsLayout = (LinearLayout) view.findViewById(R.id.productsListView);
        BigDecimal tva;
        View productRow;
        LinearLayout discountContainer;
        // Each product gets its own row appended to productsLayout in list order; an empty product
        // list leaves the section without rows.
        for (BonProdus produs : item.getProduse()) {
            tva = produs.getCota_tva();

            // The parent only supplies layout parameters; with attachToRoot false the row is added
            // to its own section below. Bon rows show valoare_brut, while the Factura, Aviz and
            // Comanda rows show valoare_brut_fara_tva.
            productRow = inflater.inflate(R.layout.activity_records_documents_subitem_receipt_product_row, parent, false);

            ((TextView) productRow.findViewById(R.id.rec_bon_item_vat_value)).setText(dfp2.format(tva));
            ((TextView) productRow.findViewById(R.id.rec_bon_item_name)).setText(produs.getDisplayName());
            ((TextView) productRow.findViewById(R.id.rec_bon_item_quantity)).setText(df3.format(produs.getCantitate()));
            ((TextView) productRow.findViewById(R.id.rec_bon_item_value)).setText(df2.format(produs.getValoare_brut()));

            // The discount block appears only for a non-zero valoare_discount. A positive value
            // takes the discount label and a negative one discount_negativ; the percentage follows
            // only when tip_discount is 1, otherwise the label ends in a space. The amount shown
            // is valoare_discount_real negated, so a 5.00 reduction reads -5.00.
            discountContainer = (LinearLayout) productRow.findViewById(R.id.rec_bon_item_discount_container);
            if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                ((TextView) productRow.findViewById(R.id.rec_bon_item_discount_label)).setText(String.format("%s %s", produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? baseActivity.getString(R.string.discount) : TeltariaPosApp.getContext().getString(R.string.discount_negativ), produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));
                ((TextView) productRow.findViewById(R.id.rec_bon_item_discount_value)).setText(df2.format(produs.getValoare_discount_real().negate()));
            } else
                discountContainer.setVisibility(View.GONE);

            tv = ((TextView) productRow.findViewById(R.id.rec_bon_item_product_text));
            if (produs.getAfter_product_text() != null && produs.getAfter_product_text().length() > 0)
                tv.setText(produs.getAfter_product_text());
            else
                tv.setVisibility(View.GONE);

            productsLayout.addView(productRow);
        }
        // The detail total comes from getTotal, the same value the summary row shows.
        tv = (TextView) view.findViewById(R.id.rec_bon_total_label);
        tv.setText(df2.format(item.getTotal()));

        LinearLayout paysLayout = (LinearLayout) view.findViewById(R.id.paysListView);
        View payRow;
        // One row per payment in list order; the manager turns the method id into its display
        // name.
        for (BonPlata pay : item.getPlati()) {
            payRow = inflater.inflate(R.layout.activity_records_documents_subitem_receipt_pay_row, parent, false);

            ((TextView) payRow.findViewById(R.id.rec_bon_pay_label)).setText(Manager.getManager().getPayMethodName(pay.getId_metoda_plata()));
            ((TextView) payRow.findViewById(R.id.rec_bon_pay_value)).setText(df2.format(pay.getSuma()));

            paysLayout.addView(payRow);
        }

        // Change is shown on every Bon, including when it is zero.
        tv = (TextView) view.findViewById(R.id.rec_bon_change_label);
        tv.setText(df2.format(item.getChangeValue()));

        tv = (TextView) view.findViewById(R.id.rec_bon_total_dicount_label);
        // The total discount's caption and value are both hidden when it is zero.
        if (item.getTotalDiscount().compareTo(BigDecimal.ZERO) != 0) {
            tv.setText(df2.format(item.getTotalDiscount()));
        } else {
            view.findViewById(R.id.rec_bon_total_dicount_text).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) view.findViewById(R.id.rec_bon_footer_label);
        if (item.getBeforeFooterText() != null && item.getBeforeFooterText().length() > 0)
            tv.setText(item.getBeforeFooterText());
        else
            tv.setVisibility(View.GONE);

        // Five values joined with |: number, fiscal number, fiscal number on the daily report,
        // daily report number and printer serial. String.format prints a null as the text null, so
        // every field keeps its slot.
        tv = (TextView) view.findViewById(R.id.rec_bon_numbers_label);
        tv.setText(String.format("%s|%s|%s|%s|%s", item.getNumar(), item.getFiscalNumber(), item.getFiscalNumberOnDailyReport(), item.getDailyReportNumber(), item.getPrinterSerialNumber()));

        ((TextView) view.findViewById(R.id.rec_bon_data_label)).setText(dfd.format(item.getData()));

        // Clearing the client: a Bon without id_client only gets an alert, and one with id_factura
        // set is blocked with another alert. Otherwise, after confirmation, id_client is set to
        // null, the Bon is saved and the list redrawn.
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.rec_bon_remove_client_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getId_client() != null) {
                    if (item.getId_factura() != null) {
                        TeltariaPosApp.showAlert(baseActivity, getString(R.string.activity_records_receipt_remove_client_invoice));
                        return;
                    }
                    TeltariaPosApp.showConfirmAlert(baseActivity, getString(R.string.activity_basket_remove_client_confirm), new Runnable() {
                        @Override
                        public void run() {
                            item.setId_client(null);
                            // item is the list's own instance, so notifyDataSetChanged redraws
                            // from the changed object without reloading the database.
                            Manager.getManager().getDb().saveBon(item, false, false, true);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                    TeltariaPosApp.showAlert(baseActivity, getString(R.string.activity_records_receipt_without_client));
            }
        });

        // Hands the Bon to the activity to attach a Factura; this view is not updated here.
        imgButton = (ImageButton) view.findViewById(R.id.rec_bon_fact_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.addFacturaToBon(item);
            }
        });

        // Emails the Bon with title and message taken from string resources; the last argument is
        // passed as null.
        imgButton = (ImageButton) view.findViewById(R.id.rec_bon_email_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_bon_export_title), baseActivity.getString(R.string.activity_records_bon_export_json_message), null);
            }
        });

        // The pressed view is passed on together with the Bon.
        imgButton = (ImageButton) view.findViewById(R.id.rec_bon_print_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.printBon(item, v);
            }
        });

        return view;
    }

    /**
     * Builds the Factura detail: series and number, optional gestiune and pos blocks, the date,
     * the client block, the payment method, product rows, then totals fara_tva, tva and de_plata,
     * the collected and still-to-collect sums, the delegat fields, optional transport and two
     * remarks, and four action buttons.
     */
    private View getFacturaView(LayoutInflater inflater, ViewGroup parent, final Factura item) {
        View view = inflater.inflate(R.layout.activity_records_documents_subitem_invoice, parent, false);
        ((TextView) view.findViewById(R.id.rec_fact_number_label)).setText(String.format("%s %s", item.getSerie(), item.getNumar()));

        // Here and in the other detail views the gestiune and pos blocks are whole layouts hidden
        // as a unit; only the name TextView inside is filled.
        View tv = view.findViewById(R.id.rec_fact_admin_layout);
        if (item.getGestiune() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_fact_admin_nume)).setText(item.getGestiune().getNume());

        tv = view.findViewById(R.id.rec_fact_pos_layout);
        if (item.getPos() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_fact_pos_nume)).setText(item.getPos().getNume());

        ((TextView) view.findViewById(R.id.rec_fact_date_label)).setText(dfd.format(item.getData()));
        // Client fields are filled only when a client is set; otherwise they keep whatever the
        // layout defines.
        if (item.getClient() != null) {
            ((TextView) view.findViewById(R.id.rec_fact_client_nume)).setText(item.getClient().getName());
            ((TextView) view.findViewById(R.id.rec_fact_client_cui)).setText(item.getClient().getCodFiscal());

            ((TextView) view.findViewById(R.id.rec_fact_client_rc)).setText(item.getClient().getRegCom());
            ((TextView) view.findViewById(R.id.rec_fact_client_adresa)).setText(item.getClient().getAdresa());
        }

        ((TextView) view.findViewById(R.id.rec_fact_pay_method)).setText(item.getMetoda_plata());

        LinearLayout productsLayout = (LinearLayout) view.findViewById(R.id.productsListView);
        BigDecimal tva;
        View productRow;
        LinearLayout discountContainer;
        for (BonProdus produs : item.getProduse()) {
            tva = produs.getCota_tva();

            productRow = inflater.inflate(R.layout.activity_records_documents_subitem_invoice_product_row, parent, false);

            ((TextView) productRow.findViewById(R.id.rec_fact_item_vat_value)).setText(dfp2.format(tva));
            ((TextView) productRow.findViewById(R.id.rec_fact_item_name)).setText(produs.getDisplayName());
            ((TextView) productRow.findViewById(R.id.rec_fact_item_quantity)).setText(df3.format(produs.getCantitate()));
            ((TextView) productRow.findViewById(R.id.rec_fact_item_value)).setText(df2.format(produs.getValoare_brut_fara_tva()));

            discountContainer = (LinearLayout) productRow.findViewById(R.id.rec_fact_item_discount_container);
            // Same discount rule as in getBonView, but the amount shown is
            // valoare_discount_fara_tva negated.
            if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                ((TextView) productRow.findViewById(R.id.rec_fact_item_discount_label)).setText(String.format("%s %s", produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? TeltariaPosApp.getContext().getString(R.string.discount) : TeltariaPosApp.getContext().getString(R.string.discount_negativ), produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));
                ((TextView) productRow.findViewById(R.id.rec_fact_item_discount_value)).setText(df2.format(produs.getValoare_discount_fara_tva().negate()));
            } else
                discountContainer.setVisibility(View.GONE);

            productsLayout.addView(productRow);
        }
        ((TextView) view.findViewById(R.id.rec_fact_total_fara_tva)).setText(df2.format(item.getTotal_fara_tva()));
        ((TextView) view.findViewById(R.id.rec_fact_total_tva)).setText(df2.format(item.getTotal_tva()));
        ((TextView) view.findViewById(R.id.rec_fact_total_cu_tva)).setText(df2.format(item.getTotal_de_plata()));
        ((TextView) view.findViewById(R.id.rec_fact_total_incasat)).setText(df2.format(item.getSumaIncasata()));
        ((TextView) view.findViewById(R.id.rec_fact_total_de_incasat)).setText(df2.format(item.getSumaDeIncasat()));
        ((TextView) view.findViewById(R.id.rec_fact_delegat_nume)).setText(item.getDelegat_nume());
        ((TextView) view.findViewById(R.id.rec_fact_delegat_ci)).setText(item.getDelegat_ci());

        // Optional sections hide their whole container, caption included, when the text is null or
        // empty.
        View container = view.findViewById(R.id.rec_fact_mj_transp_container);
        if (item.getMijloc_transport() != null && item.getMijloc_transport().length() > 0)
            ((TextView) view.findViewById(R.id.rec_fact_mijloc_transport)).setText(item.getMijloc_transport());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_fact_obs1_container);
        if (item.getObs1() != null && item.getObs1().length() > 0)
            ((TextView) view.findViewById(R.id.rec_fact_obs1)).setText(item.getObs1());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_fact_obs2_container);
        if (item.getObs2() != null && item.getObs2().length() > 0)
            ((TextView) view.findViewById(R.id.rec_fact_obs2)).setText(item.getObs2());
        else
            container.setVisibility(View.GONE);

        // Actions: create a Chitanta for this Factura, email, save as PDF and print, each passed
        // to the activity.
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.rec_fact_chit_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.addChitantaToFactura(item);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_fact_email_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_factura_export_title), baseActivity.getString(R.string.activity_records_factura_export_json_message), null);
            }
        });

        // savePdf is the same activity call for Factura, Chitanta, Aviz and Comanda.
        imgButton = (ImageButton) view.findViewById(R.id.rec_fact_pdf_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.savePdf(item);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_fact_print_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.printFactura(item, v);
            }
        });

        return view;
    }

    /**
     * Builds the Chitanta detail: series and number, optional gestiune and pos blocks, the date,
     * the client block, the total with the allocated and still-to-allocate sums, the description,
     * two optional remarks and email, PDF and print actions. It has no product rows.
     */
    private View getChitantaView(LayoutInflater inflater, ViewGroup parent, final Chitanta item) {
        View view = inflater.inflate(R.layout.activity_records_documents_subitem_cashreceipt, parent, false);
        ((TextView) view.findViewById(R.id.rec_chit_number_label)).setText(String.format("%s %s", item.getSerie(), item.getNumar()));

        View tv = view.findViewById(R.id.rec_chit_admin_layout);
        if (item.getGestiune() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_chit_admin_nume)).setText(item.getGestiune().getNume());

        tv = view.findViewById(R.id.rec_chit_pos_layout);
        if (item.getPos() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_chit_pos_nume)).setText(item.getPos().getNume());

        ((TextView) view.findViewById(R.id.rec_chit_date_label)).setText(dfd.format(item.getData()));
        // As for Factura, the client fields stay as the layout defines them when there is no
        // client.
        if (item.getClient() != null) {
            ((TextView) view.findViewById(R.id.rec_chit_client_nume)).setText(item.getClient().getName());
            ((TextView) view.findViewById(R.id.rec_chit_client_cui)).setText(item.getClient().getCodFiscal());

            ((TextView) view.findViewById(R.id.rec_chit_client_rc)).setText(item.getClient().getRegCom());
            ((TextView) view.findViewById(R.id.rec_chit_client_adresa)).setText(item.getClient().getAdresa());
        }

        ((TextView) view.findViewById(R.id.rec_chit_total_label)).setText(df2.format(item.getTotal()));
        ((TextView) view.findViewById(R.id.rec_chit_suma_alocata_label)).setText(df2.format(item.getSumaAlocata()));
        ((TextView) view.findViewById(R.id.rec_chit_suma_de_alocat_label)).setText(df2.format(item.getSumaDeAlocat()));

        ((TextView) view.findViewById(R.id.rec_chit_descr_label)).setText(item.getDescriere());

        View container = view.findViewById(R.id.rec_chit_obs1_container);
        if (item.getObs1() != null && item.getObs1().length() > 0)
            ((TextView) view.findViewById(R.id.rec_chit_obs1)).setText(item.getObs1());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_chit_obs2_container);
        if (item.getObs2() != null && item.getObs2().length() > 0)
            ((TextView) view.findViewById(R.id.rec_chit_obs2)).setText(item.getObs2());
        else
            container.setVisibility(View.GONE);

        // Email uses the Chitanta title and message resources with a null last argument, like the
        // other kinds.
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.rec_chit_email_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_chitanta_export_title), baseActivity.getString(R.string.activity_records_chitanta_export_json_message), null);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_chit_pdf_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.savePdf(item);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_chit_print_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.printChitanta(item, v);
            }
        });

        return view;
    }

    /**
     * Same structure as getFacturaView without the payment method, the collected sums and the
     * Chitanta action: products, three totals, delegat fields, optional transport and remarks,
     * then email, PDF and print.
     */
    private View getAvizView(LayoutInflater inflater, ViewGroup parent, final Aviz item) {
        View view = inflater.inflate(R.layout.activity_records_documents_subitem_notice, parent, false);
        ((TextView) view.findViewById(R.id.rec_aviz_number_label)).setText(String.format("%s %s", item.getSerie(), item.getNumar()));

        View tv = view.findViewById(R.id.rec_aviz_admin_layout);
        if (item.getGestiune() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_aviz_admin_nume)).setText(item.getGestiune().getNume());

        tv = view.findViewById(R.id.rec_aviz_pos_layout);
        if (item.getPos() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_aviz_pos_nume)).setText(item.getPos().getNume());

        ((TextView) view.findViewById(R.id.rec_aviz_date_label)).setText(dfd.format(item.getData()));
        if (item.getClient() != null) {
            ((TextView) view.findViewById(R.id.rec_aviz_client_nume)).setText(item.getClient().getName());
            ((TextView) view.findViewById(R.id.rec_aviz_client_cui)).setText(item.getClient().getCodFiscal());

            ((TextView) view.findViewById(R.id.rec_aviz_client_rc)).setText(item.getClient().getRegCom());
            ((TextView) view.findViewById(R.id.rec_aviz_client_adresa)).setText(item.getClient().getAdresa());
        }

        // Product rows use the fara_tva value and discount amount, as for Factura.
        LinearLayout productsLayout = (LinearLayout) view.findViewById(R.id.productsListView);
        BigDecimal tva;
        View productRow;
        LinearLayout discountContainer;
        for (BonProdus produs : item.getProduse()) {
            tva = produs.getCota_tva();

            productRow = inflater.inflate(R.layout.activity_records_documents_subitem_notice_row, parent, false);

            ((TextView) productRow.findViewById(R.id.rec_aviz_item_vat_value)).setText(dfp2.format(tva));
            ((TextView) productRow.findViewById(R.id.rec_aviz_item_name)).setText(produs.getDisplayName());
            ((TextView) productRow.findViewById(R.id.rec_aviz_item_quantity)).setText(df3.format(produs.getCantitate()));
            ((TextView) productRow.findViewById(R.id.rec_aviz_item_value)).setText(df2.format(produs.getValoare_brut_fara_tva()));

            discountContainer = (LinearLayout) productRow.findViewById(R.id.rec_aviz_item_discount_container);
            if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_discount_label)).setText(String.format("%s %s", produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? TeltariaPosApp.getContext().getString(R.string.discount) : TeltariaPosApp.getContext().getString(R.string.discount_negativ), produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));
                ((TextView) productRow.findViewById(R.id.rec_aviz_item_discount_value)).setText(df2.format(produs.getValoare_discount_fara_tva().negate()));
            } else
                discountContainer.setVisibility(View.GONE);

            productsLayout.addView(productRow);
        }
        ((TextView) view.findViewById(R.id.rec_aviz_total_fara_tva)).setText(df2.format(item.getTotal_fara_tva()));
        ((TextView) view.findViewById(R.id.rec_aviz_total_tva)).setText(df2.format(item.getTotal_tva()));
        ((TextView) view.findViewById(R.id.rec_aviz_total_cu_tva)).setText(df2.format(item.getTotal_de_plata()));
        ((TextView) view.findViewById(R.id.rec_aviz_delegat_nume)).setText(item.getDelegat_nume());
        ((TextView) view.findViewById(R.id.rec_aviz_delegat_ci)).setText(item.getDelegat_ci());

        View container = view.findViewById(R.id.rec_aviz_mj_transp_container);
        if (item.getMijloc_transport() != null && item.getMijloc_transport().length() > 0)
            ((TextView) view.findViewById(R.id.rec_aviz_mijloc_transport)).setText(item.getMijloc_transport());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_aviz_obs1_container);
        if (item.getObs1() != null && item.getObs1().length() > 0)
            ((TextView) view.findViewById(R.id.rec_aviz_obs1)).setText(item.getObs1());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_aviz_obs2_container);
        if (item.getObs2() != null && item.getObs2().length() > 0)
            ((TextView) view.findViewById(R.id.rec_aviz_obs2)).setText(item.getObs2());
        else
            container.setVisibility(View.GONE);

        ImageButton imgButton = (ImageButton) view.findViewById(R.id.rec_aviz_email_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_aviz_export_title), baseActivity.getString(R.string.activity_records_aviz_export_json_message), null);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_aviz_pdf_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.savePdf(item);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_aviz_print_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.printAviz(item, v);
            }
        });

        return view;
    }

    /**
     * Same pattern for Comanda, titled by its number alone, with no delegat or transport fields:
     * products, three totals, optional remarks, then email, PDF and print.
     */
    private View getComandaView(LayoutInflater inflater, ViewGroup parent, final Comanda item) {
        View view = inflater.inflate(R.layout.activity_records_documents_subitem_order, parent, false);
        ((TextView) view.findViewById(R.id.rec_order_number_label)).setText(String.format("%s", item.getNumar()));

        View tv = view.findViewById(R.id.rec_order_admin_layout);
        if (item.getGestiune() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_order_admin_nume)).setText(item.getGestiune().getNume());

        tv = view.findViewById(R.id.rec_order_pos_layout);
        if (item.getPos() == null)
            tv.setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.rec_order_pos_nume)).setText(item.getPos().getNume());

        ((TextView) view.findViewById(R.id.rec_order_date_label)).setText(dfd.format(item.getData()));
        if (item.getClient() != null) {
            ((TextView) view.findViewById(R.id.rec_order_client_nume)).setText(item.getClient().getName());
            ((TextView) view.findViewById(R.id.rec_order_client_cui)).setText(item.getClient().getCodFiscal());

            ((TextView) view.findViewById(R.id.rec_order_client_rc)).setText(item.getClient().getRegCom());
            ((TextView) view.findViewById(R.id.rec_order_client_adresa)).setText(item.getClient().getAdresa());
        }

        LinearLayout productsLayout = (LinearLayout) view.findViewById(R.id.productsListView);
        BigDecimal tva;
        View productRow;
        LinearLayout discountContainer;
        // Product rows follow the Factura rules, including the negated valoare_discount_fara_tva
        // amount.
        for (BonProdus produs : item.getProduse()) {
            tva = produs.getCota_tva();

            productRow = inflater.inflate(R.layout.activity_records_documents_subitem_order_row, parent, false);

            ((TextView) productRow.findViewById(R.id.rec_order_item_vat_value)).setText(dfp2.format(tva));
            ((TextView) productRow.findViewById(R.id.rec_order_item_name)).setText(produs.getDisplayName());
            ((TextView) productRow.findViewById(R.id.rec_order_item_quantity)).setText(df3.format(produs.getCantitate()));
            ((TextView) productRow.findViewById(R.id.rec_order_item_value)).setText(df2.format(produs.getValoare_brut_fara_tva()));

            discountContainer = (LinearLayout) productRow.findViewById(R.id.rec_order_item_discount_container);
            if (produs.getValoare_discount().compareTo(BigDecimal.ZERO) != 0) {
                ((TextView) productRow.findViewById(R.id.rec_order_item_discount_label)).setText(String.format("%s %s", produs.getValoare_discount().compareTo(BigDecimal.ZERO) > 0 ? TeltariaPosApp.getContext().getString(R.string.discount) : TeltariaPosApp.getContext().getString(R.string.discount_negativ), produs.getTip_discount() == 1 ? dfp2.format(produs.getValoare_discount()) : ""));
                ((TextView) productRow.findViewById(R.id.rec_order_item_discount_value)).setText(df2.format(produs.getValoare_discount_fara_tva().negate()));
            } else
                discountContainer.setVisibility(View.GONE);

            productsLayout.addView(productRow);
        }
        ((TextView) view.findViewById(R.id.rec_order_total_fara_tva)).setText(df2.format(item.getTotal_fara_tva()));
        ((TextView) view.findViewById(R.id.rec_order_total_tva)).setText(df2.format(item.getTotal_tva()));
        ((TextView) view.findViewById(R.id.rec_order_total_cu_tva)).setText(df2.format(item.getTotal_de_plata()));

        View container = view.findViewById(R.id.rec_order_obs1_container);
        if (item.getObs1() != null && item.getObs1().length() > 0)
            ((TextView) view.findViewById(R.id.rec_order_obs1)).setText(item.getObs1());
        else
            container.setVisibility(View.GONE);

        container = view.findViewById(R.id.rec_order_obs2_container);
        if (item.getObs2() != null && item.getObs2().length() > 0)
            ((TextView) view.findViewById(R.id.rec_order_obs2)).setText(item.getObs2());
        else
            container.setVisibility(View.GONE);

        ImageButton imgButton = (ImageButton) view.findViewById(R.id.rec_order_email_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.sendEmail(item, baseActivity.getString(R.string.activity_records_comanda_export_title), baseActivity.getString(R.string.activity_records_comanda_export_json_message), null);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_order_pdf_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.savePdf(item);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.rec_order_print_button);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.printComanda(item, v);
            }
        });

        return view;
    }

    /**
     * Inserts one new document into the shared list before the first entry dated at or before it,
     * so among equal dates the new one comes first. Example: dates [30, 20, 10] and a new 20 stops
     * at i=1, giving [30, new 20, 20, 10]. Because documents is also the adapter's originalItems,
     * the unfiltered view sees it at once.
     */
    public void addDocument(Document document) {
        boolean added = false;
        for (int i = 0; i < documents.size(); i++) {
            if (document.getData().compareTo(documents.get(i).getData()) >= 0) {
                documents.add(i, document);
                added = true;
                // The count is refreshed right after inserting; setFilter below refreshes it again
                // once any filter has been applied.
                updateTotals();
                break;
            }
        }
        // Older than every listed document, or the list is empty: append it
        if (!added) {
            documents.add(document);
            updateTotals();
        }
        // Reapplies the active filter, so a filtered view gains the document only if it passes;
        // with no filter the adapter keeps items as is, and the invalidation below rebuilds the
        // rows so the insertion shows.
        setFilter();
        adapter.notifyDataSetInvalidated();
    }
}
