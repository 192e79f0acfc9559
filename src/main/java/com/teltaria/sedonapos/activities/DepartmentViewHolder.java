/*
 * Holds a department row's title, image and selection line, found once when the row is created so
 * binding can set them without searching the layout again.
 */
package com.teltaria.sedonapos.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class DepartmentViewHolder extends RecyclerView.ViewHolder {
    TextView text;
    ImageView icon;
    View line;

    public DepartmentViewHolder(View itemView) {
        super(itemView);

        this.text = (TextView)itemView.findViewById(R.id.dep_title);
        this.icon = (ImageView)itemView.findViewById(R.id.dep_image);
        this.line = itemView.findViewById(R.id.dep_selected);
    }
}
