/*
 * Online reports tab, built like the local one: an animated expandable list where each Report is a
 * group whose one child is the report's view. Its report list is created empty in onCreate and is
 * not handed to the activity. getGroupCount reads the list size on each call, so the list shows
 * one group per item, none as created here.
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

import java.util.ArrayList;
import java.util.List;

public class ReportsOnlineFragment extends Fragment {
    private ReportsActivity baseActivity;
    private ReportsAdapter adapter;
    private AnimatedExpandableListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ReportsLocalFragment", "onCreate");
        ArrayList<Report> rList = new ArrayList<>();

        // onAttach has already run, so baseActivity is set. The adapter stores rList itself, so
        // later changes to that list show in the adapter.
        adapter = new ReportsAdapter(baseActivity, rList);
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
                // Consuming the click with true replaces the built-in toggle with the animated
                // one.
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
                // The parent is told not to intercept this gesture so the list keeps its own
                // scrolling; false leaves the list's normal handling in place.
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
            // One child per group, and it is the group's own Report.
            return items.get(groupPosition);
        }

        @Override
        public long getChildId(int i, int i1) {
            // The child id is its position, always 0 since each group has one child.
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
            // A holder is created and tagged only for a newly inflated row; a recycled row reuses
            // its tag.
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
            // A new report view is built each time the child is shown.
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
