/*
 * Shows a list of single-line format strings in a dialog, with the current choice highlighted. A
 * tap passes the chosen index to the callback through setParam and then run, then closes the
 * dialog. The dialog closes even when no callback was given.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltaria.sedonapos.R;

public class SettingsFormatDialog extends Dialog {
    private RunnableWithParam<Integer> onClick;

    public SettingsFormatDialog(Context context, int themeResId, int layoutId, String[] formatItems, int pos, RunnableWithParam<Integer> onClick){
        super(context, themeResId);
        setContentView(layoutId);
        this.onClick = onClick;
        ListView formatList = (ListView)findViewById(R.id.format_list);
        // pos marks the row that gets highlighted. A pos outside the range of the items highlights
        // nothing.
        SettingsFormatAdapter adapter = new SettingsFormatAdapter(context, R.layout.activity_settings_page_layout_format_row, formatItems, pos);
        formatList.setAdapter(adapter);
        formatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (SettingsFormatDialog.this.onClick != null) {
                    // The index is set just before run, so the callback reads the tapped position,
                    // which is also an index into formatItems.
                    SettingsFormatDialog.this.onClick.setParam(Integer.valueOf(i));
                    SettingsFormatDialog.this.onClick.run();
                }
                SettingsFormatDialog.this.dismiss();
            }
        });
    }

    class SettingsFormatAdapter extends ArrayAdapter<String> {
        private int currentPos;

        public SettingsFormatAdapter(Context context, int textViewResourceId, String[] objects, int pos) {
            super(context, textViewResourceId, objects);
            currentPos = pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The background is set on every call because the base adapter reuses row views, and a
            // reused view still has the previous row's color.
            view.setBackgroundColor(position == currentPos ? Color.parseColor("#ffff8040") : Color.TRANSPARENT);
            return view;
        }
    }
}
