/*
 * Local reports tab: builds a ReportLocalDayOperator and a ReportLocalPeriodOperator and shows
 * them in an animated expandable list. Each report is one group whose single child is the report's
 * own view. onCreate hands the same list to ReportsActivity, so the activity can refresh a report
 * after the client filter changes. Tapping a group toggles it with animation.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.AnimatedExpandableListView;
import com.teltaria.sedonapos.pojos.Report;
import com.teltaria.sedonapos.pojos.ReportLocalDayOperator;
import com.teltaria.sedonapos.pojos.ReportLocalPeriodOperator;

import java.util.ArrayList;
import java.util.List;

public class ReportsLocalFragment extends Fragment {
    private ReportsActivity baseActivity;
    private ReportsAdapter adapter;
    private AnimatedExpandableListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ReportsLocalFragment", "onCreate");
        // onAttach runs before onCreate in the fragment lifecycle, so baseActivity is already set
        // when the reports are built with it.
        ArrayList<Report> rList = new ArrayList<>();
        rList.add(new ReportLocalDayOperator(baseActivity));
        rList.add(new ReportLocalPeriodOperator(baseActivity));

        adapter = new ReportsAdapter(baseActivity, rList);

        // The activity keeps this same list instance and refreshes element 1, so the order of the
        // two add calls matters.
        baseActivity.localReports = rList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (ReportsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_reports_list, container, false);
        listView = view.findViewById(R.id.reports_list_view);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                if (listView.isGroupExpanded(i)) {
                    listView.collapseGroupWithAnimation(i);
                } else {
                    listView.expandGroupWithAnimation(i);
                }
                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Stops the parent from intercepting the rest of this gesture, so a scroll inside
                // the list is not taken by an enclosing view. Returning false still lets the list
                // handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return view;
    }

    private class ReportsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;
        private List<Report> items;

        ReportsAdapter(Context context, ArrayList<Report> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public Report getChild(int groupPosition, int childPosition) {
            // Each group has exactly one child, and that child is the group's own Report;
            // childPosition is not used.
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int i, int i1) {
            // Ids are positions: the only child id is 0 and a group's id is its index.
            // hasStableIds reports them as stable while the list order stays the same.
            return i1;
        }

        @Override
        public int getRealChildrenCount(int i) {
            return 1;
        }

        @Override
        public Report getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
            final Report item = getGroup(groupPosition);
            ReportHolder holder;
            // Rows are recycled: a row is inflated and its views cached in a ReportHolder tag only
            // when no old view is passed in.
            if (view == null) {
                holder = new ReportHolder();
                view = inflater.inflate(R.layout.activity_reports_list_row, viewGroup, false);
                holder.docImgage = view.findViewById(R.id.document_image_view);
                holder.desc1 = view.findViewById(R.id.text_desc_1);
                holder.desc2 = view.findViewById(R.id.text_desc_2);
                view.setTag(holder);
            } else {
                holder = (ReportHolder) view.getTag();
            }

            holder.desc1.setText(item.getDesc1());
            holder.desc2.setText(item.getDesc2());
            holder.docImgage.setImageResource(item.getImageId());
            return view;
        }

        @Override
        public View getRealChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            // The report builds a new view on each call; the view argument offered for reuse is
            // not used.
            return getChild(i, i1).getReportView(inflater, viewGroup);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        class ReportHolder {
            ImageView docImgage;
            TextView desc1;
            TextView desc2;
        }
    }
}
