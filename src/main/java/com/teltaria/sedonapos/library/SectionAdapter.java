/*
 * Shows an array of strings as list rows. Items starting with "[T]" become section titles: the
 * prefix is stripped, the text turns white on the button background, the row is 26dp tall, and it
 * is reported as the pinned view type for PinnedSectionListView. All other items are 46dp rows.
 */
package com.teltaria.sedonapos.library;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class SectionAdapter extends ArrayAdapter<String> implements PinnedSectionListView.PinnedSectionListAdapter {

  public SectionAdapter(Context context, String[] data) {
    this(context, R.layout.activity_printers_other_settings_row, data);
  }

  public SectionAdapter(Context context, int textViewResourceId,
      String[] data) {
    super(context, textViewResourceId, data);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The cast requires the row layout to be a single TextView.
    TextView row = (TextView) super.getView(position, convertView, parent);
    String item = getItem(position);
    AbsListView.LayoutParams lp = (AbsListView.LayoutParams)row.getLayoutParams();

    // items prefixed with "[T]" are section titles
    if (item.startsWith("[T]")) {
      row.setText(item.substring(3));

      row.setBackgroundResource(R.color.button_background);
      row.setTextColor(Color.WHITE);
      lp.height = dpToPx(26);
    } else {
      lp.height = dpToPx(46);
    }

    row.setLayoutParams(lp);

    return row;
  }


  public int dpToPx(int dip) {
    // Rounds to the nearest pixel, e.g. 26dp at density 2.625 gives 68.25 + 0.5 = 68.75, truncated
    // to 68.
    return (int) (dip * getContext().getResources().getDisplayMetrics().density + 0.5);
  }

  /**
   * Separate view types keep title rows, whose background and colour are changed, from being
   * recycled as plain rows, which never reset them.
   */
  @Override
  public int getItemViewType(int position) {
    return getItem(position).startsWith("[T]") ? 1 : 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public boolean isItemViewTypePinned(int viewType) {
    return viewType == 1;
  }
}
