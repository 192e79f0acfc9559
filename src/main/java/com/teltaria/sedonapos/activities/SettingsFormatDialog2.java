/*
 * Shows a dialog that lists pairs of format strings as two-line rows, with the current choice
 * highlighted. Tapping a row passes its index to the callback through setParam and then run, then
 * closes the dialog. The adapter reads element 0 and element 1 of each entry, so every entry in
 * formatItems must hold at least two strings.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class SettingsFormatDialog2 extends Dialog {
    private RunnableWithParam<Integer> onClick;

    public SettingsFormatDialog2(Context context, int themeResId, int layoutId, String[][] formatItems, int pos, RunnableWithParam<Integer> onClick){
        super(context, themeResId);
        setContentView(layoutId);
        this.onClick = onClick;
        ListView formatList = (ListView)findViewById(R.id.format_list);
        // formatItems is kept by reference and not copied, so changes to the array show up in the
        // list when it redraws.
        SettingsFormatAdapter adapter = new SettingsFormatAdapter(context, formatItems, pos);
        formatList.setAdapter(adapter);
        formatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (SettingsFormatDialog2.this.onClick != null) {
                    // The value passed is the position in formatItems, not the item id from
                    // getItemId.
                    SettingsFormatDialog2.this.onClick.setParam(Integer.valueOf(i));
                    SettingsFormatDialog2.this.onClick.run();
                }
                SettingsFormatDialog2.this.dismiss();
            }
        });
    }

    class SettingsFormatAdapter extends BaseAdapter {
        private Context context;
        private String[][] formats;
        private int currentPos;

        public SettingsFormatAdapter(Context context, String[][] formats, int pos){
            this.context = context;
            this.formats = formats;
            currentPos = pos;
        }

        @Override
        public int getCount() {
            // One row per format pair. An empty array shows an empty list.
            return formats.length;
        }

        @Override
        public Object getItem(int position) {
            return formats[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. Nothing here uses ids, and the click handler works from the
            // position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when the list has none to reuse. Reused views are filled in
            // again below.
            if (convertView ==null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_settings_page_layout_format_row_2, parent, false);
            }

            TextView text1 = (TextView)convertView.findViewById(R.id.text1);
            TextView text2 = (TextView)convertView.findViewById(R.id.text2);

            // An entry with fewer than two strings throws ArrayIndexOutOfBoundsException here.
            text1.setText(formats[position][0]);
            text2.setText(formats[position][1]);

            // Both branches set a color so a reused view does not keep the highlight from another
            // row.
            convertView.setBackgroundColor(position == currentPos ? Color.parseColor("#ffff8040") : Color.TRANSPARENT);
            return convertView;
        }
    }
}
