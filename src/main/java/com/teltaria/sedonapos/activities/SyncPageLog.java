/*
 * Lists the "sync" log entries from LogManager, each with its date, its message and a colored
 * marker.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.LogManager;
import com.teltaria.sedonapos.managers.LogMessage;

import java.util.ArrayList;

public class SyncPageLog extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_sync_page_log, container, false);
        ListView listView = root.findViewById(R.id.sync_log_listView);
        listView.setAdapter(new LogAdapter(getActivity()));

        return root;
    }

    private class LogAdapter extends BaseAdapter {
        ArrayList<LogMessage> list;
        Context context;

        LogAdapter(Context context) {
            this.context = context;
            // Takes the list once when the adapter is built; entries logged later show only when
            // the view and adapter are recreated.
            list = LogManager.getLogs("sync");
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a missing row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_sync_page_log_row, parent, false);
            }

            final LogMessage logMessage = (LogMessage) getItem(position);
            TextView title = convertView.findViewById(R.id.sync_log_title);
            TextView message = convertView.findViewById(R.id.sync_log_message);
            View image = convertView.findViewById(R.id.sync_log_image);

            title.setText(LogManager.dateFormat.format(logMessage.getDate()));
            message.setText(logMessage.getMessage());
            // Type 0 paints the marker green and type 1 red; any other type leaves the background
            // unchanged, so a recycled row keeps the color it had before.
            if (logMessage.getType() == 0) {
                image.setBackgroundColor(Color.GREEN);
            } else if (logMessage.getType() == 1) {
                image.setBackgroundColor(Color.RED);
            }

            return convertView;
        }
    }
}
